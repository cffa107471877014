package app.store.soap;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a message: constructing it opens the system share sheet with the text. No server is
 * contacted; the user picks the app that posts it.
 */
public class FacebookShare {

	public FacebookShare(Context context, String message, String link) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, link.length() > 0 ? message + " " + link : message);
		context.startActivity(Intent.createChooser(send, "Facebook"));
	}
}
