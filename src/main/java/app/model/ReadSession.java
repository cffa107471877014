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

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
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
