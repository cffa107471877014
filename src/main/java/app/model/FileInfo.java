package app.model;

/**
 * A store category: getName gives its id, getPath its name and getType its book count.
 */
public class FileInfo {

	private String categoryId;
	private String categoryName;
	private String booksCount;

	public String getName() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getPath() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getType() {
		return booksCount;
	}

	public void setBooksCount(String booksCount) {
		this.booksCount = booksCount;
	}
}
