/*
 * Builds a cache directory path from the user data path, AppConfig.filesDir and the current time
 * in milliseconds, so separate calls to getPath can return different paths.
 */
package app.epub.parse;

import android.content.Context;

import java.util.Date;

import app.helper.AppConfig;
import app.helper.LektzUtils;

public class CachePathBuilder {
	private Context context;

	public CachePathBuilder(Context mContext, String bookName) {
		this.context = mContext;
	}

	public String getPath() {
		String cachePath = LektzUtils.getUserDataPath(this.context)
				+ AppConfig.filesDir + this.getTimestamp();
		return cachePath;
	}

	public String getTimestamp() {
		Date date = new Date();
		long timestamp = date.getTime();
		return "" + timestamp;
	}
}
