package app.model;

/**
 * A media overlay of a spine item: the item id and the SMIL file path.
 */
public class ProgressListener {

	private String itemId;
	private String smilHref;

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setSmilHref(String smilHref) {
		this.smilHref = smilHref;
	}
}
