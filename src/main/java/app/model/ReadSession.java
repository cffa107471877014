package app.model;

/**
 * A TOC entry (sessionId = title, bookId = path, duration = depth) or, in the fixed-layout page
 * lists, a page whose file is bookId. getFileName and getXValue give the page file, getKey its
 * title (null for plain pages).
 */
public class ReadSession {

	private String sessionId;
	private String bookId;
	private int duration;

	public String getTitle() {
		return sessionId;
	}

	public void setTitle(String title) {
		this.sessionId = title;
	}

	public String getPath() {
		return bookId;
	}

	public void setPath(String path) {
		this.bookId = path;
	}

	public int getDepth() {
		return duration;
	}

	public void setDepth(int depth) {
		this.duration = depth;
	}

	public String getFileName() {
		return bookId;
	}

	public String getKey() {
		return sessionId;
	}

	public String getXValue() {
		return bookId;
	}
}
