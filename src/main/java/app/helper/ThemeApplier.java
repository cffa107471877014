package app.helper;

import android.content.Context;
import android.webkit.WebView;

/**
 * Applies the reader's colour theme and font choice to a chapter page that has finished loading,
 * through style sheets injected into the page.
 */
public class ThemeApplier {

	/** Page text and background colours, set on html and body. */
	public static void applyColors(WebView webView, String textColor, String backgroundColor) {
		injectStyle(webView, "readerColors", "html,body{color:" + textColor + " !important;background-color:"
				+ backgroundColor + " !important;}", "");
	}

	/** Text colour over a see-through page, so the view behind the page shows (camera mode). */
	public static void applyColors(WebView webView, String textColor) {
		applyColors(webView, textColor, "transparent");
	}

	/** The search dialog's name for {@link #applyColors(WebView, String, String)}. */
	public static void applyTheme(WebView webView, String textColor, String backgroundColor) {
		applyColors(webView, textColor, backgroundColor);
	}

	/**
	 * Forces the text colour on every element and the background on the page, after running the
	 * page preference script (asset HtmlPrefs.js) in the page.
	 */
	public void applyTheme(Context context, WebView webView, String textColor, String backgroundColor,
			String htmlPrefs) {
		injectStyle(webView, "readerTheme", "*{color:" + textColor + " !important;}html,body{background-color:"
				+ backgroundColor + " !important;}", htmlPrefs);
	}

	/** Sets fontFamily on every element, after running the page preference script in the page. */
	public void applyFont(Context context, WebView webView, String fontFamily, String htmlPrefs) {
		injectStyle(webView, "readerFont", "*{font-family:\"" + fontFamily + "\" !important;}", htmlPrefs);
	}

	/** The search dialog's name for {@link #applyFont(Context, WebView, String, String)}. */
	public void applyTheme(Context context, WebView webView, String fontFamily, String htmlPrefs) {
		applyFont(context, webView, fontFamily, htmlPrefs);
	}

	/**
	 * Runs script, then puts css into the page's style element with the given id, creating it the
	 * first time; a second call with the same id replaces the rules.
	 */
	private static void injectStyle(WebView webView, String id, String css, String script) {
		webView.loadUrl("javascript:(function(){" + script + ";"
				+ "var st=document.getElementById('" + id + "');"
				+ "if(!st){st=document.createElement('style');st.id='" + id + "';"
				+ "(document.head||document.documentElement).appendChild(st);}"
				+ "st.textContent='" + css + "';})()");
	}
}
