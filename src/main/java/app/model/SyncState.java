package app.model;

/**
 * A PDF note list entry: its page, the page count, a date, the note text and the note's id.
 */
public class SyncState {

	private int page;
	private int totalPages;
	private String date;
	private String noteText;
	private int id;

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
