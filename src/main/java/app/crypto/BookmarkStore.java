package app.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.BookDatabaseHelper;
import app.helper.LektzUtils;

/**
 * Database add, delete bookmark
 */
public class BookmarkStore {

    private Context context;
    private BookDatabaseHelper dbHelper;

    public BookmarkStore(Context context) {

        this.context = context;
        dbHelper = new BookDatabaseHelper(this.context, "AELLektz", null, 3);
    }

    /**
     * Add bookmark into database
     *
     * @param currentPage  bookmarked page number
     * @param chapterId    chapter of the page
     * @param bookTitle    title of the book
     * @param chapterTitle title of the chapter
     * @param totalPage    page count when the bookmark was made
     * @param date         date and time of the bookmark
     * @param aelId        book id
     */

    public void addBookmark(int currentPage, int chapterId, String bookTitle, String chapterTitle, int totalPage, String date, String aelId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("book_id", aelId);
            values.put("page_number", currentPage);
            values.put("chapter_id", chapterId);
            values.put("book_title", bookTitle);
            values.put("total_page", totalPage);
            values.put("date_time", date);
            values.put("chapter_title", chapterTitle);
            long rowId = db.insert("bookmark", null, values);
            db.close();
            LektzUtils.logString("RE : " + rowId);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Remove the bookmark of a page of a book
     */

    public void removeBookmark(String aelID, int pageNumber) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from bookmark where book_id=? and page_number=" + pageNumber, new Object[]{aelID});
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Remove the bookmark of a page within a chapter of a book
     */

    public void removeChapterBookmark(String aelID, int chapter, int currentpage) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from bookmark where book_id=? and chapter_id=" + chapter + " and page_number=" + currentpage, new Object[]{aelID});
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Remove the bookmark of a page of a book
     */

    public void removeBookmarkByPage(String aelId, int page) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM bookmark WHERE book_id=? AND page_number=" + page, new Object[]{aelId});
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
