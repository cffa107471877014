package com.minodex.lektz.pdf;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs document work off the UI thread: each task's doInBackground runs on one worker thread, in
 * the order the tasks were given, and then its run() on the UI thread.
 */
public class BackgroundTaskRunner
{
	private final Activity activity;
	private ThreadPoolExecutor executor;

	public BackgroundTaskRunner(Activity activity)
	{
		this.activity = activity;
	}

	public void initialize()
	{
		// A single thread keeps the order. It ends after a minute without work, so a runner that is
		// replaced holds no thread.
		executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(final BackgroundTask task)
	{
		executor.execute(new Runnable() {
			@Override public void run()
			{
				try {
					task.doInBackground();
				} catch (final Throwable e) {
					// A failed task hands nothing to the UI thread; the failure is shown instead.
					Log.e("MuPDF", "task failed", e);
					activity.runOnUiThread(new Runnable() {
						@Override public void run()
						{
							Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				activity.runOnUiThread(task);
			}
		});
	}

	public static abstract class BackgroundTask implements Runnable
	{
		public abstract void doInBackground();

		@Override public void run()
		{
			// A task without a UI part leaves this as it is.
		}
	}
}
