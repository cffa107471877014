package minodex.UniversitasTerbuka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.minodex.lektz.activity.SplashActivity;
import com.sun.management.OperatingSystemMXBean;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs the app on Robolectric as a user starts it, from the launcher or (with a file path as
 * argument, or in the property app.launcher.args) by opening an .epub or .pdf file from outside. Online it talks to the store stand-in on this
 * machine; the argument "offline" starts it with no network. Each screen that comes up is printed and its
 * picture saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) {
		// Robolectric loads this class again in its own class loader: the arguments travel as a property
		// (which Maven can also set: -Dapp.launcher.args=offline).
		if (args.length > 0) {
			System.setProperty("app.launcher.args", String.join("\n", args));
		}
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		boolean online = true;
		String file = null;
		for (String arg : System.getProperty("app.launcher.args", "").split("\n")) {
			if (arg.equals("offline")) {
				online = false;
			} else if (!arg.isEmpty()) {
				file = new File(arg).getAbsolutePath();
			}
		}
		AppHost.device(online);
		// The start plays the device: background tasks run on AsyncTask's own threads, as Android runs them.
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (online) {
			System.out.println("store stand-in at " + AppHost.store());
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (file != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
		}
		Activity screen = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		new File("target/screens").mkdirs();
		for (int n = 1; screen != null && n <= 5; n++) {
			load();
			show(n, screen);
			AppHost.settle(6000);
			load();
			screen = AppHost.next();
		}
	}

	/**
	 * Lets the screen's own loading (background tasks, image requests) run in real time: the main looper takes
	 * what they hand it until the process has been idle for half a second, or for at most 10 seconds.
	 */
	private static void load() throws InterruptedException {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long end = System.currentTimeMillis() + 10000, cpu = os.getProcessCpuTime();
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			AppHost.settle(0);
			Thread.sleep(100);
			long used = os.getProcessCpuTime() - cpu;
			cpu += used;
			quiet = idle && used < 20000000 ? quiet + 1 : 0;
		}
	}

	private static void show(int n, Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File out = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screen " + n + ": " + screen.getClass().getSimpleName() + " (" + out + ")");
	}
}
