/*
 * Holds one highlight or note: its chapter, start and end positions, selected text, timestamp,
 * note text and a style. The style is kept as a HighlightStyle constant, and parseStyle maps a
 * stored text label back to that constant by comparing it with each constant's label.
 */
package app.model;

/**
 * A highlight or note row. BookDatabase fills it from the highlight columns by position.
 */
public class Annotation {

	/**
	 * Each constant carries the lowercase text used as its label. Day and night variants are
	 * separate constants with separate labels.
	 */
	public enum HighlightStyle {
		HIGHLIGHT("highlight"), NOTE("note"), HIGHLIGHTNIGHT("highlightnight"),
		NOTENIGHT("notenight"), REMOVE("remove"), REMOVENIGHT("removenight");

		private final String label;

		HighlightStyle(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Read and written through getHighId and setHighId.
	 */
	private int highlightId;
	private int chapterId;
	/**
	 * startPos and endPos are plain ints, and nothing here checks that the start comes before the
	 * end.
	 */
	private int startPos;
	private int endPos;
	private String selectedText;
	private String timestamp;
	private String noteText;
	private HighlightStyle style;

	/**
	 * The match is exact and case-sensitive: "note" gives NOTE, while "Note", an unknown label or
	 * null gives null. Callers must therefore handle a null style.
	 */
	public static HighlightStyle parseStyle(String label) {
		for (HighlightStyle style : HighlightStyle.values()) {
			if (style.getLabel().equals(label))
				return style;
		}
		return null;
	}

	public int getHighId() {
		return highlightId;
	}

	public void setHighId(int highlightId) {
		this.highlightId = highlightId;
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public String getSelectedText() {
		return selectedText;
	}

	public void setSelectedText(String selectedText) {
		this.selectedText = selectedText;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	public HighlightStyle getStyle() {
		return style;
	}

	public void setStyle(HighlightStyle style) {
		this.style = style;
	}
}
