/*
 * Robolectric tests that drive the library, file manager, login, password recovery, cloud
 * download, sync and logout through their views, as a user taps them. Each action is followed by
 * AppHost.settle(0), so results that background tasks post to the main looper run before the
 * asserts. AppConfig's static queues and flags are shared with the app, so setUp resets them, and
 * several tests fill them directly to start a download without the store's permission check.
 * Screens the app starts are read back either with started(), which only inspects the intent, or
 * with AppHost.next(), which builds the last one.
 */
package com.minodex.lektz.library;

import static com.minodex.lektz.activity.StartJobsTest.epub;
import static com.minodex.lektz.activity.StartJobsTest.pdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BookListAdapter;
import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.InfoFileStore;
import app.helper.LektzUtils;
import app.helper.ZipExtractor;
import app.model.UserProfile;
import app.reader.task.BookOpenTask;

import com.minodex.lektz.activity.EpubReaderActivity;
import com.minodex.lektz.activity.FileManagerActivity;
import com.minodex.lektz.activity.FixedLayoutActivity;
import com.minodex.lektz.activity.LocalPDFReader;
import com.minodex.lektz.activity.LoginActivity;
import com.minodex.lektz.activity.MainActivity;
import com.minodex.lektz.activity.PDFReaderActivity;
import com.minodex.lektz.activity.PasswordRecoveryActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The library, the account and the books: add, list, search, delete, open, log in and out, download. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Holds the book files each test creates; JUnit deletes the folder after every test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Application context returned by AppHost.device, used for preferences, strings, the database
	 * and the started-activity queue.
	 */
	private Context app;

	/**
	 * Runs before every test: the device is online on Wi-Fi, and a local store server is started
	 * with app.store.url pointing at it.
	 */
	@Before
	public void setUp() throws Exception {
		app = AppHost.device(true);
		AppHost.store();
		// These AppConfig fields are static, so without clearing them a download queued or a book
		// flagged open by one test would leak into the next.
		AppConfig.itemList.clear();
		AppConfig.searchHistory.clear();
		AppConfig.bookOpen = false;
		AppConfig.updating = false;
	}

	/**
	 * Returns the root view of the first fragment of that class in the library's fragment manager,
	 * or null when none is attached.
	 */
	private static View tab(MyLibrary library, Class<? extends Fragment> cls) {
		for (Fragment fragment : library.getSupportFragmentManager().getFragments())
			if (cls.isInstance(fragment))
				return fragment.getView();
		return null;
	}

	private static ListView books(MyLibrary library, Class<? extends Fragment> cls) {
		// The cloud and local tabs both use the id lvCloudBookList, so the fragment class decides
		// which list is returned.
		return tab(library, cls).findViewById(R.id.lvCloudBookList);
	}

	/**
	 * Builds a new row view from the adapter with no view to recycle, so it shows the adapter's
	 * data at the moment of the call.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The next screen the app started, skipping requests without a component (permissions). */
	private Intent started() {
		// Android may queue intents with no component, such as permission requests; these are
		// dropped until a real screen or the end of the queue (null) is reached.
		Intent intent;
		do
			intent = shadowOf((Application) app).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null);
		return intent;
	}

	/**
	 * Works on both the cloud tab's form and the login screen, since both use the same field and
	 * button ids.
	 */
	private static void login(View form, String email, String password) {
		((EditText) form.findViewById(R.id.etLektzId)).setText(email);
		((EditText) form.findViewById(R.id.etPassword)).setText(password);
		form.findViewById(R.id.bLogin).performClick();
		// The login request's result is posted to the main looper, and only runs here.
		AppHost.settle(0);
	}

	/** Logs in from the cloud tab and returns the library the app reopens. */
	private static MyLibrary signedIn(String email, String password) {
		// A successful login finishes this library and starts a new one; AppHost.next() builds
		// that last requested screen.
		MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
		login(tab(library, CloudLibraryFragment.class), email, password);
		return (MyLibrary) AppHost.next();
	}

	/** Picks the named files of a folder in the file manager and adds them. */
	private FileManagerActivity add(File folder, String... names) {
		// The file manager reads its starting folder from this preference, so it must be set
		// before the activity is built.
		LektzUtils.setPrefString(app, "file_explorer_path", folder.getPath());
		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		ListView files = manager.findViewById(R.id.lvFMFileList);
		// For each name, every row is scanned and the matching one clicked; a name with no
		// matching row is skipped without error, and with no names nothing is selected.
		for (String name : names)
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				View row = row(files, i);
				if (((TextView) row.findViewById(R.id.tvFileName)).getText().toString().equals(name))
					files.performItemClick(row, i, 0);
			}
		// Upload acts on the current selection, and the settle lets the add task's result (toast,
		// finish) arrive.
		manager.findViewById(R.id.bFMUpload).performClick();
		AppHost.settle(0);
		return manager;
	}

	private static ListView localTab() {
		MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
		// Tab index 2 is the local books tab; switching must settle before its fragment has a view
		// to search.
		MyLibrary.tabHost.setCurrentTab(2);
		AppHost.settle(0);
		return books(library, LocalBooksFragment.class);
	}

	@Test
	public void fileManagerBrowsesFoldersSelectsBooksAndAddsThem() throws Exception {
		File folder = tmp.newFolder("books");
		epub(tmp.newFolder("books", "inner"), "deep.epub", "Deep");
		epub(folder, "story.epub", "A Story");
		pdf(folder, "notes.pdf");
		new File(folder, "readme.txt").createNewFile();

		// Nothing is selected, so the upload only warns that at least one book is needed.
		FileManagerActivity manager = add(folder);
		assertEquals(app.getString(R.string.atleastonebook), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ListView files = manager.findViewById(R.id.lvFMFileList);
		// Four entries exist, but only three rows show: the inner folder, story.epub and
		// notes.pdf. Since clicking row 0 opens the folder, readme.txt is the one left out.
		assertEquals(3, files.getAdapter().getCount());
		files.performItemClick(row(files, 0), 0, 0);
		assertEquals("deep.epub", ((TextView) row(files, 0).findViewById(R.id.tvFileName)).getText());
		manager.findViewById(R.id.bFMBack).performClick();
		assertEquals(3, files.getAdapter().getCount());

		// A chosen book that cannot be read adds no row and reports no book.
		Files.createSymbolicLink(new File(folder, "gone.epub").toPath(), new File(folder, "moved.epub").toPath());
		// The symlink points at a file that was never created, so the epub cannot be read.
		add(folder, "gone.epub");
		assertEquals(app.getString(R.string.noBooksFound), ShadowToast.getTextOfLatestToast());
		manager = add(folder, "story.epub", "notes.pdf");
		// When the add succeeds, the file manager closes itself.
		assertTrue(manager.isFinishing());
		assertEquals(app.getString(R.string.booksAdded), ShadowToast.getTextOfLatestToast());
		ListView local = localTab();
		assertEquals(2, local.getAdapter().getCount());
		// The title is held in the UserProfile email field; the first row is the first book added.
		assertEquals("A Story", ((UserProfile) local.getAdapter().getItem(0)).getEmail());
	}

	@Test
	public void libraryListsSearchesDeletesAndOpensEachBookInItsReader() throws Exception {
		File folder = tmp.getRoot();
		epub(folder, "story.epub", "A Story");
		epub(folder, "fixed.epub", "Fixed Pages", "", "<meta name=\"viewport\" content=\"width=600, height=800\"/>");
		pdf(folder, "notes.pdf");
		add(folder, "story.epub", "fixed.epub", "notes.pdf");
		// A downloaded cloud book with id 7 is recorded with no device binding; the local tab
		// still counts three, so it lists only sideloaded books.
		UserProfile cloudBook = new UserProfile();
		cloudBook.setPhone("7");
		new BookDatabase().insertDownloadedBook(app, cloudBook, "");
		ListView local = localTab();
		assertEquals(3, local.getAdapter().getCount());
		assertEquals("3 Books", LocalBooksFragment.bookCountView.getText().toString());

		// Rows follow the order the books were added: a plain epub opens the epub reader, an epub
		// with a fixed viewport meta opens the fixed-layout reader, and a sideloaded PDF opens the
		// local PDF reader.
		Class<?>[] readers = {EpubReaderActivity.class, FixedLayoutActivity.class, LocalPDFReader.class};
		Intent reader = null;
		for (int i = 0; i < readers.length; i++) {
			row(local, i).findViewById(R.id.rlBookItem).performClick();
			AppHost.settle(0);
			reader = started();
			assertEquals(readers[i].getName(), reader.getComponent().getClassName());
		}
		// After the loop, reader is the PDF intent, which carries the file's own path.
		assertEquals(new File(folder, "notes.pdf").getPath(), reader.getStringExtra("localPath"));

		EditText search = MyLibrary.actionBar.getCustomView().findViewById(R.id.etSearch);
		search.setText("story");
		// The search field filters the local list as text changes; "story" matches only "A Story".
		assertEquals(1, local.getAdapter().getCount());
		// The extracted folder's path is read before deletion, because the record is gone
		// afterwards; sideload_0 is the first sideloaded book's id.
		String extracted = new BookDatabase().getExtractedPath(app, "sideload_0");
		row(local, 0).findViewById(R.id.rlBookItem).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(0);
		assertEquals(0, local.getAdapter().getCount());
		assertFalse(new File(extracted).exists());
		// Only the deleted book's record goes; the other two sideloaded files remain.
		assertEquals(2, new BookDatabase().getSideloadFileNames(app).size());
	}

	@Test
	public void aSearchOnAnotherTabLeavesTheLocalTabsBooks() throws Exception {
		epub(tmp.getRoot(), "story.epub", "A Story");
		epub(tmp.getRoot(), "other.epub", "Other");
		add(tmp.getRoot(), "story.epub", "other.epub");
		ListView local = localTab();
		EditText search = MyLibrary.actionBar.getCustomView().findViewById(R.id.etSearch);
		// The filter is applied while the local tab is current.
		search.setText("story");
		MyLibrary.tabHost.setCurrentTab(0);
		AppHost.settle(0);
		search.setText("o");
		// Both titles contain "o", so a count of 2 would mean the local tab had followed text
		// typed on tab 0; it keeps the "story" filter instead.
		assertEquals(1, local.getAdapter().getCount());
	}

	@Test
	public void openingChecksTheDeviceBindingAndRefusesSideloadedDrmBooks() throws Exception {
		// A plain activity is enough context for BookOpenTask.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		File extracted = tmp.newFolder("statistics");
		new ZipExtractor(new FileInputStream(epub(tmp.getRoot(), "statistics.epub", "Statistics")), extracted.getPath());
		UserProfile book = new UserProfile();
		// Here phone is the book id, email the title, locale the format and session token the
		// download URL.
		book.setPhone("1");
		book.setEmail("Statistics");
		book.setLocale("epub");
		book.setSessionToken("http://store/files/statistics.epub");
		// The book is bound to a device address other than this one, so opening is refused with a
		// toast and no reader starts.
		new BookDatabase().insertDownloadedBook(app, book, "0a:0b:0c:0d:0e:0f");
		new BookDatabase().updateExtractedPath(app, extracted.getPath(), "1");
		new BookOpenTask(library, book).execute();
		AppHost.settle(0);
		assertEquals("Book cannot be opened.", ShadowToast.getTextOfLatestToast());
		assertNull(started());

		new BookDatabase().deleteDownloadedBook(app, "1", "Statistics");
		// Re-recorded with this device's address, the same extracted book now opens in the epub
		// reader.
		new BookDatabase().insertDownloadedBook(app, book, LektzUtils.getMacAddress2(app));
		new BookDatabase().updateExtractedPath(app, extracted.getPath(), "1");
		new BookOpenTask(library, book).execute();
		AppHost.settle(0);
		assertEquals(EpubReaderActivity.class.getName(), started().getComponent().getClassName());

		// A store book in PDF format opens in PDFReaderActivity, unlike a sideloaded PDF, which
		// uses LocalPDFReader.
		book.setLocale("pdf");
		new BookOpenTask(library, book).execute();
		AppHost.settle(0);
		assertEquals(PDFReaderActivity.class.getName(), started().getComponent().getClassName());

		// The ael_id element marks this sideloaded epub as DRM-protected, so tapping it is
		// refused.
		epub(tmp.getRoot(), "locked.epub", "Locked", "<ael_id>4711</ael_id>", "");
		add(tmp.getRoot(), "locked.epub");
		row(localTab(), 0).findViewById(R.id.rlBookItem).performClick();
		AppHost.settle(0);
		assertEquals("You couldn't open this book!", ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void loginFromTheCloudTabAndFromTheLoginScreenListsTheCloudBooks() throws Exception {
		MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
		View form = tab(library, CloudLibraryFragment.class);
		TextView error = form.findViewById(R.id.tvLoginError);
		// Empty fields show the inline error without a successful login.
		login(form, "", "");
		assertEquals(View.VISIBLE, error.getVisibility());
		// The error is hidden again, so the next assert proves the wrong password shows it anew.
		error.setVisibility(View.INVISIBLE);
		login(form, "reader@example.org", "wrong");
		assertEquals(View.VISIBLE, error.getVisibility());
		// A rejected login clears the password field and starts no screen.
		assertEquals("", ((EditText) form.findViewById(R.id.etPassword)).getText().toString());
		assertNull(started());

		login(form, "reader@example.org", "reader123");
		assertTrue(library.isFinishing());
		library = (MyLibrary) AppHost.next();
		assertEquals(3, books(library, CloudLibraryFragment.class).getAdapter().getCount());
		// The store's reply for this account lists three books and the user id 101, which is saved
		// in preferences.
		assertEquals(101, LektzUtils.getPrefInt(app, "UserId", 0));

		// With login off, the first item of the main menu opens the login screen instead of the
		// library.
		LektzUtils.setPrefBoolean(app, "login", false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ExpandableListView) main.findViewById(R.id.elvMenuList)).performItemClick(null, 0, 0);
		LoginActivity screen = (LoginActivity) AppHost.next();
		login(screen.getWindow().getDecorView(), "student@example.org", "nope");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvLoginError).getVisibility());
		login(screen.getWindow().getDecorView(), "student@example.org", "student456");
		library = (MyLibrary) AppHost.next();
		assertEquals(2, books(library, CloudLibraryFragment.class).getAdapter().getCount());
	}

	@Test
	public void passwordRecoveryChecksTheAddressAndReportsTheReply() {
		MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
		tab(library, CloudLibraryFragment.class).findViewById(R.id.forgetPassword).performClick();
		PasswordRecoveryActivity recovery = (PasswordRecoveryActivity) AppHost.next();
		EditText email = recovery.findViewById(R.id.recovery_email);
		TextView error = recovery.findViewById(R.id.tv_error_message);
		// The first address fails the format check and only shows the inline error. The other two
		// reach the store, whose reply is shown in a dialog; only the registered address closes
		// the screen when OK is pressed.
		String[] addresses = {"not-an-email", "nobody@example.org", "reader@example.org"};
		String[] replies = {null, "This email is not registered", "A link to reset your password has been sent to reader@example.org"};
		for (int i = 0; i < addresses.length; i++) {
			email.setText(addresses[i]);
			recovery.findViewById(R.id.btn_reset).performClick();
			AppHost.settle(0);
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, error.getVisibility());
			if (i == 0)
				assertEquals("Please enter valid Email", error.getText().toString());
			else {
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertEquals(replies[i], ((TextView) dialog.findViewById(R.id.error_Message)).getText().toString());
				dialog.findViewById(R.id.ok).performClick();
				assertEquals(i == 2, recovery.isFinishing());
			}
		}
		// Closing recovery after a sent reset link goes back to the library.
		assertTrue(AppHost.next() instanceof MyLibrary);

		// Back while the request runs: the closed screen shows no reply.
		recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
		((EditText) recovery.findViewById(R.id.recovery_email)).setText("reader@example.org");
		recovery.findViewById(R.id.btn_reset).performClick();
		recovery.onBackPressed();
		// The dialog showing at this point is remembered; if the reply arrived after back, a newer
		// dialog would appear once the looper settles.
		Dialog shown = ShadowDialog.getLatestDialog();
		AppHost.settle(0);
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cloudBookDownloadIsRefusedByTheStoreAndBehindThatCheckIsSavedAndOpens() throws Exception {
		MyLibrary library = signedIn("reader@example.org", "reader123");
		ListView cloud = books(library, CloudLibraryFragment.class);
		UserProfile book = (UserProfile) cloud.getAdapter().getItem(0);
		row(cloud, 0).findViewById(R.id.download).performClick();
		AppHost.settle(0);
		// The local store refuses this download with the limit message, and neither queue receives
		// the book.
		assertEquals(app.getString(R.string.limit_exceed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(AppConfig.itemList.isEmpty() && AppConfig.searchHistory.isEmpty());
		// No readable reply from the store: the dialog goes and the book may be tapped again.
		String store = System.getProperty("app.store.url");
		// Port 1 on the local host gets no answer, so the permission check fails without a reply.
		System.setProperty("app.store.url", "http://127.0.0.1:1/service/index.php");
		row(cloud, 0).findViewById(R.id.download).performClick();
		AppHost.settle(0);
		// The URL is restored right away, so the download below reaches the local store again.
		System.setProperty("app.store.url", store);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppConfig.searchHistory.isEmpty());

		// Bypasses the permission check by queueing the book directly.
		download(library, cloud, 0);
		assertTrue(AppConfig.itemList.isEmpty());
		// A saved book is written under lektz_files, recorded with this device's address, and
		// added to the info file; its row then hides the download button, and a tap opens the
		// reader.
		assertTrue(new File(LektzUtils.getUserDataPath(app) + "lektz_files/statistics.epub").length() > 0);
		assertEquals(LektzUtils.getMacAddress2(app), new BookDatabase().getBookInfo(app, book.getPhone()));
		assertTrue(new InfoFileStore().hasInfoEntry(app, book.getPhone()));
		View row = row(cloud, 0);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.download).getVisibility());
		row.findViewById(R.id.rlBookItem).performClick();
		AppHost.settle(0);
		assertEquals(EpubReaderActivity.class.getName(), started().getComponent().getClassName());
	}

	/** Queues the cloud book at the position and runs its download, as the app goes on once the store allows it. */
	private static UserProfile download(MyLibrary library, ListView cloud, int position) {
		// The id goes into searchHistory and the book into itemList; loadBooks then works through
		// that queue, and itemList is empty once it finishes.
		UserProfile book = (UserProfile) cloud.getAdapter().getItem(position);
		AppConfig.searchHistory.add(book.getPhone());
		AppConfig.itemList.add(book);
		CloudLibraryFragment.loadBooks(library, (BookListAdapter) cloud.getAdapter());
		AppHost.settle(0);
		return book;
	}

	@Test
	public void downloadedStorePdfOpensAtItsFirstPage() throws Exception {
		MyLibrary library = signedIn("reader@example.org", "reader123");
		ListView cloud = books(library, CloudLibraryFragment.class);
		int pdf = 0;
		// Finds the first PDF row; the store's list for this account is expected to hold one.
		while (!((UserProfile) cloud.getAdapter().getItem(pdf)).getLocale().equals("pdf"))
			pdf++;
		download(library, cloud, pdf);
		row(cloud, pdf).findViewById(R.id.rlBookItem).performClick();
		AppHost.settle(0);
		// started() already took the intent from the queue, so the reader is built from it
		// directly.
		LocalPDFReader reader = (LocalPDFReader) AppHost.open(started());
		TextView label = reader.findViewById(R.id.tvPageNumber);
		// Each round sleeps 10 ms of real time and moves the looper clock on by 1.1 s, so timed
		// posts run, until the label reads page 1 of 3; the wait is capped at 500 rounds.
		for (int i = 0; i < 500 && !label.getText().toString().equals("1/3"); i++) {
			Thread.sleep(10);
			AppHost.settle(1100);
		}
		assertEquals("1/3", label.getText().toString());
	}

	@Test
	public void aSyncOffersTheBooksItDeletedForDownloadAgain() throws Exception {
		MyLibrary library = signedIn("reader@example.org", "reader123");
		ListView cloud = books(library, CloudLibraryFragment.class);
		UserProfile book = download(library, cloud, 0);
		// The info button syncs with the store and reopens the library, where the book deleted by
		// the sync shows its download button again.
		tab(library, CloudLibraryFragment.class).findViewById(R.id.ivInfo).performClick();
		AppHost.settle(0);
		library = (MyLibrary) AppHost.next();
		cloud = books(library, CloudLibraryFragment.class);
		assertEquals(View.VISIBLE, row(cloud, 0).findViewById(R.id.download).getVisibility());

		download(library, cloud, 0);
		// A sync started from the main screen also removes the book's info entry.
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.ivInfo).performClick();
		AppHost.settle(0);
		assertFalse(new InfoFileStore().hasInfoEntry(app, book.getPhone()));
	}

	@Test
	public void logoutKeepsOrDeletesTheDownloadedBooks() throws Exception {
		// POSITIVE logs out keeping the downloaded books; NEUTRAL logs out deleting them.
		for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
			MyLibrary library = signedIn("reader@example.org", "reader123");
			UserProfile book = (UserProfile) books(library, CloudLibraryFragment.class).getAdapter().getItem(0);
			new BookDatabase().insertDownloadedBook(app, book, LektzUtils.getMacAddress2(app));
			new InfoFileStore().addToInfoFile(app, book.getPhone());
			ListView menu = library.findViewById(R.id.lvMenu);
			// While logged in, the side menu has four items, and item 3 is logout; after logout it
			// has three.
			assertEquals(4, menu.getAdapter().getCount());
			menu.performItemClick(null, 3, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			AppHost.settle(0);
			assertTrue(library.isFinishing());
			assertEquals(3, ((ListView) ((MyLibrary) AppHost.next()).findViewById(R.id.lvMenu)).getAdapter().getCount());
			assertEquals(0, LektzUtils.getPrefInt(app, "UserId", -1));
			boolean kept = button == AlertDialog.BUTTON_POSITIVE;
			assertEquals(kept, new InfoFileStore().hasInfoEntry(app, book.getPhone()));
			assertEquals(kept ? LektzUtils.getMacAddress2(app) : "", new BookDatabase().getBookInfo(app, book.getPhone()));
			// The record is removed, so the next iteration inserts the same book into a clean
			// database.
			new BookDatabase().deleteDownloadedBook(app, book.getPhone(), book.getEmail());
		}
	}

	@Test
	public void logoutDuringADownloadCancelsItAndReopensTheLibrary() throws Exception {
		MyLibrary library = signedIn("reader@example.org", "reader123");
		ListView cloud = books(library, CloudLibraryFragment.class);
		UserProfile book = (UserProfile) cloud.getAdapter().getItem(0);
		AppConfig.searchHistory.add(book.getPhone());
		AppConfig.itemList.add(book);
		// The download's background work waits until after the logout, so it is still running then.
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is collected instead of run, so the download has not finished when
		// logout happens; the immediate executor is restored before logout so logout's own tasks
		// run.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		CloudLibraryFragment.loadBooks(library, (BookListAdapter) cloud.getAdapter());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		((ListView) library.findViewById(R.id.lvMenu)).performItemClick(null, 3, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Logout shows a progress dialog with the cancel message and dismisses it once the library
		// is reopened.
		assertEquals(app.getString(R.string.logoutCancelLektz), shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertTrue(library.isFinishing());
		assertTrue(AppHost.next() instanceof MyLibrary);
		// The held download work runs only after logout, and it records no device binding.
		for (Runnable work : background)
			work.run();
		AppHost.settle(0);
		assertEquals("", new BookDatabase().getBookInfo(app, book.getPhone()));
	}

	@Test
	public void aDownloadCancelledWhileItRunsStopsAndKeepsNothingOfTheBook() throws Exception {
		MyLibrary library = signedIn("reader@example.org", "reader123");
		ListView cloud = books(library, CloudLibraryFragment.class);
		UserProfile book = (UserProfile) cloud.getAdapter().getItem(0);
		// The book's server sends half of it, then the rest once the download is cancelled.
		byte[] file = Files.readAllBytes(epub(tmp.getRoot(), "slow.epub", "Slow").toPath());
		// The server counts half down after sending the first half, and waits on cancelled before
		// sending the rest.
		CountDownLatch half = new CountDownLatch(2);
		CountDownLatch cancelled = new CountDownLatch(1);
		// Port 0 lets the system pick a free port; the cached pool lets a blocked handler wait
		// without stopping the server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			// The full length is declared, but only the first half is written until the test
			// releases cancelled.
			exchange.sendResponseHeaders(200, file.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(file, 0, file.length / 2);
				body.flush();
				half.countDown();
				cancelled.await();
				body.write(file, file.length / 2, file.length - file.length / 2);
			} catch (Exception e) {
				// the download stopped reading
			}
		});
		server.start();
		book.setSessionToken("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.epub");
		AppConfig.searchHistory.add(book.getPhone());
		AppConfig.itemList.add(book);
		// The download runs on its own thread, so the test thread can cancel it while it is still
		// reading.
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background::execute);
		CloudLibraryFragment.loadBooks(library, (BookListAdapter) cloud.getAdapter());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Waits at most ten seconds for the half latch before cancelling.
		half.await(10, TimeUnit.SECONDS);
		// cancel(true) interrupts the task's thread; the latch is released afterwards, so the
		// server finishes or fails its write.
		CloudLibraryFragment.loadTask.cancel(true);
		cancelled.countDown();
		background.shutdown();
		// The background thread must finish, and the looper settle, before the download's
		// leftovers are checked.
		background.awaitTermination(10, TimeUnit.SECONDS);
		AppHost.settle(0);
		server.stop(0);
		assertEquals("", new BookDatabase().getBookInfo(app, book.getPhone()));
		// A cancelled download keeps neither the partial file nor anything unpacked, and the
		// database records no binding for it.
		assertFalse(new File(LektzUtils.getUserDataPath(app) + AppConfig.fileFolder + "slow.epub").exists());
		String[] unpacked = new File(LektzUtils.getUserDataPath(app) + AppConfig.filesDir).list();
		assertTrue(unpacked == null || unpacked.length == 0);
	}
}
