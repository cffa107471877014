/*
 * Holds a store category's id, name and book count, all as strings read and written through plain
 * accessors.
 */
package app.model;

/**
 * A store category.
 */
public class FileInfo {

	private String categoryId;
	private String categoryName;
	/**
	 * Text like Account's booksCount, so numeric use requires parsing.
	 */
	private String booksCount;

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getBooksCount() {
		return booksCount;
	}

	public void setBooksCount(String booksCount) {
		this.booksCount = booksCount;
	}
}
