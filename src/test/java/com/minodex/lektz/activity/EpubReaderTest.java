/*
 * Drives page turning, contents, bookmarks, text selection, notes, sharing and search by feeding
 * the reader the callbacks its page scripts would send through js(). The tests then check the
 * scripts sent back, page labels, toasts, dialogs and the book database. select() stands in for
 * the selection script's report, and searched() stands in for the search view's report on one
 * chapter, so each search needs one call per chapter in book order. Most tests begin by reporting
 * a 2, 3 and 1 page layout and showing chapter 1.
 */
package com.minodex.lektz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import app.db.BookDatabase;
import app.helper.LektzUtils;
import app.model.Annotation;

import com.blahti.drag.MyAbsoluteLayout;
import com.lanrito.androidwebviewselection.BTWebView;

import java.util.ArrayList;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5 of the EPUB reader: pages, contents, bookmarks, text selection, search. */
public class EpubReaderTest extends EpubReaderFixture {

	/** Job 1: the book opens at chapter 1 and turns by tap and swipe; it reopens where it was left. */
	@Test
	public void turnsPagesAndChaptersAndReopensWhereLeft() {
		open();
		assertTrue(chapter().contains("First words"));
		// Label totals follow these counts: 2 + 3 + 1 = 6 pages.
		count(2, 3, 1);
		shown(2);
		assertEquals("1 of 6", label());
		// A backward tap on the first page stays where it is and shows the first-page toast.
		tap(0.1f);
		assertEquals(r.getString(R.string.firstPage), ShadowToast.getTextOfLatestToast());
		tap(0.8f);
		assertEquals("2 of 6", label());
		// A right-to-left swipe from page 2 moves into chapter 2, whose first page is 3 of 6.
		swipe(0.8f, 0.2f);
		assertTrue(chapter().contains("A picture"));
		shown(3);
		assertEquals("3 of 6", label());
		// Swiping back lands on the last page of chapter 1, 2 of 6.
		swipe(0.2f, 0.8f);
		assertTrue(chapter().contains("First words"));
		shown(2);
		assertEquals("2 of 6", label());
		tap(0.8f);
		shown(3);
		tap(0.8f);
		assertEquals("4 of 6", label());

		// After the reader is destroyed and opened again, it restores chapter 2 at 4 of 6 even
		// before the new layout is reported.
		reader.pause().stop().destroy();
		open();
		assertTrue(chapter().contains("A picture"));
		assertEquals("4 of 6", label());
		shown(3);
		assertEquals("4 of 6", label());
	}

	/** Job 1: a finger put down and lifted in place on the right quarter turns forward, on the left quarter back. */
	@Test
	public void fingerTapsOnThePageEdgesTurnPages() {
		open();
		count(2, 3, 1);
		shown(2);
		// A swipe that starts and ends at the same point acts as a tap: at 0.8 it turns forward,
		// at 0.1 back.
		swipe(0.8f, 0.8f);
		assertEquals("2 of 6", label());
		swipe(0.1f, 0.1f);
		assertEquals("1 of 6", label());
	}

	/** Job 2: the contents list jumps to a chapter and to the anchor its entry names. */
	@Test
	public void contentsJumpToChapterAndAnchor() {
		open();
		count(2, 3, 1);
		shown(2);
		// menu(1) opens the contents dialog; its current tab is the bookmarks tab, and the
		// contents tab is found by its title.
		Dialog contents = menu(1);
		ShadowTabHost tabs = shadowOf((TabHost) contents.findViewById(R.id.tabhost));
		ShadowTabSpec first = shadowOf(tabs.getCurrentTabSpec());
		assertEquals(r.getString(R.string.bookmark), first.getIndicatorLabel());
		assertEquals(R.id.relativeLayout2, first.getContentViewId());
		assertEquals(R.id.relativeLayout1, shadowOf(tabs.getSpecByTag(r.getString(R.string.titleofcontent))).getContentViewId());
		ListView toc = (ListView) contents.findViewById(R.id.lvTOCChapters);
		assertEquals(3, toc.getAdapter().getCount());
		// Entry 1 is chapter 2; choosing it closes the dialog, loads the chapter and then scrolls
		// to its anchor s2.
		toc.performItemClick(null, 1, 1);
		assertFalse(contents.isShowing());
		assertTrue(chapter().contains("A picture"));
		shown(3);
		assertNotNull(script("getElementById('s2')"));
		// The page answers with the anchor's box at x 340, and setxy with it lands on page 2 of
		// chapter 2, book page 4.
		js(r.webView, "interface", "logRect", 340, 10, 380, 30);
		js(r.webView, "interface", "setxy", 340);
		assertEquals("4 of 6", label());
	}

	/** Job 3: a bookmark is added, marked on its page only, listed, jumped to and deleted. */
	@Test
	public void bookmarksAddListJumpAndDelete() {
		open();
		ImageButton mark = (ImageButton) r.findViewById(R.id.bERBookmark);
		// The bookmark button's tag is "1" on an unmarked page and "0" on a marked one.
		assertEquals("1", mark.getTag());
		count(2, 3, 1);
		shown(2);
		tap(0.8f);
		press(mark);
		assertEquals(r.getString(R.string.bookmarked), ShadowToast.getTextOfLatestToast());
		assertEquals("0", mark.getTag());
		// On the next page the button shows unmarked again, since the bookmark belongs to page 2
		// only.
		tap(0.8f);
		shown(3);
		assertEquals("1", mark.getTag());
		ListView marks = (ListView) menu(1).findViewById(R.id.lvTOCBookmark);
		assertEquals(1, marks.getAdapter().getCount());
		// The only bookmark jumps back to chapter 1 page 2. A second press deletes it, leaving the
		// list with no adapter.
		marks.performItemClick(null, 0, 0);
		assertTrue(chapter().contains("First words"));
		shown(2);
		assertEquals("2 of 6", label());
		assertEquals("0", mark.getTag());
		press(mark);
		assertEquals("1", mark.getTag());
		assertNull(((ListView) menu(1).findViewById(R.id.lvTOCBookmark)).getAdapter());
	}

	/** Job 3: a bookmark whose chapter now lays out in more pages opens at its page scaled up, rounded up. */
	@Test
	public void bookmarkPageFollowsTheChaptersNewPageCount() {
		open();
		count(2, 3, 1);
		shown(2);
		tap(0.8f);
		tap(0.8f);
		shown(3);
		// The bookmark is set on page 2 of chapter 2, which then had 3 pages.
		tap(0.8f);
		press(r.findViewById(R.id.bERBookmark));
		tap(0.1f);
		tap(0.1f);
		shown(2);
		((ListView) menu(1).findViewById(R.id.lvTOCBookmark)).performItemClick(null, 0, 0);
		// Chapter 2 now lays out in 4 pages, so bookmark page 2 of 3 scales to 2 × 4 / 3 ≈ 2.67,
		// rounded up to 3.
		shown(4);
		assertEquals(3, EpubReaderActivity.currentPage);
		tap(0.1f);
		tap(0.1f);
		((ListView) menu(1).findViewById(R.id.lvTOCBookmark)).performItemClick(null, 0, 0);
		// A second jump, with no new layout reported, lands on page 3 again.
		assertEquals(3, EpubReaderActivity.currentPage);
	}

	/** A long press, and the page reports the selection as android.selection.js does. */
	private void select(int start, int end, String text) {
		((BTWebView) r.webView).onLongClick(r.webView);
		// The long press asks the page to start a selection. The answer gives the start:end
		// offsets and the text, with the same box for both handles.
		assertEquals("javascript:android.selection.longTouch();", script("selection.longTouch"));
		String box = "{\"left\":10,\"top\":10,\"right\":60,\"bottom\":30}";
		js(r.webView, "TextSelection", "selectionChanged", start + ":" + end, text, box, box);
	}

	/** Selects body text of chapter 1, whose title "One" takes offsets 0 to 2. */
	private void select(int start, int end) {
		// Offsets count from after the 3-character title, so select(9, 14) takes substring 6 to
		// 11, "words".
		select(start, end, "First words of the book.".substring(start - 3, end - 3));
	}

	private void action(int title) {
		// Scans the latest popup's items and clicks the first whose label matches the string
		// resource; if none matches, it throws so that a missing action fails the test.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		LinearLayout items = (LinearLayout) menu.getContentView();
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(r.getString(title))) {
				items.getChildAt(i).performClick();
				idle();
				return;
			}
		throw new AssertionError("no " + r.getString(title));
	}

	private ArrayList<Annotation> marks() {
		// Highlights and notes both come back from this query, and the note tests read them
		// through it too.
		return new BookDatabase().getHighlightsForBook(app, ID);
	}

	/** Job 4: a selection (its end handle dragged) is highlighted, merged with an overlapping one, in day and night
	 * colours; the marks come back with the chapter. */
	@Test
	public void highlightsAreStoredAndDrawnAgain() {
		open();
		count(2, 3, 1);
		shown(2);
		select(9, 14);
		assertTrue(EpubReaderActivity.selectionMode);
		View end = r.webView.findViewById(R.id.endHandle);
		long t = SystemClock.uptimeMillis();
		// The end handle is pressed and the touch is lifted on its parent. The reader then sends
		// setEndPos with the box's right and bottom, 60 and 30, not the lift point 9, 9.
		end.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		((View) end.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 9, 9, 0));
		idle();
		assertEquals("javascript: android.selection.setEndPos(60.0, 30.0);", script("setEndPos"));
		action(R.string.bthighlight);
		assertFalse(EpubReaderActivity.selectionMode);
		assertEquals("javascript:(function(){setselectionrange(document.body,9,14,'highlight');})()",
				script("setselectionrange"));
		// Selection 12 to 17 overlaps the stored 9 to 14, so the reader asks the page for the text
		// of the union, 9 to 17. Once setChangedText answers "words of", one mark ending at 17 is
		// stored.
		select(12, 17);
		action(R.string.bthighlight);
		assertEquals("javascript:(function(){getchangedtext(document.body,9,17,'highlight');})()", script("getchangedtext"));
		js(r.webView, "TextSelection", "setChangedText", "words of");
		assertEquals(1, marks().size());
		assertEquals(17, marks().get(0).getEndPos());
		// With theme 2, new highlights use the class highlightnight.
		LektzUtils.setPrefInt(app, "THEMES", 2);
		select(18, 21);
		action(R.string.bthighlight);
		assertTrue(script("setselectionrange").endsWith("18,21,'highlightnight');})()"));
		assertEquals(2, marks().size());
		assertEquals("words of", marks().get(0).getSelectedText());

		// Leaving chapter 1 and coming back redraws both stored marks, both in the night class
		// while the theme stays 2.
		tap(0.8f);
		tap(0.8f);
		shown(3);
		// Clearing the scripts means the checks below see only the redraw.
		Page.scripts.clear();
		tap(0.1f);
		shown(2);
		assertNotNull(script("setselectionrange(document.body,9,17,'highlightnight')"));
		assertNotNull(script("setselectionrange(document.body,18,21,'highlightnight')"));
	}

	/** Job 4: a selection begun on the page before keeps its end handle at its end; only its start comes onto the page. */
	@Test
	public void selectionFromThePageBeforeKeepsItsEnd() {
		open();
		count(2, 3, 1);
		shown(2);
		tap(0.8f);
		// The box's right edge, width + 60, lies past the visible page, and the end handle keeps
		// exactly that x.
		int width = r.webView.getWidth();
		((BTWebView) r.webView).onLongClick(r.webView);
		String box = "{\"left\":10,\"top\":10,\"right\":" + (width + 60) + ",\"bottom\":30}";
		js(r.webView, "TextSelection", "selectionChanged", "3:20", "First words of th", box, box);
		View end = r.webView.findViewById(R.id.endHandle);
		assertEquals(width + 60, ((MyAbsoluteLayout.LayoutParams) end.getLayoutParams()).x);
	}

	private AlertDialog note(String text) {
		// With a text, the note is typed and confirmed; with null, the latest dialog is only
		// returned for inspection.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.etNote)).setText(text);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		return dialog;
	}

	/** Job 4: a note is added, opened for editing, changed and deleted; the next note is a new one. */
	@Test
	public void notesAreAddedEditedAndDeleted() {
		open();
		count(2, 3, 1);
		shown(2);
		select(9, 14);
		action(R.string.btnote);
		// A note is stored as a mark of style NOTE carrying its text.
		note("mine");
		assertEquals("mine", marks().get(0).getNoteText());
		assertEquals(Annotation.HighlightStyle.NOTE, marks().get(0).getStyle());

		tap(0.8f);
		tap(0.8f);
		shown(3);
		// The note list sits in the bookmarks dialog. Choosing the note returns to chapter 1 and
		// scrolls to anchor n9, matching its start offset 9.
		ListView notes = (ListView) menu(1).findViewById(R.id.lvTOCHighlight);
		assertEquals(1, notes.getAdapter().getCount());
		notes.performItemClick(null, 0, 0);
		assertTrue(chapter().contains("First words"));
		shown(2);
		assertNotNull(script("getElementById('n9')"));
		// Reporting the anchor's box at x 0 opens the note for editing, showing its selected text
		// and stored note.
		js(r.webView, "interface", "logRect", 0, 10, 40, 30);
		js(r.webView, "interface", "setxy", 0);
		AlertDialog edit = note(null);
		assertEquals("words", text(edit, R.id.selectNote));
		assertEquals("mine", text(edit, R.id.etNote));
		note("changed");
		assertEquals("changed", marks().get(0).getNoteText());

		// Selection 8 to 15 covers the note's range 9 to 14, so view-note opens it. The negative
		// button deletes it and sends a remove for 9 to 14.
		select(8, 15);
		action(R.string.btviewnote);
		edit = note(null);
		assertEquals("words", text(edit, R.id.selectNote));
		assertEquals("changed", text(edit, R.id.etNote));
		edit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(marks().isEmpty());
		assertTrue(script("setselectionrange").endsWith("9,14,'remove');})()"));

		// The next note, at 18 to 21, is a new one: only one mark exists, with the new text.
		select(18, 21);
		action(R.string.btnote);
		note("kept");
		assertEquals(1, marks().size());
		assertEquals("kept", marks().get(0).getNoteText());
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Job 4: the selection is shared (Facebook, Twitter) and searched for in the book. */
	@Test
	public void selectionIsSharedAndSearched() {
		open();
		count(2, 3, 1);
		shown(2);
		AppHost.device(true);
		select(9, 14);
		action(R.string.share);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bFacebook).performClick();
		// The shared text quotes the selection and names the book and the app.
		assertEquals("\"words\" from Test Book with Acme eBook Viewer ", shared("Facebook"));
		select(9, 14);
		action(R.string.share);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bTwitter).performClick();
		assertEquals("\"words\" from Test Book with Acme eBook Viewer ", shared("Twitter"));
		// A 130-character selection exceeds the tweet limit, so a toast shows and no chooser is
		// started.
		select(3, 133, new String(new char[130]).replace('\0', 'w'));
		action(R.string.share);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bTwitter).performClick();
		assertEquals("Tweet Exceeds Character Limit!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		select(9, 14);
		// Searching a selection opens the search dialog filled with it and lays chapter 1 out in
		// the search view.
		action(R.string.search);
		assertEquals("words", text(ShadowDialog.getLatestDialog(), R.id.findTxt));
		assertTrue(shadowOf(EpubReaderActivity.activeWebView).getLastLoadDataWithBaseURL().data.contains("First words"));
	}

	private String shared(String via) {
		// Sharing goes through a chooser whose title names the service; the text sits in the
		// intent it wraps.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(via, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The search view lays a chapter out and its script reports a hit at each left edge given. */
	private static void searched(WebView view, int... hits) {
		// Each call stands for one chapter: the page finishes loading, the script asks for the
		// query, one hit is reported per left edge with the snippet "a query here", and
		// chapterFinished moves on.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		String query = (String) js(view, "interface", "getSearchDone");
		for (int x : hits) {
			js(view, "interface", "logRect", x, 10, x + 40, 30);
			js(view, "interface", "setxy", x);
			js(view, "interface", "setSearchTxt", "a " + query + " here");
		}
		js(view, "interface", "chapterFinished");
	}

	/** Types the query into the search dialog and submits it. */
	private static Dialog find(Dialog dialog, String query) {
		// Submits through IME_ACTION_SEARCH, as the keyboard's search key would, and idles so the
		// search starts.
		EditText input = (EditText) dialog.findViewById(R.id.findTxt);
		input.setText(query);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		return dialog;
	}

	private Dialog search(String query) {
		// Menu item 0 opens the search dialog.
		return find(menu(0), query);
	}

	/** Job 5: hits (of the second search in the dialog) are listed with chapter and page; one opens its page, hits marked. */
	@Test
	public void searchListsHitsAndJumpsToOne() {
		open();
		count(2, 3, 1);
		shown(2);
		Dialog dialog = search("words");
		WebView view = EpubReaderActivity.activeWebView;
		// The first search, "words", hits chapter 1 at x 0; the second search, "picture", must
		// replace those results.
		searched(view, 0);
		searched(view);
		searched(view);
		find(dialog, "picture");
		searched(view);
		// A hit at x 340 in chapter 2 falls on its second page and is listed as chapter 2, book
		// page 4.
		searched(view, 340);
		searched(view);
		ListView hits = (ListView) dialog.findViewById(R.id.searchList);
		assertEquals(1, hits.getAdapter().getCount());
		View row = hits.getAdapter().getView(0, null, hits);
		assertEquals("... a picture here ...", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(r.getString(R.string.chapter) + "2 - 4", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		hits.performItemClick(null, 0, 0);
		assertFalse(dialog.isShowing());
		assertTrue(chapter().contains("A picture"));
		shown(3);
		assertEquals("4 of 6", label());
		assertTrue(script("searchHit").contains("\\u0070\\u0069\\u0063"));
	}

	/** Job 5: after a search with a hit in the last chapter, the next search lists only its own hit. */
	@Test
	public void nextSearchListsOnlyItsOwnHits() {
		open();
		count(2, 3, 1);
		shown(2);
		// "Listen" hits chapter 3, the last; the list for the following search holds only the
		// picture hit.
		Dialog dialog = search("Listen");
		WebView view = EpubReaderActivity.activeWebView;
		searched(view);
		searched(view);
		searched(view, 0);
		find(dialog, "picture");
		searched(view);
		searched(view, 340);
		searched(view);
		ListView hits = (ListView) dialog.findViewById(R.id.searchList);
		assertEquals(1, hits.getAdapter().getCount());
		assertEquals("... a picture here ...", ((TextView) hits.getAdapter().getView(0, null, hits).findViewById(android.R.id.text1)).getText().toString());
	}

	/** Job 5: a search without hits says so (the page in the reader's theme); Stop ends a search even when the page reports back. */
	@Test
	public void searchWithoutHitsAndStop() {
		open();
		count(2, 3, 1);
		shown(2);
		// With theme 2 set before the search, the search page gets white text on black.
		LektzUtils.setPrefInt(app, "THEMES", 2);
		Page.scripts.clear();
		Dialog dialog = search("zebra");
		WebView view = EpubReaderActivity.activeWebView;
		searched(view);
		assertTrue(script("readerTheme").contains("*{color:#FFFFFF !important;}html,body{background-color:#000000"));
		searched(view);
		searched(view);
		// Three chapters without hits show the no-result text in the dialog and as a toast.
		assertEquals(r.getString(R.string.noresult), text(dialog, R.id.noItem));
		assertEquals(r.getString(R.string.noresult), ShadowToast.getTextOfLatestToast());

		dialog = search("words");
		// Stop hides its button. A hit reported afterwards does not advance the search, so the
		// search view still holds chapter 1.
		dialog.findViewById(R.id.stopBtn).performClick();
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.stopBtn).getVisibility());
		searched(view, 340);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("First words"));
	}
}
