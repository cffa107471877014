/*
 * Drives the main library screen. It loads sideloaded books from the downloadedbook table and
 * library books from BookDatabase into the shared static bookList, filters or sorts them by
 * settings stored as Main_Group_3 to Main_Group_6, and binds the result to a list and a grid, only
 * one of which is visible at a time. onCreate builds the views, listeners and drawer titles, and
 * onResume reloads and sorts the books each time the screen returns. Drawer groups open other
 * screens, change the library, sort, file type and language settings, send feedback or start
 * logout. LogoutTask and SyncBooksTask do file and database cleanup in the background, then
 * restart the screen or start a cloud sync.
 */
package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.BookGridAdapter;
import app.adapter.BookListAdapter;
import app.adapter.SideMenuAdapter;
import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.BookMapper;
import app.helper.InfoFileStore;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.BookDownloadTask;
import app.reader.task.CloudBookSyncTask;

import com.minodex.lektz.service.UnzipService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * View references are looked up once in initViews, and most methods use them without null checks,
 * so initViews must have run before any of them.
 */
public class MainActivity extends Activity {
    private ListView bookListView;
    private GridView bookGrid;
    private DrawerLayout drawerLayout;
    /**
     * Public and static, so it outlives any one instance. initViews replaces it with a new empty
     * list on each creation, and filterBooks and sortBooks can swap in a different list object.
     */
    public static ArrayList<Object> bookList;

    private TextView showingBooksCount;
    private RelativeLayout noBookView;
    private TextView noBooksTitle;
    private TextView downloadCount;
    private TextView downloadPercent;
    private ProgressBar downloadProgress;

    private ImageView infoButton;
    private ImageView menuButton;
    private ExpandableListView menuList;
    private EditText searchInput;
    private ImageView searchButton;
    private ImageView backButton;
    private RelativeLayout mainLayout;
    private RelativeLayout searchLayout;
    private ImageView viewTypeButton;
    private TextView syncInfo;
    private ProgressDialog progressDialog;
    /**
     * The logout dialog sets this just before LogoutTask starts, and doInBackground reads it to
     * decide whether files and records are deleted.
     */
    public boolean deleteOnLogout;
    /**
     * cancelLoading sets this to true when it cancels a running task, and this class never sets it
     * back to false.
     */
    public boolean cancelRequested;

    private SideMenuAdapter menuAdapter;
    private BookListAdapter bookAdapter;
    private BookGridAdapter gridAdapter;
    /**
     * Holds the most recent task from startLoading; cancelLoading and LogoutTask.onPreExecute
     * check its status.
     */
    private BookDownloadTask loadTask;

    /**
     * Returns this activity, so MainActivity.this.self() is the same object as MainActivity.this,
     * and a bare self(); statement has no effect.
     */
    private MainActivity self() {
        return this;
    }

    private void initViews() {
        // A new list on each creation, so books from an earlier instance are not carried over.
        bookList = new ArrayList<>();
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The custom action bar view is inflated first because the menu, back, search, view-type
        // and search-field controls are looked up inside it rather than in the activity layout.
        View actionBar = inflater.inflate(R.layout.actionbar_main, null);
        getActionBar().setCustomView(actionBar);
        getActionBar().setDisplayShowCustomEnabled(true);

        menuAdapter = new SideMenuAdapter(MainActivity.this.self());

        bookListView = (ListView) findViewById(R.id.lvBookList);
        bookGrid = (GridView) findViewById(R.id.gvBookGrid);
        showingBooksCount = (TextView) findViewById(R.id.tvShowingBooksCount);

        noBookView = (RelativeLayout) findViewById(R.id.no_book_view);
        noBooksTitle = (TextView) findViewById(R.id.no_book_view_title);

        downloadCount = (TextView) findViewById(R.id.tvDownloadCount);

        downloadPercent = (TextView) findViewById(R.id.tvDownloadPercent);
        downloadProgress = (ProgressBar) findViewById(R.id.pbDownloadProgress);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ExpandableListView) findViewById(R.id.elvMenuList);
        menuList.setAdapter(menuAdapter);
        menuList.setGroupIndicator(null);
        menuList.setDividerHeight(2);
        infoButton = (ImageView) findViewById(R.id.ivInfo);

        menuButton = (ImageView) actionBar.findViewById(R.id.ivMenu);
        backButton = (ImageView) actionBar.findViewById(R.id.ivBack);

        searchButton = (ImageView) actionBar.findViewById(R.id.ivSearch);
        syncInfo = (TextView) findViewById(R.id.tvSyncInfo);
        searchInput = (EditText) actionBar.findViewById(R.id.etSearch);
        mainLayout = (RelativeLayout) actionBar.findViewById(R.id.rlMain);
        searchLayout = (RelativeLayout) actionBar.findViewById(R.id.rlSearch);
        viewTypeButton = (ImageView) actionBar.findViewById(R.id.ivViewType);

        // The list starts visible and the grid hidden, and viewTypeButton swaps the two.
        bookListView.setVisibility(View.VISIBLE);
        bookGrid.setVisibility(View.INVISIBLE);
        self();
        // Column count depends on screen size and orientation: a large screen gets 8 in landscape
        // and 5 in portrait, and any other screen gets 5 and 3. onConfigurationChanged repeats the
        // same choice.
        if (AppConfig.isLargeScreen(MainActivity.this.self())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bookGrid.setNumColumns(8);
            } else {
                bookGrid.setNumColumns(5);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bookGrid.setNumColumns(5);
            } else {
                bookGrid.setNumColumns(3);
            }
        }

    }

    private void setListeners() {
        // Each group position maps to one drawer entry. Returning true consumes the click so the
        // group does not expand, while groups 3 to 6 return false so their child options open.
        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPos, long id) {
                menuAdapter.onGroupSelected(groupPos);

                // When logged in, the account group's first child shows the stored Username;
                // otherwise this screen closes and the login screen opens.
                if (groupPos == 0) {//Login
                    self();
                    if (LektzUtils.getPrefBoolean(MainActivity.this.self(), "login", false)) {
                        self();
                        menuAdapter.childNames[0][0] = LektzUtils.getPrefString(MainActivity.this.self(), "Username", "");
                    } else {
                        self();
                        MainActivity.this.self().finish();
                        self();
                        startActivity(new Intent(MainActivity.this.self(), LoginActivity.class));
                        return true;
                    }
                } else if (groupPos == 1) {
                    LektzUtils.startActivitySafely(MainActivity.this, StoreActivity.class);
                    return true;
                } else if (groupPos == 2) {
                    LektzUtils.startActivitySafely(MainActivity.this, FileManagerActivity.class);
                    return true;
                } else if (groupPos == 3) {//Library
                    return false;
                } else if (groupPos == 4) {//Sort
                    return false;
                } else if (groupPos == 5) {//File Type
                    return false;
                } else if (groupPos == 6) {//Language
                    return false;
                } else if (groupPos == 7) {
                    LektzUtils.startActivitySafely(MainActivity.this, AboutActivity.class);
                    return true;
                } else if (groupPos == 8) {//Feedback
                    if (new NetworkState(MainActivity.this).isOnline()) {
                        sendFeedback();
                    } else {
                        LektzUtils.showMessageDialog(MainActivity.this, getResources().getString(R.string.unabletoconnect));
                    }
                    return true;
                } else if (groupPos == 9) {//About
                    finish();
                    Intent intent = new Intent(MainActivity.this.self(), AboutActivity.class);
                    startActivity(intent);
                    return true;
                } else if (groupPos == 10) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getResources().getString(R.string.lektz))
                            .setMessage(getResources().getString(R.string.deletelogoutLektz))
                            .setPositiveButton(R.string.justlogout, new DialogInterface.OnClickListener() {
                                // Both logout buttons set deleteOnLogout before starting
                                // LogoutTask because doInBackground reads it, and the login flag
                                // is cleared right after execute while the task may still be
                                // running.
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteOnLogout = false;
                                    new LogoutTask().execute();
                                    self();
                                    LektzUtils.setPrefBoolean(MainActivity.this.self(), "login", false);
                                }
                            }).setNeutralButton(R.string.deletelogout, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteOnLogout = true;
                            new LogoutTask().execute();
                            self();
                            LektzUtils.setPrefBoolean(MainActivity.this.self(), "login", false);
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), null).show();
                    return true;
                } else {
                    LinearLayout layout = (LinearLayout) view;
                    layout.setBackgroundColor(getResources().getColor(android.R.color.black));

                }
                return false;
            }
        });

        // A child click first moves the tick mark and then acts by group: 3 library source, 4 sort
        // order, 5 file type, 6 language. Each choice is saved as an int preference named
        // Main_Group_ plus the group number, so later reloads apply it.
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {
                LektzUtils.setSelectedTick(expandableListView, groupPos, childPos);
                if (groupPos == 3) {//library
                    setLibraryGroup(childPos);
                }
                if (groupPos == 4) {//sort
                    self();
                    LektzUtils.setPrefInt(MainActivity.this.self(), "Main_Group_4", childPos);
                    sortBooks();
                }
                // A file type change reruns sortBooks, which reloads through loadDownloadedBooks,
                // where the file type filter is applied.
                if (groupPos == 5) {//FileType
                    self();
                    LektzUtils.setPrefInt(MainActivity.this.self(), "Main_Group_5", childPos);
                    sortBooks();
                    bookAdapter.notifyDataSetChanged();
                    updateEmptyState(bookList.size());
                } else if (groupPos == 6 && childPos == 0) { //EN Language
                    // A language switch is refused with a toast while AppConfig.itemList has
                    // entries. Otherwise the language code and the selected child are saved and
                    // the activity restarts, so onCreate applies the new language.
                    if (AppConfig.itemList.size() != 0) {
                        LektzUtils.showToast(MainActivity.this, getResources().getString(R.string.downloadWait));
                    } else {
                        self();
                        LektzUtils.setPrefString(MainActivity.this.self(), "lang", "en");
                        self();
                        LektzUtils.setPrefInt(MainActivity.this.self(), "Main_Group_6", 0);
                        LektzUtils.logString("CLICKED : EN");
                        MainActivity.this.finish();
                        LektzUtils.startActivitySafely(MainActivity.this, MainActivity.class);
                    }
                } else if (groupPos == 6 && childPos == 1) {// AR Language
                    if (AppConfig.itemList.size() != 0) {
                        LektzUtils.showToast(MainActivity.this, getResources().getString(R.string.downloadWait));
                    } else {
                        self();
                        LektzUtils.setPrefString(MainActivity.this.self(), "lang", "ar");
                        self();
                        LektzUtils.setPrefInt(MainActivity.this.self(), "Main_Group_6", 1);
                        LektzUtils.logString("CLICKED : AR");
                        MainActivity.this.finish();
                        LektzUtils.startActivitySafely(MainActivity.this, MainActivity.class);
                    }
                }
                menuAdapter.notifyDataSetChanged();

                return false;
            }
        });

        // Every text change reloads the full list and filters it, and an empty query matches every
        // book because any string contains the empty string.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterBooks();
                // The toast appears only for a non-empty query with no match, so clearing the
                // field stays silent.
                if ((bookList.size() == 0) && (searchInput.getText().toString().length() > 0)) {
                    self();
                    LektzUtils.showToast(MainActivity.this.self(), getResources().getString(R.string.no_books_found));
                }

            }
        });

        bookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The sync time is recorded when the button is clicked, before SyncBooksTask has finished.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SyncBooksTask().execute();
                self();
                AppConfig.updateSyncTime(MainActivity.this.self());
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(menuList)) {
                    drawerLayout.closeDrawer(menuList);
                } else {
                    drawerLayout.openDrawer(menuList);
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search mode swaps the action bar's main row for the search row and focuses the
                // field.
                searchLayout.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.INVISIBLE);
                searchInput.requestFocus();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.INVISIBLE);
                mainLayout.setVisibility(View.VISIBLE);
                // Clearing the text fires onTextChanged, which reloads and shows the full,
                // unfiltered list.
                searchInput.setText("");
                self();
                LektzUtils.hideKeyboard(MainActivity.this.self());
            }
        });

        viewTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the visible view changes, and both adapters are notified so the view just
                // shown reflects the current list.
                if (bookListView.getVisibility() == View.VISIBLE) {
                    bookListView.setVisibility(View.INVISIBLE);
                    bookGrid.setVisibility(View.VISIBLE);
                    viewTypeButton.setImageResource(R.drawable.grid_view);
                } else {
                    bookListView.setVisibility(View.VISIBLE);
                    bookGrid.setVisibility(View.INVISIBLE);
                    viewTypeButton.setImageResource(R.drawable.list_view);
                }
                bookAdapter.notifyDataSetChanged();
                gridAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the drawer titles by login state. A UserId above 0 shows the sync text and info
     * button and adds an eleventh, logout group; otherwise there are 10 groups and the sync views
     * are hidden. Any exception is printed, and the titles keep whatever was set before it.
     */
    private void updateMenuItems() {
        try {
            self();
            if (LektzUtils.getPrefInt(MainActivity.this.self(), "UserId", 0) > 0) {
                syncInfo.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
                self();
                syncInfo.setText(AppConfig.getLastSyncText(MainActivity.this.self()));
                menuAdapter.groupTitles = new String[11];
                menuAdapter.groupTitles[0] = getResources().getString(R.string.menuAccount);
                menuAdapter.groupTitles[1] = getResources().getString(R.string.menuStore);
                menuAdapter.groupTitles[2] = getResources().getString(R.string.menuAddBooks);
                menuAdapter.groupTitles[3] = getResources().getString(R.string.menuLibrary);
                menuAdapter.groupTitles[4] = getResources().getString(R.string.menuSortBy);
                menuAdapter.groupTitles[5] = getResources().getString(R.string.menuFileType);
                menuAdapter.groupTitles[6] = getResources().getString(R.string.menuLanguage);
                menuAdapter.groupTitles[7] = getResources().getString(R.string.menuHelp);
                menuAdapter.groupTitles[8] = getResources().getString(R.string.menuFeedback);
                menuAdapter.groupTitles[9] = getResources().getString(R.string.menuAbout);
                menuAdapter.groupTitles[10] = getResources().getString(R.string.menuLogout);
            } else {
                syncInfo.setVisibility(View.INVISIBLE);
                infoButton.setVisibility(View.INVISIBLE);
                menuAdapter.groupTitles = new String[10];
                menuAdapter.groupTitles[0] = getResources().getString(R.string.menuAccount);
                menuAdapter.groupTitles[1] = getResources().getString(R.string.menuStore);
                menuAdapter.groupTitles[2] = getResources().getString(R.string.menuAddBooks);
                menuAdapter.groupTitles[3] = getResources().getString(R.string.menuLibrary);
                menuAdapter.groupTitles[4] = getResources().getString(R.string.menuSortBy);
                menuAdapter.groupTitles[5] = getResources().getString(R.string.menuFileType);
                menuAdapter.groupTitles[6] = getResources().getString(R.string.menuLanguage);
                menuAdapter.groupTitles[7] = getResources().getString(R.string.menuHelp);
                menuAdapter.groupTitles[8] = getResources().getString(R.string.menuFeedback);
                menuAdapter.groupTitles[9] = getResources().getString(R.string.menuAbout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears bookList and refills it. Sideloaded rows are added only when Main_Group_3 is 0 or 1;
     * for 2 or any other value, only BookDatabase.getLibraryBooks adds entries. That call always
     * runs last, so library books follow sideloaded ones.
     */
    private void loadBooks() {
        bookList.clear();
        self();
        if (LektzUtils.getPrefInt(MainActivity.this.self(), "Main_Group_3", 0) == 0) {
            loadDownloadedBooks();
        } else if (LektzUtils.getPrefInt(MainActivity.this.self(), "Main_Group_3", 0) == 1) {
            loadDownloadedBooks();
        }
        self();
        BookDatabase.getLibraryBooks(MainActivity.this.self(), bookList);
    }

    /**
     * Rebuilds the list through loadBooks, then keeps books whose getEmail() value contains the
     * search text, ignoring case; for example, the query "pdf" keeps a value "My PDF Guide". The
     * static bookList is then replaced by the filtered list, and updateBookCount rebinds the
     * views.
     */
    private void filterBooks() {
        ArrayList<Object> filtered = new ArrayList<Object>();
        loadBooks();
        try {
            String searchText = searchInput.getText().toString();
            for (final Object bookObject : bookList) {
                UserProfile book = (UserProfile) bookObject;
                if (book.getEmail().toLowerCase().contains(searchText.toLowerCase())) {
                    filtered.add(bookObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bookList.clear();
        bookList = filtered;
        updateBookCount();
    }

    /**
     * Only a task in RUNNING state is cancelled, and cancelRequested records that it was.
     */
    public void cancelLoading() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Passing true also lets the task's running thread be interrupted, not only marked
            // cancelled.
            loadTask.cancel(true);
            cancelRequested = true;
        }
    }

    /**
     * Saves the library choice, then reloads sideloaded and library books directly, without the
     * Main_Group_3 check used by loadBooks. A non-empty result goes through sortBooks, which
     * reloads again with that check and applies the sort. An empty result on child 2 while logged
     * out sends the user to the login screen.
     */
    public void setLibraryGroup(int childPos) {
        self();
        LektzUtils.setPrefInt(MainActivity.this.self(), "Main_Group_3", childPos);
        bookList.clear();
        loadDownloadedBooks();
        self();
        BookDatabase.getLibraryBooks(MainActivity.this.self(), bookList);
        if (bookList.size() > 0) {
            sortBooks();
        } else {
            bookAdapter.notifyDataSetChanged();

            if (childPos == 2) {
                self();
                if (!LektzUtils.getPrefBoolean(MainActivity.this.self(), "login", false)) {
                    MainActivity.this.finish();
                    self();
                    startActivity(new Intent(MainActivity.this.self(), LoginActivity.class));
                }
            }
        }
        updateEmptyState(bookList.size());
    }

    /**
     * Runs a BookDownloadTask on the thread pool executor, so it can run alongside other
     * AsyncTasks, and passes only the first entry of AppConfig.itemList. That list must hold at
     * least one entry.
     */
    public void startLoading(Context context, BaseAdapter gridAdapter) {
        loadTask = new BookDownloadTask(context, gridAdapter);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppConfig.itemList.get(0));
    }

    /**
     * Needs progressDialog to be set, as LogoutTask.onPreExecute does. It finishes and restarts
     * this activity, so views, menu titles and books are rebuilt for the new state.
     */
    public void restart() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        bookList.clear();
        finish();
        LektzUtils.startActivitySafely(MainActivity.this, MainActivity.class);
    }

    /**
     * The empty-state title follows Main_Group_5: 0 all, 1 PDF, 2 EPUB. Any other value leaves the
     * title as it was. Only the list view is hidden or shown, and shown only while the grid is
     * not; the grid's visibility is left unchanged.
     */
    public void updateEmptyState(int count) {
        if (count == 0) {
            noBookView.setVisibility(View.VISIBLE);
            self();
            if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_5", 0) == 0)//all
            {
                this.noBooksTitle.setText(getResources().getString(R.string.nobooksinlibrary1));
            } else {
                self();
                if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_5", 0) == 1)
                    this.noBooksTitle.setText(getResources().getString(R.string.nobooksinlibrary2));
                else {
                    self();
                    if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_5", 0) == 2)
                        this.noBooksTitle.setText(getResources().getString(R.string.nobooksinlibrary3));
                }
            }
            bookListView.setVisibility(View.INVISIBLE);
        } else {
            noBookView.setVisibility(View.INVISIBLE);
            if (bookGrid.getVisibility() != View.VISIBLE)
                bookListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These getters hand out the view objects themselves, so callers outside this class change
     * what this screen shows.
     */
    public TextView getDownloadCount() {
        return downloadCount;
    }

    public TextView getDownloadPercent() {
        return downloadPercent;
    }

    public ImageView getInfoButton() {
        return infoButton;
    }

    public ProgressBar getDownloadProgress() {
        return downloadProgress;
    }

    public TextView getShowingBooksCount() {
        return showingBooksCount;
    }

    public TextView getSyncInfo() {
        return syncInfo;
    }

    /**
     * Runs on every onStart and stores the current system brightness under Originalbrightness. If
     * the setting can't be read, the exception is printed and the previously stored value stays.
     */
    private void saveOriginalBrightness() {
        try {
            int curBrightnessValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            self();
            LektzUtils.setPrefInt(MainActivity.this.self(), "Originalbrightness", curBrightnessValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a feedback mail with the device model, OS release and API level, app version and
     * default locale, and opens a chooser. Any exception ends the method silently, without opening
     * a chooser.
     */
    public void sendFeedback() {
        try {
            String body = null;
            String OS_Version;
            int Api_Level = -1;
            String Local;
            Local = Locale.getDefault().toString();


            OS_Version = new String();
            // Reflects over the fields of Build.VERSION_CODES, and a field whose int value equals
            // SDK_INT gives the OS text; for example, release "8.0.0" with SDK 26 becomes "8.0.0
            // (API 26)". The fields are static, so the object passed to getInt is ignored. If a
            // read fails, Api_Level keeps the previous field's value, and if nothing matches,
            // OS_Version stays empty.
            for (Field codeName : Build.VERSION_CODES.class.getFields()) {
                String OS_CodeName = android.os.Build.VERSION.RELEASE;
                try {
                    Api_Level = codeName.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (Api_Level == Build.VERSION.SDK_INT) {
                    OS_Version = OS_CodeName + "  (API " + Api_Level + ")";
                }
            }

            // The body starts with blank lines, leaving space above the device details.
            body = "\n\n\n\n\n\n"
                    + "Device Name : " + android.os.Build.MODEL
                    + "\nOS Version : " + OS_Version
                    + "\nApp Version : " + getResources().getString(R.string.versionname)
                    + "\nLocal : " + Local;


            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Lektz Android App [Feedback]");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@reader.example"});

            startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Reads every row of downloadedbook and adds only rows whose book_id contains "sideload",
     * further filtered by Main_Group_5: 0 keeps all, 1 only pdf and 2 only epub, matched ignoring
     * case. It returns true when any sideloaded row exists, even if the type filter dropped it.
     * Errors are printed, and the rows added before them stay.
     */
    public boolean loadDownloadedBooks() {
        boolean found = false;
        BookDatabaseHelper dbhelper = new BookDatabaseHelper(this, "AELLektz", null, 3);
        SQLiteDatabase sqldb = dbhelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqldb.rawQuery("SELECT * FROM downloadedbook", null);
            // An empty table skips the do-while, which would otherwise read from a cursor
            // positioned on no row.
            if (cursor.getCount() > 0) {
                HashMap<String, Object> bookDetails = null;

                cursor.moveToFirst();
                do {
                    String fileType = cursor.getString(cursor.getColumnIndex("book_type"));
                    // only sideloaded books are taken from this table
                    if (!cursor.getString(cursor.getColumnIndex("book_id")).contains("sideload")) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so a
                        // skipped row still advances the cursor.
                        continue;
                    } else {
                        found = true;
                        // Each kept row becomes a map with an empty Category and Description,
                        // which is passed together with bookList to BookMapper.addBookFromMap.
                        if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_5", 0) == 0)//all
                        {
                            bookDetails = new HashMap<String, Object>();
                            bookDetails.put("Book_id", cursor.getString(cursor.getColumnIndex("book_id")));
                            bookDetails.put("Author", cursor.getString(cursor.getColumnIndex("book_author")));
                            bookDetails.put("Category", "");
                            bookDetails.put("title", cursor.getString(cursor.getColumnIndex("book_name")));
                            bookDetails.put("Description", "");
                            bookDetails.put("ThumbnailUrl", cursor.getString(cursor.getColumnIndex("book_thumbnail_path")));
                            bookDetails.put("FilePath", cursor.getString(cursor.getColumnIndex("book_path")));
                            bookDetails.put("FileType", cursor.getString(cursor.getColumnIndex("book_type")));
                            BookMapper.addBookFromMap(bookDetails, bookList);
                        } else if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_5", 0) == 1)//PDF
                        {
                            if (fileType.equalsIgnoreCase("pdf")) {
                                bookDetails = new HashMap<String, Object>();
                                bookDetails.put("Book_id", cursor.getString(cursor.getColumnIndex("book_id")));
                                bookDetails.put("Author", cursor.getString(cursor.getColumnIndex("book_author")));
                                bookDetails.put("Category", "");
                                bookDetails.put("title", cursor.getString(cursor.getColumnIndex("book_name")));
                                bookDetails.put("Description", "");
                                bookDetails.put("ThumbnailUrl", cursor.getString(cursor.getColumnIndex("book_thumbnail_path")));
                                bookDetails.put("FilePath", cursor.getString(cursor.getColumnIndex("book_path")));
                                bookDetails.put("FileType", cursor.getString(cursor.getColumnIndex("book_type")));
                                BookMapper.addBookFromMap(bookDetails, bookList);
                            }
                        } else if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_5", 0) == 2)//EPUB
                        {
                            if (fileType.equalsIgnoreCase("epub")) {
                                bookDetails = new HashMap<String, Object>();
                                bookDetails.put("Book_id", cursor.getString(cursor.getColumnIndex("book_id")));
                                bookDetails.put("Author", cursor.getString(cursor.getColumnIndex("book_author")));
                                bookDetails.put("Category", "");
                                bookDetails.put("title", cursor.getString(cursor.getColumnIndex("book_name")));
                                bookDetails.put("Description", "");
                                bookDetails.put("ThumbnailUrl", cursor.getString(cursor.getColumnIndex("book_thumbnail_path")));
                                bookDetails.put("FilePath", cursor.getString(cursor.getColumnIndex("book_path")));
                                bookDetails.put("FileType", cursor.getString(cursor.getColumnIndex("book_type")));
                                BookMapper.addBookFromMap(bookDetails, bookList);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            sqldb.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Reloads bookList and orders it by Main_Group_4: 0 uses TitleComparator, 1 uses
     * AuthorComparator, and 2 keeps only books named in AppConfig.getRecentlyReadBooks, in that
     * list's order. Any other value keeps load order, and updateBookCount then rebinds both views.
     */
    public void sortBooks() {
        bookList.clear();
        loadBooks();
        self();
        if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_4", 0) == 0) {
            Collections.sort(bookList, new TitleComparator());
        } else {
            self();
            if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_4", 0) == 1) {
                Collections.sort(bookList, new AuthorComparator());
            } else {
                self();
                if (LektzUtils.readIntSetting(MainActivity.this.self(), "Main_Group_4", 0) == 2) {
                    try {
                        ArrayList<String> bookNames = AppConfig.getRecentlyReadBooks(MainActivity.this);
                        ArrayList<Object> filteredArray = new ArrayList<Object>();
                        // The outer loop runs over recent names and the inner over books, so the
                        // result follows recent-read order. For example, names [B, A] with books
                        // [A, B, C] give [B, A] and drop C, and a name listed twice adds its book
                        // twice.
                        for (String bookName : bookNames) {
                            for (final Object bookObject : bookList) {
                                {
                                    UserProfile book = (UserProfile) bookObject;
                                    if (book.getEmail().equals(bookName)) {
                                        filteredArray.add(bookObject);
                                    }
                                }
                            }
                        }
                        // bookList now refers to a new list object, which is why updateBookCount
                        // builds fresh adapters.
                        bookList.clear();
                        bookList = filteredArray;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        updateBookCount();
    }

    /**
     * Shows the count text, for example 3 books give "3 " followed by the books string, or blank
     * when the list is empty. It then builds new adapters for both views over the current bookList
     * object, since filterBooks and sortBooks may have replaced it, and refreshes the empty state.
     */
    public void updateBookCount() {
        if (bookList.size() > 0) {
            this.showingBooksCount.setText(bookList.size() + " " + getResources().getString(R.string.books));
        } else {
            this.showingBooksCount.setText("");
        }
        bookAdapter = new BookListAdapter(this, bookList);
        bookListView.setAdapter(bookAdapter);
        gridAdapter = new BookGridAdapter(this, bookList);
        bookGrid.setAdapter(gridAdapter);
        updateEmptyState(bookList.size());
    }

    /**
     * Asks for confirmation, and yes cancels a running download and kills the whole process rather
     * than only finishing this activity.
     */
    public void onBackPressed() {
        self();
        new AlertDialog.Builder(MainActivity.this.self())
                .setTitle(getResources().getString(R.string.lektz))
                .setMessage(getResources().getString(R.string.quitlektz))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelLoading();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).setNegativeButton(getResources().getString(R.string.no), null).show();
    }

    /**
     * Reapplies the stored language and the grid column count when the configuration changes while
     * this activity stays alive, using the same 8/5/5/3 rule as initViews.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        self();
        AppConfig.applyLanguage(MainActivity.this.self());
        if (AppConfig.isLargeScreen(MainActivity.this.self())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bookGrid.setNumColumns(8);
            } else {
                bookGrid.setNumColumns(5);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                bookGrid.setNumColumns(5);
            } else {
                bookGrid.setNumColumns(3);
            }
        }
    }

    /**
     * Order matters here: initViews creates the views and menuAdapter that setListeners and
     * updateMenuItems use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self();
        AppConfig.applyLanguage(MainActivity.this.self());
        setContentView(R.layout.activity_main);
        initViews();
        setListeners();
        updateMenuItems();
    }

    /**
     * Every return to the screen reloads and sorts the books, starts UnzipService and closes the
     * drawer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sortBooks();
        updateEmptyState(bookList.size());
        startService(new Intent(getBaseContext(), UnzipService.class));
        drawerLayout.closeDrawer(menuList);
    }

    @Override
    protected void onStart() {
        super.onStart();
        saveOriginalBrightness();
    }

    /**
     * Stops any download, optionally deletes the user's files and records, resets reader state and
     * UserId, then restarts.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {

        /**
         * Deletion covers only the books now in bookList, which search or the type filter may have
         * narrowed. deleteUser reads UserId before the last step resets it to 0, so that order is
         * needed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            cancelLoading();
            if (deleteOnLogout) {
                LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(MainActivity.this) + AppConfig.fileFolder));
                LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(MainActivity.this) + AppConfig.filesDir));
                LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(MainActivity.this) + AppConfig.thumbnailFolder));
                BookDatabase libraryDatabase = new BookDatabase();
                for (int i = 0; i < bookList.size(); i++) {
                    UserProfile book = (UserProfile) bookList.get(i);
                    libraryDatabase.deleteBookNotes(MainActivity.this, book.getPhone());
                    libraryDatabase.deleteDownloadedBook(MainActivity.this, book.getPhone(), book.getEmail());
                }
                self();
                libraryDatabase.deleteUser(MainActivity.this.self(), LektzUtils.getPrefInt(MainActivity.this.self(), "UserId", 0));
                new InfoFileStore().deleteInfoFile(MainActivity.this);
            }
            // Shared reader state and the Epub_Group_5 to Epub_Group_8 settings are reset whether
            // or not files were deleted.
            AppConfig.itemList.clear();
            AppConfig.updating = false;


            AppConfig.bookOpen = false;
            AppConfig.orientationMode = 0;
            self();
            LektzUtils.setPrefInt(MainActivity.this.self(), "Epub_Group_5", 0);
            self();
            LektzUtils.setPrefInt(MainActivity.this.self(), "Epub_Group_6", 0);
            self();
            LektzUtils.setPrefInt(MainActivity.this.self(), "Epub_Group_7", 0);
            self();
            LektzUtils.setPrefInt(MainActivity.this.self(), "Epub_Group_8", 0);
            self();
            LektzUtils.setPrefInt(MainActivity.this.self(), "UserId", 0);
            return null;
        }

        /**
         * restart dismisses the dialog opened in onPreExecute and reopens this activity.
         */
        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            restart();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The message tells whether a running download will also be cancelled.
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
                progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.logoutCancelLektz));
            else
                progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.logout));
            progressDialog.show();
        }
    }

    /**
     * Started by the info button, it clears the userinfo table, the book file and thumbnail
     * folders and the info file off the UI thread, then reloads sideloaded books and starts
     * CloudBookSyncTask on bookList. Unlike a deleting logout, AppConfig.filesDir stays in place.
     */
    class SyncBooksTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            new BookDatabase().deleteAllFromTable(MainActivity.this, "userinfo");
            LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(MainActivity.this) + AppConfig.fileFolder));
            LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(MainActivity.this) + AppConfig.thumbnailFolder));
            new InfoFileStore().deleteInfoFile(MainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            bookList.clear();
            // The list view's adapter is removed before bookList is refilled, while the grid keeps
            // its adapter.
            bookListView.setAdapter(null);
            loadDownloadedBooks();
            new CloudBookSyncTask(MainActivity.this, bookList).execute();
        }

        /**
         * The dialog opened here is the one onPostExecute dismisses.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.sync));
        }
    }
}
