package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The object the selection page scripts reach as window.TextSelection. Each call is passed to the
 * listener on the UI thread, in the order the page made them.
 */
public class TextSelectionJavascriptInterface {

	private static final String INTERFACE_NAME = "TextSelection";

	private final TextSelectionJavascriptInterfaceListener listener;

	/** Handler of the main thread; JavaScript calls arrive on a WebView background thread. */
	private final Handler handler;

	public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
		this.listener = listener;
		this.handler = new Handler(context.getMainLooper());
	}

	/** The name under which the page scripts find this object. */
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@JavascriptInterface
	public void jsError(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.tsjiJSError(error);
			}
		});
	}

	@JavascriptInterface
	public void startSelectionMode() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.tsjiStartSelectionMode();
			}
		});
	}

	@JavascriptInterface
	public void endSelectionMode() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.tsjiEndSelectionMode();
			}
		});
	}

	@JavascriptInterface
	public void selectionChanged(final String range, final String text, final String handleBounds,
			final String menuBounds) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.tsjiSelectionChanged(range, text, handleBounds, menuBounds);
			}
		});
	}

	@JavascriptInterface
	public void setContentWidth(final float contentWidth) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.tsjiSetContentWidth(contentWidth);
			}
		});
	}

	@JavascriptInterface
	public void setChangedText(final String changedText) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.tsjisetChangedText(changedText);
			}
		});
	}
}
