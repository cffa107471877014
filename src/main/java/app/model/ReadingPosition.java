/*
 * Holds one bookmark row's values: page and page count, chapter index, title, a label and a
 * timestamp.
 */
package app.model;

/**
 * A bookmark list entry.
 */
public class ReadingPosition {

	/**
	 * Zero-based. The PDF bookmark rows add 1 before showing it.
	 */
	private int page;
	private int totalPages;
	private int chapter;
	private String title;
	/**
	 * The EPUB bookmark row prints the label immediately followed by the timestamp, so any
	 * separator between them must be part of the label.
	 */
	private String label;
	private String timestamp;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTitle() {
		return title;
	}

	public String getLabel() {
		return label;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
