package com.lanrito.androidwebviewselection;

/**
 * Receives the text-selection events the page scripts send through
 * {@link TextSelectionJavascriptInterface}. Every call arrives on the UI thread.
 */
public interface TextSelectionJavascriptInterfaceListener {

	/** The page reported a script error. */
	void tsjiJSError(String error);

	/** The page asks to enter selection mode. */
	void tsjiStartSelectionMode();

	/** The page asks to leave selection mode. */
	void tsjiEndSelectionMode();

	/**
	 * The selection changed. range is "start:end" (character offsets in the body text), the
	 * bounds are JSON objects with left, top, right and bottom.
	 */
	void tsjiSelectionChanged(String range, String selectedText, String handleBoundsJson, String menuBoundsJson);

	/** Width of the page content in CSS pixels. */
	void tsjiSetContentWidth(float contentWidth);

	/** The page's answer to getchangedtext(): the text of the merged range. */
	void tsjisetChangedText(String changedText);
}
