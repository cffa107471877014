package app.core.overlay;

/**
 * One <par> of a media overlay: the text it marks (the SMIL text src, "page.xhtml#id") and the
 * audio clip read for it (a file URI, with its start and end in seconds).
 */
public class OverlayItem {

	private String ref;
	private String audioUri;
	private double startSeconds;
	private double endSeconds;

	public OverlayItem(String ref, String audioUri, double startSeconds, double endSeconds) {
		this.ref = ref;
		this.audioUri = audioUri;
		this.startSeconds = startSeconds;
		this.endSeconds = endSeconds;
	}

	public String getRef() {
		return ref;
	}

	public String getAudioUri() {
		return audioUri;
	}

	public double getStartSeconds() {
		return startSeconds;
	}

	public double getEndSeconds() {
		return endSeconds;
	}
}
