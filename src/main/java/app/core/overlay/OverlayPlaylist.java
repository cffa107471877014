package app.core.overlay;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The media-overlay items of one spread, in reading order. Each added SMIL file contributes one
 * item per <par> that has an <audio>; the audio src is resolved against the SMIL file's folder.
 */
public class OverlayPlaylist {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	public void add(String smilPath) {
		File smilFile = new File(smilPath);
		try {
			FileInputStream in = new FileInputStream(smilFile);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);

			String textSrc = "";
			String audioSrc = null, clipBegin = null, clipEnd = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("text")) {
					textSrc = parser.getAttributeValue(null, "src");
				} else if (event == XmlPullParser.START_TAG && parser.getName().equals("audio")) {
					audioSrc = parser.getAttributeValue(null, "src");
					clipBegin = parser.getAttributeValue(null, "clipBegin");
					clipEnd = parser.getAttributeValue(null, "clipEnd");
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("par")) {
					// A <par> without audio has nothing to play and is left out.
					if (audioSrc != null) {
						File audioFile = new File(smilFile.getParentFile(), Uri.decode(audioSrc));
						items.add(new OverlayItem(textSrc, Uri.fromFile(audioFile).toString(),
								parseClock(clipBegin, 0), parseClock(clipEnd, Double.MAX_VALUE)));
					}
					textSrc = "";
					audioSrc = null;
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<OverlayItem> getItems() {
		return items;
	}

	/**
	 * SMIL clock values in seconds: "0:00:01.500" / "00:01.5" (clock), "1.5s", "1500ms", "2min",
	 * "1h", a bare number (seconds), each possibly after "npt=". A missing value gives defValue.
	 */
	static double parseClock(String value, double defValue) {
		if (value == null || value.trim().length() == 0)
			return defValue;
		String v = value.trim();
		if (v.startsWith("npt="))
			v = v.substring(4);
		if (v.contains(":")) {
			double seconds = 0;
			for (String part : v.split(":"))
				seconds = seconds * 60 + Double.parseDouble(part);
			return seconds;
		}
		if (v.endsWith("ms"))
			return Double.parseDouble(v.substring(0, v.length() - 2)) / 1000;
		if (v.endsWith("min"))
			return Double.parseDouble(v.substring(0, v.length() - 3)) * 60;
		if (v.endsWith("h"))
			return Double.parseDouble(v.substring(0, v.length() - 1)) * 3600;
		if (v.endsWith("s"))
			return Double.parseDouble(v.substring(0, v.length() - 1));
		return Double.parseDouble(v);
	}
}
