package app.model;

/**
 * A file-manager row: its path, its name, its type ("epub", "pdf", "folder") and whether the row
 * is checked.
 */
public class ReaderPreferences {

	private String path;
	private String name;
	private String type;
	private boolean checked;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggleChecked() {
		checked = !checked;
	}
}
