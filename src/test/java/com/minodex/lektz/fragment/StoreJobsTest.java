/*
 * Robolectric tests of the online store: StoreActivity's home with banners, shelves and
 * categories, book lists and detail pages, the list of top stores, StoreSearchActivity, and the
 * failure cases (offline, an unreachable server, the activity destroyed during a load). online
 * runs before each test and clear after it, resetting AppConfig's selected store and index and the
 * app.store.url property so one test's store choice or server address never reaches the next.
 * Helpers read the screen: top finds the fragment in R.id.container, rowTexts joins a view's text
 * from every adapter row, and tapFirstItem sends a raw touch to a horizontal list.
 */
package com.minodex.lektz.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.helper.AppConfig;
import app.model.Chapter;
import java.util.ArrayList;
import java.util.List;

import com.minodex.lektz.activity.SplashActivity;
import com.minodex.lektz.activity.StoreActivity;
import com.minodex.lektz.activity.StoreSearchActivity;
import com.minodex.lektz.library.MyLibrary;
import com.viewpagerindicator.CirclePageIndicator;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// The store's jobs against the store stand-in, from StoreActivity as the start opens it.
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	/**
	 * Every test starts online with AppHost.store called; offlineOrWithoutTheServerTheStoreSaysSo
	 * switches this itself.
	 */
	@Before
	public void online() throws Exception {
		AppHost.device(true);
		AppHost.store();
	}

	/**
	 * Without this reset a store chosen in one test, or the unreachable address set in another,
	 * would shape the next test's store page.
	 */
	@After
	public void clear() {
		AppConfig.selectedStore = null;
		AppConfig.selectedIndex = 0;
		System.clearProperty("app.store.url");
	}

	/**
	 * Builds and resumes StoreActivity, then settles once so work posted during start has run
	 * before any view is read.
	 */
	private static FragmentActivity openStore() {
		FragmentActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		AppHost.settle(0);
		return store;
	}

	// The fragment last opened over the store (or the search).
	private static Fragment top(FragmentActivity activity) {
		// findFragmentById searches added fragments from the newest back, so this is the fragment
		// most recently placed over the store page, or null if none.
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// The texts of the given view in each row the list's adapter makes (rows without it are skipped).
	private static String rowTexts(AdapterView<?> list, int id) {
		// Each row is made fresh through getView with no recycled view, so rows not laid out on
		// screen are read too. Each text is followed by "|": rows "A" and "B" give "A|B|", and an
		// empty adapter gives "".
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(id) != null)
				texts.append(text(row, id)).append('|');
		}
		return texts.toString();
	}

	// A finger tap on the list's first item, as HorizontalListView sees it.
	private static void tapFirstItem(ViewGroup list) {
		// The point lies halfway along the first child's right edge and halfway down the list, so
		// it falls inside that child. DOWN and UP are 10 ms apart, well short of the long-press
		// timeout, so the list sees a single tap.
		long now = SystemClock.uptimeMillis();
		float x = list.getChildAt(0).getRight() / 2f, y = list.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Settling after the click lets whatever the button starts finish before the test checks it.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.settle(0);
	}

	/**
	 * The shadow drawable records the resource it was loaded from, so rating images are compared
	 * by id, such as rt_3 against rt_5.
	 */
	private static int resourceOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void storeHomeShowsBannersShelvesAndCategoriesAndOpensTheirBooks() {
		// As the start opens it: the launcher's splash, online, leads to the store.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AppHost.settle(6000);
		FragmentActivity store = (FragmentActivity) AppHost.next();
		assertTrue(store instanceof StoreActivity);
		assertEquals(1, ((ViewPager) store.findViewById(R.id.pager)).getCurrentItem());
		ViewPager banners = store.findViewById(R.id.vpPager);
		assertEquals(2, banners.getAdapter().getCount());
		assertTrue(banners.getHeight() > 0);
		assertTrue(store.findViewById(R.id.indicator) instanceof CirclePageIndicator);
		ListView shelves = store.findViewById(R.id.lvGroupList);
		assertEquals("New Arrivals|Free Books|", rowTexts(shelves, R.id.tvGroupTitle));

		ListView categories = store.findViewById(R.id.lvCategory);
		assertEquals("Mathematics|Economics|Literature|", rowTexts(categories, R.id.tvCategoryTitle));
		// Each of the three categories reports 2 books; tapping the first opens a BookListFragment
		// titled Mathematics with two books and their authors.
		assertEquals("2|2|2|", rowTexts(categories, R.id.tvBookCount));
		shadowOf(categories).performItemClick(0);
		AppHost.settle(0);
		Fragment list = top(store);
		assertTrue(list instanceof BookListFragment);
		assertEquals("Mathematics", store.getActionBar().getTitle());
		ListView rows = list.getView().findViewById(R.id.lvBooks);
		assertEquals("Introduction to Statistics|Linear Algebra Basics|", rowTexts(rows, R.id.tvBookName));
		assertEquals("Ani Wulandari|Budi Santoso|", rowTexts(rows, R.id.tvAuthor));

		store.onBackPressed();
		AppHost.settle(0);
		// After Back the fragment tagged "store" must be visible again, not left hidden behind the
		// closed list.
		assertFalse(store.getSupportFragmentManager().findFragmentByTag("store").isHidden());
		// The second shelf row's See All must open the full New Arrivals list of four books.
		shelves.getChildAt(1).findViewById(R.id.tvSeeAll).performClick();
		AppHost.settle(0);
		assertEquals("New Arrivals", store.getActionBar().getTitle());
		rows = top(store).getView().findViewById(R.id.lvBooks);
		assertEquals("Modern Poetry Reader|Short Stories of the Archipelago|Accounting for Beginners|Introduction to Statistics|",
				rowTexts(rows, R.id.tvBookName));
	}

	@Test
	public void bookDetailFromAShelfAListAndARelatedBookAndItsBuyLink() {
		FragmentActivity store = openStore();
		ListView shelves = store.findViewById(R.id.lvGroupList);
		((ViewGroup) shelves.getChildAt(1).findViewById(R.id.gvBookList)).getChildAt(0).performClick();
		AppHost.settle(0);
		View detail = top(store).getView();
		assertEquals("Modern Poetry Reader", text(detail, R.id.tvTitle));
		assertEquals("Fajar Hidayat", text(detail, R.id.tvAuthor));
		assertEquals("A reader of modern poems with notes on form and rhythm.", text(detail, R.id.tvOverview));
		assertEquals("Buy", text(detail, R.id.tvPrice));
		assertEquals(R.drawable.rt_3, resourceOf((ImageView) detail.findViewById(R.id.ivRating)));
		AdapterView<?> related = detail.findViewById(R.id.gvRelatedBooks);
		assertEquals("Short Stories of the Archipelago|", rowTexts(related, R.id.tvBookName));

		// The related list needs a raw touch rather than performClick. The detail view read
		// earlier is reused, so its fields must change in place, and the related list now shows
		// the first book.
		tapFirstItem(related);
		AppHost.settle(0);
		assertEquals("Short Stories of the Archipelago", text(detail, R.id.tvTitle));
		assertEquals("Seven short stories set on islands from Sumatra to Papua.", text(detail, R.id.tvOverview));
		assertEquals(R.drawable.rt_2, resourceOf((ImageView) detail.findViewById(R.id.ivRating)));
		assertEquals("Modern Poetry Reader|", rowTexts(related, R.id.tvBookName));

		detail.findViewById(R.id.tvPrice).performClick();
		// The price opens a confirmation; its positive button must start ACTION_VIEW on the
		// store's web address.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.readora.example", browser.getDataString());

		store.onBackPressed();
		AppHost.settle(0);
		shadowOf((ListView) store.findViewById(R.id.lvCategory)).performItemClick(1);
		AppHost.settle(0);
		ListView rows = top(store).getView().findViewById(R.id.lvBooks);
		shadowOf(rows).performItemClick(0);
		AppHost.settle(0);
		assertEquals("Principles of Microeconomics", text(top(store).getView(), R.id.tvTitle));
		// Back from the detail must return to the Economics list, as the action bar title shows.
		store.onBackPressed();
		AppHost.settle(0);
		assertEquals("Economics", store.getActionBar().getTitle());
	}

	@Test
	public void topStoresOpenTheChosenStorePage() {
		FragmentActivity store = openStore();
		shadowOf((ListView) store.findViewById(R.id.lvMenu)).performItemClick(2);
		AppHost.settle(0);
		assertTrue(top(store) instanceof StoreListFragment);
		ListView stores = store.findViewById(R.id.lvStoreList);
		assertEquals("Open Campus Press|Nusantara Books|Pustaka Baru|", rowTexts(stores, R.id.tvStoreName));
		shadowOf(stores).performItemClick(1);
		assertTrue(store.isFinishing());

		FragmentActivity page = (FragmentActivity) AppHost.next();
		assertTrue(page instanceof StoreActivity);
		assertEquals("Nusantara Books Store", text(page.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals(1, ((ViewPager) page.findViewById(R.id.vpPager)).getAdapter().getCount());
		ListView shelves = page.findViewById(R.id.lvGroupList);
		assertEquals("Modern Poetry Reader|Accounting for Beginners|",
				rowTexts((AdapterView<?>) shelves.getChildAt(1).findViewById(R.id.gvBookList), R.id.tvBookName));
	}

	@Test
	public void storeSearchListsFoundBooksOpensOneAndShowsWhenNothingIsFound() {
		FragmentActivity store = openStore();
		store.findViewById(R.id.imageView2).performClick();
		FragmentActivity search = (FragmentActivity) AppHost.next();
		assertTrue(search instanceof StoreSearchActivity);
		((EditText) search.findViewById(R.id.etSearch)).setText("poem");
		AppHost.settle(0);
		ListView rows = search.findViewById(R.id.lvBooks);
		assertEquals("Modern Poetry Reader|", rowTexts(rows, R.id.tvBookName));

		shadowOf(rows).performItemClick(0);
		AppHost.settle(0);
		assertEquals("A reader of modern poems with notes on form and rhythm.", text(top(search).getView(), R.id.tvOverview));
		search.onBackPressed();
		AppHost.settle(0);
		assertTrue(top(search) instanceof HomeCategoryFragment);
		EditText field = search.findViewById(R.id.etSearch);
		assertEquals("poem", field.getText().toString());
		field.setText("no such book");
		// A query with no match, sent with IME_ACTION_DONE, must show emptyView and hide the list.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppHost.settle(0);
		assertEquals(View.VISIBLE, search.findViewById(R.id.emptyView).getVisibility());
		assertEquals(View.INVISIBLE, rows.getVisibility());

		// The list keeps the books it shows until the next search's result reaches the UI thread.
		field.setText("poem");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The count is still 0 from the empty search; the new books appear only after settling.
		assertEquals(0, rows.getAdapter().getCount());
		AppHost.settle(0);
		assertEquals("Modern Poetry Reader|", rowTexts(rows, R.id.tvBookName));
	}

	@Test
	public void storeClosedWhileItsHomeAndABookDetailLoadLeavesNoDialog() {
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class).setup();
		Chapter book = new Chapter();
		book.setId("0");
		book.setTitle("No such book");
		book.setThumbImage("");
		store.get().onBookSelected(book);
		AppHost.settle(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		store.pause().stop().destroy();
		for (Runnable load : loads)
			load.run();
		AppHost.settle(0);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void storeAddedAgainShowsItsPages() {
		FragmentActivity store = openStore();
		FragmentManager manager = store.getSupportFragmentManager();
		manager.beginTransaction().detach(manager.findFragmentByTag("store")).commitNow();
		manager.beginTransaction().attach(manager.findFragmentByTag("store")).commitNow();
		AppHost.settle(0);
		assertEquals("Mathematics|Economics|Literature|", rowTexts((ListView) store.findViewById(R.id.lvCategory), R.id.tvCategoryTitle));
		assertEquals("New Arrivals|Free Books|", rowTexts((ListView) store.findViewById(R.id.lvGroupList), R.id.tvGroupTitle));
	}

	@Test
	public void fromTheStoreToTheLibraryAndBack() {
		FragmentActivity store = openStore();
		shadowOf((ListView) store.findViewById(R.id.lvMenu)).performItemClick(1);
		assertTrue(store.isFinishing());
		MyLibrary library = (MyLibrary) AppHost.next();
		shadowOf((ListView) library.findViewById(R.id.lvMenu)).performItemClick(2);
		assertTrue(library.isFinishing());
		FragmentActivity again = (FragmentActivity) AppHost.next();
		assertTrue(again instanceof StoreActivity);
		assertEquals("Store", text(again.getWindow().getDecorView(), R.id.tvTitle));
		assertEquals("New Arrivals|Free Books|", rowTexts((ListView) again.findViewById(R.id.lvGroupList), R.id.tvGroupTitle));
	}

	@Test
	public void emptyStoreOrCategoryIsNotOpenedAndListsShowPriceAndRating() {
		FragmentActivity store = openStore();
		shadowOf((ListView) store.findViewById(R.id.lvMenu)).performItemClick(2);
		AppHost.settle(0);
		shadowOf((ListView) store.findViewById(R.id.lvStoreList)).performItemClick(2);
		assertEquals("No books in store.", ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());

		shadowOf((ListView) store.findViewById(R.id.lvStoreList)).performItemClick(1);
		FragmentActivity page = (FragmentActivity) AppHost.next();
		ListView categories = page.findViewById(R.id.lvCategory);
		assertEquals("0|2|1|", rowTexts(categories, R.id.tvBookCount));
		shadowOf(categories).performItemClick(0);
		AppHost.settle(0);
		assertEquals("No books in this category...", ShadowToast.getTextOfLatestToast());
		assertTrue(top(page) instanceof StoreFragment);

		shadowOf(categories).performItemClick(1);
		AppHost.settle(0);
		ListView rows = top(page).getView().findViewById(R.id.lvBooks);
		// The second category's rows show "$ 5" and "Free", and the first row uses the rt_5 rating
		// image.
		assertEquals("$ 5|Free|", rowTexts(rows, R.id.tvPrice));
		assertEquals(R.drawable.rt_5, resourceOf((ImageView) rows.getChildAt(0).findViewById(R.id.ivRating)));
		// The viewType menu item switches the book list to the grid, leaving the list INVISIBLE.
		shadowOf(page).clickMenuItem(R.id.viewType);
		assertEquals(View.VISIBLE, top(page).getView().findViewById(R.id.gvBooks).getVisibility());
		assertEquals(View.INVISIBLE, rows.getVisibility());
	}

	@Test
	public void offlineOrWithoutTheServerTheStoreSaysSo() {
		AppHost.device(false);
		FragmentActivity store = openStore();
		assertEquals("Problem in your network connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(((ViewPager) store.findViewById(R.id.pager)).getAdapter());

		AppHost.device(true);
		System.setProperty("app.store.url", "http://127.0.0.1:1/service/index.php");
		store = openStore();
		assertEquals("Server error.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(((ViewPager) store.findViewById(R.id.pager)).getAdapter());
		Chapter book = new Chapter();
		book.setId("1");
		book.setTitle("Introduction to Statistics");
		book.setThumbImage("");
		((StoreActivity) store).onBookSelected(book);
		AppHost.settle(0);
		AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops! Something went wrong, Please try again later.", shadowOf(oops).getMessage());
		press(oops, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.next() instanceof StoreActivity);
	}
}
