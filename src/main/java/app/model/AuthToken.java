package app.model;

/**
 * A store tab: its index ("0", "1") and its title.
 */
public class AuthToken {

	private String index;
	private String value;

	public void setIndex(String index) {
		this.index = index;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
