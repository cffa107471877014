package app.model;

/**
 * A library book: phone holds the book id, locale the file type ("epub"/"pdf"), email the title,
 * displayName the author, sessionToken the file path or download URL, avatarUrl the thumbnail.
 */
public class UserProfile {

	private String phone;
	private String locale;
	private String email;
	private String displayName;
	private String sessionToken;
	private String avatarUrl;
	private String category;
	private String description;
	private String progress;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setFileType(String fileType) {
		this.locale = fileType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public void onPhoneChanged(String category) {
		this.category = category;
	}

	public void onSessionTokenChanged(String description) {
		this.description = description;
	}

	public void onAvatarUrlChanged(String progress) {
		this.progress = progress;
	}
}
