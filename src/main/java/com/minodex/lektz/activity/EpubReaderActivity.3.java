package com.minodex.lektz.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.ReaderMenuAdapter;
import app.crypto.BookmarkStore;
import app.crypto.NetworkState;
import app.helper.AppConfig;
import app.reader.task.BookSyncTask;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import static app.helper.LektzUtils.getPrefBoolean;
import static app.helper.LektzUtils.getPrefInt;
import static app.helper.LektzUtils.getPrefString;
import static app.helper.LektzUtils.logInt;
import static app.helper.LektzUtils.setPrefBoolean;
import static app.helper.LektzUtils.setPrefInt;
import static app.helper.LektzUtils.showMessageDialog;
import static app.helper.LektzUtils.showTitledDialog;
import static app.helper.LektzUtils.showToast;

/**
 * Activity that shows an EPUB in a WebView with page-turn taps, a page seek bar, a settings
 * drawer, narration controls and bookmarks.
 */
public class EpubReaderActivity extends Activity {

    /**
     * 1-based page within the current chapter. It is static, so every instance of the reader
     * shares it.
     */
    public static int currentPage = 1;
    public static String[] chapterPaths;
    /**
     * One map per chapter, index-aligned with chapterPaths. The keys "from" and "end" give the
     * chapter's inclusive absolute page range.
     */
    public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<HashMap<String, Integer>>();
    private static MediaPlayer audioPlayer;
    /**
     * Set by any bookmark-button touch and cleared once closing has chosen a sync path.
     */
    private static boolean exitAllowed;
    Matrix zoomMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    private ImageView closeButton;
    private ImageButton bookmarkButton;
    private TextView chapterTitleLabel;
    private TextView chapterLabel;
    private ImageView playButton;
    private ImageView menuButton;
    private DrawerLayout drawerLayout;
    public WebView webView;
    private RelativeLayout readerLayout;
    private RelativeLayout navLayout;
    private ProgressBar loadingBar;
    private ReaderMenuAdapter menuAdapter;
    private ExpandableListView drawerList;
    private Animation fadeAnimation;
    private View backgroundView;
    private SeekBar pageSeekBar;
    private GestureDetector gestureDetector;
    public String bookDir;
    public int chapterPageCount;
    public int chapterIndex = 0;
    private int selectedIndex = -1;
    private int autoFlipDelay = 1000;
    private boolean isNightTheme;
    private boolean drawerOpen;
    private HashMap<String, String> titleMap;
    private int fontStyle;
    /**
     * Absolute page across the whole book, as set from the seek bar.
     */
    private int currentPage2 = 1;
    private boolean isFullscreen;
    private boolean hasSelection;
    private boolean interactionEnabled;
    private boolean fromSplash;
    private String bookId;
    private boolean bookNameFromIntent;
    private MediaPlayer audioPlayer2;

    private void setupListeners() {
        // The catch covers only listener registration. Exceptions thrown later inside the
        // callbacks are not caught here.
        try {

            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    backgroundView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    isFullscreen = true;
                    Log.i("play im", "cool");
                    // The tag drives a three-state cycle. "play" starts audio through the page's
                    // PlayAudio() script, "pause" pauses audioPlayer2, and "continue" resumes it.
                    // Any other tag does nothing.
                    if (playButton.getTag().equals("play")) {
                        playButton.setTag("pause");
                        playButton.setImageResource(minodex.UniversitasTerbuka.R.drawable.pause_icon);
                        webView.loadUrl("javascript:(function(){" + "PlayAudio();" + "})()");
                    } else if (playButton.getTag().equals("pause")) {
                        playButton.setTag("continue");
                        audioPlayer2.pause();
                        playButton.setImageResource(minodex.UniversitasTerbuka.R.drawable.play_icon);
                    } else if (playButton.getTag().equals("continue")) {
                        playButton.setTag("pause");
                        audioPlayer2.start();
                        playButton.setImageResource(minodex.UniversitasTerbuka.R.drawable.pause_icon);
                    }
                }
            });

            // Taps on the outer quarters of the page turn pages; "rtl_settings" swaps the direction.
            readerLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float touchX = event.getX();
                        float touchY = event.getY();
                        int layoutWidth = readerLayout.getWidth();
                        // The width is split in quarters. At 1080 px wide clickZone is 270, so the
                        // zones are x > 810 and x < 270. A 100 px band at the top and bottom never
                        // turns pages.
                        int clickZone = layoutWidth / 4;

                        if (AppConfig.language.equals("ar")) {
                            if (touchX > (clickZone * 3) && touchY > 100 && touchY < readerLayout.getHeight() - 100) {
                                if (!getPrefBoolean(EpubReaderActivity.this, "rtl_settings", false)) {
                                    goToNextPage();
                                } else {
                                    goToPreviousPage();
                                }
                            } else if (touchX < clickZone && touchX > 50 && touchY > 100 && touchY < readerLayout.getHeight() - 100) {
                                if (!getPrefBoolean(EpubReaderActivity.this, "rtl_settings", false)) {
                                    goToPreviousPage();
                                } else {
                                    goToNextPage();
                                }
                            }
                        } else {
                            // The right zone stops 50 px short of 4 * clickZone, that is before x
                            // 1030 at 1080 px wide.
                            if (touchX > (clickZone * 3) && touchX < (clickZone * 4) - 50 && touchY > 100 && touchY < readerLayout.getHeight() - 100) {
                                // A page turn ends narration by clearing the flag and stopping and
                                // resetting the shared player. Only this branch does so; the "ar"
                                // branch turns pages with audio left running.
                                if (getPrefBoolean(EpubReaderActivity.this, "playAudio", false)) {
                                    setPrefBoolean(EpubReaderActivity.this, "playAudio", false);
                                    if (audioPlayer != null) {
                                        audioPlayer.stop();
                                        audioPlayer.reset();
                                    }
                                }

                                if (!getPrefBoolean(EpubReaderActivity.this, "rtl_settings", false)) {
                                    goToNextPage();
                                } else {
                                    goToPreviousPage();
                                }
                            } else if (touchX < clickZone && touchY > 100 && touchY < readerLayout.getHeight() - 100) {
                                if (getPrefBoolean(EpubReaderActivity.this, "playAudio", false)) {
                                    setPrefBoolean(EpubReaderActivity.this, "playAudio", false);
                                    if (audioPlayer != null) {
                                        audioPlayer.stop();
                                        audioPlayer.reset();
                                    }
                                }

                                if (!getPrefBoolean(EpubReaderActivity.this, "rtl_settings", false)) {
                                    goToPreviousPage();
                                } else {
                                    goToNextPage();
                                }
                            }
                        }
                    }
                    // Returning false leaves the event to the layout's own touch handling.
                    return false;
                }
            });

            pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int pages;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    logInt(pageSeekBar.getProgress());

                    // Progress is 0-based, so the absolute page is progress + 1. Progress 41 gives
                    // page 42.
                    if (pageSeekBar.getProgress() > 0) {
                        pages = pageSeekBar.getProgress() + 1;
                    } else {
                        pages = 1;
                    }

                    // Find the chapter whose page range holds the chosen absolute page
                    for (int i = 0; i < chapterRanges.size(); i++) {
                        HashMap<String, Integer> range = chapterRanges.get(i);
                        int from = range.get("from");
                        int to = range.get("end");
                        if (pages >= from && pages <= to) {
                            currentPage2 = pages;
                            // Ranges are inclusive and 1-based across the book. Page 42 in a
                            // chapter spanning 40 to 55 is page 3 of that chapter. If no range
                            // holds the page, nothing moves.
                            currentPage = (pages - from) + 1;
                            // A full chapter load happens only when the target lies in another
                            // chapter. Otherwise the loaded chapter just shows the page.
                            if (chapterIndex != i) {
                                chapterIndex = i;
                                loadChapter();
                            } else {
                                showPage(currentPage);
                            }
                            break;
                        }
                    }
                    // Restores the detector removed in onStartTrackingTouch and clears the flag
                    // set there.
                    gestureDetector = new GestureDetector(EpubReaderActivity.this, new GestureListener());
                    isNightTheme = false;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The gesture detector is dropped while the thumb is dragged, so swipes do not
                    // turn pages mid-seek. It is rebuilt in onStopTrackingTouch.
                    gestureDetector = null;
                    int color;
                    navLayout.setVisibility(View.VISIBLE);
                    isNightTheme = true;
                    // Theme 2 gets a white tip with black text; every other theme gets a black tip
                    // with white text.
                    if (getPrefInt(EpubReaderActivity.this, "THEMES", 0) == 2) {
                        navLayout.setBackgroundResource(minodex.UniversitasTerbuka.R.drawable.progress_tip_bg_white);
                        color = Color.BLACK;
                    } else {
                        navLayout.setBackgroundResource(minodex.UniversitasTerbuka.R.drawable.progress_tip_bg_black);
                        color = Color.WHITE;
                    }
                    chapterLabel.setTextColor(color);
                    chapterTitleLabel.setTextColor(color);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label is 1-based while progress is 0-based.
                    chapterLabel.setText("" + (progress + 1));
                    for (int i = 0; i < chapterRanges.size(); i++) {
                        HashMap<String, Integer> range = chapterRanges.get(i);
                        int from = range.get("from");
                        int to = range.get("end");
                        if ((progress + 1) >= from && (progress + 1) <= to) {
                            {
                                try {
                                    // The title is looked up by chapterPaths[i], so this relies on
                                    // the same index alignment. A missing title shows a blank
                                    // space, and any lookup error is only printed.
                                    if (titleMap.get(chapterPaths[i]) != null) {
                                        chapterTitleLabel.setText(titleMap.get(chapterPaths[i]));
                                    } else {
                                        chapterTitleLabel.setText(" ");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // All groups are collapsed first so the drawer always opens folded.
                    for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
                        drawerList.collapseGroup(i);
                    }
                    drawerLayout.openDrawer(drawerList);
                    drawerOpen = false;
                }
            });

            drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

                    setControlsVisibility(View.INVISIBLE);

                    if (groupPosition == 0) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        // Highlighting is refused while the book is still loading.
                        if (loadingBar.getVisibility() == View.VISIBLE) {
                            showToast(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.bookloading));
                        } else {
                            openTextHighlight();
                            drawerLayout.closeDrawer(drawerList);
                        }
                        return true;
                    } else if (groupPosition == 1) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        showTableOfContents();
                        drawerLayout.closeDrawer(drawerList);
                        return true;
                    } else if (AppConfig.isLargeScreen(EpubReaderActivity.this)) {
                        // Only cloud books have the Sync Annotations group, at 9 on large screens
                        // and 8 otherwise. Tapping it shows a notice and returns true, so the
                        // group does not expand.
                        if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud") && groupPosition == 9) {
                            showMessageDialog(EpubReaderActivity.this, "Sync Annotations is disabled in this build. Will be available in the next version.");
                            return true;
                        }
                    } else if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud") && groupPosition == 8) {
                        showMessageDialog(EpubReaderActivity.this, "Sync Annotations is disabled in this build. Will be available in the next version.");
                        return true;
                    }
                    // False lets the list expand or collapse the group as usual.
                    return false;
                }
            });

            drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {
                    // Only one group stays expanded, because expanding another collapses the
                    // previous one.
                    if ((selectedIndex != -1) && groupPosition != selectedIndex) {
                        drawerList.collapseGroup(selectedIndex);
                    }
                    selectedIndex = groupPosition;

                }
            });

            drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    setControlsVisibility(View.INVISIBLE);
                    drawerLayout.closeDrawer(drawerList);

                    if (groupPosition == 4) {
                        ArrayList childItems = (ArrayList) menuAdapter.getChildItems().get(groupPosition);
                        // The last font entry opens the add-font dialog instead of choosing a
                        // style.
                        if (childPosition == (childItems.size() - 1)) {
                            showTitledDialog(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.add_font_title), getResources().getString(minodex.UniversitasTerbuka.R.string.add_font_message));
                        } else {
                            setFontStyle(childPosition);
                        }
                    }

                    if (groupPosition == 5) {
                        setAlignment(childPosition);
                    }

                    if (groupPosition == 6) {
                        setReaderTheme(childPosition);
                    }

                    if (groupPosition == 7) {
                        // The transition is stored as the chosen child position.
                        setPrefInt(EpubReaderActivity.this, "TRANSITION", childPosition);
                    }

                    // The menu has an extra group on large screens and for cloud books
                    if (AppConfig.isLargeScreen(EpubReaderActivity.this)) {
                        // On large screens group 8 is the reader style. Cloud books then have sync
                        // at 9 and actions at 10, and other books have actions at 9. Inserting a
                        // menu group shifts every index after it.
                        if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud")) {
                            if (groupPosition == 8) {
                                // The theme is reapplied only when the style actually changes.
                                if (getPrefInt(EpubReaderActivity.this, "READER_STYLE", 0) != childPosition) {
                                    setPrefInt(EpubReaderActivity.this, "READER_STYLE", childPosition);
                                    applyTheme();
                                }
                            }
                            if (groupPosition == 9) {
                                setPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", childPosition);
                            }
                            if (groupPosition == 10) {
                                dispatchAction(childPosition);
                                // Returning true here skips the adapter refresh at the end.
                                return true;
                            }
                        } else {
                            if (groupPosition == 8) {
                                if (getPrefInt(EpubReaderActivity.this, "READER_STYLE", 0) != childPosition) {
                                    setPrefInt(EpubReaderActivity.this, "READER_STYLE", childPosition);
                                    applyTheme();
                                }
                            }
                            if (groupPosition == 9) {
                                dispatchAction(childPosition);
                                return true;
                            }
                        }
                    } else if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud")) {
                        if (groupPosition == 8) {
                            setPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", childPosition);
                        }
                        if (groupPosition == 9) {
                            dispatchAction(childPosition);
                            return true;
                        }
                    } else if (groupPosition == 8) {
                        dispatchAction(childPosition);
                        return true;
                    }


                    // Refreshes the menu so it shows the new choices.
                    menuAdapter.notifyDataSetChanged();
                    return false;
                }
            });

            // False passes every key on to the WebView's default handling.
            webView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    return false;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });

            // Leaving the reader syncs annotations first when online and bookmarks have changed
            closeButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {


                        // Progress is saved first so every exit path below keeps it.
                        saveReadingProgress();

                        audioPlayer.stop();
                        audioPlayer.reset();

                        NetworkState cd = new NetworkState(EpubReaderActivity.this);

                        // Sync is considered only when online, not opened from the splash screen,
                        // not a sideloaded book, and exitAllowed is set. SYNC_ANNOTATION 0 syncs
                        // at once, 1 asks first, and any other value (default 2) just closes. The
                        // first two do not call finish() here.
                        if (cd.isOnline()) {
                            if (!fromSplash) {
                                if (!bookId.contains("sideload")) {
                                    if (cd.isOnline() && exitAllowed) {
                                        if (getPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", 2) == 0) {
                                            new BookSyncTask(EpubReaderActivity.this).execute();
                                        } else if (getPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", 2) == 1) {
                                            promptServerSync();
                                        } else {
                                            finish();
                                        }
                                        // Cleared so a later close does not sync again until the
                                        // bookmark button is touched.
                                        exitAllowed = false;
                                    } else {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            } else {
                                // When opened from the splash screen, closing starts MainActivity
                                // instead of only finishing.
                                Intent intent = new Intent(EpubReaderActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            if (fromSplash) {
                                Intent intent = new Intent(EpubReaderActivity.this, MainActivity.class);
                                startActivity(intent);
                            }
                            finish();
                        }
                    }
                    // These flags are cleared on every touch event, not only ACTION_UP, and
                    // returning true consumes the whole gesture.
                    AppConfig.debugMode = false;
                    AppConfig.syncEnabled = false;
                    return true;
                }
            });

            bookmarkButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isFullscreen = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        BookmarkStore bookmarkStore = new BookmarkStore(EpubReaderActivity.this);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        // Tag "1" means the page is not bookmarked yet, so a tap adds one. Any
                        // other tag removes the chapter's bookmark at the stored "bookmarkedpage",
                        // then resets that preference to 0.
                        if (bookmarkButton.getTag().equals("1")) {

                            String currentTime = DateFormat.getDateTimeInstance().format(new Date());
                            // With no titles loaded, the bookmark is stored with an empty chapter
                            // title.
                            if (titleMap.size() != 0) {
                                bookmarkStore.addBookmark(currentPage, chapterIndex, getPrefString(EpubReaderActivity.this, "bookname", ""), titleMap.get(chapterPaths[chapterIndex]), chapterPageCount, currentTime, getPrefString(EpubReaderActivity.this, "bookid", ""));
                            } else {
                                bookmarkStore.addBookmark(currentPage, chapterIndex, getPrefString(EpubReaderActivity.this, "bookname", ""), "", chapterPageCount, currentTime, getPrefString(EpubReaderActivity.this, "bookid", ""));
                            }

                            showToast(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.bookmarked));

                        } else {

                            bookmarkStore.removeChapterBookmark(getPrefString(EpubReaderActivity.this, "bookid", ""), chapterIndex, getPrefInt(EpubReaderActivity.this, "bookmarkedpage", 0));
                            setPrefInt(EpubReaderActivity.this, "bookmarkedpage", 0);
                            showToast(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.removebookmark));

                        }
                        // The page is reloaded after either change.
                        startPageLoad();
                    }
                    // Any touch on this button, down or up, sets exitAllowed, so closing may then
                    // sync.
                    exitAllowed = true;
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class ContextHolder {
        ContextHolder(Context context) {
        }
    }
}
