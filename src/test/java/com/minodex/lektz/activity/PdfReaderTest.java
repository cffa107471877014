/*
 * Builds a three-page PDF with PDFBox in setUp, each page holding one line of text and an outline
 * entry, and checks what LocalPDFReader and PDFReaderActivity do with it. Most tests get their
 * intent from libraryIntent, which taps the download button of a BookListAdapter row; open builds
 * the reader and settle drains its BackgroundTaskRunner together with the main looper. Assertions
 * read the page label, the bitmap on LocalPageView, private fields by reflection, dialogs through
 * ShadowDialog, and rows of the app's SQLite tables through rows. Network state is faked with
 * ShadowConnectivityManager and starts offline.
 */
package com.minodex.lektz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.BookListAdapter;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.BookOpenTask;

import com.minodex.lektz.pdf.BackgroundTaskRunner;
import com.minodex.lektz.pdf.LocalPageView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import minodex.UniversitasTerbuka.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The PDF reader's jobs on a three-page PDF with an outline, opened as the app opens it.
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

	/**
	 * "apple" appears once on page 1, not on page 2 and twice on page 3; the search test expects
	 * those hit counts.
	 */
	private static final String[] TEXTS = { "An apple a day", "Nothing here", "apple pie and apple juice" };

	private Application app;
	private File pdf;

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run inline on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		pdf = new File(app.getFilesDir(), "book.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			for (int i = 0; i < TEXTS.length; i++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				// One line in Helvetica 24 at (72, 700) on each page.
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.beginText();
					s.setFont(PDType1Font.HELVETICA, 24);
					s.newLineAtOffset(72, 700);
					s.showText(TEXTS[i]);
					s.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + (i + 1));
				// Each outline entry points at its own page and is titled "Chapter 1" to "Chapter
				// 3".
				item.setDestination(page);
				outline.addLast(item);
			}
			doc.getDocumentCatalog().setDocumentOutline(outline);
			doc.save(pdf);
		}
		// Starting offline makes the share items show the unable-to-connect alert until a test
		// goes online.
		setOnline(false);
	}

	private void setOnline(boolean online) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class));
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Only Wi-Fi is ever brought up; mobile stays disconnected either way.
			boolean up = online && type == ConnectivityManager.TYPE_WIFI;
			NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			// ShadowNetworkInfo.newInstance takes no type name, so the field is set directly to
			// WIFI or MOBILE.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			cm.setNetworkInfo(type, info);
		}
	}

	/** The intent a sideloaded PDF is opened with, taken from the library list as a tap sends it. */
	private Intent libraryIntent() {
		// "sideload_7" is the key that every rows query filters on; setSessionToken carries the
		// PDF's path.
		UserProfile book = new UserProfile();
		book.setPhone("sideload_7");
		book.setLocale("pdf");
		book.setEmail("book.pdf");
		book.setAuthor("");
		book.setThumbnailUrl("");
		book.setSessionToken(pdf.getPath());
		ArrayList<Object> books = new ArrayList<>();
		books.add(book);
		// A one-row adapter with a null parent; the download button's click starts the reader, and
		// the application shadow records that intent.
		View row = new BookListAdapter(Robolectric.buildActivity(Activity.class).setup().get(), books).getView(0, null, null);
		row.findViewById(R.id.download).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Generic so PDFReaderActivity, a LocalPDFReader, opens the same way.
	 */
	private static <T extends LocalPDFReader> T open(Class<T> type, Intent intent) throws Exception {
		T reader = Robolectric.buildActivity(type, intent).setup().get();
		settle(reader);
		// Past the label update onResume posts for a second later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return reader;
	}

	/** Runs the reader's queued document work and the UI steps each one queues after it. */
	private static void settle(LocalPDFReader reader) throws Exception {
		// Three rounds, each queuing an empty task on the reader's runner and polling the main
		// looper every 5 ms, up to 1000 times, until its run step sets done; the assert fails
		// otherwise.
		for (int round = 0; round < 3; round++) {
			final boolean[] done = { false };
			shadowOf(Looper.getMainLooper()).idle();
			reader.taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
				@Override public void doInBackground() {
				}

				@Override public void run() {
					done[0] = true;
				}
			});
			for (int i = 0; i < 1000 && !done[0]; i++) {
				Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(done[0]);
		}
	}

	private static String label(LocalPDFReader reader) {
		return ((TextView) reader.findViewById(R.id.tvPageNumber)).getText().toString();
	}

	private static LocalPageView page(LocalPDFReader reader) {
		return reader.findViewById(R.id.localpdfView);
	}

	/**
	 * xy holds x, y pairs, one pair per pointer, so n is half its length; the event is sent
	 * straight to the view.
	 */
	private static void touch(View view, long downTime, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Spaces each event 50 ms from the next on the clock, so gestures have a duration.
		SystemClock.sleep(50);
	}

	private static void clickMenu(LocalPDFReader reader, int group, int child) {
		ExpandableListView menu = reader.findViewById(R.id.elvPRMenus);
		// A negative child means a click on the group itself; the packed position is turned into
		// the list's flat position.
		long pos = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		// The group is expanded first so its child has a flat position to click.
		if (child >= 0) menu.expandGroup(group);
		menu.performItemClick(null, menu.getFlatListPosition(pos), 0);
	}

	private static Dialog tocDialog(LocalPDFReader reader) {
		// Group 0 opens the tabbed dialog holding the outline, bookmark and note lists.
		clickMenu(reader, 0, -1);
		return ShadowDialog.getLatestDialog();
	}

	/** The first column of the rows the query gives for the library book. */
	private static List<String> rows(String sql) {
		List<String> values = new ArrayList<>();
		// Opens the app's database by its name and version 3; the query's one argument is the
		// library book's id.
		SQLiteDatabase db = new BookDatabaseHelper(RuntimeEnvironment.getApplication(), "AELLektz", null, 3).getReadableDatabase();
		try (Cursor c = db.rawQuery(sql, new String[] { "sideload_7" })) {
			while (c.moveToNext()) values.add(c.getString(0));
		}
		return values;
	}

	@Test
	public void openedFromOutsideShowsTheFirstPage() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
		Robolectric.buildActivity(SplashActivity.class, view).setup();
		// 5.1 s of clock passes the splash screen's wait before it starts the reader.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LocalPDFReader.class.getName(), started.getComponent().getClassName());
		LocalPDFReader reader = Robolectric.buildActivity(LocalPDFReader.class, started).setup().get();
		settle(reader);
		assertNotNull(page(reader).bitmap);
		assertEquals(0, AppConfig.pdfPageIndex);
		assertEquals("1/3", label(reader));
	}

	@Test
	public void openedFromTheLibraryAtTheSavedPageWhichBackSaves() throws Exception {
		SQLiteDatabase db = new BookDatabaseHelper(app, "AELLektz", null, 3).getWritableDatabase();
		ContentValues saved = new ContentValues();
		saved.put("file_id", "sideload_7");
		// Page numbers are 0-based: 2 opens as "3/3", and one step left then back saves 1.
		saved.put("page_no", 2);
		db.insert("lastredbookDetails", null, saved);
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		assertNotNull(page(reader).bitmap);
		assertEquals("3/3", label(reader));
		reader.findViewById(R.id.bPRLeftMove).performClick();
		reader.onBackPressed();
		assertEquals(List.of("1"), rows("select page_no from lastredbookDetails where file_id=?"));
	}

	@Test
	public void downloadedBookOpensThroughBookOpenTask() throws Exception {
		// Laid out as a downloaded book: books/42 holds the PDF, a container, an OPF whose spine
		// item is the PDF, and an NCX.
		File folder = new File(app.getFilesDir(), "books/42");
		new File(folder, "META-INF").mkdirs();
		pdf.renameTo(new File(folder, "book.pdf"));
		write(new File(folder, "META-INF/container.xml"), "<container><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		write(new File(folder, "content.opf"), "<package><metadata><dc:title>Book</dc:title></metadata><manifest>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"pdf\" href=\"book.pdf\" media-type=\"application/pdf\"/></manifest><spine toc=\"ncx\"><itemref idref=\"pdf\"/></spine></package>");
		write(new File(folder, "toc.ncx"), "<ncx><navMap><navPoint id=\"p\" playOrder=\"1\"><navLabel><text>Book</text></navLabel><content src=\"book.pdf\"/></navPoint></navMap></ncx>");
		ContentValues row = new ContentValues();
		row.put("book_id", "42");
		row.put("extracted_path", folder.getPath());
		// Only book_id and extracted_path are filled in.
		new BookDatabaseHelper(app, "AELLektz", null, 3).getWritableDatabase().insert("downloadedbook", null, row);
		UserProfile book = new UserProfile();
		book.setPhone("42");
		book.setLocale("pdf");
		book.setEmail("Book");
		book.setSessionToken(folder.getPath() + "/book.pdf");
		new BookOpenTask(Robolectric.buildActivity(Activity.class).setup().get(), book).execute();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PDFReaderActivity.class.getName(), started.getComponent().getClassName());
		LocalPDFReader reader = open(PDFReaderActivity.class, started);
		assertNotNull(page(reader).bitmap);
		assertEquals("1/3", label(reader));
		// the book's file gone: the reader, started with no data URI, still takes the search key
		new File(folder, "book.pdf").delete();
		// Passes if onSearchRequested returns without throwing.
		open(PDFReaderActivity.class, new Intent(app, PDFReaderActivity.class)).onSearchRequested();
	}

	private static void write(File file, String text) throws Exception {
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	@Test
	public void passwordProtectedBookAsksForThePasswordUntilItIsRight() throws Exception {
		try (PDDocument doc = PDDocument.load(Files.readAllBytes(pdf.toPath()))) {
			// Re-saved with owner password "owner" and user password "secret".
			doc.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
			doc.save(pdf);
		}
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		for (String typed : new String[] { "guess", "secret" }) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The first prompt shows the password message, the one after a wrong try the retry
			// text.
			assertEquals(app.getString(typed.equals("guess") ? R.string.dlog_password_message : R.string.dlog_password_retry),
					shadowOf(dialog).getTitle().toString());
			((EditText) shadowOf(dialog).getView()).setText(typed);
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			settle(reader);
		}
		assertNotNull(page(reader).bitmap);
		assertEquals("1/3", label(reader));
	}

	@Test
	public void pagesBySwipeArrowsAndSlider() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		long t = SystemClock.uptimeMillis();
		// A drag 280 px to the left turns to page 2.
		touch(page(reader), t, MotionEvent.ACTION_DOWN, 300, 200);
		touch(page(reader), t, MotionEvent.ACTION_MOVE, 160, 205);
		touch(page(reader), t, MotionEvent.ACTION_UP, 20, 210);
		settle(reader);
		assertEquals("2/3", label(reader));
		reader.findViewById(R.id.bPRRightMove).performClick();
		// The second right arrow is on the last page, so the label stays "3/3".
		reader.findViewById(R.id.bPRRightMove).performClick();
		settle(reader);
		assertEquals("3/3", label(reader));
		SeekBar slider = reader.findViewById(R.id.sbPDFPage);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(slider);
		// Progress 0 with fromUser true is page 1.
		drag.onProgressChanged(slider, 0, true);
		drag.onStopTrackingTouch(slider);
		settle(reader);
		assertEquals("1/3", label(reader));
		// Left on page 1 stays there.
		reader.findViewById(R.id.bPRLeftMove).performClick();
		assertEquals("1/3", label(reader));
	}

	@Test
	public void zoomsByPinchAndDoubleTapAndAZoomedSwipeStaysOnThePage() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		LocalPageView view = page(reader);
		long t = SystemClock.uptimeMillis();
		touch(view, t, MotionEvent.ACTION_DOWN, 60, 200);
		// The second finger goes down 200 px from the first; the fingers spread to 300 apart,
		// which should scale past 1.2.
		touch(view, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		touch(view, t, MotionEvent.ACTION_MOVE, 40, 200, 280, 200);
		touch(view, t, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		touch(view, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200);
		touch(view, t, MotionEvent.ACTION_UP, 10, 200);
		assertTrue(view.scale > 1.2f);
		t = SystemClock.uptimeMillis();
		// The same drag that turns the page unzoomed leaves a zoomed page where it is.
		touch(view, t, MotionEvent.ACTION_DOWN, 300, 200);
		touch(view, t, MotionEvent.ACTION_MOVE, 160, 205);
		touch(view, t, MotionEvent.ACTION_UP, 20, 210);
		settle(reader);
		assertEquals("1/3", label(reader));
		// A double tap while zoomed resets the scale to 1; the next one zooms to 2.
		for (float expected : new float[] { 1, 2 }) {
			t = SystemClock.uptimeMillis();
			touch(view, t, MotionEvent.ACTION_DOWN, 100, 100);
			touch(view, t, MotionEvent.ACTION_UP, 100, 100);
			touch(view, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100);
			touch(view, t, MotionEvent.ACTION_UP, 100, 100);
			assertEquals(expected, view.scale, 0.001f);
		}
	}

	@Test
	public void outlineEntryJumpsToItsPage() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		ListView outline = tocDialog(reader).findViewById(R.id.outline_list);
		assertEquals("Chapter 3", outline.getAdapter().getItem(2).toString());
		outline.performItemClick(null, 2, 0);
		settle(reader);
		assertEquals("3/3", label(reader));
	}

	@Test
	public void searchMarksHitsGoesToNextAndPreviousAndSaysWhenNothingIsFound() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		// Steps come in fours: query, button, expected label, hits on that page; from page 1, Next
		// finds its 1 hit, Next again skips page 2 for page 3's 2 hits, and Previous returns to
		// page 1.
		String[] steps = { "apple", "Next", "1/3", "1", "apple", "Next", "3/3", "2", "apple", "Previous", "1/3", "1" };
		for (int i = 0; i < steps.length; i += 4) {
			reader.findViewById(R.id.ivPRSearch).performClick();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) shadowOf(dialog).getView()).setText(steps[i]);
			// The positive button searches forward, the negative one back.
			press(dialog, steps[i + 1].equals("Next") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
			settle(reader);
			assertEquals(steps[i + 2], label(reader));
			// searchHits is read by reflection.
			Object[] hits = ReflectionHelpers.getField(page(reader), "searchHits");
			assertEquals(Integer.parseInt(steps[i + 3]), hits.length);
		}
		// A word on no page: a no-result toast, and the page is unchanged.
		reader.findViewById(R.id.ivPRSearch).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("zebra");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle(reader);
		assertEquals(app.getString(R.string.noresult), ShadowToast.getTextOfLatestToast());
		assertEquals("1/3", label(reader));
	}

	@Test
	public void bookmarkIsAddedListedJumpedToAndDeleted() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		ImageButton button = reader.findViewById(R.id.bPRBookmark);
		reader.findViewById(R.id.bPRRightMove).performClick();
		// On page 2 an ACTION_UP on the button adds a bookmark stored as page_number 1; the tag
		// reads "0" on a bookmarked page and "1" elsewhere.
		touch(button, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5);
		assertEquals(List.of("1"), rows("select page_number from bookmark where book_id=?"));
		assertEquals("0", button.getTag());
		reader.findViewById(R.id.bPRLeftMove).performClick();
		assertEquals("1", button.getTag());
		ListView list = tocDialog(reader).findViewById(R.id.bookmarklist);
		assertEquals(1, list.getAdapter().getCount());
		// Item 0 jumps to the bookmark's page, 2/3.
		list.performItemClick(null, 0, 0);
		settle(reader);
		assertEquals("2/3", label(reader));
		assertEquals("0", button.getTag());
		// A second touch on the bookmarked page deletes the row.
		touch(button, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5);
		assertTrue(rows("select page_number from bookmark where book_id=?").isEmpty());
		assertEquals("1", button.getTag());
	}

	/** The note editor: the TOC dialog is shown again after a note tap, so it is found among the shown dialogs. */
	private static AlertDialog noteDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first for a dialog holding etNote; if none has one the index goes below
		// zero and get throws.
		for (int i = shown.size() - 1; ; i--)
			if (shown.get(i).findViewById(R.id.etNote) != null) return (AlertDialog) shown.get(i);
	}

	private static void saveNote(String text) {
		AlertDialog dialog = noteDialog();
		((EditText) dialog.findViewById(R.id.etNote)).setText(text);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		// The click reaches the dialog's listener only when the main looper runs.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noteIsAddedByLongPressEditedAndDeleted() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		touch(page(reader), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100);
		// 700 ms with the finger down passes the long-press timeout, which opens the note editor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		touch(page(reader), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100);
		saveNote("first thought");
		assertEquals(List.of("first thought"), rows("select add_note from addnote where book_id=?"));
		ListView notes = tocDialog(reader).findViewById(R.id.notes_list);
		// Tapping the note opens the editor with its text, and saving edits that row in place.
		notes.performItemClick(null, 0, 0);
		assertEquals("first thought", ((EditText) noteDialog().findViewById(R.id.etNote)).getText().toString());
		saveNote("second thought");
		assertEquals(List.of("second thought"), rows("select add_note from addnote where book_id=?"));
		notes = tocDialog(reader).findViewById(R.id.notes_list);
		notes.performItemClick(null, 0, 0);
		// The negative button deletes the note.
		press(noteDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(rows("select add_note from addnote where book_id=?").isEmpty());
	}

	@Test
	public void noteIdsStayUniqueAfterADeleteAndANoteOfAnotherPageShowsThatPage() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		for (String text : new String[] { "a", "b" }) {
			// Calls onLongPress directly, with no event, to add notes "a" and "b".
			reader.onLongPress(null);
			saveNote(text);
		}
		ListView notes = tocDialog(reader).findViewById(R.id.notes_list);
		notes.performItemClick(null, 0, 0);
		press(noteDialog(), AlertDialog.BUTTON_NEGATIVE);
		reader.onLongPress(null);
		saveNote("c");
		// After deleting one note and adding "c", the two remaining rows must have different ids.
		assertEquals(2, new HashSet<>(rows("select addnote_id from addnote where book_id=?")).size());
		reader.findViewById(R.id.bPRRightMove).performClick();
		settle(reader);
		notes = tocDialog(reader).findViewById(R.id.notes_list);
		Object before = page(reader).bitmap;
		// The note is on page 1, so tapping it from page 2 shows page 1 with a new bitmap object.
		notes.performItemClick(null, 0, 0);
		settle(reader);
		assertEquals("1/3", label(reader));
		assertFalse(before == page(reader).bitmap);
	}

	@Test
	public void sideMenuListsItsGroupsSetsBrightnessAndShares() throws Exception {
		LocalPDFReader reader = open(LocalPDFReader.class, libraryIntent());
		ExpandableListView menu = reader.findViewById(R.id.elvPRMenus);
		// Three groups: 0 opens the TOC dialog, 1 expands to a brightness slider, and 2 has two
		// share items.
		assertEquals(3, menu.getExpandableListAdapter().getGroupCount());
		assertNotNull(tocDialog(reader).findViewById(R.id.tabhost));
		clickMenu(reader, 1, -1);
		assertTrue(menu.isGroupExpanded(1));
		SeekBar brightness = menu.getExpandableListAdapter().getChildView(1, 0, true, null, menu).findViewById(R.id.seekBar1);
		// Progress 45 becomes window brightness 0.45 and is saved under "brightness".
		brightness.setProgress(45);
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		assertEquals(0.45f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0.45f, LektzUtils.getPrefs(app).getFloat("brightness", 0), 0.001f);
		clickMenu(reader, 2, 0);
		assertEquals(app.getString(R.string.unabletoconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		setOnline(true);
		for (int child = 0; child < 2; child++) {
			clickMenu(reader, 2, child);
			Intent chooser = shadowOf(reader).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			// On page 1 of 3 the shared text reports 33%, one third rounded down, and both share
			// items send the same text.
			assertEquals("I just finished reading 33% of book with Example Reader ", send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
