/*
 * Robolectric tests of how the app starts: SplashActivity routing, files opened from outside, and
 * the MainActivity home screen with its menu, About page, sync and logout. The static helpers epub
 * and pdf write real book files into the per-test temporary folder. splash launches SplashActivity
 * with such a file (or none) and returns the intent it started, which a test either inspects or
 * passes to AppHost.open to run the next screen. State carries between steps through the
 * Robolectric application, BookDatabase preferences and AppConfig lists, so each test first calls
 * AppHost.device with false or true to choose the offline or online case.
 */
package com.minodex.lektz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.UserProfile;

import com.minodex.lektz.library.MyLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start: routing, books opened from outside, and the home screen the reader returns to. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * JUnit gives each test a fresh directory here and deletes it afterwards, so files written by
	 * epub and pdf never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An EPUB with one chapter; extra OPF metadata and page head markup go where given. */
	public static File epub(File dir, String name, String title, String opfMeta, String head) throws Exception {
		// The file is created or overwritten at dir/name; the entries below are written into it in
		// array order.
		File file = new File(dir, name);
		// mimetype comes first, and container.xml points to OEBPS/content.opf, whose manifest and
		// spine hold exactly one chapter plus toc.ncx. The creator is the title's first character
		// plus ". Writer", so "A Story" yields "A. Writer". opfMeta is placed inside metadata and
		// head inside the chapter's head element.
		String[][] entries = {{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles><rootfile full-path=\"OEBPS/content.opf\""
						+ " media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"OEBPS/content.opf", "<?xml version=\"1.0\"?><package><metadata><dc:title>" + title + "</dc:title><dc:creator>"
						+ title.charAt(0) + ". Writer</dc:creator>" + opfMeta + "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\""
						+ " media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
						+ "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>"},
				{"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text>"
						+ "</navLabel><content src=\"ch1.xhtml\"/></navPoint></navMap></ncx>"},
				{"OEBPS/ch1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title>" + head
						+ "</head><body><p>First words.</p></body></html>"}};
		// Try-with-resources closes the zip, which writes the central directory; without the close
		// the file could not be read back as an archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] entry : entries) {
				// Each putNextEntry closes the previous entry before starting the next one, and
				// every entry's text is written as UTF-8 bytes.
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes("UTF-8"));
			}
		}
		return file;
	}

	/**
	 * Same book without extra OPF metadata or head markup.
	 */
	public static File epub(File dir, String name, String title) throws Exception {
		return epub(dir, name, title, "", "");
	}

	/**
	 * Writes a one-page blank PDF with PDFBox; the document is closed when the try block ends.
	 */
	public static File pdf(File dir, String name) throws Exception {
		File file = new File(dir, name);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(file);
		}
		return file;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent splash(File file) {
		Intent intent = file == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		Robolectric.buildActivity(SplashActivity.class, intent).setup();
		AppHost.settle(6000);
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void startGoesToLibraryOfflineAndToStoreOnlineWithTheDefaultLibrary() throws Exception {
		AppHost.device(false);
		assertTrue(AppHost.open(splash(null)) instanceof MyLibrary);

		AppHost.device(true);
		AppHost.store();
		assertTrue(AppHost.open(splash(null)) instanceof StoreActivity);
		ArrayList<Object> books = BookDatabase.getDefaultBooks(app(), new ArrayList<Object>());
		assertEquals(3, books.size());
		assertEquals("epub", ((UserProfile) books.get(0)).getLocale());
		MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
		ListView sample = library.findViewById(R.id.lvCloudBookList);
		assertEquals(3, sample.getAdapter().getCount());
	}

	@Test
	public void epubFromOutsideIsImportedOpenedAndTheReaderReturnsToTheHomeScreen() throws Exception {
		AppHost.device(false);
		Intent reader = splash(epub(tmp.getRoot(), "story.epub", "A Story"));
		assertEquals(EpubReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getBooleanExtra("FromSplash", false));
		assertTrue(new File(new BookDatabase().getExtractedPath(app(), "sideload_0"), "OEBPS/content.opf").exists());

		Activity opened = AppHost.open(reader);
		View home = opened.findViewById(R.id.ivERHome);
		// Only an ACTION_UP at (0, 0) with down time and event time 0 is sent, so the home view
		// reacts on release without a preceding ACTION_DOWN.
		home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		MainActivity main = (MainActivity) AppHost.next();
		ListView list = main.findViewById(R.id.lvBookList);
		assertEquals("story.epub", ((UserProfile) list.getAdapter().getItem(0)).getEmail());
	}

	@Test
	public void pdfFromOutsideOpensInTheLocalReaderUnderItsRegisteredId() throws Exception {
		AppHost.device(false);
		File file = pdf(tmp.getRoot(), "notes.pdf");
		Intent reader = null;
		for (int n = 0; n < 2; n++) {
			reader = splash(file);
			assertEquals(LocalPDFReader.class.getName(), reader.getComponent().getClassName());
			assertEquals("sideload_0", reader.getStringExtra("bookid"));
			assertEquals(file.getPath(), reader.getStringExtra("localPath"));
			assertEquals(1, new BookDatabase().getSideloadFileNames(app()).size());
		}
		assertTrue(AppHost.open(reader) instanceof LocalPDFReader);

		// A book added after an earlier one was removed gets an id of its own.
		assertEquals("sideload_1", splash(pdf(tmp.getRoot(), "other.pdf")).getStringExtra("bookid"));
		// After sideload_0 is deleted, the next PDF still receives sideload_2 rather than the
		// freed number 0.
		new BookDatabase().deleteDownloadedBook(app(), "sideload_0", "notes.pdf");
		assertEquals("sideload_2", splash(pdf(tmp.getRoot(), "third.pdf")).getStringExtra("bookid"));
	}

	@Test
	public void homeScreenListsSortsFiltersSearchesAndOpensItsMenuEntries() throws Exception {
		AppHost.device(false);
		File dir = tmp.getRoot();
		splash(epub(dir, "zebra.epub", "Zebra"));
		splash(pdf(dir, "atlas.pdf"));
		AppHost.device(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.lvBookList);
		GridView grid = main.findViewById(R.id.gvBookGrid);
		ExpandableListView menu = main.findViewById(R.id.elvMenuList);
		assertEquals("atlas.pdf", ((UserProfile) list.getAdapter().getItem(0)).getEmail());
		assertEquals(2, grid.getAdapter().getCount());

		// The view-type button switches the home screen to the grid, which the long press below
		// uses.
		main.getActionBar().getCustomView().findViewById(R.id.ivViewType).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		// A long press on a book asks to delete it and opens nothing.
		AppHost.settle(0);
		View book = grid.getChildAt(1).findViewById(R.id.rlThumbnailContainer);
		book.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The wait covers both the tap delay and the long-press timeout with 100 ms to spare, so
		// the long-press callback has fired before the ACTION_UP arrives.
		AppHost.settle(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
		book.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.settle(0);
		assertEquals(app().getString(R.string.deleteBook), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The negative button dismisses the delete prompt, so both books remain for the filter
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// With group 5 expanded, flat positions 6, 7 and 8 are its children, which the file-type
		// clicks below rely on.
		menu.expandGroup(5);
		menu.performItemClick(null, 8, 0); // file type: EPUB
		assertEquals(1, list.getAdapter().getCount());
		// In grid mode the list stays INVISIBLE even though its adapter is filtered too.
		assertEquals(View.INVISIBLE, list.getVisibility());
		menu.performItemClick(null, 7, 0); // file type: PDF
		assertEquals("atlas.pdf", ((UserProfile) grid.getAdapter().getItem(0)).getEmail());
		menu.performItemClick(null, 6, 0); // file type: all
		((EditText) main.getActionBar().getCustomView().findViewById(R.id.etSearch)).setText("zeb");
		assertEquals(1, list.getAdapter().getCount());

		int[] groups = {1, 2, 7, 9};
		Class<?>[] screens = {StoreActivity.class, FileManagerActivity.class, AboutActivity.class, AboutActivity.class};
		// Collapsing group 5 turns flat positions back into group indexes, so 7, 8 and 9 below are
		// groups rather than children.
		menu.collapseGroup(5);
		for (int i = 0; i < groups.length; i++) {
			menu.performItemClick(null, groups[i], 0);
			assertEquals(screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
		menu.performItemClick(null, 8, 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void aboutLinksOpenTheirPagesAndBackGoesHome() {
		AppHost.device(false);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		int[] lines = {R.id.aboutLine_2, R.id.aboutLine_4, R.id.aboutLine_5, R.id.aboutLine_6};
		String[] pages = {"play.google.com", "twitter.com", "terms_of_use", "privacy_policy"};
		for (int i = 0; i < lines.length; i++) {
			about.findViewById(lines[i]).performClick();
			Intent page = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertTrue(page.getDataString().contains(pages[i]));
		}
		about.findViewById(R.id.bBack).performClick();
		assertTrue(about.isFinishing());
		assertTrue(AppHost.next() instanceof MainActivity);
	}

	@Test
	public void signedInHomeScreenSyncsAndLogsOut() throws Exception {
		Context app = AppHost.device(true);
		AppHost.store();
		LektzUtils.setPrefInt(app, "UserId", 101);
		LektzUtils.setPrefString(app, "Username", "reader@example.org");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView menu = main.findViewById(R.id.elvMenuList);
		assertEquals(11, menu.getExpandableListAdapter().getGroupCount());
		// The info button runs a sync that ends in MyLibrary and leaves three cloud books in the
		// database.
		main.findViewById(R.id.ivInfo).performClick();
		AppHost.settle(0);
		assertTrue(AppHost.next() instanceof MyLibrary);
		assertEquals(3, BookDatabase.getCloudBooks(app, new ArrayList<Object>()).size());

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A cloud book tapped in the grid while the store gives no readable reply: the book may be tapped again.
		GridView grid = main.findViewById(R.id.gvBookGrid);
		// The store address property is saved and restored after the click so the broken address
		// does not reach later steps.
		String store = System.getProperty("app.store.url");
		System.setProperty("app.store.url", "http://127.0.0.1:1/service/index.php");
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.rlThumbnailContainer).performClick();
		AppHost.settle(0);
		System.setProperty("app.store.url", store);
		// An unreadable reply must leave no dialog showing and searchHistory empty, so the same
		// book can be tapped again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppConfig.searchHistory.isEmpty());
		// Logout while a download runs: its background work waits until after the logout.
		UserProfile book = (UserProfile) BookDatabase.getCloudBooks(app, new ArrayList<Object>()).get(0);
		AppConfig.itemList.add(book);
		AppConfig.searchHistory.add(book.getPhone());
		// A no-op executor drops the download's background work, so startLoading leaves it unrun;
		// the direct executor is restored at once so tasks started by the logout run immediately.
		ShadowPausedAsyncTask.overrideExecutor(work -> { });
		main.startLoading(main, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		menu = main.findViewById(R.id.elvMenuList);
		// Group 10 is the logout entry; its positive button confirms, and the progress dialog must
		// show logoutCancelLektz, then close with UserId set to 0.
		menu.performItemClick(null, 10, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(0);
		assertEquals(app.getString(R.string.logoutCancelLektz), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, LektzUtils.getPrefInt(app, "UserId", -1));
		assertEquals(10, ((MainActivity) AppHost.next()).<ExpandableListView>findViewById(R.id.elvMenuList)
				.getExpandableListAdapter().getGroupCount());
	}
}
