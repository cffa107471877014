/*
 * Carries one server book record as fourteen strings, each with a getter and setter and no checks
 * or conversion. The fields follow the user_books columns after id one for one, in the same order.
 * Every field is null until it is set.
 */
package app.model;

/**
 * A server book row for user_books.
 */
public class BookInfo {

	private String userId;
	private String bookId;
	private String bookType;
	private String title;
	private String thumbnailUrl;
	private String author;
	private String description;
	/**
	 * launchDate and dateAdded are plain strings, and no date format is enforced here.
	 */
	private String launchDate;
	private String category;
	/**
	 * The drm value is held as text, and its meaning is left to the code that reads it.
	 */
	private String drm;
	/**
	 * Matches the book_public column and is held as text, not as a boolean.
	 */
	private String publicFlag;
	private String dateAdded;
	private String fileType;
	private String filePath;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookType() {
		return bookType;
	}

	public void setBookType(String bookType) {
		this.bookType = bookType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLaunchDate() {
		return launchDate;
	}

	public void setLaunchDate(String launchDate) {
		this.launchDate = launchDate;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDrm() {
		return drm;
	}

	public void setDrm(String drm) {
		this.drm = drm;
	}

	public String getPublicFlag() {
		return publicFlag;
	}

	public void setPublicFlag(String publicFlag) {
		this.publicFlag = publicFlag;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(String dateAdded) {
		this.dateAdded = dateAdded;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
