package app.model;

/**
 * A server book row for user_books. The tasks write some values through setters of other names
 * than the getters BookDatabase.saveBook reads: setFormat (thumbnail URL) is read by getCover,
 * setDate (description) by getSummary, setSummary (file type) by getFormat and setCover (public
 * flag) by getPublicFlag.
 */
public class BookInfo {

	private String title;
	private String publisher;
	private String language;
	private String category;
	private String format;
	private String author;
	private String date;
	private String path;
	private String year;
	private String rating;
	private String cover;
	private String size;
	private String summary;
	private String source;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCover() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSummary() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getPublicFlag() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getFormat() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
