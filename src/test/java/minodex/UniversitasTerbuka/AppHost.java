package minodex.UniversitasTerbuka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import stubs.store.StoreServer;

/**
 * Runs the app on Robolectric as a user would: the device's network and brightness, the store stand-in,
 * the main looper with the app's background tasks, and each screen the app starts. Used by the start
 * (AppLauncher) and by the tests.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Background tasks run in order on the calling thread; their results arrive through the main looper. */
	public static Context device(boolean online) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		shadow.clearAllNetworks();
		shadow.setActiveNetworkInfo(null);
		if (online) {
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadow.addNetwork(ReflectionHelpers.callConstructor(Network.class,
					ReflectionHelpers.ClassParameter.from(int.class, 1)), wifi);
			shadow.setActiveNetworkInfo(wifi);
		}
		return ctx;
	}

	/** Starts the store stand-in on this machine and points the app's SOAP calls at it. */
	public static String store() throws Exception {
		String url = new StoreServer().start(0);
		System.setProperty("app.store.url", url);
		return url;
	}

	/** Lets the given clock time pass on the main looper, running what it posts. */
	public static void settle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen the app asked for last, or returns null when it asked for none. */
	public static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent last = null;
		while (intent != null) {
			if (intent.getComponent() != null) {
				last = intent;
			}
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return last == null ? null : open(last);
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			settle(0);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
