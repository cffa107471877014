/*
 * Reads and writes one local SQLite database through BookDatabaseHelper. It covers library books
 * in user_books, downloaded and sideloaded files in downloadedbook, highlights, bookmarks, notes
 * and per-book reading data. The class has no fields: each method builds its own helper and
 * handle, so nothing is shared between calls except the database itself. Book listings come back
 * as UserProfile objects whose fields carry book columns, and insertDownloadedBook reads a
 * download back out of that same mapping. Removing a book in saveBook or removeBooksNotIn runs
 * through getExtractedPath, deleteBookData, deleteBookNotes and deleteDownloadedBook to clear
 * files and dependent rows.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.helper.LektzUtils;
import app.helper.InfoFileStore;
import app.model.Annotation;
import app.model.BookInfo;
import app.model.UserProfile;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookDatabase {

	/**
	 * Appends matching user_books rows to the caller's list and returns that same list. Nothing is
	 * cleared first, so two calls with one list give duplicate entries. Any exception is printed,
	 * and the list comes back holding whatever was added before it.
	 */
	public static ArrayList<Object> getLibraryBooks(Context con, ArrayList<Object> books){
		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		Context mContext = con;
		String whereClause = new String();

		try{
			booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
			db = booksDB.getReadableDatabase();

			// ShowLibraryBooks picks the row filter. With UserId 42, "all" gives WHERE
			// (book_type='cloud' AND user_id='42') OR book_type='default'. "cloud" keeps every
			// cloud row whatever its user, and "local" keeps rows of user 42 of any type plus
			// default rows. Any other value, including the empty default, leaves whereClause
			// empty, so every row is read.
			if(LektzUtils.getPrefString(con, "ShowLibraryBooks", "").equals("all")){
				whereClause = " WHERE "
						+ "(book_type='cloud' "
						+"AND user_id='" + LektzUtils.getPrefInt(con, "UserId", 0) + "') "
						+ "OR book_type='default'";
			}
			else if(LektzUtils.getPrefString(con, "ShowLibraryBooks", "").equals("cloud")){
				whereClause = " WHERE book_type='cloud'";
			}
			else if(LektzUtils.getPrefString(con, "ShowLibraryBooks", "").equals("local")){
				whereClause = " WHERE (user_id='" + LektzUtils.getPrefInt(con, "UserId",0) + "') "
						+ "OR book_type='default'";
			}

			// When Main_Group_3 is 1 no query runs and the list is returned exactly as passed.
			if(LektzUtils.getPrefInt(mContext, "Main_Group_3",0) != 1){
				c = db.rawQuery
						("SELECT * FROM user_books"+whereClause, null);
				if(c.getCount() > 0) {
					c.moveToFirst();

					do{
						// Book columns go into UserProfile fields: book_id into phone, title into
						// email, and file path into session token.
						UserProfile list = new UserProfile();
						list.setPhone(c.getString(c.getColumnIndex("book_id")));
						list.setAuthor(c.getString(c.getColumnIndex("book_author")));
						list.setCategory(c.getString(c.getColumnIndex("book_category")));
						list.setEmail(c.getString(c.getColumnIndex("book_title")));
						list.setDescription(c.getString(c.getColumnIndex("book_description")));
						list.setThumbnailUrl(c.getString(c.getColumnIndex("book_thumbnail_url")));
						list.setSessionToken(c.getString(c.getColumnIndex("book_file_path")));
						list.setFileType(c.getString(c.getColumnIndex("book_file_type")));

						// Main_Group_5 narrows by format. 0 keeps every row, 1 keeps only rows
						// whose getLocale() equals pdf ignoring case, and 2 keeps only epub. Any
						// other value adds nothing.
						if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 0){
							books.add(list);
						}
						else if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 1){
							if(list.getLocale().equalsIgnoreCase("pdf")){
								books.add(list);
							}
						}
						else if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 2){
							if(list.getLocale().equalsIgnoreCase("epub")){
								books.add(list);
							}
						}
					}
					while(c.moveToNext());

				}
				c.close();
			}
			db.close();
			booksDB.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return books;
	}

	/**
	 * Inserts or refreshes one user_books row. The row is keyed by user_id and book_id when the
	 * book has a user, and by book_id alone otherwise.
	 */
	public static void saveBook(Context con, BookInfo mBook){

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		SQLiteDatabase dba = null;

		Context mContext;
		Cursor cursor = null;
		boolean bookExist = false;

		try {


			mContext = con;

			booksDB = new BookDatabaseHelper(mContext, "AELLektz", null, 3);
			dba = booksDB.getReadableDatabase();
			// dba serves the existence lookup and db the writes. Both come from the same helper,
			// and all three are closed in finally.
			db = booksDB.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put("user_id", mBook.getUserId());
			values.put("book_id", mBook.getBookId());
			values.put("book_type", mBook.getBookType());
			values.put("book_title", mBook.getTitle());
			values.put("book_thumbnail_url", mBook.getThumbnailUrl());
			values.put("book_author", mBook.getAuthor());
			values.put("book_description", mBook.getDescription());
			values.put("book_launch_date", mBook.getLaunchDate());
			values.put("book_category", mBook.getCategory());
			values.put("book_drm",mBook.getDrm());
			values.put("book_public",mBook.getPublicFlag());
			values.put("book_date_added",mBook.getDateAdded());
			values.put("book_file_type", mBook.getFileType());
			values.put("book_file_path", mBook.getFilePath());

			// Books without a user are only stored when they are public
			if(mBook.getUserId() != null
					|| (mBook.getPublicFlag().equalsIgnoreCase("1"))){

				try{

					// If the lookup throws, bookExist stays false and the book is inserted below
					// as a new row.
					if(mBook.getUserId() != null){
						cursor = dba.rawQuery("SELECT * FROM user_books WHERE user_id =? AND book_id =?",
								new String[]{mBook.getUserId(), String.valueOf(mBook.getBookId())});
					}
					else{
						cursor = dba.rawQuery("SELECT * FROM user_books WHERE book_id =?",
								new String[]{String.valueOf(mBook.getBookId())});
					}

					if(cursor.getCount() > 0){
						bookExist=true;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// The stored row is rewritten only when its book_date_added differs
				// (case-insensitively) from getDateAdded(). Equal values leave the row untouched. A
				// NULL stored value throws here; the outer catch logs it and nothing is written.
				if(bookExist){

					cursor.moveToFirst();

					String storedDateAdded = cursor.getString(cursor.getColumnIndex("book_date_added"));

					if(!storedDateAdded.equalsIgnoreCase(mBook.getDateAdded())){
						if(mBook.getUserId() != null){
							db.update("user_books", values, "user_id=? AND book_id=?",
									new String[]{mBook.getUserId(), String.valueOf(mBook.getBookId())});
						}
						else{
							// For a book without a user whose date changed, the row is updated and
							// every local trace of the earlier download is removed. That covers
							// the downloadedbook row, the extracted folder, the info-file entry,
							// page-count and last-read rows, notes, bookmarks and the
							// recently-read entry. removeBooksNotIn runs the same sequence.
							db.update("user_books", values, "book_id=?",
									new String[]{String.valueOf(mBook.getBookId())});


							db.delete("downloadedbook", "book_id=?",
									new String[]{String.valueOf(mBook.getBookId())});

							BookDatabase booksDatabase = new BookDatabase();

							String parentFilePath = booksDatabase.getExtractedPath(con, mBook.getBookId());

							File parentFile = new File(parentFilePath);
							LektzUtils.deleteRecursively(parentFile);
							InfoFileStore.removeFromInfoFile(mBook.getBookId() + "", con);

							booksDatabase.deleteBookData(con, mBook.getBookId());

							booksDatabase.deleteBookNotes(con, mBook.getBookId());

							booksDatabase.deleteDownloadedBook(con, mBook.getBookId(), mBook.getTitle());
						}
					}

				}
				else{
					// A new row carries every field in values, including book_date_added, which
					// the next saveBook for this book compares against.
					db.insert("user_books", null, values);
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			db.close();
			dba.close();
			booksDB.close();
		}
	}

	/**
	 * Uses the same row mapping and Main_Group_3/Main_Group_5 rules as getLibraryBooks but keeps
	 * only cloud rows of the stored UserId. With no UserId stored, the default 0 selects rows
	 * whose user_id is '0'.
	 */
	public static ArrayList<Object> getCloudBooks(Context con, ArrayList<Object> books){

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		Context mContext = con;

		String whereClause = new String();

		try{
			booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
			db = booksDB.getReadableDatabase();

			whereClause = " WHERE "
					+ "book_type='cloud' "
					+ "AND user_id='" + LektzUtils.getPrefInt(con, "UserId", 0) + "'";

			if(LektzUtils.getPrefInt(mContext, "Main_Group_3",0) != 1){
				c = db.rawQuery
						("SELECT * FROM user_books"+whereClause, null);
				if(c.getCount() > 0) {
					c.moveToFirst();

					do{
						UserProfile list = new UserProfile();
						list.setPhone(c.getString(c.getColumnIndex("book_id")));
						list.setAuthor(c.getString(c.getColumnIndex("book_author")));
						list.setCategory(c.getString(c.getColumnIndex("book_category")));
						list.setEmail(c.getString(c.getColumnIndex("book_title")));
						list.setDescription(c.getString(c.getColumnIndex("book_description")));
						list.setThumbnailUrl(c.getString(c.getColumnIndex("book_thumbnail_url")));
						list.setSessionToken(c.getString(c.getColumnIndex("book_file_path")));
						list.setFileType(c.getString(c.getColumnIndex("book_file_type")));

						if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 0){
							books.add(list);
						}
						else if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 1){
							if(list.getLocale().equalsIgnoreCase("pdf")){
								books.add(list);
							}
						}
						else if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 2){
							if(list.getLocale().equalsIgnoreCase("epub")){
								books.add(list);
							}
						}
					}
					while(c.moveToNext());

				}
				c.close();
			}
			db.close();
			booksDB.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return books;
	}

	/**
	 * Uses the same handling as getLibraryBooks, with the filter fixed to default rows whatever
	 * the user or the ShowLibraryBooks setting.
	 */
	public static ArrayList<Object> getDefaultBooks(Context con, ArrayList<Object> books){

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		Context mContext = con;

		String whereClause = new String();

		try{
			booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
			db = booksDB.getReadableDatabase();

			whereClause = " WHERE book_type='default'";

			if(LektzUtils.getPrefInt(mContext, "Main_Group_3",0) != 1){
				c = db.rawQuery
						("SELECT * FROM user_books"+whereClause, null);
				if(c.getCount() > 0) {
					c.moveToFirst();

					do{
						UserProfile list = new UserProfile();
						list.setPhone(c.getString(c.getColumnIndex("book_id")));
						list.setAuthor(c.getString(c.getColumnIndex("book_author")));
						list.setCategory(c.getString(c.getColumnIndex("book_category")));
						list.setEmail(c.getString(c.getColumnIndex("book_title")));
						list.setDescription(c.getString(c.getColumnIndex("book_description")));
						list.setThumbnailUrl(c.getString(c.getColumnIndex("book_thumbnail_url")));
						list.setSessionToken(c.getString(c.getColumnIndex("book_file_path")));
						list.setFileType(c.getString(c.getColumnIndex("book_file_type")));

						if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 0){
							books.add(list);
						}
						else if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 1){
							if(list.getLocale().equalsIgnoreCase("pdf")){
								books.add(list);
							}
						}
						else if(LektzUtils.getPrefInt(mContext, "Main_Group_5",0)== 2){
							if(list.getLocale().equalsIgnoreCase("epub")){
								books.add(list);
							}
						}
					}
					while(c.moveToNext());

				}
				c.close();
			}
			db.close();
			booksDB.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return books;
	}



	// Removes every default book that is not contained in the given list
	public static void removeBooksNotIn(Context con, ArrayList<BookInfo> books){

		boolean bookListed;
		String bookId;
		String bookTitle;

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		try{
			booksDB = new BookDatabaseHelper(con,"AELLektz",null,3);
			db = booksDB.getReadableDatabase();
			SQLiteDatabase database = booksDB.getWritableDatabase();


			// An empty list skips the whole sweep, so passing no books never removes every default
			// book.
			if(books.size() > 0){
				c = db.rawQuery("SELECT * FROM user_books WHERE book_type ='default'", null);
				if(c.getCount() > 0){
					c.moveToFirst();

					do{
						// bookListed turns true when this row's book_id matches some list entry's
						// getBookId() case-insensitively. A true value means the row is kept,
						// and only false rows are deleted.
						bookListed = false;
						for(BookInfo currentBook: books){

							String rowBookId = c.getString(c.getColumnIndex("book_id"));
							if(rowBookId.equalsIgnoreCase(currentBook.getBookId())){
								bookListed = true;
							}
						}

						// Example: with default rows b1, B2 and b3 and a list holding b1 and b2,
						// only b3 is deleted, because B2 matches b2 ignoring case.
						if(!bookListed){

							bookId = c.getString(c.getColumnIndex("book_id"));
							bookTitle = c.getString(c.getColumnIndex("book_title"));

							// Deletes go through the second, writable handle while the readable
							// cursor keeps stepping through the default rows.
							database.delete("user_books",
									"book_id=?", new String[]{String.valueOf(bookId)});


							database.delete("downloadedbook",
									"book_id=?", new String[]{String.valueOf(bookId)});


							BookDatabase booksDatabase = new BookDatabase();
							String parentFilePath = booksDatabase.getExtractedPath(con, bookId);
							File parentFile = new File(parentFilePath);

							LektzUtils.deleteRecursively(parentFile);
							InfoFileStore.removeFromInfoFile(bookId + "", con);

							booksDatabase.deleteBookData(con, bookId);

							booksDatabase.deleteBookNotes(con, bookId);

							booksDatabase.deleteDownloadedBook(con, bookId, bookTitle);
						}
					}
					while(c.moveToNext());
				}
				c.close();
			}
			database.close();
			db.close();
			booksDB.close();

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Returns date_time from the first lastredbookDetails row whose file_id equals bookId. The
	 * result is an empty string when no row matches or on error, and null when the column is NULL.
	 */
	public static String getLastReadDate(Context con, String bookId){
		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		String dateTime = new String();
		Context mContext = con;

		try{


			booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
			db = booksDB.getWritableDatabase();

			c=db.rawQuery("SELECT date_time FROM lastredbookDetails WHERE file_id=?", new String[]{String.valueOf(bookId)});

			if(c.getCount()>0)
			{

				c.moveToFirst();
				dateTime=c.getString(0);
			}

			c.close();

			db.close();
			booksDB.close();

		}

		catch(Exception e){
			e.printStackTrace();
		}
		return dateTime;
	}





	/**
	 * Returns the highest highlight_id, or 0 when the table is empty, because MAX over no rows
	 * yields a single NULL that getInt reads as 0. Opening the database sits outside the try, so
	 * an open failure reaches the caller.
	 */
	public int getMaxHighlightId(Context mContext) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		int maxValueHighlightId = 0;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT MAX(highlight_id) FROM highlight", null);

			// An aggregate query always returns exactly one row, so this loop body runs once.
			if(c.getCount() > 0) {
				c.moveToFirst();

				do{
					maxValueHighlightId = c.getInt(0);
					Log.i("DB MAX VALUE", "c.getCount()"+c.getCount()+"result= "+maxValueHighlightId);
				}
				while(c.moveToNext());
			}
			c.close();

			db.close();
		}

		catch(Exception e){
			e.printStackTrace();
		}

		return maxValueHighlightId;
	}








	/**
	 * Applies values to the highlight row whose highlight_id equals anchorId. It returns the
	 * number of rows changed, which is 0 when no row has that id. There is no try here, so
	 * database errors reach the caller.
	 */
	public int updateHighlight(Context mContext, int anchorId, ContentValues values) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		int updateHighlightId = 0;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();




		updateHighlightId = db.update("highlight", values, "highlight_id ="+"'" + anchorId + "'", null);

		Log.i("updateHighlightId", updateHighlightId+"");


		return updateHighlightId;
	}

	/**
	 * Finds highlights in one book and chapter that end inside offsetStartNew..offsetEndNew and
	 * start at or before its start. For range 10..20, a highlight 5..15 matches, while 12..25 and
	 * 5..25 do not. The result is null on any error and an empty list when nothing matches, so
	 * callers handle both.
	 */
	public ArrayList<Annotation> getHighlightsEndingWithin(Context con, String rendererFileId, int rendererPageNumber,
														   int offsetStartNew, int offsetEndNew) {
		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		ArrayList<Annotation> highlightForPositionWithin = new ArrayList<Annotation>();

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT * FROM highlight where book_id = ?"
					+ " AND chapter_id = '" + rendererPageNumber + "'"
					+ " AND start_pos <= '" + offsetStartNew + "'" + " AND " +
					"end_pos <= '" + offsetEndNew + "'" + " AND " +
					"end_pos >= '" + offsetStartNew + "'", new String[]{String.valueOf(rendererFileId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{

					Log.i("checkHighlightGreaterPosEnd", offsetStartNew+"--"+offsetEndNew+"--"+c.getCount()+" size,"+ c.getInt(0)+"-hid"
							+c.getInt(3)+"end"+c.getInt(2)+"start");
					Annotation tmp = new Annotation();

					// Columns are read by position: 0 id, 2 start, 3 end, 4 selected text, 7 style
					// for Annotation.parseStyle, 8 note text. The other highlight readers use the
					// same positions, so a change to the table's column order changes them all.
					tmp.setStartPos(c.getInt(2));
					tmp.setEndPos(c.getInt(3));
					tmp.setHighId(c.getInt(0));
					tmp.setSelectedText(c.getString(4));
					tmp.setNoteText(c.getString(8));
					tmp.setStyle(Annotation.parseStyle(c.getString(7)));

					highlightForPositionWithin.add(tmp);


				}while(c.moveToNext());

			}

			c.close();
			db.close();

		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}

		return highlightForPositionWithin;
	}






	/**
	 * Builds {User_Id, book_Id, bookmarkInfo:[{Chapter_Id, Current_Page, Total_Page}]} from every
	 * bookmark row of bookId, copying page values as strings. On error the partly filled object is
	 * still returned.
	 */
	public JSONObject getBookmarksJson(Context con, String bookId, int userId) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		db = null;
		booksDB = new BookDatabaseHelper(con,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();

		JSONArray bookMarkInfoArray = new JSONArray();

		JSONObject parentObj = new JSONObject();
		try{
			c = db.rawQuery("SELECT * FROM bookmark WHERE book_id=?", new String[]{String.valueOf(bookId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{

					JSONObject bookMarkInfo = new JSONObject();
					bookMarkInfo.put("Chapter_Id", c.getString(c.getColumnIndex("chapter_id")));
					bookMarkInfo.put("Current_Page", c.getString(c.getColumnIndex("page_number")));
					bookMarkInfo.put("Total_Page",c.getString(c.getColumnIndex("total_page")));
					bookMarkInfoArray.put(bookMarkInfo);
				}
				while(c.moveToNext());
			}

			parentObj.put("User_Id", userId);
			parentObj.put("book_Id", bookId);



			parentObj.put("bookmarkInfo", bookMarkInfoArray);

			c.close();

			db.close();
		}

		catch(Exception e){
			e.printStackTrace();
		}


		return parentObj;
	}




	/**
	 * Adds a noteInfo array of {Chapter_Id, Current_Page, Total_Page, Notes_Values} to the passed
	 * object and returns that same object, so it can extend what getBookmarksJson built. Errors
	 * are swallowed without logging, and a null parentObj comes back as null.
	 */
	public JSONObject getNotesJson(Context con, String bookId, JSONObject parentObj) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		Cursor c;

		db = null;
		booksDB = new BookDatabaseHelper(con,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();

		JSONArray noteInfoArray = new JSONArray();


		try{

			c = db.rawQuery("select * from addnote where book_id=?", new String[]{String.valueOf(bookId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{
					JSONObject noteInfo = new JSONObject();
					noteInfo.put("Chapter_Id", c.getString(c.getColumnIndex("chapter_id")));
					noteInfo.put("Current_Page", c.getString(c.getColumnIndex("page_number")));

					noteInfo.put("Total_Page",c.getString(c.getColumnIndex("total_page")));

					noteInfo.put("Notes_Values",c.getString(c.getColumnIndex("add_note")));
					noteInfoArray.put(noteInfo);


				}
				while(c.moveToNext());
			}
			parentObj.put("noteInfo", noteInfoArray);
			c.close();

			db.close();

		}
		catch(Exception e){
		}

		return parentObj;
	}


	/**
	 * Removes the userinfo rows whose user_id equals UserId. Errors reach the caller.
	 */
	public void deleteUser(Context mContext, int UserId) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getWritableDatabase();

		String delUser ="user_id="+ UserId;
		db.delete("userinfo", delUser, null);

		db.close();

	}


	/**
	 * Stores one highlight. pageIndex goes to chapter_id, the color to type, and multiSelectionId
	 * to sync_id, while highlight_id is not set here. The range queries later compare start_pos
	 * and end_pos against chapter offsets.
	 */
	public void insertHighlight(Context mContext, int startOffset, int endOffset, String selectedText, String rendererFileId,
								int pageIndex, String highlightDate, String highlightColor, String hightlightNote,
								String multiSelectionId) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getWritableDatabase();
		try{
			ContentValues val = new ContentValues();
			val.put("chapter_id", pageIndex);
			val.put("start_pos", startOffset);
			val.put("end_pos", endOffset);
			val.put("selected_text", selectedText);
			val.put("book_id", rendererFileId);
			val.put("timestamp", highlightDate);
			val.put("type", highlightColor);
			val.put("note_text", hightlightNote);
			val.put("sync_id", multiSelectionId);
			// insert signals a failed write by returning -1 rather than throwing, and that result
			// is not read here.
			db.insert("highlight", null, val);

			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}


	/**
	 * Records a download from the UserProfile mapping that the list methods fill: phone becomes
	 * book_id, email book_name, session token book_path and locale book_type. infoFilePath goes to
	 * book_info, which getBookInfo returns. extracted_path is left for updateExtractedPath.
	 */
	public void insertDownloadedBook(Context mContext, UserProfile user, String infoFilePath) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try{
			ContentValues val = new ContentValues();
			val.put("book_id", user.getPhone());
			val.put("book_name", user.getEmail());
			val.put("book_author", user.getAuthor());
			val.put("book_path", user.getSessionToken());
			val.put("book_thumbnail_path", user.getThumbnailUrl());
			val.put("book_info", infoFilePath);
			val.put("book_type", user.getLocale());
			db.insert("downloadedbook", null, val);

			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Removes every addnote and bookmark row of bookId as part of the removal sequence in saveBook
	 * and removeBooksNotIn.
	 */
	public void deleteBookNotes(Context mContext, String bookId) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getWritableDatabase();

		db.delete("addnote", "book_id=?", new String[]{String.valueOf(bookId)});
		db.delete("bookmark",
				"book_id=?", new String[]{String.valueOf(bookId)});

		db.close();

	}

	/**
	 * Removes the downloadedbook row by id and the recently-read row by title.
	 */
	public void deleteDownloadedBook(Context mContext, String bookId, String bookName) {
		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getWritableDatabase();

		db.delete("downloadedbook",
				"book_id=?", new String[]{String.valueOf(bookId)});
		// RecentlyReadBook is matched by file_Name, with single quotes doubled so the literal
		// stays intact: It's Here becomes 'It''s Here'. A null bookName throws here, after the
		// downloadedbook row is already gone.
		db.delete("RecentlyReadBook","file_Name='" + bookName.replaceAll("'", "''") + "'", null);

		db.close();
	}

	/**
	 * The number for a new "sideload_N" id: one above the highest in use (0 for none), so a number
	 * freed by a removed book is not given to a second row while a later one still holds it.
	 */
	public int getNextSideloadNumber(Context mContext){
		BookDatabaseHelper booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		SQLiteDatabase db = booksDB.getReadableDatabase();
		// SUBSTR from position 10 skips the nine characters of sideload_, so rows sideload_0 and
		// sideload_3 give MAX 3 and a result of 4. With no sideload rows MAX is NULL, NULL + 1
		// stays NULL, and IFNULL turns that into 0.
		Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(CAST(SUBSTR(book_id, 10) AS INTEGER)) + 1, 0) FROM downloadedbook"
				+ " WHERE book_id LIKE 'sideload_%'", null);
		cursor.moveToFirst();
		int number = cursor.getInt(0);
		cursor.close();
		booksDB.close();
		return number;
	}

	/**
	 * Returns the last path segment of column 3 for each sideload row, so /storage/books/a.epub
	 * gives a.epub. The query runs before the try, so its errors reach the caller, while a later
	 * error returns the names gathered so far.
	 */
	public ArrayList<String> getSideloadFileNames(Context mContext){

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor cursor;
		ArrayList<String> fileNames = new ArrayList<String>();

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();

		cursor = db.rawQuery("SELECT * FROM downloadedbook where book_id like 'sideload_%'", null);

		try{
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();

				do{

					File file = new File(cursor.getString(3));
					fileNames.add(file.getName());

				}
				while(cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return fileNames;
	}

	/**
	 * Returns every highlight of one book and chapter with the shared positional mapping, without
	 * chapter id or timestamp. Unlike the range queries, it returns an empty or partial list on
	 * error, never null.
	 */
	public ArrayList<Annotation> getHighlightsForChapter(Context con,
														 String documentId, int chapterIndex) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		ArrayList<Annotation> highlightForPositionWithin = new ArrayList<Annotation>();

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT * FROM highlight where book_id = ?"
					+ " AND chapter_id = '" + chapterIndex + "'", new String[]{String.valueOf(documentId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{
					Annotation tmp = new Annotation();

					tmp.setStartPos(c.getInt(2));
					tmp.setEndPos(c.getInt(3));
					tmp.setHighId(c.getInt(0));
					tmp.setNoteText(c.getString(8));
					tmp.setSelectedText(c.getString(4));
					tmp.setStyle(Annotation.parseStyle(c.getString(7)));
					highlightForPositionWithin.add(tmp);


				}while(c.moveToNext());

			}

			c.close();
			db.close();

		}
		catch(Exception e){
			e.printStackTrace();
		}

		return highlightForPositionWithin;

	}

	/**
	 * Selects highlights in one book and chapter that start inside offsetStartNew..offsetEndNew
	 * and end at or after its end. For 10..20, 15..25 matches and 5..15 does not. An exact 10..20
	 * highlight satisfies this query, getHighlightsEndingWithin and getHighlightsSpanning alike,
	 * so merged results can repeat it. Returns null on error.
	 */
	public ArrayList<Annotation> getHighlightsStartingWithin(Context con,
															 String rendererFileId, int rendererPageNumber, int offsetStartNew,
															 int offsetEndNew) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		ArrayList<Annotation> highlightForPositionWithin = new ArrayList<Annotation>();

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT * FROM highlight where book_id = ?"
					+ " AND chapter_id = '" + rendererPageNumber + "'"
					+ " AND start_pos >= '" + offsetStartNew + "'" + " AND " +
					"end_pos >= '" + offsetEndNew + "'" + " AND " +
					"start_pos <= '" + offsetEndNew + "'", new String[]{String.valueOf(rendererFileId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{

					Log.i("checkHighlightGreaterPosStart", offsetStartNew+"--"+offsetEndNew+"--"+c.getCount()+" size,"+ c.getInt(0)+"-hid"
							+c.getInt(3)+"end"+c.getInt(2)+"start");

					Annotation tmp = new Annotation();

					tmp.setStartPos(c.getInt(2));
					tmp.setEndPos(c.getInt(3));
					tmp.setHighId(c.getInt(0));
					tmp.setSelectedText(c.getString(4));
					tmp.setNoteText(c.getString(8));
					tmp.setStyle(Annotation.parseStyle(c.getString(7)));

					highlightForPositionWithin.add(tmp);


				}while(c.moveToNext());

			}
			c.close();
			db.close();

		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}

		return highlightForPositionWithin;
	}

	/**
	 * Deletes the highlight whose highlight_id equals anchorId. A missing id deletes nothing, and
	 * errors are only printed.
	 */
	public void deleteHighlight(Context mContext, int anchorId) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		try{
			booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
			db = booksDB.getWritableDatabase();
			String highlightedStatus = "DELETE FROM highlight"
					+ " WHERE highlight_id"
					+ "='"+anchorId+"'";
			db.execSQL(highlightedStatus);

			db.close();
			booksDB.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}


	/**
	 * Clears the book's totalpagecount rows and its lastredbookDetails rows, the latter keyed by
	 * file_id as in getLastReadDate. Errors reach the caller.
	 */
	public void deleteBookData(Context con, String bookId){
		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getWritableDatabase();

		db.delete("totalpagecount", "book_id=?", new String[]{String.valueOf(bookId)});
		db.delete("lastredbookDetails",
				"file_id=?", new String[]{String.valueOf(bookId)});
		db.close();
	}

	/**
	 * Sets extracted_path on bookId's downloadedbook row, which getExtractedPath reads for the
	 * removal sequence. With no row for bookId, nothing changes.
	 */
	public void updateExtractedPath(Context con, String path, String bookId){
		SQLiteDatabase db;
		BookDatabaseHelper booksDB;
		ContentValues values;

		booksDB = new BookDatabaseHelper(con,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		values = new ContentValues();

		values.put("extracted_path", path);

		db.update("downloadedbook", values, "book_id =?", new String[]{String.valueOf(bookId)});

		db.close();
	}

	/**
	 * Counts addnote rows across all books by stepping through them, which matches the cursor's
	 * own count. Returns 0 when the table is empty or on error.
	 */
	public int getNoteCount(Context con) {
		SQLiteDatabase db;
		BookDatabaseHelper booksDB;
		Cursor c;
		int count = 0;

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try{
			c = db.rawQuery("SELECT * FROM addnote" , null);

			if(c.getCount()>0)
			{
				c.moveToFirst();

				do {
					count++;
				}while (c.moveToNext());

			}
			c.close();

			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return  count;
	}

	/**
	 * Strict comparisons keep only highlights lying wholly inside the range without touching its
	 * ends. For 10..20, 12..18 matches but 10..18 and 12..20 do not. Returns null on error.
	 */
	public ArrayList<Annotation> getHighlightsStrictlyWithin(Context con,
															 String documentId, int chapterIndex, int offsetStartNew, int offsetEndNew) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		ArrayList<Annotation> highlightForPositionWithin = new ArrayList<Annotation>();

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT * FROM highlight where book_id = ?"
					+ " AND chapter_id = '" + chapterIndex + "'"
					+ " AND start_pos > '" + offsetStartNew + "'" + " AND " +
					"end_pos < '" + offsetEndNew + "'", new String[]{String.valueOf(documentId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{

					Log.i("getHighlightForPosWithIn", offsetStartNew+"--"+offsetEndNew+"--"+c.getCount()+" size,"+ c.getInt(0)+"-hid"
							+c.getInt(3)+"end"+c.getInt(2)+"start");
					Annotation tmp = new Annotation();

					tmp.setStartPos(c.getInt(2));
					tmp.setEndPos(c.getInt(3));
					tmp.setHighId(c.getInt(0));
					tmp.setSelectedText(c.getString(4));
					tmp.setNoteText(c.getString(8));
					tmp.setStyle(Annotation.parseStyle(c.getString(7)));

					highlightForPositionWithin.add(tmp);


				}while(c.moveToNext());

			}

			c.close();
			db.close();

		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}

		return highlightForPositionWithin;


	}

	/**
	 * Empties the named table. tableName goes into the statement as written, so it must be a bare
	 * table name in this database. An unknown name makes execSQL throw to the caller.
	 */
	public void deleteAllFromTable(Context con, String tableName){
		SQLiteDatabase db;
		BookDatabaseHelper booksDB;

		Context mContext= con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getWritableDatabase();

		db.execSQL("DELETE FROM " + tableName);
		db.close();
	}

	/**
	 * Sets book_thumbnail_path on bookId's downloadedbook row, replacing the value
	 * insertDownloadedBook took from getThumbnailUrl.
	 */
	public void updateThumbnailPath(Context con, String path, String bookId){
		SQLiteDatabase db;
		BookDatabaseHelper booksDB;
		ContentValues values;

		booksDB = new BookDatabaseHelper(con,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		values = new ContentValues();

		values.put("book_thumbnail_path", path);

		db.update("downloadedbook", values, "book_id =?", new String[]{String.valueOf(bookId)});

		db.close();
	}

	/**
	 * Returns extracted_path from bookId's downloadedbook row. The result is an empty string when
	 * no row exists or on error, and null when the column is NULL.
	 */
	public String getExtractedPath(Context con, String bookId){
		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;
		String extractedPath = "";

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try{
			c = db.rawQuery("SELECT extracted_path FROM downloadedbook WHERE book_id=?",
					new String[]{String.valueOf(bookId)});


			if(c.getCount()>0)
			{
				c.moveToFirst();

				extractedPath=c.getString(0);
			}

			c.close();
			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return extractedPath;
	}

	/**
	 * Selects highlights covering the whole range: they start at or before offsetStartNew and end
	 * at or after offsetEndNew. For 10..20, both 5..25 and 10..20 match, while 12..25 does not.
	 * Returns null on error.
	 */
	public ArrayList<Annotation> getHighlightsSpanning(Context con,
													   String rendererFileId, int rendererPageNumber, int offsetStartNew,
													   int offsetEndNew) {

		SQLiteDatabase db = null;
		BookDatabaseHelper booksDB = null;
		Cursor c;

		ArrayList<Annotation> highlightForPositionWithin = new ArrayList<Annotation>();

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT * FROM highlight where book_id = ?"
					+ " AND chapter_id = '" + rendererPageNumber + "'"
					+ " AND start_pos <= '" + offsetStartNew + "'" + " AND " +
					"end_pos >= '" + offsetEndNew + "'", new String[]{String.valueOf(rendererFileId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{

					Log.i("getHighlightForPosWithIn", offsetStartNew+"--"+offsetEndNew+"--"+c.getCount()+" size,"+ c.getInt(0)+"-hid"
							+c.getInt(3)+"end"+c.getInt(2)+"start");
					Annotation tmp = new Annotation();

					tmp.setStartPos(c.getInt(2));
					tmp.setEndPos(c.getInt(3));
					tmp.setHighId(c.getInt(0));
					tmp.setSelectedText(c.getString(4));
					tmp.setNoteText(c.getString(8));
					tmp.setStyle(Annotation.parseStyle(c.getString(7)));

					highlightForPositionWithin.add(tmp);


				}while(c.moveToNext());

			}

			c.close();
			db.close();

		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}

		return highlightForPositionWithin;
	}

	/**
	 * This is the only highlight read that also fills the chapter id (column 1) and the timestamp
	 * (column 6).
	 */
	public ArrayList<Annotation> getHighlightsForBook(Context con, String bookId){
		SQLiteDatabase db;
		BookDatabaseHelper booksDB;
		Cursor c;
		ArrayList<Annotation> highlight = new ArrayList<Annotation>();
		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();
		// Reads every highlight of the book across all chapters. An error leaves an empty or
		// partial list rather than null.
		try {
			c = db.rawQuery("SELECT * FROM highlight where book_id = ?", new String[]{String.valueOf(bookId)});

			if(c.getCount() > 0) {
				c.moveToFirst();

				do{
					Annotation tmp = new Annotation();

					tmp.setStartPos(c.getInt(2));
					tmp.setEndPos(c.getInt(3));
					tmp.setHighId(c.getInt(0));
					tmp.setChapterId(c.getInt(1));
					tmp.setSelectedText(c.getString(4));
					tmp.setNoteText(c.getString(8));
					tmp.setTimestamp(c.getString(6));
					tmp.setStyle(Annotation.parseStyle(c.getString(7)));
					highlight.add(tmp);


				}while(c.moveToNext());

			}

			c.close();
			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return highlight;

	}

	/**
	 * Returns the book_info path that insertDownloadedBook stored for bookId. If several rows
	 * share the id, the loop keeps the last one read. The result is an empty string when there is
	 * no row or on error.
	 */
	public String getBookInfo(Context con, String bookId){
		SQLiteDatabase db;
		BookDatabaseHelper booksDB;
		String bookInfo = "";
		Cursor c;

		Context mContext = con;

		booksDB = new BookDatabaseHelper(mContext,"AELLektz",null,3);
		db = booksDB.getReadableDatabase();

		try{
			c = db.rawQuery("SELECT book_info FROM downloadedbook WHERE book_id=?",
					new String[]{String.valueOf(bookId)});


			if(c.getCount()>0)
			{
				c.moveToFirst();
				do{
					bookInfo = c.getString(0);
				}while(c.moveToNext());
			}
			c.close();
			db.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return bookInfo;
	}

}
