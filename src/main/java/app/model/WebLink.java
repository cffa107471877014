package app.model;

/**
 * A spine entry: title holds the item id, url the chapter path.
 */
public class WebLink {

	private String title;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getURL() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
