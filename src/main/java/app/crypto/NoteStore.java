/*
 * Stores notes in the addnote table of the shared "AELLektz" database. Each method opens a
 * writable database, makes one change and closes it again. Notes are identified by an addnote_id
 * supplied by the caller, which delete and update use to find rows.
 */
package app.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.BookDatabaseHelper;

/**
 * Class for insert, Update & delete notes from database
 */
public class NoteStore {

    private Context context;

    private BookDatabaseHelper dbHelper;

    public NoteStore(Context context) {

        this.context = context;
        // Same database name and version as BookmarkStore and BookmarkButtonHelper.
        dbHelper = new BookDatabaseHelper(this.context, "AELLektz", null, 3);

    }

    /**
     * Delete notes from database
     *
     * @param noteId id of the note
     */

    public void deleteNote(int noteId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes every row with this addnote_id; an id with no rows changes nothing and
            // raises no error.
            db.execSQL("delete from addnote where addnote_id=" + noteId);
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Insert notes into database
     */

    public void insertNote(int noteId, int Page_no, int chapter_Id, String book_title, String chapter_title, int total_page, String date, String add_note, String book_id) {
        // Opening the database sits outside the try, so a failure to open propagates to the
        // caller; failures after that are only printed.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("book_id", book_id);
            // The note id comes from the caller rather than being generated by the database.
            values.put("addnote_id", noteId);
            values.put("page_number", Page_no);
            values.put("chapter_id", chapter_Id);
            values.put("book_title", book_title);
            values.put("total_page", total_page);
            values.put("date_time", date);
            values.put("chapter_title", chapter_title);
            values.put("add_note", add_note);
            // The insert result is not checked, so a failed insert goes unreported.
            db.insert("addnote", null, values);
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Insert notes into database if chapter is not there
     */

    public void addNoteWithoutChapter(int noteId, String book_id, int PageNo, String book_title, int total_page, String date, String add_note) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            // chapter_id and chapter_title are left out of this row, unlike in insertNote.
            ContentValues values = new ContentValues();
            values.put("addnote_id", noteId);
            values.put("book_id", book_id);
            values.put("page_number", PageNo);
            values.put("book_title", book_title);
            values.put("total_page", total_page);
            values.put("date_time", date);
            values.put("add_note", add_note);
            db.insert("addnote", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Update notes into database; only the note text and the note id are used
     *
     * @param noteText new note text
     * @param noteId   id of the note
     */

    public void updateNote(int pageNumber, String bookTitle, int totalPage, String date, String noteText, int noteId) {
        // There is no try here, so any database exception reaches the caller.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("add_note", noteText);
        // Updates every row with this addnote_id; zero matching rows changes nothing and raises no
        // error.
        db.update("addnote", values, "addnote_id=" + noteId, null);
        db.close();
    }
}
