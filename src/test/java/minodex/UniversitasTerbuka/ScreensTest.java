/*
 * Two Robolectric tests of the app's screens, each run after AppHost.device(true) sets up the
 * device. The first calls AppHost.store() and then builds each listed activity in turn, checking
 * that its content view has a visible first child. The second starts AppLauncher as a separate JVM
 * on a generated fixed-layout epub and checks the output it prints.
 */
package minodex.UniversitasTerbuka;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import com.minodex.lektz.activity.AboutActivity;
import com.minodex.lektz.activity.FileManagerActivity;
import com.minodex.lektz.activity.LoginActivity;
import com.minodex.lektz.activity.MainActivity;
import com.minodex.lektz.activity.PasswordRecoveryActivity;
import com.minodex.lektz.activity.StartJobsTest;
import com.minodex.lektz.activity.StoreActivity;
import com.minodex.lektz.activity.StoreSearchActivity;
import com.minodex.lektz.library.MyLibrary;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen that needs no open book comes up with its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void screensShowTheirLayouts() throws Exception {
		AppHost.device(true);
		AppHost.store();
		Class<?>[] screens = {StoreActivity.class, StoreSearchActivity.class, MyLibrary.class, MainActivity.class,
				LoginActivity.class, PasswordRecoveryActivity.class, AboutActivity.class, FileManagerActivity.class};
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
			AppHost.settle(0);
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertNotNull(screen.getSimpleName(), content);
			assertTrue(screen.getSimpleName(), content.getChildCount() > 0);
			// Only the first child of android.R.id.content is checked, which is the root of the
			// layout the screen set as its content.
			assertTrue(screen.getSimpleName(), content.getChildAt(0).getVisibility() == View.VISIBLE);
		}
	}

	/** The start, run as its own program, opens a fixed-layout book from outside in its reader and ends by itself. */
	@Test
	public void startOpensAFixedLayoutBookFromOutsideAndEnds() throws Exception {
		File book = StartJobsTest.epub(tmp.getRoot(), "fixed.epub", "Fixed Pages", "", "<meta name=\"viewport\" content=\"width=600, height=800\"/>");
		File out = tmp.newFile("start.txt");
		// The child JVM uses the same Java installation as this test. Its classpath is Surefire's
		// test classpath when Maven runs the test, and otherwise this JVM's own. AppLauncher.main
		// receives the book path as an argument and opens the book with ACTION_VIEW, online by
		// default.
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens=java.base/java.io=ALL-UNNAMED",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				AppLauncher.class.getName(), book.getPath()).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = start.waitFor(3, TimeUnit.MINUTES);
		// The process is killed whether or not it ended, so a hung launcher never outlives the
		// test; a timeout then fails on the next assertion.
		start.destroyForcibly();
		assertTrue(ended);
		// AppLauncher prints "screen n: Name" for each screen, and screen 1 is the splash screen.
		// FixedLayoutActivity appearing as screen 2 means the splash screen handed the book to the
		// fixed-layout reader.
		assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("screen 2: FixedLayoutActivity"));
	}
}
