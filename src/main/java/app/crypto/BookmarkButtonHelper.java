/*
 * Loads the bookmarked pages of a book, optionally limited to one chapter, into the static map
 * yellowColorPages and then sets a bookmark button's image and tag from it. Tag "0" with the
 * bookmarked image means the current page is bookmarked; tag "1" with the dark image means it is
 * not. On a match, the saved page number is also stored in the "bookmarkedpage" preference.
 * Construct an instance before calling the icon methods, because construction fills the shared
 * map.
 */
package app.crypto;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageButton;

import app.db.BookDatabaseHelper;
import app.helper.LektzUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class BookmarkButtonHelper {
    private Context context;
    private BookDatabaseHelper dbHelper;
    /**
     * Static and shared by every instance. Keys are saved page numbers and values the page count
     * at bookmark time, both as decimal strings. The most recently constructed instance decides
     * the contents.
     */
    public static HashMap<Object, Object> yellowColorPages = new HashMap<Object, Object>();

    public BookmarkButtonHelper(Context context, String book_id) {
        this.context = context;
        // Same database name and version as BookmarkStore and NoteStore, so all three work on one
        // bookmark and note database.
        dbHelper = new BookDatabaseHelper(this.context, "AELLektz", null, 3);
        SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
        // Cleared before querying so pages from a previously opened book do not carry over; a
        // failed query leaves it empty.
        yellowColorPages.clear();
        try {
            Cursor localCursor = localSQLiteDatabase.rawQuery("select page_number,total_page from bookmark where book_id=?", new String[]{book_id});
            // The count check is needed because the do-while would read the first row of an empty
            // cursor.
            if (localCursor.getCount() > 0) {
                localCursor.moveToFirst();
                do {
                    // If one page is bookmarked twice, the later row's total replaces the earlier
                    // one.
                    yellowColorPages.put(localCursor.getInt(0)+"", localCursor.getInt(1)+"");
                }
                while (localCursor.moveToNext());
            }
            // Cursor and database are closed only when no exception occurs.
            localCursor.close();
            localSQLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public BookmarkButtonHelper(Context context, String aelID, int chapterId) {
        this.context = context;
        dbHelper = new BookDatabaseHelper(this.context, "AELLektz", null, 3);
        SQLiteDatabase localSQLiteDatabase = dbHelper.getReadableDatabase();
        yellowColorPages.clear();
        try {
            // Same load as the single-book constructor, but it also filters on chapter_id, so only
            // that chapter's bookmarks end up in the map.
            Cursor localCursor = localSQLiteDatabase.rawQuery("select page_number,total_page from bookmark where book_id=? and chapter_id=" + chapterId, new String[]{aelID});
            if (localCursor.getCount() > 0) {
                localCursor.moveToFirst();
                do {
                    yellowColorPages.put(localCursor.getInt(0)+"", localCursor.getInt(1)+"");
                }
                while (localCursor.moveToNext());
            }
            localCursor.close();
            localSQLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateBookmarkIcon(ImageButton bookMarksBtn, int totalCount, int currentPage) {
        if (!yellowColorPages.isEmpty()) {
            Iterator<Entry<Object, Object>> itrMap = yellowColorPages.entrySet().iterator();
            while (itrMap.hasNext()) {
                Entry<Object, Object> mapEntry = itrMap.next();
                // Key and value are parsed as floats so the scaling below is fractional rather
                // than integer division.
                float savedTotal = Float.parseFloat(mapEntry.getValue().toString());
                float savedPage = Float.parseFloat(mapEntry.getKey().toString());
                // scale the saved page to the current page count
                float scaledPage = totalCount / savedTotal * savedPage;
                // The cast truncates, so a scaled 24.9 maps to page 24.
                int pagenumber = (int) scaledPage;
                // The loop stops at the first match. With no match, every entry sets the dark
                // icon, so the button ends with tag "1" whatever the HashMap's iteration order.
                if (pagenumber == currentPage) {
                    bookMarksBtn.setTag("0");
                    bookMarksBtn.setImageResource(R.drawable.bookmarked);
                    // Stores the saved, unscaled page number, not the current page.
                    LektzUtils.setPrefInt(context, "bookmarkedpage", Integer.parseInt(mapEntry.getKey().toString()));
                    break;
                } else {
                    bookMarksBtn.setImageResource(R.drawable.dkbookmark);
                    bookMarksBtn.setTag("1");
                }
            }
        } else {
            bookMarksBtn.setImageResource(R.drawable.dkbookmark);
            bookMarksBtn.setTag("1");
        }
    }

    /**
     * Same icon logic as updateBookmarkIcon but compares saved page numbers directly, without
     * scaling to the current page count; any exception is printed and leaves the button as it was
     * last set.
     */
    public void refreshBookmarkIcon(ImageButton bookMarksBtn, int totalCount, int currentPage) {
        try {
            if (!yellowColorPages.isEmpty()) {
                Iterator<Entry<Object, Object>> itrMap = yellowColorPages.entrySet().iterator();
                while (itrMap.hasNext()) {
                    Entry<Object, Object> mapEntry = itrMap.next();
                    // The cast works because both constructors store keys as strings.
                    int pagenumber = Integer.valueOf((String) mapEntry.getKey());
                    if (pagenumber == currentPage) {
                        bookMarksBtn.setImageResource(R.drawable.bookmarked);
                        bookMarksBtn.setTag("0");
                        LektzUtils.setPrefInt(context, "bookmarkedpage", Integer.parseInt(mapEntry.getKey().toString()));
                        break;
                    } else {
                        bookMarksBtn.setImageResource(R.drawable.dkbookmark);
                        bookMarksBtn.setTag("1");
                    }
                }
            } else {
                bookMarksBtn.setImageResource(R.drawable.dkbookmark);
                bookMarksBtn.setTag("1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
