package com.minodex.lektz.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view for fixed-layout pages read from the book folder: file access (off by default for
 * apps targeting SDK 30 and up) and JavaScript (page scripts, overlay highlights) are switched on.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context) {
		super(context);
		enablePageSettings();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		enablePageSettings();
	}

	private void enablePageSettings() {
		getSettings().setAllowFileAccess(true);
		getSettings().setJavaScriptEnabled(true);
	}
}
