// Stand-in for net.londatiga.android.ActionItem, written from its callers in this app.
package net.londatiga.android;

/**
 * One entry of a {@link QuickAction}: a title and the id passed back on click.
 */
public class ActionItem {
	private String title;
	private int actionId = -1;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getActionId() {
		return actionId;
	}
}
