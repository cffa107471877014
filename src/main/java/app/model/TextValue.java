package app.model;

/**
 * A store banner; getText gives its URL.
 */
public class TextValue {

	private String id;
	private String url;

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
