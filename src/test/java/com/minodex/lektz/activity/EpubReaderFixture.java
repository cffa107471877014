package com.minodex.lektz.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.BookOpenTask;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A downloaded EPUB (three chapters, an NCX, a picture, an audio element, read-aloud for chapter 3)
 * unpacked on this device and opened as the library opens it, through BookOpenTask. No JavaScript
 * runs, so the tests play the page's side: its load callbacks and its calls to window.interface,
 * window.Backgroundinterface and window.TextSelection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpubReaderFixture.Page.class)
public abstract class EpubReaderFixture {

	/** A WebView as on a device: it takes the size it is laid out at, shows at scale 1, and keeps every script it is given. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		static final List<String> scripts = new ArrayList<>();

		/** View's own sizing, which the WebView otherwise hands to a provider Robolectric leaves empty. */
		@ForType(View.class)
		interface Sizing {
			@Direct
			void onMeasure(int widthSpec, int heightSpec);

			@Direct
			boolean setFrame(int left, int top, int right, int bottom);
		}

		@RealObject
		private WebView view;

		@Implementation
		protected void onMeasure(int widthSpec, int heightSpec) {
			reflector(Sizing.class, view).onMeasure(widthSpec, heightSpec);
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return reflector(Sizing.class, view).setFrame(left, top, right, bottom);
		}

		@Implementation
		protected float getScale() {
			return 1f;
		}

		@Override
		@Implementation
		protected void loadUrl(String url) {
			scripts.add(url);
			super.loadUrl(url);
		}
	}

	static final String ID = "4711";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Context app;
	protected File dir;
	protected UserProfile book;
	protected ActivityController<EpubReaderActivity> reader;
	protected EpubReaderActivity r;

	@Before
	public void unpackBook() throws Exception {
		app = AppHost.device(false);
		Page.scripts.clear();
		EpubReaderActivity.currentPage = 1;
		EpubReaderActivity.selectionMode = false;
		AppConfig.sdkVersion = 35;
		dir = tmp.newFolder("book");
		write("META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles><rootfile"
				+ " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		write("OEBPS/content.opf", "<?xml version=\"1.0\"?><package><metadata><dc:title>Test Book</dc:title>"
				+ "<dc:creator>A. Writer</dc:creator><dc:language>en</dc:language></metadata><manifest>"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"c3\" href=\"ch3.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s3\"/>"
				+ "<item id=\"s3\" href=\"ch3.smil\" media-type=\"application/smil+xml\"/>"
				+ "<item id=\"img\" href=\"pic.png\" media-type=\"image/png\"/>"
				+ "<item id=\"snd\" href=\"tune.mp3\" media-type=\"audio/mpeg\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>");
		write("OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap>" + nav("One", "ch1.xhtml")
				+ nav("Two", "ch2.xhtml#s2") + nav("Three", "ch3.xhtml") + "</navMap></ncx>");
		write("OEBPS/ch1.xhtml", page("One", "<p>First words of the book.</p>"));
		write("OEBPS/ch2.xhtml", page("Two", "<p id=\"s2\">A picture <img src=\"pic.png\"/></p>"));
		write("OEBPS/ch3.xhtml", page("Three", "<p id=\"p1\">Listen <audio controls=\"controls\">"
				+ "<source src=\"tune.mp3\" type=\"audio/mpeg\"/></audio></p>"));
		write("OEBPS/ch3.smil", "<smil><body><par><text src=\"ch3.xhtml#p1\"/>"
				+ "<audio src=\"tune.mp3\" clipBegin=\"0s\" clipEnd=\"1.5s\"/></par></body></smil>");
		write("OEBPS/pic.png", "png");
		write("OEBPS/tune.mp3", "mp3");
		book = new UserProfile();
		book.setPhone(ID);
		book.setEmail("Test Book");
		book.setSessionToken(dir.getPath() + "/test.epub");
		book.setLocale("epub");
		// As a download stores it: bound to this device, then unpacked.
		new BookDatabase().insertDownloadedBook(app, book, LektzUtils.getMacAddress2(app));
		new BookDatabase().updateExtractedPath(app, dir.getPath(), ID);
		LektzUtils.setPrefString(app, "booktitle", "Test Book.epub");
	}

	private static String nav(String title, String src) {
		return "<navPoint><navLabel><text>" + title + "</text></navLabel><content src=\"" + src + "\"/></navPoint>";
	}

	private static String page(String title, String body) {
		return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	protected void write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the book from a library screen; returns that screen. */
	protected Activity open(Bundle extras) {
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new BookOpenTask(library, book).execute();
		idle();
		Intent intent = shadowOf(library).getNextStartedActivity();
		assertNotNull("reader started", intent);
		if (extras != null)
			intent.putExtras(extras);
		reader = Robolectric.buildActivity(EpubReaderActivity.class, intent).setup();
		r = reader.get();
		idle();
		return library;
	}

	protected void open() {
		open(null);
	}

	/** The page's script in the hidden view: each chapter in turn is laid out and reports its pages. */
	protected void count(int... pages) {
		ShadowWebView pre = shadowOf(r.preloadView);
		for (int n : pages) {
			pre.getWebViewClient().onPageFinished(r.preloadView, pre.getLastLoadDataWithBaseURL().baseUrl);
			js(r.preloadView, "Backgroundinterface", "setPageCount", n, 0);
			idle();
		}
	}

	/** The reader view finishes loading its chapter, which lays out in the given pages. */
	protected void shown(int pages) {
		ShadowWebView page = shadowOf(r.webView);
		page.getWebViewClient().onPageFinished(r.webView, page.getLastLoadDataWithBaseURL().baseUrl);
		js(r.webView, "interface", "setPageCount", pages, 0, 0, 0);
		idle();
	}

	/** Calls window.[name].[method](args) as the page's script would. */
	protected static Object js(WebView view, String name, String method, Object... args) {
		Object target = shadowOf(view).getJavascriptInterface(name);
		try {
			for (Method m : target.getClass().getMethods())
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					Object result = m.invoke(target, args);
					idle();
					return result;
				}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e.getCause() != null ? e.getCause() : e);
		}
		throw new AssertionError("no window." + name + "." + method);
	}

	/** The chapter HTML the reader view shows. */
	protected String chapter() {
		return shadowOf(r.webView).getLastLoadDataWithBaseURL().data;
	}

	/** The last script given to a page that contains the text, or null. */
	protected static String script(String part) {
		for (int i = Page.scripts.size() - 1; i >= 0; i--)
			if (Page.scripts.get(i).contains(part))
				return Page.scripts.get(i);
		return null;
	}

	/** The page label, "page of pages" across the book. */
	protected String label() {
		return ((TextView) r.findViewById(R.id.tvERPageCount)).getText().toString();
	}

	/** A tap at the given share of the page's width, half way down. */
	protected void tap(float xPart) {
		View v = r.findViewById(R.id.reader_layout);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() * xPart, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() * xPart, v.getHeight() / 2f, 0));
		idle();
	}

	protected void swipe(float fromPart, float toPart) {
		View v = r.findViewById(R.id.reader_layout);
		float y = v.getHeight() / 2f, x0 = v.getWidth() * fromPart, x1 = v.getWidth() * toPart;
		long t = SystemClock.uptimeMillis();
		r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		r.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		r.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
		idle();
	}

	/** A finger put down on the view and lifted. */
	protected static void press(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Clicks a group of the settings drawer; returns the dialog it opened, if any. */
	protected Dialog menu(int group) {
		ExpandableListView menu = (ExpandableListView) r.findViewById(R.id.elvERMenu);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a choice of a settings group. */
	protected void choose(int group, int child) {
		ExpandableListView menu = (ExpandableListView) r.findViewById(R.id.elvERMenu);
		menu.expandGroup(group);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		idle();
	}
}
