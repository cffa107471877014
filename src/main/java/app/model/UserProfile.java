/*
 * Holds a library book under accessor names that differ from their fields. getPhone and setPhone
 * carry bookId, getLocale and setLocale carry fileType, getEmail and setEmail carry title, and
 * getSessionToken and setSessionToken carry filePath.
 */
package app.model;

/**
 * A library book: getPhone gives the book id, getLocale the file type ("epub"/"pdf"), getEmail the
 * title and getSessionToken the file path or download URL.
 */
public class UserProfile {

	private String bookId;
	private String fileType;
	private String title;
	private String author;
	private String filePath;
	private String thumbnailUrl;
	private String category;
	private String description;
	private String progress;

	/**
	 * Returns bookId, not a phone number.
	 */
	public String getPhone() {
		return bookId;
	}

	public void setPhone(String bookId) {
		this.bookId = bookId;
	}

	public String getLocale() {
		return fileType;
	}

	/**
	 * setLocale and setFileType both write fileType, so whichever runs last decides the value.
	 */
	public void setLocale(String fileType) {
		this.fileType = fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getEmail() {
		return title;
	}

	public void setEmail(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Returns filePath, which may be a local path or a download URL.
	 */
	public String getSessionToken() {
		return filePath;
	}

	public void setSessionToken(String filePath) {
		this.filePath = filePath;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}
}
