/*
 * Builds a small fixed-layout EPUB on disk, registers it as a downloaded book, opens it through
 * BookOpenTask, and drives FixedLayoutActivity with touches, menu clicks and calls from the page
 * script. Each test first sets the fields id, lang, meta, metaOnFirstPageOnly and overlays to
 * shape the book, then calls makeBook, then open. The helpers read back what the screen shows: the
 * URL each spread's WebView last loaded, the page label after a tap, the files behind thumbnail
 * bitmaps, and the overlay queue. setUp resets static state because static fields would otherwise
 * carry over from an earlier test in the same JVM.
 */
package com.minodex.lektz.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import minodex.UniversitasTerbuka.R;

import app.core.overlay.OverlayItem;
import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.BookOpenTask;

import com.minodex.lektz.fragment.DoublePageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FixedLayoutReaderTest {

	/**
	 * Gives every test fresh folders; makeBook asks it for a new folder on each call, so one test
	 * can build several books.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context app;
	private File dir;
	private UserProfile book;
	/**
	 * id is the book's key in the database and also names the .epub path; lang is written as
	 * dc:language, and the right-to-left tests set it to "ar".
	 */
	private String id = "88", lang = "en";
	/**
	 * Written into each page's head; its 800 height is what the layout test expects
	 * AppConfig.pageHeight to be read from.
	 */
	private String meta = "<meta name=\"viewport\" content=\"width=600, height=800\"/>";
	/**
	 * metaOnFirstPageOnly writes meta into page 1 alone; overlays false leaves out the manifest's
	 * media-overlay references, though the SMIL files are still written.
	 */
	private boolean metaOnFirstPageOnly, overlays = true;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The spread the reader opens at; tests that need another start set it before open.
		AppConfig.spreadIndex = 0;
		FixedLayoutActivity.audioPlaying = false;
		// Reports a 10000 ms duration for every audio source so clips can be prepared; one test
		// swaps in a provider that returns null instead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	// A fixed-layout book of n pages in xhtml/, an NCX, and media overlays (smil/, two clips each)
	// for pages 1, 2 and the last, as a download leaves it: unpacked, bound to this device.
	private void makeBook(int pages) throws Exception {
		dir = tmp.newFolder();
		StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (int i = 1; i <= pages; i++) {
			// Only pages 1, 2 and the last get an overlay: with 4 pages that is 1, 2 and 4, and
			// page 3 has none.
			boolean mo = overlays && (i <= 2 || i == pages);
			// With an overlay, the page item names s<i> as its media-overlay and a second item
			// declares the SMIL file under that id.
			items.append("<item id=\"p" + i + "\" href=\"xhtml/p" + i + ".xhtml\" media-type=\"application/xhtml+xml\""
					+ (mo ? " media-overlay=\"s" + i + "\"/><item id=\"s" + i + "\" href=\"smil/p" + i
							+ ".smil\" media-type=\"application/smil+xml\"/>" : "/>"));
			spine.append("<itemref idref=\"p" + i + "\"/>");
			nav.append("<navPoint id=\"n" + i + "\" playOrder=\"" + i + "\"><navLabel><text>Page " + i
					+ "</text></navLabel><content src=\"xhtml/p" + i + ".xhtml\"/></navPoint>");
			write("OEBPS/xhtml/p" + i + ".xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>P" + i
					+ "</title>" + (i == 1 || !metaOnFirstPageOnly ? meta : "")
					+ "</head><body><p id=\"w1\">One</p><p id=\"w2\">Two</p></body></html>");
			// Each clip list has two clips on one MP3, 0 to 1 s and 1 to 2 s, given in two clock
			// formats; the read-aloud test expects 1.0 and 2.0 seconds for the second.
			write("OEBPS/smil/p" + i + ".smil", "<?xml version=\"1.0\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" version=\"3.0\"><body><seq>"
					+ "<par><text src=\"../xhtml/p" + i + ".xhtml#w1\"/><audio src=\"../audio/p" + i
					+ ".mp3\" clipBegin=\"0:00:00\" clipEnd=\"0:00:01.000\"/></par>"
					+ "<par><text src=\"../xhtml/p" + i + ".xhtml#w2\"/><audio src=\"../audio/p" + i
					+ ".mp3\" clipBegin=\"1000ms\" clipEnd=\"2s\"/></par></seq></body></smil>");
		}
		// Points at OEBPS/content.opf, so hrefs and overlay audio paths resolve against OEBPS.
		write("META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		// The NCX is the manifest's first item, ahead of any page; one test checks the first page
		// is still p1.
		write("OEBPS/content.opf", "<?xml version=\"1.0\"?><package><metadata><dc:title>Picture Book</dc:title>"
				+ "<dc:language>" + lang + "</dc:language></metadata><manifest>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items
				+ "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		write("OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap>" + nav + "</navMap></ncx>");
		// setPhone gets the id, setEmail the title, setSessionToken the .epub path inside the
		// folder, setLocale the format.
		book = new UserProfile();
		book.setPhone(id);
		book.setEmail("Picture Book");
		book.setSessionToken(dir.getPath() + "/88.epub");
		book.setLocale("epub");
		// Recorded as downloaded for this device's address, then given the unpacked folder, so
		// BookOpenTask finds an extracted book.
		new BookDatabase().insertDownloadedBook(app, book, LektzUtils.getMacAddress2(app));
		new BookDatabase().updateExtractedPath(app, dir.getPath(), id);
	}

	private void write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void idle() {
		// Runs what the main looper has queued without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Opens the book as the library does (BookOpenTask) and returns the screen it starts.
	private Intent openTask() {
		// AsyncTasks run inline, so BookOpenTask is done by the time execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new BookOpenTask(library, book).execute();
		idle();
		// The shadow records the intent instead of launching the screen.
		return shadowOf(library).getNextStartedActivity();
	}

	private FixedLayoutActivity open() {
		Intent intent = openTask();
		assertEquals(FixedLayoutActivity.class.getName(), intent.getComponent().getClassName());
		// the thumbnail task waits for a rendered page; only the thumbnail test lets it run
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		FixedLayoutActivity a = Robolectric.buildActivity(FixedLayoutActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static ViewPager pager(FixedLayoutActivity a) {
		return (ViewPager) a.findViewById(R.id.customeViewPager);
	}

	private static DoublePageFragment spread(FixedLayoutActivity a, int i) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// so this finds the fragment of spread i.
		return (DoublePageFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.customeViewPager + ":" + i);
	}

	// The file a thumbnail slot shows, or null.
	private static String shown(View row, int id) {
		// Throws if the slot holds no BitmapDrawable; the shadow bitmap remembers the file it was
		// decoded from.
		Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
		return b == null ? null : shadowOf(b).getCreatedFromPath();
	}

	/**
	 * Includes javascript: URLs, which is how the highlight calls are observed.
	 */
	private static String url(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	private String pageUrl(String page) {
		// The file URI form in which the reader loads a page.
		return android.net.Uri.fromFile(new File(dir, "OEBPS/xhtml/" + page + ".xhtml")).toString();
	}

	/**
	 * One pointer per ys value, all at the same x, with pointer ids 0 to n-1; sent through the
	 * activity so its own touch handling sees it.
	 */
	private static void touch(Activity a, long down, long t, int action, float x, float... ys) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[ys.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[ys.length];
		for (int i = 0; i < ys.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = x;
			pc[i].y = ys[i];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		// After the pointers come metaState, buttonState, xPrecision 1, yPrecision 1, deviceId,
		// edgeFlags, source and flags, all 0.
		a.dispatchTouchEvent(MotionEvent.obtain(down, t, action, ys.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Ten moves 10 ms apart, each a tenth of the way: 280 to 40 goes 256, 232, ... 40, then up at
	 * 110 ms; one second of clock lets the pager's scroll settle.
	 */
	private static void swipe(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		touch(a, t, t, MotionEvent.ACTION_DOWN, fromX, 200);
		for (int k = 1; k <= 10; k++)
			touch(a, t, t + 10 * k, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * k / 10, 200);
		touch(a, t, t + 110, MotionEvent.ACTION_UP, toX, 200);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	// A tap on the page; the page label is set once it is known not to be a double tap.
	private static String tapLabel(FixedLayoutActivity a) {
		long t = SystemClock.uptimeMillis();
		touch(a, t, t, MotionEvent.ACTION_DOWN, 160, 200);
		touch(a, t, t + 50, MotionEvent.ACTION_UP, 160, 200);
		// One second is past the double-tap timeout, so the tap counts as a single tap.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		return ((TextView) a.findViewById(R.id.tvPageNumber)).getText().toString();
	}

	// The page's script reports the marked element (DoublePageFragment's JavaScript interface).
	private static void pageMarked(WebView page) throws Exception {
		// Calls the interface's highlighted method by reflection, as the page script would, and
		// setAccessible covers a non-public class.
		Object js = shadowOf(page).getJavascriptInterface("fixedLayoutPage");
		Method m = js.getClass().getMethod("highlighted");
		m.setAccessible(true);
		m.invoke(js);
		idle();
	}

	// Runs the clock to the clip's end and waits for the player's timer thread to move on.
	private static void playUntil(BooleanSupplier done) throws Exception {
		// The clock advances a second, then the loop polls up to 400 times 10 ms of real time,
		// because the player's timer runs on another thread; the assert fails if the condition
		// never holds.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void opensInTwoPageSpreadsAndPagesBySwipe() throws Exception {
		makeBook(4);
		FixedLayoutActivity a = open();
		ViewPager pager = pager(a);
		// Four pages give three spreads: [empty | 1], [2 | 3] and [4 | empty], so the first
		// spread's left page is hidden.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, ((View) spread(a, 0).getPageOneView().getParent()).getVisibility());
		assertEquals(pageUrl("p1"), url(spread(a, 0).getPageTwoView()));
		assertEquals("1 of 4", tapLabel(a));

		swipe(a, 280, 40);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(pageUrl("p2"), url(spread(a, 1).getPageOneView()));
		assertEquals(pageUrl("p3"), url(spread(a, 1).getPageTwoView()));
		assertEquals("2 of 4", tapLabel(a));

		// The third swipe is past the last spread: the pager stays at 2 and the last-page toast
		// shows.
		swipe(a, 280, 40);
		swipe(a, 280, 40);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(pageUrl("p4"), url(spread(a, 2).getPageOneView()));
		assertEquals(app.getString(R.string.lastPage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightToLeftBookOpensAtItsFirstPageAndPagesBackwards() throws Exception {
		// Right-to-left reverses the spreads: five pages give three, page 1 is on pager item 2,
		// and the reader asks for landscape.
		lang = "ar";
		makeBook(5);
		FixedLayoutActivity a = open();
		ViewPager pager = pager(a);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(2, pager.getCurrentItem());
		assertEquals(pageUrl("p1"), url(spread(a, 2).getPageOneView()));
		assertEquals("1 \u0645\u0646 5", tapLabel(a));
		// the overlays are those of the spread shown, its first page's included
		assertEquals("../xhtml/p1.xhtml#w1", a.overlayItems.get(0).getRef());

		// A left-to-right swipe moves the pager back one item, which in this order is forward in
		// the book.
		swipe(a, 40, 280);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(pageUrl("p3"), url(spread(a, 1).getPageOneView()));
		assertEquals(pageUrl("p2"), url(spread(a, 1).getPageTwoView()));
		assertEquals("../xhtml/p2.xhtml#w1", a.overlayItems.get(0).getRef());

		// the contents start with the book's first spread, the pager's last
		a.findViewById(R.id.tvContents).performClick();
		AdapterView<?> toc = (AdapterView<?>) a.findViewById(R.id.lvFixedlayoutTOC);
		toc.performItemClick(null, 0, 0);
		assertEquals(2, pager.getCurrentItem());
		toc.performItemClick(null, 2, 0);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void rightToLeftBookOfEvenPagesOpensOnTheSpreadOfItsFirstPage() throws Exception {
		lang = "ar";
		makeBook(6);
		FixedLayoutActivity a = open();
		assertEquals(3, pager(a).getCurrentItem());
		assertEquals(pageUrl("p1"), url(spread(a, 3).getPageOneView()));
		assertEquals(pageUrl("p3"), url(spread(a, 2).getPageOneView()));
		assertEquals(pageUrl("p2"), url(spread(a, 2).getPageTwoView()));
		assertEquals("1 \u0645\u0646 6", tapLabel(a));
	}

	@Test
	public void rightToLeftBookOfEvenPagesReadsAloudAndShowsThumbnailsSpreadBySpread() throws Exception {
		lang = "ar";
		makeBook(6);
		FixedLayoutActivity a = open();
		// the opening spread [1 | empty] queues page 1's clips
		assertEquals(2, a.overlayItems.size());
		assertEquals("../xhtml/p1.xhtml#w1", a.overlayItems.get(0).getRef());
		assertEquals("../xhtml/p1.xhtml#w2", a.overlayItems.get(1).getRef());
		// spread 0 [empty | 6] marks page 6's clip on its right page
		a.setCurrentPage(0);
		idle();
		a.playOverlay(new OverlayItem("../xhtml/p6.xhtml#w1", "", 0, 1));
		idle();
		assertEquals("javascript:(function(){srcHighlight('w1');})()", url(spread(a, 0).getPageTwoView()));

		// the thumbnails are made after the grid was built, as on a book's first open
		for (int i = 0; i < 6; i++)
			try (FileOutputStream out = new FileOutputStream(AppConfig.thumbnailDirectory + i + ".png")) {
				Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 70, out);
			}
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gvFixedlayoutThumbnailGrid);
		// Grid rows follow the pager: row 0 is [empty | page 6], row 3 is [page 1] with its second
		// slot hidden.
		View row = grid.getAdapter().getView(0, null, grid);
		assertNull(shown(row, R.id.ivThumbnailOne));
		assertEquals(AppConfig.thumbnailDirectory + "5.png", shown(row, R.id.ivThumbnailTwo));
		row = grid.getAdapter().getView(3, null, grid);
		assertEquals(AppConfig.thumbnailDirectory + "0.png", shown(row, R.id.ivThumbnailOne));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ivThumbnailTwo).getVisibility());
		// that row's view, recycled for the first row, shows its second page again
		row = grid.getAdapter().getView(0, row, grid);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivThumbnailTwo).getVisibility());
		// The test expects only the six files written above in the directory.
		assertEquals(6, new File(AppConfig.thumbnailDirectory).listFiles().length);
	}

	@Test
	public void gridButtonShowsTheThumbnailsAfterTheContentsAreClosedWithBack() throws Exception {
		makeBook(4);
		FixedLayoutActivity a = open();
		a.findViewById(R.id.tvContents).performClick();
		a.onBackPressed();
		a.findViewById(R.id.ivGrid).performClick();
		assertTrue(a.findViewById(R.id.gvFixedlayoutThumbnailGrid).isShown());
	}

	@Test
	public void tableOfContentsJumpsToASpread() throws Exception {
		makeBook(4);
		FixedLayoutActivity a = open();
		a.findViewById(R.id.tvContents).performClick();
		View menu = a.findViewById(R.id.vfFixedlayoutMenu);
		AdapterView<?> toc = (AdapterView<?>) a.findViewById(R.id.lvFixedlayoutTOC);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Three entries for the NCX's four points, one per spread.
		assertEquals(3, toc.getAdapter().getCount());
		toc.performItemClick(null, 2, 0);
		assertEquals(2, pager(a).getCurrentItem());
		assertEquals(View.INVISIBLE, menu.getVisibility());
	}

	@Test
	public void zoomsASpreadAndKeepsItFromPaging() throws Exception {
		makeBook(4);
		FixedLayoutActivity a = open();
		long t = SystemClock.uptimeMillis();
		// The second finger goes down at y 220, then the fingers spread from 20 px apart to 320,
		// which should zoom past 1.2.
		touch(a, t, t, MotionEvent.ACTION_DOWN, 160, 200);
		touch(a, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 200, 220);
		touch(a, t, t + 20, MotionEvent.ACTION_MOVE, 160, 100, 320);
		touch(a, t, t + 30, MotionEvent.ACTION_MOVE, 160, 50, 370);
		touch(a, t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 50, 370);
		touch(a, t, t + 50, MotionEvent.ACTION_UP, 160, 50);
		idle();
		assertTrue(spread(a, 0).getZoomLevel() > 1.2f);
		// A zoomed spread keeps the swipe, so the pager stays at 0.
		swipe(a, 280, 40);
		assertEquals(0, pager(a).getCurrentItem());

		// Showing spread 1 for a second is what resets spread 0's zoom.
		a.setCurrentPage(1);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// another spread shown: the zoomed one is back to 1 and swipes page again
		assertEquals(1.0f, spread(a, 0).getZoomLevel(), 0);
		swipe(a, 40, 280);
		assertEquals(0, pager(a).getCurrentItem());
	}

	@Test
	public void readsAloudClipByClipAndSpreadBySpreadThenStops() throws Exception {
		makeBook(4);
		// Spread 1 is [2 | 3]; page 3 has no overlay, so only page 2's two clips are queued.
		AppConfig.spreadIndex = 1;
		FixedLayoutActivity a = open();
		// the spread the book opens at has its page's overlay, resolved against the OPF folder
		assertEquals(2, a.overlayItems.size());
		// The audio path keeps the SMIL folder and its ".." segment.
		assertEquals(android.net.Uri.fromFile(new File(dir, "OEBPS/smil/../audio/p2.mp3")).toString(), a.overlayItems.get(0).getAudioUri());
		assertEquals(1.0, a.overlayItems.get(1).getStartSeconds(), 0);
		assertEquals(2.0, a.overlayItems.get(1).getEndSeconds(), 0);

		// The read-aloud button shows only once the menu is open.
		a.findViewById(R.id.ivMenuTrigger).performClick();
		ImageView readAloud = a.getReadAloudButton();
		assertEquals(View.VISIBLE, readAloud.getVisibility());
		// Play first asks the left page to mark w1; the player starts after the page reports it
		// through pageMarked.
		readAloud.performClick();
		WebView left = spread(a, 1).getPageOneView();
		assertEquals("javascript:(function(){srcHighlight('w1');})()", url(left));
		pageMarked(left);
		assertTrue(a.getMediaPlayer().isPlaying());
		assertEquals("pause", readAloud.getTag());

		// Once the first one-second clip ends w2 is marked, and playback resumes at its clipBegin:
		// about 1000 ms, within 20.
		playUntil(() -> url(left).contains("srcHighlight('w2')"));
		pageMarked(left);
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		assertTrue(a.getMediaPlayer().isPlaying());
		assertEquals(1000, a.getMediaPlayer().getCurrentPosition(), 20);

		// the spread's last clip ends: the next spread is read
		playUntil(() -> a.getCurrentPage() == 2);
		WebView last = spread(a, 2).getPageOneView();
		assertEquals("javascript:(function(){srcHighlight('w1');})()", url(last));
		pageMarked(last);
		// The button's tag goes "pause" to "continue" on a click and back to playing on the next.
		readAloud.performClick();
		assertEquals("continue", readAloud.getTag());
		assertFalse(a.getMediaPlayer().isPlaying());
		readAloud.performClick();
		assertTrue(a.getMediaPlayer().isPlaying());

		playUntil(() -> url(last).contains("srcHighlight('w2')"));
		pageMarked(last);
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
		// the book's last clip ends: reading stops there
		playUntil(() -> "play".equals(readAloud.getTag()));
		assertFalse(FixedLayoutActivity.audioPlaying);
		assertEquals(2, a.getCurrentPage());
	}

	@Test
	public void readAloudStopsWhenAClipsAudioCannotBeOpened() throws Exception {
		// A null media info makes the shadow player fail on every source; spread 0 is [empty | 1],
		// so page 1's report comes from the second view.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		makeBook(4);
		FixedLayoutActivity a = open();
		a.findViewById(R.id.ivMenuTrigger).performClick();
		a.getReadAloudButton().performClick();
		pageMarked(spread(a, 0).getPageTwoView());
		assertEquals("play", a.getReadAloudButton().getTag());
		assertFalse(FixedLayoutActivity.audioPlaying);
	}

	@Test
	public void thumbnailsShowInGridAndStripAndATapJumpsToTheirSpread() throws Exception {
		makeBook(4);
		// an earlier session made the first two thumbnails; this one goes on with the third page
		for (int i = 0; i < 2; i++) {
			File png = new File(dir, "thumbnails/" + i + ".png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 70, out);
			}
		}
		FixedLayoutActivity a = open();
		// Pages 1 and 2 have files, so the thumbnail WebView loads page 3, the first without one.
		assertEquals(pageUrl("p3"), url((WebView) a.findViewById(R.id.webViewThumbnail)));

		a.findViewById(R.id.ivGrid).performClick();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gvFixedlayoutThumbnailGrid);
		View row = grid.getAdapter().getView(0, null, grid);
		assertNull(shown(row, R.id.ivThumbnailOne));
		assertEquals(AppConfig.thumbnailDirectory + "0.png", shown(row, R.id.ivThumbnailTwo));
		row = grid.getAdapter().getView(1, null, grid);
		assertEquals(AppConfig.thumbnailDirectory + "1.png", shown(row, R.id.ivThumbnailOne));
		assertEquals(AppConfig.thumbnailDirectory + "2.png", shown(row, R.id.ivThumbnailTwo));
		// Grid item 2 jumps to spread 2 and hides the menus.
		grid.performItemClick(row, 2, 0);
		assertEquals(2, pager(a).getCurrentItem());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rvMenus).getVisibility());

		a.findViewById(R.id.ivMenuTrigger).performClick();
		AdapterView<?> strip = (AdapterView<?>) a.findViewById(R.id.hlvThumbnailView);
		// The strip has one item per spread; item 1 jumps to spread 1 and hides the strip.
		assertEquals(3, strip.getAdapter().getCount());
		strip.performItemClick(strip.getChildAt(1), 1, 0);
		assertEquals(1, pager(a).getCurrentItem());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rvThumbnailViewContainer).getVisibility());
	}

	@Test
	public void layoutIsDecidedByTheFirstPageAndReadAloudOnlyOffersOverlays() throws Exception {
		// The viewport is on page 1 only, with spaces around "=" and an extra initial-scale, and
		// no overlays are declared.
		metaOnFirstPageOnly = true;
		overlays = false;
		meta = "<meta name=\"viewport\" content=\"width = 600, height = 800, initial-scale=1\"/>";
		makeBook(3);
		// a key left by an encrypted book read before does not apply to this plain one
		LektzUtils.setPrefString(app, "aelid", "AB12CD34");
		// openTask alone, with no reader built, already sets pageHeight from the viewport: 800.
		assertEquals(FixedLayoutActivity.class.getName(), openTask().getComponent().getClassName());
		assertEquals(800, AppConfig.pageHeight);
		FixedLayoutActivity a = open();
		assertEquals(3, AppConfig.fixedLayoutPages.size());
		assertEquals("xhtml/p1.xhtml", AppConfig.fixedLayoutPages.get(0).getFileName());
		a.findViewById(R.id.ivMenuTrigger).performClick();
		// With no overlays declared the read-aloud button stays hidden.
		assertEquals(View.INVISIBLE, a.getReadAloudButton().getVisibility());

		// a rendition property in the page makes it fixed layout too, here a book opened from
		// outside (sideloaded); no such meta, a flowing book
		id = "sideload_1";
		meta = "<meta property=\"rendition:layout\" content=\"pre-paginated\"/>";
		makeBook(3);
		assertEquals(FixedLayoutActivity.class.getName(), openTask().getComponent().getClassName());
		// its first page, not the manifest's first item (the NCX), is the first page
		assertEquals("xhtml/p1.xhtml", AppConfig.fixedLayoutPages.get(0).getFileName());
		// With no viewport and no rendition meta, BookOpenTask starts the flowing
		// EpubReaderActivity.
		meta = "";
		makeBook(3);
		assertEquals(EpubReaderActivity.class.getName(), openTask().getComponent().getClassName());
	}

	@Test
	public void videosShowTheirPostersWhichStartThePlayer() throws Exception {
		makeBook(2);
		// Page 1 gets two videos; the second's file names hold a space and parentheses, which must
		// survive unchanged.
		write("OEBPS/xhtml/p1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>P1</title>" + meta
				+ "</head><body><video poster=\"a.png\"><source src=\"a.mp4\"/></video>"
				+ "<video poster=\"b (2).png\"><source src=\"b (2).mp4\"/></video></body></html>");
		FixedLayoutActivity a = open();
		((CompoundButton) a.findViewById(R.id.tbMathML)).setChecked(true);
		idle();
		String page = shadowOf(spread(a, 0).getPageTwoView()).getLastLoadDataWithBaseURL().data;
		// Each video becomes an image whose click calls startAELVideoPlayer with its source.
		assertTrue(page.contains("<img onclick=\"window.interface.startAELVideoPlayer('a.mp4')\""));
		assertTrue(page.contains("<img onclick=\"window.interface.startAELVideoPlayer('b (2).mp4')\""));
	}

	@Test
	public void highlightLooksForTheClipsPageOnTheSpreadOnly() throws Exception {
		makeBook(4);
		// Spread 2 is [4 | empty].
		AppConfig.spreadIndex = 2;
		FixedLayoutActivity a = open();
		WebView left = spread(a, 2).getPageOneView();
		// Page 3 is not on this spread, so the left view only clears highlights.
		a.playOverlay(new OverlayItem("../xhtml/p3.xhtml#w1", "", 0, 1));
		assertEquals("javascript:(function(){removeAllHighlight();})()", url(left));
		// A ref without the "../xhtml/" prefix still matches page 4, so w2 is marked.
		a.playOverlay(new OverlayItem("p4.xhtml#w2", "", 0, 1));
		assertEquals("javascript:(function(){srcHighlight('w2');})()", url(left));
	}
}
