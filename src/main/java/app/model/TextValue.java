/*
 * Holds a store banner's id and URL. Only the URL has a getter.
 */
package app.model;

/**
 * A store banner.
 */
public class TextValue {

	private String id;
	private String url;

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
