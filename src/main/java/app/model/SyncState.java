package app.model;

/**
 * A PDF note list entry: version holds the page, lastSyncDate the note text, id the note's id.
 */
public class SyncState {

	private int version;
	private int totalPages;
	private String date;
	private String lastSyncDate;
	private int id;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(String lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
