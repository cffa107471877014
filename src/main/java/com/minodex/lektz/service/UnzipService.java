package com.minodex.lektz.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity on every resume. Books are unzipped where they are added (import,
 * download), so no extraction is left pending for this service: it stops itself at once.
 */
public class UnzipService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
