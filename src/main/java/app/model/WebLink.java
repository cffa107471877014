package app.model;

/**
 * A spine entry: title holds the item id, url the chapter path.
 */
public class WebLink {

	private String title;
	private String url;

	public String getItemId() {
		return title;
	}

	public void setItemId(String itemId) {
		this.title = itemId;
	}

	public String getURL() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
