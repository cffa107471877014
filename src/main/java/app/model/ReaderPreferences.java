package app.model;

/**
 * A file-manager row: fontFamily holds the path, backgroundColor the name, textColor the type
 * ("epub", "pdf", "folder") and nightMode whether the row is checked.
 */
public class ReaderPreferences {

	private String fontFamily;
	private String backgroundColor;
	private String textColor;
	private boolean nightMode;

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getTextColor() {
		return textColor;
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void toggleNightMode() {
		nightMode = !nightMode;
	}
}
