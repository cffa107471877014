package com.minodex.lektz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.crypto.AesDecryptor;
import app.crypto.NoteStore;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.helper.LektzUtils;
import app.reader.task.BookOpenTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import minodex.UniversitasTerbuka.AppHost;
import minodex.UniversitasTerbuka.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 10 of the EPUB reader: annotation sync, an encrypted book, leaving the reader. */
public class EpubReaderOpenCloseTest extends EpubReaderFixture {

	/** Stands in for the cipher: notes each key it is given and hands back one deciphered page. */
	@Implements(AesDecryptor.class)
	public static class Decryptor {
		static final List<String> keys = new ArrayList<>();

		@Implementation
		protected String decrypt(Context ctx, InputStream input, String password) {
			keys.add(password);
			return "<html><head></head><body><p>Deciphered page</p></body></html>";
		}
	}

	/** Sets the device the download is bound to. */
	private void bind(String device) {
		ContentValues info = new ContentValues();
		info.put("book_info", device);
		new BookDatabaseHelper(app, "AELLektz", null, 3).getWritableDatabase().update("downloadedbook", info, null, null);
	}

	private int storedBookmarks() throws Exception {
		return new BookDatabase().getBookmarksJson(app, ID, 7).getJSONArray("bookmarkInfo").length();
	}

	private int storedNotes() throws Exception {
		return new BookDatabase().getNotesJson(app, ID, new org.json.JSONObject()).getJSONArray("noteInfo").length();
	}

	/** Job 8: leaving uploads the bookmarks and notes (UpdateDataSync); opening takes the store's copy (GetDataSync). */
	@Test
	public void bookmarksSyncWithTheStore() throws Exception {
		AppHost.device(true);
		AppHost.store();
		LektzUtils.setPrefInt(app, "UserId", 7);
		LektzUtils.setPrefInt(app, "SYNC_ANNOTATION", 0);
		open();
		count(2, 3, 1);
		shown(2);
		tap(0.8f);
		press(r.findViewById(R.id.bERBookmark));
		new NoteStore(app).insertNote(1, 2, 1, "", "", 3, "", "a page note", ID);
		press(r.findViewById(R.id.ivERHome));
		assertTrue(r.isFinishing());

		new BookDatabase().deleteBookNotes(app, ID);
		assertEquals(0, storedBookmarks() + storedNotes());
		open();
		assertEquals(1, storedBookmarks());
		assertEquals(1, storedNotes());
	}

	/** Job 9: a book naming an ael_id is deciphered for display with the key derived from it; it opens only on its device. */
	@Test
	@Config(shadows = {Page.class, Decryptor.class}, instrumentedPackages = "app.crypto")
	public void encryptedBookIsDecipheredOnItsDevice() throws Exception {
		write("OEBPS/content.opf", new String(Files.readAllBytes(new File(dir, "OEBPS/content.opf").toPath()))
				.replace("</metadata>", "<ael_id>AB12CD34</ael_id></metadata>"));
		bind("another device");
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		new BookOpenTask(library, book).execute();
		idle();
		assertNull(shadowOf(library).getNextStartedActivity());
		assertEquals("Book cannot be opened.", ShadowToast.getTextOfLatestToast());

		bind(LektzUtils.getMacAddress2(app));
		Decryptor.keys.clear();
		open();
		assertEquals("AB12CD34", LektzUtils.getPrefString(app, "aelid", ""));
		assertTrue(chapter().contains("<p>Deciphered page</p>"));
		String key = Decryptor.keys.get(Decryptor.keys.size() - 1);
		assertTrue(key.startsWith("AB12CD34"));
		assertEquals(16, key.getBytes().length);
		// the pages are counted on the deciphered chapters too
		assertTrue(shadowOf(r.preloadView).getLastLoadDataWithBaseURL().data.contains("<p>Deciphered page</p>"));

		// a chapter file gone missing shows and counts as an empty page
		new File(dir, "OEBPS/ch2.xhtml").delete();
		count(1);
		assertFalse(shadowOf(r.preloadView).getLastLoadDataWithBaseURL().data.contains("null"));
		count(1, 1);
		shown(1);
		tap(0.8f);
		assertFalse(chapter().contains("Deciphered page"));
	}

	/** Job 10: leaving returns to the library screen below, or starts MainActivity when opened from the splash. */
	@Test
	public void leavingReturnsToLibraryOrMain() {
		Activity library = open(null);
		press(r.findViewById(R.id.ivERHome));
		assertTrue(r.isFinishing());
		assertNull(shadowOf(library).getNextStartedActivity());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		open();
		r.onBackPressed();
		assertTrue(r.isFinishing());

		Bundle fromSplash = new Bundle();
		fromSplash.putBoolean("FromSplash", true);
		open(fromSplash);
		press(r.findViewById(R.id.ivERHome));
		assertTrue(r.isFinishing());
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
	}
}
