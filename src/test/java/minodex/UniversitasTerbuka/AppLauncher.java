package minodex.UniversitasTerbuka;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import com.minodex.lektz.activity.SplashActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
			show(n, screen);
			AppHost.settle(6000);
			screen = AppHost.next();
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
