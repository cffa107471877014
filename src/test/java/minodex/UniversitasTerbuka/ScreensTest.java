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
import com.minodex.lektz.activity.StoreActivity;
import com.minodex.lektz.activity.StoreSearchActivity;
import com.minodex.lektz.library.MyLibrary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen that needs no open book comes up with its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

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
			assertTrue(screen.getSimpleName(), content.getChildAt(0).getVisibility() == View.VISIBLE);
		}
	}
}
