/*
 * Holds a store's details as plain strings. getBooksCount and getCount both return the same
 * booksCount value.
 */
package app.model;

/**
 * A store: getBooksCount and getCount give its book count.
 */
public class Account {

	private String id;
	private String name;
	private String storeUrl;
	private String storeLogo;
	/**
	 * Stored as a String, so a caller that needs a number must parse it and handle text that is
	 * not numeric.
	 */
	private String booksCount;
	private String userId;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}

	public String getStoreLogo() {
		return storeLogo;
	}

	public void setStoreLogo(String storeLogo) {
		this.storeLogo = storeLogo;
	}

	public String getBooksCount() {
		return booksCount;
	}

	/**
	 * Returns the same field as getBooksCount.
	 */
	public String getCount() {
		return booksCount;
	}

	public void setBooksCount(String booksCount) {
		this.booksCount = booksCount;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
