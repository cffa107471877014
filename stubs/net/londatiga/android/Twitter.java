// Stand-in for net.londatiga.android.Twitter, written from its callers in this app.
// It contacts no server: the text goes to whatever app the user picks to share it.
package net.londatiga.android;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a message: constructing it opens the system share sheet with the text.
 */
public class Twitter {
	public Twitter(Context context, String message, String unused) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, message);
		context.startActivity(Intent.createChooser(send, "Twitter"));
	}
}
