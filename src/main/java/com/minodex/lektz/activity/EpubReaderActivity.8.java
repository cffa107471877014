package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.ThemeApplier;
import app.model.Annotation;
import com.minodex.lektz.customviews.CameraPreview;
import com.minodex.lektz.search.SearchHighlightScripts;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts the book reader with two WebViews. Each client below lays a chapter out in columns one
 * view wide and reports its page count through a different script interface: Backgroundinterface
 * for preloadWebView and interface for webView.
 */
public class EpubReaderActivity extends Activity {

    public WebView webView;
    public WebView preloadWebView;
    /**
     * chapterIndex indexes the static chapterIds array and must stay within its bounds. That array
     * is read on every page finish in camera mode.
     */
    public int chapterIndex=0, pageCount2=0;
    public int chapterPageCount;
    /**
     * Milliseconds the page-count script waits after the column styles are applied before it
     * measures scrollWidth.
     */
    private int autoFlipDelay =1000;
    /**
     * This is 1-based, while the seek bar progress is 0-based.
     */
    private int currentPage2 = 1;

    private CameraPreview cameraPreview;
    private Camera camera;
    private ProgressBar loadingBar;
    private TextView pageIndicator;
    private boolean isDragging;
    private SeekBar pageSeekBar;

    private HashMap<String,String> preferenceCache;
    private ArrayList<Annotation> bookmarks;
    public static int marginBottom, marginRight;

    private ArrayList<String> pageTitles;
    private View backgroundView;

    float zoomScale = 1.0f;

    private static String[] chapterIds;
    /**
     * Column gap in pixels. The page-count scripts divide by width + 20, which matches this
     * default, so changing one without the other skews the count.
     */
    public static int pageGap = 20;

    private ImageView playButton;

    public class ContextHolder
    {
        ContextHolder(Context iContext)
        {

        }
    }

    /**
     * Always acts on preloadWebView, whichever view finished loading, and reports its results
     * through window.Backgroundinterface.
     */
    private class ReaderWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links starting with http or www open in an external viewer. Anything else is treated
            // as a chapter reference inside the book.
            if(url.startsWith("http") || url.startsWith("www"))
            {
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                goToChapter(url);
                resetViews();
            }

            // Returning true in both branches means the WebView never loads the clicked URL
            // itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
        @Override
        public void onPageFinished(WebView view, String url) {

            // While not dragging, the finished page is themed and paginated. While dragging, only
            // the seek bar and indicator are refreshed from the stored counts.
            if (!isDragging) {
                isDragging = false;
                if (!(url.startsWith("http") || url.startsWith("www"))) {
                    applyTextAlign(LektzUtils.getPrefString(EpubReaderActivity.this, "alignment", "default"));

                    String HTMLPrefs = LektzUtils.loadHtmlPrefs(EpubReaderActivity.this);
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0) == 1) {
                        backgroundView.setBackgroundColor(Color.parseColor("#EAE6DB"));
                    }
                    else if (LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0) == 1) {
                        ThemeApplier.applyColors(preloadWebView,"#000000","#eae6db");
                        backgroundView.setBackgroundColor(Color.parseColor("#EAE6DB"));
                    }
                    else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                        ThemeApplier.applyColors(preloadWebView,"#FFFFFF","#000000");
                        backgroundView.setBackgroundColor(Color.parseColor("#000000"));
                    }
                    // A THEMES value of 0 leaves the page colours untouched. Values 1 and 2 pick
                    // the foreground and background pairs passed here.
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) != 0) {
                        if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0)==1) {
                            ThemeApplier themeApplier = new ThemeApplier();
                            themeApplier.applyTheme(EpubReaderActivity.this, preloadWebView,  "#000000","#eae6db",HTMLPrefs);
                        }
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyTheme(EpubReaderActivity.this, preloadWebView,  "#FFFFFF","#000000",HTMLPrefs);
                    }
                    // FONT_STYLE values 1 to 3 map to Arial, Courier New and Times New Roman. Any
                    // other value leaves the chapter's own font.
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==1) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadWebView, "Arial",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadWebView,  "Courier New",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==3) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadWebView,  "Times New Roman",HTMLPrefs);
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==1) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadWebView, "Arial",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadWebView,  "Courier New",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==3) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadWebView,  "Times New Roman",HTMLPrefs);
                    }



                    LektzUtils.logString("Web Width : " + preloadWebView.getWidth());

                    // Lay the chapter body out in columns one view wide, so each column is a page
                    final String js = "var d = document.getElementsByTagName('body')[0];" + "d.style['-webkit-column-gap'] = '" + EpubReaderActivity.pageGap + "px';" + "d.style['-webkit-column-width'] = '" + preloadWebView.getWidth() + "px';" + "d.style.height= '" + (preloadWebView.getHeight() - 30) + "px';" + "d.style['padding']='0px';" + "d.style['margin']='0px';" + "var h1Tag = document.getElementsByTagName('h1');" + "for(i=0; i<h1Tag.length; i++) {" + "h1Tag.style['padding']='0px';" + "h1Tag.style['margin']='0px';" + "}" + "var h2Tag = document.getElementsByTagName('h2');" + "for(i=0; i<h1Tag.length; i++) {" + "h2Tag.style['padding']='0px';" + "h2Tag.style['margin']='0px';" + "}";

                    // For example, a 1080x1920 view gives 1080px columns, a 20px gap and a body
                    // 1890px tall. The 30px cut keeps the columns shorter than the view.
                    preloadWebView.loadUrl("javascript:(function(){" + js + "})()");
                    // Report the page count back to the background interface after a delay
                    String jsPageCount = "function go(){var pageCount1= Math.ceil(document.documentElement.scrollWidth/" + (preloadWebView.getWidth()+20) + ");" + "window.Backgroundinterface.setPageCount(pageCount1,document.documentElement.scrollWidth);" + "}" + "setTimeout(go," + autoFlipDelay + ");";
                    // Page count is ceil(scrollWidth / (width + 20)). For example, a scrollWidth
                    // of 5500 in a 1080px view gives 5500 / 1100 = 5 pages.
                    preloadWebView.loadUrl("javascript:(function(){" + jsPageCount + "})()");
                } else {
                    // External URLs that finish loading are handed to an ACTION_VIEW intent
                    // instead of being paginated.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            else
            {
                // The seek bar is 0-based and pages are 1-based. For example, 12 pages at page 3
                // gives max 11, progress 2, and the indicator shows 3, the "of" string, then 12.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageSeekBar.setMax(pageCount2 -1);
                        pageSeekBar.setProgress(currentPage2 -1);
                        loadingBar.setVisibility(View.INVISIBLE);
                        pageSeekBar.setVisibility(View.VISIBLE);

                        pageIndicator.setText(String.valueOf(currentPage2) + " " + EpubReaderActivity.this.getResources().getString(R.string.of) + " " + String.valueOf(pageCount2));

                    }
                });
            }
            super.onPageFinished(view, url);

        }
    }

    /**
     * Acts on webView. It injects helper scripts from the assets and reports the page count,
     * scrollWidth, screenWidth and innerWidth through window.interface.
     */
    private class CameraReaderWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("http") || url.startsWith("www"))
            {
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                goToChapter(url);
                resetViews();
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
        @Override
        public void onPageFinished(WebView view, String url) {

            if (!(url.startsWith("http") || url.startsWith("www"))) {

                // Script elements added this way load asynchronously, so the scripts run below
                // cannot rely on these being ready yet.
                webView.loadUrl("javascript:{" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = 'file:///android_asset/jquery-3.2.1.min.js';" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);"
                        + "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = 'file:///android_asset/HighlightedString.js';" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);"
                        + "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = 'file:///android_asset/android.selection.js';" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);"
                        +" };");
                applyTextAlign(LektzUtils.getPrefString(EpubReaderActivity.this, "alignment", "default"));

                String HTMLPrefs = LektzUtils.loadHtmlPrefs(EpubReaderActivity.this);
                // Theme colours apply only outside camera mode. Camera mode instead gets the
                // single colour set further down, while the font choice applies in both modes.
                if (!LektzUtils.getPrefBoolean(EpubReaderActivity.this, "cameramode",false)){
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) != 0) {
                        if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 1) {
                            ThemeApplier.applyColors(webView,"#000000","#eae6db");
                            backgroundView.setBackgroundColor(Color.parseColor("#EAE6DB"));
                        }else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                            ThemeApplier.applyColors(webView,"#FFFFFF","#000000");

                            backgroundView.setBackgroundColor(Color.parseColor("#000000"));
                        }
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) != 0) {
                        if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 1) {
                            ThemeApplier themeApplier = new ThemeApplier();
                            themeApplier.applyTheme(EpubReaderActivity.this, webView,  "#000000","#eae6db",HTMLPrefs);
                        }
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyTheme(EpubReaderActivity.this, webView,  "#FFFFFF","#000000",HTMLPrefs);
                    }
                }

                if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==1) {
                    ThemeApplier themeApplier = new ThemeApplier();
                    themeApplier.applyFont(EpubReaderActivity.this, webView, "Arial",HTMLPrefs);
                } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==2) {
                    ThemeApplier themeApplier = new ThemeApplier();
                    themeApplier.applyFont(EpubReaderActivity.this, webView,  "Courier New",HTMLPrefs);
                } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==3) {
                    ThemeApplier themeApplier = new ThemeApplier();
                    themeApplier.applyFont(EpubReaderActivity.this, webView,  "Times New Roman",HTMLPrefs);
                }

                // Runs after the font step, so in camera mode this colour is the last one applied.
                if(LektzUtils.getPrefBoolean(EpubReaderActivity.this,"cameramode",false)){
                    ThemeApplier.applyColors(webView,"#FFFFFF");
                }

                // Lay the chapter body out in columns one view wide, so each column is a page
                final String js = "var d = document.getElementsByTagName('body')[0];" + "d.style['-webkit-column-gap'] = '" + EpubReaderActivity.pageGap + "px';" + "d.style['-webkit-column-width'] = '" + webView.getWidth() + "px';" + "d.style.height= '" + (webView.getHeight() - 30) + "px';" + "d.style['padding']='0px';"
                        + "d.style['margin']='0px';" + "var h1Tag = document.getElementsByTagName('h1');" + "for(i=0; i<h1Tag.length; i++) {"
                        + "\t\th1Tag.style['padding']='0px';" + "\t\th1Tag.style['margin']='0px';" + "}" + "var h2Tag = document.getElementsByTagName('h2');" + "for(i=0; i<h1Tag.length; i++) {"
                        + "\t\th2Tag.style['padding']='0px';" + "\t\th2Tag.style['margin']='0px';" + "}";

                // Column sizes come from webView's current size. A view that has not been laid out
                // yet yields zero-width columns.
                webView.loadUrl("javascript:(function(){" + js + "})()");

                // Report the page count back to the reader interface after a delay
                String var = "function go(){var pageCount1= Math.ceil(document.documentElement.scrollWidth/" + (webView.getWidth()+20) + ");" + "window.interface.setPageCount(pageCount1,document.documentElement.scrollWidth,window.screenWidth,window.innerWidth);" + "}" + "setTimeout(go," + autoFlipDelay + ");";
                // Uses the same width + 20 divisor as the other client, so the two page counts
                // agree for equal view sizes.
                webView.loadUrl("javascript:(function(){" + var + "})()");
                // These static fields hold the size of the most recently finished chapter view and
                // are shared by every instance.
                marginBottom = webView.getHeight();
                marginRight = webView.getWidth();
                String jsMethod;

                Log.i("Common.highFlag",AppConfig.fixedLayoutMode+"");

                // fixedLayoutMode is one-shot. It is cleared here, so only this page finish uses
                // the file-specific highlight script and later ones fall back to the default.
                if (AppConfig.fixedLayoutMode) {
                    AppConfig.fixedLayoutMode = false;
                    String fileName = AppConfig.currentFileName;
                    jsMethod =  SearchHighlightScripts.highlightScriptFor(fileName);
                } else {
                    jsMethod = SearchHighlightScripts.defaultScript();
                }
                webView.loadUrl("javascript:(function(){"+jsMethod+"})()");
                // Throws if chapterIds is unset or chapterIndex is out of range. A settings entry
                // for the current chapter id adds ael.js and resets the play button to its "play"
                // state.
                if(AppConfig.settingsMap.containsKey(chapterIds[chapterIndex]))
                {
                    Log.i("onready","onready onpagefinish");
                    webView.loadUrl("javascript:{" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            "script.src = 'file:///android_asset/ael.js';" +
                            "document.getElementsByTagName('head').item(0).appendChild(script);"
                            +" };");
                    Log.i("onready","onready onpagefinish2");

                    playButton.setTag("play");
                    playButton.setImageResource(R.drawable.play_icon);

                }
                // The superclass callback runs only for in-book pages, because external URLs are
                // redirected to a viewer instead.
                super.onPageFinished(view, url);
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The play button is hidden at the start of every load, including loads that later
            // turn out to be external links.
            playButton.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }
}
