package app.model;

/**
 * A highlight or note row. BookDatabase fills it from the highlight columns by position:
 * startOffset = highlight_id, endOffset = chapter_id, chapterIndex = start_pos,
 * pageIndex = end_pos, timestamp = selected_text, note = timestamp, selectedText = note_text.
 * BTWebView reads the same values as getHighId, getStartPos, getEndPos and getNoteText.
 */
public class Annotation {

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

	private int startOffset;
	private int endOffset;
	private int chapterIndex;
	private int pageIndex;
	private String timestamp;
	private String note;
	private String selectedText;
	private HighlightStyle style;

	public static HighlightStyle parseStyle(String label) {
		for (HighlightStyle style : HighlightStyle.values()) {
			if (style.getLabel().equals(label))
				return style;
		}
		return null;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getHighId() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getStartPos() {
		return chapterIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getEndPos() {
		return pageIndex;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getSelectedText() {
		return selectedText;
	}

	public void setSelectedText(String selectedText) {
		this.selectedText = selectedText;
	}

	public String getNoteText() {
		return selectedText;
	}

	public HighlightStyle getStyle() {
		return style;
	}

	public void setStyle(HighlightStyle style) {
		this.style = style;
	}
}
