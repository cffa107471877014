/*
 * Creates the app's SQLite schema from a single list of table definitions, each being the text
 * that follows "CREATE TABLE". onCreate runs the definitions in list order. onUpgrade drops every
 * listed table and then recreates them, so any version change discards all stored rows. The table
 * name is taken as the text before the first space in each definition, so every entry must start
 * with its name followed by a space.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of the "AELLektz" database. Column order matters where callers read
 * "SELECT *" rows by position: downloadedbook (book_path at 3), highlight (insertHighlight's
 * order), bookmark, lastredbookDetails (chapter_index at 3, page_no at 4) and RecentlyReadBook
 * (file_Name at 0). Position columns are INTEGER so quoted numbers in the queries compare as numbers.
 */
public class BookDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Each entry has the form "name (columns)". A table added here is both created and dropped on
	 * upgrade. Reordering its columns shifts the positions that SELECT * readers depend on.
	 */
	private static final String[] TABLES = {
		"user_books (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, book_id TEXT, book_type TEXT,"
			+ " book_title TEXT, book_thumbnail_url TEXT, book_author TEXT, book_description TEXT,"
			+ " book_launch_date TEXT, book_category TEXT, book_drm TEXT, book_public TEXT,"
			+ " book_date_added TEXT, book_file_type TEXT, book_file_path TEXT)",
		"downloadedbook (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT, book_name TEXT, book_path TEXT,"
			+ " book_author TEXT, book_thumbnail_path TEXT, book_info TEXT, book_type TEXT, extracted_path TEXT)",
		"highlight (highlight_id INTEGER PRIMARY KEY AUTOINCREMENT, chapter_id INTEGER, start_pos INTEGER,"
			+ " end_pos INTEGER, selected_text TEXT, book_id TEXT, timestamp TEXT, type TEXT, note_text TEXT, sync_id TEXT)",
		"bookmark (book_id TEXT, chapter_id INTEGER, page_number INTEGER, book_title TEXT, date_time TEXT,"
			+ " total_page INTEGER, chapter_title TEXT)",
		"addnote (addnote_id INTEGER, book_id TEXT, page_number INTEGER, chapter_id INTEGER, book_title TEXT,"
			+ " total_page INTEGER, date_time TEXT, chapter_title TEXT, add_note TEXT)",
		"lastredbookDetails (id INTEGER PRIMARY KEY AUTOINCREMENT, file_id TEXT, filetype TEXT,"
			+ " chapter_index INTEGER, page_no INTEGER, date_time TEXT)",
		"totalpagecount (book_id TEXT, chapter_page_count TEXT, total_page_count INTEGER, orientation TEXT)",
		"RecentlyReadBook (file_Name TEXT, file_Type TEXT, read_Date INTEGER)",
		"userinfo (user_id INTEGER)",
		"imagecontentdetails (id INTEGER PRIMARY KEY)",
		"audiocontentdetails (id INTEGER PRIMARY KEY)",
		"videocontentdetails (id INTEGER PRIMARY KEY)",
		"videopathopsdetails (id INTEGER PRIMARY KEY)"
	};

	public BookDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES)
			db.execSQL("CREATE TABLE " + table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES)
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
		// Recreates all tables empty once every drop has run.
		onCreate(db);
	}
}
