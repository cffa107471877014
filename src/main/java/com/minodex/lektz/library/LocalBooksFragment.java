/*
 * Lists sideloaded books, meaning downloadedbook rows whose book_id contains "sideload", in the
 * shared cloud library layout. The "Main_Group_5" setting narrows the list: 0 keeps all of them, 1
 * keeps only pdf, 2 keeps only epub. loadLocalBooks appends matching rows to the static bookList
 * and updates the count text, and onResume clears the list and reloads it so files added through
 * FileManagerActivity appear. The add button opens that file manager.
 */
package com.minodex.lektz.library;

import minodex.UniversitasTerbuka.R;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BookListAdapter;
import app.db.BookDatabaseHelper;
import app.helper.BookMapper;
import app.helper.LektzUtils;

import com.minodex.lektz.activity.FileManagerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalBooksFragment extends Fragment {

    /**
     * Reassigned by every loadLocalBooks call and closed at the end of a load that completes
     * without an exception.
     */
    Cursor cursor;
    public static ArrayList<Object> bookList;
    private static BookListAdapter bookAdapter;
    public static int scrollState;

    static ListView bookListView;
    /**
     * Public and static, and set in onCreateView before loadLocalBooks writes the count to it.
     */
    public static TextView bookCountView;

    /**
     * Returns true when any sideloaded row exists, even if the type filter lists none of them;
     * e.g. with setting 1 and rows for a sideloaded pdf, a sideloaded epub and a non-sideloaded
     * pdf, one book is listed and it returns true.
     */
    public boolean loadLocalBooks() {
        BookDatabaseHelper dbHelper = new BookDatabaseHelper(getActivity(), "AELLektz", null, 3);
        // Opens database "AELLektz" at version 3 through BookDatabaseHelper for reading.
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();

        boolean hasSideloadedBooks = false;


        try {
            cursor = sqliteDatabase.rawQuery("SELECT * FROM downloadedbook", null);

            // With no rows at all, the count text is left as it was.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    // Read before the filter because settings 1 and 2 compare it
                    // case-insensitively, so "PDF" matches "pdf".
                    String type = cursor.getString(cursor.getColumnIndex("book_type"));
                    // Only sideloaded books are listed here
                    if (cursor.getString(cursor.getColumnIndex("book_id")).contains("sideload")) {
                        hasSideloadedBooks = true;
                        //Show all files
                        if (LektzUtils.readIntSetting(getActivity(), "Main_Group_5", 0) == 0) {
                            HashMap<String, Object> bookMap = new HashMap<>();
                            bookMap.put("Book_id", cursor.getString(cursor.getColumnIndex("book_id")));
                            bookMap.put("Author", cursor.getString(cursor.getColumnIndex("book_author")));
                            bookMap.put("Category", "");
                            bookMap.put("title", cursor.getString(cursor.getColumnIndex("book_name")));
                            bookMap.put("Description", "");
                            bookMap.put("ThumbnailUrl", cursor.getString(cursor.getColumnIndex("book_thumbnail_path")));
                            bookMap.put("FilePath", cursor.getString(cursor.getColumnIndex("book_path")));
                            bookMap.put("FileType", cursor.getString(cursor.getColumnIndex("book_type")));

                            BookMapper.addBookFromMap(bookMap, bookList);
                        } else if (LektzUtils.readIntSetting(getActivity(), "Main_Group_5", 0) == 1) {
                            if (type.equalsIgnoreCase("pdf")) {
                                HashMap<String, Object> bookMap = new HashMap<>();
                                bookMap.put("Book_id", cursor.getString(cursor.getColumnIndex("book_id")));
                                bookMap.put("Author", cursor.getString(cursor.getColumnIndex("book_author")));
                                bookMap.put("Category", "");
                                bookMap.put("title", cursor.getString(cursor.getColumnIndex("book_name")));
                                bookMap.put("Description", "");
                                bookMap.put("ThumbnailUrl", cursor.getString(cursor.getColumnIndex("book_thumbnail_path")));
                                bookMap.put("FilePath", cursor.getString(cursor.getColumnIndex("book_path")));
                                bookMap.put("FileType", cursor.getString(cursor.getColumnIndex("book_type")));

                                BookMapper.addBookFromMap(bookMap, bookList);
                            }
                        } else if (LektzUtils.readIntSetting(getActivity(), "Main_Group_5", 0) == 2) {
                            if (type.equalsIgnoreCase("epub")) {
                                HashMap<String, Object> bookMap = new HashMap<>();
                                bookMap.put("Book_id", cursor.getString(cursor.getColumnIndex("book_id")));
                                bookMap.put("Author", cursor.getString(cursor.getColumnIndex("book_author")));
                                bookMap.put("Category", "");
                                bookMap.put("title", cursor.getString(cursor.getColumnIndex("book_name")));
                                bookMap.put("Description", "");
                                bookMap.put("ThumbnailUrl", cursor.getString(cursor.getColumnIndex("book_thumbnail_path")));
                                bookMap.put("FilePath", cursor.getString(cursor.getColumnIndex("book_path")));
                                bookMap.put("FileType", cursor.getString(cursor.getColumnIndex("book_type")));

                                BookMapper.addBookFromMap(bookMap, bookList);
                            }
                        }
                        hasSideloadedBooks = true;
                    }
                } while (cursor.moveToNext());
                // Counts the books listed: sideloaded rows that pass the filter.
                bookCountView.setText(bookList.size() + " " + "Books");
            }

            cursor.close();
            sqliteDatabase.close();

        } catch (Exception e) {
            // Any exception ends the load, keeping the books added so far and the flag as set.
            e.printStackTrace();
        }
        return hasSideloadedBooks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Records that the local library is the one being shown.
        LektzUtils.setPrefString(getActivity(), "ShowLibraryBooks", "local");
        bookList = new ArrayList<>();

        View view = inflater.inflate(R.layout.view_library_cloud_layout, container, false);

        bookListView = (ListView) view.findViewById(R.id.lvCloudBookList);
        bookCountView = (TextView) view.findViewById(R.id.tvShowingBooksCount);
        final ImageButton addButton = (ImageButton) view.findViewById(R.id.btnAddBooks);
        addButton.setVisibility(View.VISIBLE);
        // Fills the list before the adapter is created, so the adapter starts with the loaded
        // books.
        loadLocalBooks();
        addButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the file manager on finger lift; returning false leaves the event
                // unconsumed for the button's own handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LektzUtils.startActivitySafely(getActivity(), FileManagerActivity.class);
                }
                return false;
            }
        });


        bookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        bookAdapter = new BookListAdapter(getActivity(), bookList);
        bookListView.setAdapter(bookAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first because onResume also runs right after onCreateView, whose load would
        // otherwise be listed twice; notifyDataSetChanged then refreshes the view.
        bookList.clear();
        loadLocalBooks();
        bookAdapter.notifyDataSetChanged();
    }
}
