/*
 * Displays an EPUB one chapter at a time in a WebView whose body is laid out in CSS columns one
 * view wide, so each column is a page and turning a page is a horizontal scroll. The first time a
 * book is opened in an orientation, a second WebView loads the chapters one after another and
 * reports each chapter's column count through Backgroundinterface, building chapterRanges and
 * bookPageCount, which are then stored in the totalpagecount table and reloaded on later opens.
 * Taps, flings, the seek bar, the contents dialog and bookmarks change chapterIndex, currentPage
 * and bookPage and then call loadChapter or showPage. Script callbacks on "interface" arrive off
 * the main thread and reach the views through pageHandler or runOnUiThread. Reading position,
 * bookmarks, notes and highlights go to a local SQLite database and to shared preferences, and
 * chapters with media overlays get narration through playAudio.
 */
package com.minodex.lektz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import minodex.UniversitasTerbuka.R;

import app.adapter.BookmarkEpubAdapter;
import app.adapter.HighlightAdapter;
import app.adapter.ReaderMenuAdapter;
import app.adapter.TocListAdapter;
import app.crypto.AesDecryptor;
import app.crypto.BookmarkButtonHelper;
import app.crypto.BookmarkStore;
import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.TextFileReader;
import app.helper.ThemeApplier;
import app.model.Annotation;
import app.model.ReadSession;
import app.model.ReadingPosition;
import app.model.WebLink;
import app.reader.task.BookSyncTask;
import app.reader.task.BookmarkSyncTask;
import app.store.soap.FacebookShare;

import com.lanrito.androidwebviewselection.BTWebView;
import com.minodex.lektz.customviews.CameraPreview;
import com.minodex.lektz.search.SearchHighlightScripts;
import com.minodex.lektz.search.TextHighlightActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.londatiga.android.Twitter;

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
 *
 * Static fields are shared by every instance of this activity, so a second reader instance sees
 * and changes the same page, chapter and font state.
 *
 * Hosts the book reader with two WebViews. Each client below lays a chapter out in columns one
 * view wide and reports its page count through a different script interface: Backgroundinterface
 * for preloadView and interface for webView.
 */
public class EpubReaderActivity extends Activity {

    /**
     * Registered in initViews as the page's "AndroidFunction" object; its constructor does not
     * keep the context it receives.
     */
    public class ContextHolder {
        ContextHolder(Context context) {

        }
    }

    /**
     * Preference key for the colour theme: 0 gives a white, 1 a #EAE6DB and 2 a black background,
     * as applyTheme maps them; saveNote and the highlight painting pick the night styles when it
     * is 2.
     */
    private static final String MPREF_THEME = "THEMES";
    private static final int THEME_NIGHT = 2;

    /**
     * Preference key for the alignment menu choice; setAlignment maps drawer child 0 to the book's
     * own alignment and children 1 to 3 to the constants below.
     */
    private static final String MPREF_ALIGN = "ALIGNMENT";
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final int ALIGN_JUSTIFY = 3;

    /**
     * Preference key for the font choice: 1 to 3 name a system font applied after loading by
     * ThemeApplier, 4 the font bundled in the assets, and 5 or more the entry at FONT_STYLE - 5 in
     * AppConfig.fontFiles.
     */
    private static final String MPREF_FONT = "FONT_STYLE";

    /**
     * Prefix that makes loadUrl run its argument as script in the current page instead of
     * navigating away.
     */
    private static final String JS_PREFIX = "javascript:";


    /**
     * opacityLevel is the alpha given to the controls background in camera mode; onScroll moves it
     * in steps of 4 and only raises it while it is below 325. chapterScrollWidth keeps the last
     * scrollWidth that the main view reported.
     */
    public static int opacityLevel, chapterScrollWidth;
    /**
     * lastShownPage and pageEndX are set by showPage; pageViewWidth and pageViewHeight record the
     * main view's size each time a chapter finishes loading.
     */
    public static int lastShownPage, pageEndX, pageViewWidth, pageViewHeight;
    // Start and stop positions of the media clip, in milliseconds
    public static int audioStartMillis, audioStopMillis;
    /**
     * Body font size in CSS pixels, read from the "fontSize" preference in loadSettings and
     * written into each chapter's body style and into both WebViews' default font size.
     */
    public static int fontSize;
    /**
     * Pixel gap between columns. The layout script, showPage's scroll offset and both setxy
     * callbacks treat one page as the view width plus this gap.
     */
    public static int pageGap = 20;
    /**
     * Pages are numbered from 1. These fields are static, so they are shared by every instance and
     * outlive the activity.
     * 1-based page within the current chapter. It is static, so every instance of the reader
     * shares it.
     * The current page is 1-based and is never set below 1 by setxy.
     */
    public static int currentPage = 1;
    /**
     * Page the reader was on before a font, alignment, theme or orientation change reset
     * currentPage to 1; setPageCount scales it against the new chapter page count.
     */
    public static int pageSpan = 1;
    /**
     * While true, flings do not turn pages.
     */
    public static boolean selectionMode;
    /**
     * Set after a bookmark button touch or a saved or deleted note. When leaving the reader
     * online, annotation sync is started or offered only while it is true, and it is cleared
     * afterwards.
     */
    private static boolean exitAllowed;
    /**
     * Style block put in front of every chapter's HTML. loadChapter and the page-count handler
     * rebuild it from FONT_STYLE, and the decrypting tasks reuse whatever value it holds.
     */
    public static String htmlPrefix = "";
    /**
     * Folder of the last chapter opened through BookLoadTask.
     */
    public static String bookDirectory = "";
    /**
     * Chapter file paths in spine order, filled by loadBookContents. Backslashes are turned into
     * slashes wherever a path is used as a file or compared with a link.
     */
    public static String[] chapterPaths;
    /**
     * Spine item ids at the same indices as chapterPaths; used as keys into
     * AppConfig.mediaOverlays to find a chapter's narration.
     */
    private static String[] chapterIds;
    /**
     * Separate WebView handed to TextHighlightActivity for searching.
     */
    public static WebView activeWebView;

    /**
     * "Searching..." dialog created in initViews; showProgress shows or hides it, and echoText
     * hides it when a search reports back.
     */
    private static ProgressDialog loadingDialog;
    /**
     * Player for inline audio icons started through playLocalAduio; page turns and leaving stop
     * it. Narration uses narrationPlayer instead.
     */
    private static MediaPlayer audioPlayer;
    /**
     * Annotations that saveNote deletes from the database, and then empties, before it inserts a
     * new note.
     */
    public static ArrayList<Annotation> chapterList = new ArrayList<>();
    /**
     * One map per chapter, index-aligned with chapterPaths. The keys "from" and "end" give the
     * chapter's inclusive absolute page range.
     * Each entry belongs to the chapter at the same index and holds "from", the book-wide number
     * of that chapter's first page. For example, a "from" of 12 and a chapter page of 3 give
     * book-wide page 14.
     * Holds one map per counted chapter, in order, with "from" and "end" global page numbers.
     */
    public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<>();

    /**
     * Set back to 0 once a pending bookmark page has been shown.
     */
    public int notePageOffset;
    /**
     * loadChapter opens the options menu only on its first call.
     */
    private boolean optionsMenuShown;
    /**
     * Saved page and page count of a bookmark in another chapter; setPageCount rescales them to
     * that chapter once it has been measured.
     */
    public int bookmarkTotalPages;
    /**
     * False while a new chapter is loading; flings turn pages only when it is true, and showPage
     * and setPageCount set it again.
     */
    private boolean interactionEnabled;
    public int bookmarkPageNumber;
    /**
     * smallScreen comes from detectScreenSize and selects which book name onStart shows.
     * fromSplash is set by the "FromSplash" intent extra and makes leaving the reader start
     * MainActivity.
     */
    private boolean smallScreen, fromSplash;
    /**
     * Folder of the current chapter file. Narration paths from mediaPath are resolved against it,
     * and isWithinBookDir accepts only files under it.
     */
    public String bookDir;
    /**
     * Narration file name that onready last returned to the page.
     */
    private String overlayFileName;
    /**
     * Value of the "book_id" preference. An id containing "sideload" skips sync both on opening
     * and on leaving.
     */
    private String bookId;
    private String bookName;
    /**
     * Element id to bring into view after the next chapter layout; setPageCount consumes it and
     * sets it back to null.
     */
    private String anchorId;
    /**
     * webView shows the current chapter; preloadView loads chapters one by one only to count their
     * pages.
     */
    public WebView webView, preloadView;

    /**
     * Plain overlay placed over the page and faded out during a fade page turn.
     */
    private View backgroundView, ltrBookIcon;
    private View rtlBookIcon, controlsLayout;
    private ImageView closeButton, menuButton;
    /**
     * Number of pages in the current chapter as last reported by setPageCount; set to 0 whenever
     * another chapter starts loading.
     */
    public int chapterPageCount;
    private ImageView playButton;

    private TextView bookNameView, pageIndicator, pageTipLabel, chapterTitleLabel;
    private int bookmarkCount;
    private int mediaCount;
    /**
     * Tag "1" makes the next tap add a bookmark for this page; any other tag makes it remove the
     * chapter bookmark. refreshBookmarkButton updates it after each shown page.
     */
    private ImageButton bookmarkButton;
    private int fontStyle;
    private ProgressBar loadingBar;
    private SeekBar pageSeekBar;
    private Camera camera;
    /**
     * Top of the anchor element as reported by logRect, read by JSInterface.setxy right after.
     */
    private int anchorTop;
    private CameraPreview cameraPreview;
    private ExpandableListView drawerList;
    private RelativeLayout readerLayout, navLayout;
    private RelativeLayout bottomLayout;
    private FrameLayout cameraContainer;
    private DrawerLayout drawerLayout;
    private ProgressBar chapterLoadingBar;
    private ProgressDialog loadingDialog2;
    private Animation fadeAnimation;
    /**
     * True once the page has said the chapter has narration; only then does setControlsVisibility
     * show or hide the play button. loadChapter resets it.
     */
    private boolean hasAudio;
    /**
     * Timer that polls the narration position; playAudio creates one only when none exists.
     */
    private Timer narrationStopTimer;
    /**
     * Fed each touch by dispatchTouchEvent; set to null while the seek bar is dragged so the drag
     * is not taken as a fling or a tap.
     */
    private GestureDetector gestureDetector;
    private BookmarkButtonHelper bookmarkHelper;
    /**
     * Set by settings and orientation changes; the next setPageCount clears it and moves to the
     * page scaled from pageSpan.
     */
    private boolean pageRescalePending;

    private ReaderMenuAdapter menuAdapter;
    /**
     * When true, preloadView's onPageFinished only refreshes the seek bar and page label instead
     * of counting pages.
     */
    private boolean skipPageCounting;
    /**
     * True while a bookmark in another chapter waits for that chapter to be measured.
     */
    public boolean hasPendingLoad;
    /**
     * chapterIndex is the 0-based spine index shown. preloadIndex is the next chapter preloadView
     * will count. bookPageCount is the running page total while counting and the book total after.
     */
    public int chapterIndex = 0,preloadIndex=0, bookPageCount = 0;

    /**
     * -1 marks no selection and no pending chapter. pageCountDelay is in milliseconds if it is
     * used as a timer delay.
     * Milliseconds the page-count script waits after the column styles are applied before it
     * measures scrollWidth.
     * Absolute page across the whole book, as set from the seek bar.
     * Book-wide page number, 1-based. It is kept equal to from + (currentPage - 1) whenever the
     * chapter's range is known.
     * This is 1-based, while the seek bar progress is 0-based.
     */
    private int selectedIndex = -1, pendingChapter = -1, pageCountDelay = 1000, bookPage = 1;

    // Remember some things for zooming
    Matrix zoomMatrix = new Matrix();
    /**
     * zoomMatrix and savedMatrix hold the popup image transform now and at the start of the
     * current gesture. touchMode is 0 for none, 1 for a one-finger drag and 2 for a pinch. They
     * live on the activity, so a later popup starts from the last zoom.
     */
    Matrix savedMatrix = new Matrix();
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float pinchStartSpacing = 1f;

    /**
     * Brightness from 0 to 1, read from the "brightness" preference in loadSettings.
     */
    private float screen_brightness;
    /**
     * ignoreNextTap lets the play and bookmark buttons keep their touch from also toggling the
     * controls. firstLayout asks setPageCount to open the chapter at its last page after a
     * backward turn. isSeeking blocks flings during a seek-bar drag.
     */
    private boolean controlsShown, cameraActive, ignoreNextTap, firstLayout, isSeeking, isPaginating, bookVisible;
    /**
     * restoreLastPosition runs only while this is true and clears it, so the saved position is
     * applied once per activity.
     */
    private boolean restorePositionPending;
    /**
     * False until loadChapter has either started counting pages or found saved ranges; cleared on
     * rotation and whenever the ranges are empty.
     */
    private boolean initialLoadDone;
    /**
     * "PORTRAIT" or "LANDSCAPE", set by getOrientationName; part of the key for saved page counts
     * and for the last read position, since page counts differ by orientation.
     */
    private String orientation;
    /**
     * Annotations of the current chapter, loaded by loadChapter and painted after each layout.
     */
    private ArrayList<Annotation> chapterHighlights;
    private ArrayList<Annotation> highlights;
    /**
     * tocTitles and tocUrls are index-aligned for the contents list; titleMap maps a chapter path
     * to its title for the seek tip and for bookmarks.
     */
    private ArrayList<String> tocUrls;
    private ArrayList<String> tocTitles;
    private ArrayList<String> mediaOverlayUrls;
    private HashMap<String, String> titleMap;
    private MediaPlayer narrationPlayer;
    private Handler pageHandler;
    /**
     * Sets defaults before onCreate runs. The handler is built here on the thread that creates the
     * activity, the main thread, so JSInterface callbacks, which WebView runs on a background
     * thread, hand their view work to it by message number.
     */
    public EpubReaderActivity() {
        screen_brightness = 0.3F;
        controlsShown = true;
        cameraActive = false;
        ignoreNextTap = false;
        firstLayout = false;
        isSeeking = false;
        isPaginating = false;
        bookVisible = true;
        restorePositionPending = true;
        orientation = null;
        chapterHighlights = new ArrayList<>();
        highlights = new ArrayList<>();
        tocUrls = new ArrayList<>();
        tocTitles = new ArrayList<>();
        mediaOverlayUrls = new ArrayList<>();
        titleMap = new HashMap<>();
        narrationPlayer = null;
        // 0 refreshes the page label, 1 shows the reader, 2 lays out the next chapter or finishes counting pages
        pageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                int what = message.what;
                if (what == 0) {
                    // Message 0 comes from setPageCount when there is no anchor and from
                    // JSInterface.setxy after an anchor jump; showPage scrolls to currentPage.
                    showPage(currentPage);
                    if (loadingBar.getVisibility() == View.INVISIBLE) {
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.setText(bookPage + " "
                                + getResources().getString(R.string.of) + " " + bookPageCount);
                    }
                } else if (what == 1) {
                    // Message 1 is sent once the main view has reported its page count, so the
                    // chapter appears only after it has been laid out in columns.
                    webView.setVisibility(View.VISIBLE);
                    chapterLoadingBar.setVisibility(View.INVISIBLE);
                } else if (what == 2) {
                    // Message 2 is sent after preloadView reports a chapter's pages. While
                    // chapters remain it loads the next one, whose report sends message 2 again,
                    // so chapters are counted one at a time until preloadIndex reaches the spine
                    // length.
                    if (preloadIndex < chapterPaths.length) {
                        // A non-empty "aelid" preference makes PagePreloadTask read the chapter
                        // through AesDecryptor off the main thread; that task locks orientation
                        // and advances preloadIndex itself.
                        if (LektzUtils.getPrefString(getActivity(), "aelid", "").length() > 0) {
                            new PagePreloadTask(preloadIndex).execute();
                        } else {
                            // The screen is held in its current orientation while pages are
                            // counted only when auto-rotate is on. The else branch below releases
                            // it under the same condition, but the toast there always shows.
                            if (Settings.System.getInt(getContentResolver(),
                                    "accelerometer_rotation", 0) == 1) {
                                lockOrientation();
                            }
                            String fontSettings;
                            if (LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) == 4) {
                                // FONT_STYLE 4 swaps in the bundled font and 5 and up a font from
                                // lektz-fonts, as loadChapter does, and force it on text elements.
                                // Any other value keeps the book's own fonts and zeroes margins.
                                fontSettings = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"
                                        + "img { max-width: 100%; max-height: 100%; }"
                                        + "ol {list-style-position: inside;}"
                                        + "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; padding: 0px !important; }"
                                        + "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\") }"
                                        + "body,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { font-family: MyFont !important; }"
                                        + "ol {list-style-position: inside !important;}"
                                        + ".kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}"
                                        + "p { text-indent: 0px !important; } </style>";
                            } else if (LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) >= 5) {
                                fontSettings = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"
                                        + "img { max-width: 100%; max-height: 100%; }"
                                        + "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; padding: 0px !important; }"
                                        + "@font-face { font-family: MyFont; src: url(\"file://" + Environment.getExternalStorageDirectory() + File.separator + "lektz-fonts" + File.separator + AppConfig.fontFiles.get(LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) - 5) + "\") }"
                                        + "body,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { font-family: MyFont !important; }"
                                        + "ol {list-style-position: inside !important;}"
                                        + ".kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}"
                                        + "p { text-indent: 0px !important; } </style>";
                            } else {
                                fontSettings = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"
                                        + "img {max-width: 100%;max-height: 100%;}"
                                        + "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; }"
                                        + "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {margin:0px!important; padding: 0px !important;}"
                                        + "ol {list-style-position: inside !important;}"
                                        + ".kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}"
                                        + "p { text-indent: 0px !important; }</style>";
                            }
                            htmlPrefix = fontSettings;
                            LektzUtils
                                    .logString(chapterPaths[preloadIndex]);
                            // htmlFile gives the base URL folder and the file name used to turn
                            // "#id" links into "name#id", so in-page links point at this chapter
                            // file rather than at the base folder.
                            File htmlFile = new File(
                                    decodeUrl2(chapterPaths[preloadIndex].replace("\\", "/")));
                            String htmlContent = new TextFileReader()
                                    .readFile(chapterPaths[preloadIndex]
                                            .replace("\\", "/")).replace("href=\"#",
                                            "href=\"" + htmlFile.getName() + "#");

                            String fullHtml = htmlPrefix + htmlContent;
                            // replaceAudioTags also turns line breaks into spaces. Only a bare
                            // "<body>" tag gets the inline font size; a body tag with attributes
                            // keeps its own.
                            String processedHtml = replaceAudioTags(fullHtml)
                                    .replaceAll(
                                            "<body>",
                                            "<body style=\"font-size:" + fontSize
                                                    + "px; -webkit-writing-mode: horizontal-tb; -epub-writing-mode: horizontal-tb\">");
                            // When this load finishes, ReaderWebViewClient.onPageFinished lays the
                            // chapter out and schedules the script that calls
                            // Backgroundinterface.setPageCount.
                            preloadView.loadDataWithBaseURL(
                                    "file://" + htmlFile.getParent() + "/", processedHtml,
                                    "text/html", "UTF-8", null);
                            // Advanced after starting the load, so the next message 2 moves on to
                            // the following chapter.
                            preloadIndex++;
                        }
                    } else {
                        // Map the page within the current chapter onto the page number across the
                        // whole book, using the chapter's "from" and "end" entries. For example,
                        // with from=10, end=14, chapterPageCount=6 and currentPage=3, the book page is
                        // 10 + 3 - 1 = 12. The last page of a chapter, or a chapter where from
                        // equals end, always maps to end. If neither case applies, bookPage
                        // keeps its old value.
                        if (chapterIndex < chapterRanges.size()) {
                            HashMap<String, Integer> range = chapterRanges.get(chapterIndex);
                            int from = range.get("from");
                            int end = range.get("end");
                            if (from != end) {
                                int pagesInChapter = chapterPageCount;
                                int page = currentPage;
                                if (pagesInChapter != page) {
                                    if (from < end && pagesInChapter > end - from) {
                                        bookPage = from + page - 1;
                                    }
                                } else {
                                    bookPage = end;
                                }
                            } else {
                                bookPage = end;
                            }
                        }
                        if (Settings.System.getInt(getContentResolver(),
                                "accelerometer_rotation", 0) == 1) {
                            unlockOrientation();
                        }
                        LektzUtils.showToast(getActivity(),
                                getResources().getString(R.string.unlockorientation));
                        // The finished ranges are written as a totalpagecount row for this book
                        // and orientation, so later opens read them instead of counting.
                        saveTotalPageCounts();
                        isPaginating = false;
                        // Seek-bar progress is 0-based: a 120-page book gets a maximum of 119, and
                        // book page 12 is progress 11.
                        pageSeekBar.setMax(bookPageCount - 1);
                        loadingBar.setVisibility(View.INVISIBLE);
                        pageSeekBar.setVisibility(View.VISIBLE);
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.setText(bookPage + " "
                                + getResources().getString(R.string.of) + " " + bookPageCount);
                        // The thumb lands on the book page computed above, so the bar matches the
                        // page being read when counting ends.
                        pageSeekBar.setProgress(bookPage - 1);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Pins the screen to its current portrait or landscape orientation so each chapter is counted
     * at the same width; any orientation other than portrait locks to landscape.
     */
    private void lockOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    /**
     * Chooses the reader background from screen size, READER_STYLE and book language, and the
     * drawer colour from THEMES 0, 1 or 2; other theme values leave the colour as it is. On large
     * screens with READER_STYLE 1 it also stores "rtl_settings" true for "ar" and "he" books,
     * which reverses tap and swipe directions.
     */
    private void applyTheme() {
        boolean isLargeScreen = AppConfig.isLargeScreen(getActivity());
        if (isLargeScreen) {
            if (LektzUtils.getPrefInt(getActivity(), "READER_STYLE", 1) == 1) {

                LektzUtils.setPrefInt(getActivity(),
                        "READER_STYLE", 1);

                String bookLang = LektzUtils.getPrefString(
                        getActivity(), "bookLang", "en");

                if (bookLang.equals("ar") || bookLang.equals("he")) {
                    readerLayout.setBackgroundResource(R.drawable.book_effect_bg_ar);

                    LektzUtils.setPrefBoolean(getActivity(),
                            "rtl_settings", true);
                } else {
                    readerLayout.setBackgroundResource(R.drawable.book_effect_bg_en);
                    LektzUtils.setPrefBoolean(getActivity(),
                            "rtl_settings", false);
                }
            } else {
                readerLayout.setBackgroundResource(R.drawable.fullscreen_bg_en);
            }
            if (LektzUtils.getPrefInt(getActivity(), "THEMES", 0) == 0) {
                drawerLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if (LektzUtils.getPrefInt(getActivity(), "THEMES", 0) == 1) {
                drawerLayout.setBackgroundColor(Color.parseColor("#EAE6DB"));
            } else if (LektzUtils.getPrefInt(getActivity(), "THEMES", 0) == 2) {
                drawerLayout.setBackgroundColor(Color.parseColor("#000000"));
            }
        } else {
            if (LektzUtils.getPrefInt(this, "THEMES", 0) == 0) {
                drawerLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if (LektzUtils.getPrefInt(getActivity(),
                    "THEMES", 0) == 1) {
                drawerLayout.setBackgroundColor(Color.parseColor("#EAE6DB"));
            } else if (LektzUtils.getPrefInt(getActivity(), "THEMES", 0) == 2) {
                drawerLayout.setBackgroundColor(Color.parseColor("#000000"));
            }
            readerLayout
                    .setBackgroundResource(R.drawable.transparent_bg_mobile);
        }
    }

    /**
     * Upserts the current chapter and page for this book and orientation into lastredbookDetails:
     * it updates first and inserts when no row matched. restoreLastPosition reads the same key.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveReadingProgress() {
        // A helper is opened on the "AELLektz" database, version 3, as everywhere in this class.
        SQLiteDatabase db = new BookDatabaseHelper(getActivity(),
                "AELLektz", null, 3).getWritableDatabase();
        try {
            // Progress is the number of chapters done plus the fraction of the current one. For
            // example, chapter index 2 at page 5 of 10 in an 8-chapter book gives 2.5 / 8 * 100 =
            // 31.25, rounded to 31, shown as "31.00% Read on ...". Because the division is done in
            // float, chapterPageCount of 0 gives Infinity or NaN rather than an exception.
            float overallProgress = (float) currentPage / chapterPageCount
                    + chapterIndex;
            float roundedProgress = Math.round(overallProgress
                    / chapterPaths.length * 100.0F);
            String progressText = String.format("%.2f", roundedProgress)
                    + "% Read on "
                    + new SimpleDateFormat("dd MMM, yyyy hh:mm a")
                    .format(new Date());

            ContentValues values = new ContentValues();
            values.put("file_id", bookId);
            values.put("chapter_index", chapterIndex);
            values.put("page_no", currentPage);
            values.put("date_time", progressText);
            values.put("filetype", getOrientationName());

            // Keyed on file_id and filetype, where filetype holds the orientation name, so
            // portrait and landscape keep separate positions.
            int rowsAffected = db.update(
                    "lastredbookDetails",
                    values,
                    "file_id=? AND filetype=?",
                    new String[]{String.valueOf(bookId), String.valueOf(getOrientationName())});
            if (rowsAffected == 0) {
                db.insert("lastredbookDetails", null, values);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Offered on leaving when SYNC_ANNOTATION is 1. Yes starts BookSyncTask without finishing the
     * activity; No finishes it.
     */
    private void promptServerSync() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setMessage(getResources().getString(R.string.syncserver));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new BookSyncTask(getActivity())
                            .execute();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Offered in onCreate instead of loading at once: both answers call loadBookContents, so the
     * book loads only after the user answers. Yes also starts BookmarkSyncTask, which runs in the
     * background and is not waited for.
     */
    private void promptDataSync() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setMessage(getResources().getString(R.string.syncserver));
            builder.setPositiveButton(
                    getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new BookmarkSyncTask(getActivity()).execute();
                            loadBookContents();
                            dialog.dismiss();
                        }
                    });

            builder.setNegativeButton(
                    getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadBookContents();
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the reading percentage, computed as in saveReadingProgress and rounded to a whole
     * number, with the "booktitle" preference minus ".epub" or ".pdf". Without a connection it
     * shows an alert instead.
     */
    private void shareOnFacebook() {

        if (new NetworkState(getActivity()).isOnline()) {
            float progress = (float) currentPage / chapterPageCount + chapterIndex;
            float percent = Math.round(progress / chapterPaths.length * 100.0F);
            String bookTitle = LektzUtils.getPrefString(getActivity(), "booktitle", "")
                    .replace(".epub", "")
                    .replace(".pdf", "");
            String shareMessage = "I just finished reading "
                    + percent
                    + "% of "
                    + bookTitle
                    + " with Example Reader ";
            new FacebookShare(getActivity(), shareMessage, "");
        } else {

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.unabletoconnect)
                    .setNeutralButton("ok", null).show();
        }
    }

    private void openTextHighlight() {
        new TextHighlightActivity(getActivity(), activeWebView);
    }

    /**
     * Like shareOnFacebook except that the percentage is not rounded, so chapter index 2 at page 5
     * of 10 in an 8-chapter book gives 31.25.
     */
    private void shareOnTwitter() {
        Context context = getApplicationContext();
        NetworkState networkState = new NetworkState(context);
        float progress = (float) currentPage / chapterPageCount + chapterIndex;
        float percent = progress / chapterPaths.length * 100.0F;
        if (networkState.isOnline()) {
            String title = LektzUtils.getPrefString(getActivity(), "booktitle", "")
                    .replace(".epub", "")
                    .replace(".pdf", "");
            String tweetMessage = "I just finished reading "
                    + percent
                    + "% of "
                    + title
                    + " with Example Reader ";
            new Twitter(getActivity(), tweetMessage, "");
        } else {

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.unabletoconnect)
                    .setNeutralButton("ok", null).show();
        }
    }

    /**
     * Stops inline audio if it is playing; the player object stays for later reset and reuse.
     */
    private void stopAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
    }

    /**
     * Hands orientation back to the sensor once page counting ends.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Looks up controls_layout on each call and sets its background alpha; callers pass
     * opacityLevel as the alpha.
     */
    private void setControlsAlpha(float y, int alpha) {

        controlsLayout = (View) findViewById(R.id.controls_layout);
        // Drawable alpha runs from 0, fully clear, to 255, opaque.
        controlsLayout.getBackground().setAlpha(alpha);
    }

    /**
     * Midpoint of the first two pointers; the event must carry at least two.
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

	// Builds a description of the touch event; the text is not written anywhere.
	private void logTouchEvent(MotionEvent ev) {
		String[] eventName = new String[]{
			"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
		};
		int action = ev.getAction();
		// The masked action code indexes eventName, so 0 is DOWN, 5 POINTER_DOWN and 6 POINTER_UP.
		// Shifting the raw action by ACTION_POINTER_ID_SHIFT gives the pointer index for the
		// pointer events.
		int actionCode = action & MotionEvent.ACTION_MASK;
		StringBuilder logMessage = new StringBuilder();
		logMessage.append("event ACTION_").append(eventName[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
		    logMessage.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT).append(")");
		}
		logMessage.append("[");
		for (int i = 0; i < ev.getPointerCount(); i++) {
		    logMessage.append("#").append(i).append("(pid ").append(ev.getPointerId(i)).append(")=").append((int) ev.getX(i)).append(",").append((int) ev.getY(i));
		    if (i + 1 < ev.getPointerCount()) {
		    	logMessage.append(";");
			}
		}
		logMessage.append("]");
	}
	

	
	/**
	 * An existing note, named by "updatehigh_id" from showNoteDialog, only gets its text updated;
	 * otherwise the highlights in chapterList are deleted and a new note row is inserted. In both
	 * cases the saved range is repainted with the note class, the night one for theme 2, and the
	 * pending note preferences are cleared.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveNote(String noteText, String highlightId) {
		
		int highId = LektzUtils.getPrefInt(this, "updatehigh_id", -1);
		
		BookDatabase oDatabase = new BookDatabase();
		Date dNow = new Date( );
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
		String timestamp = ft.format(dNow.getTime());
		
		Log.i("123", "Old : " + highId);
		
		String noteClass;
		int themeId = LektzUtils.getPrefInt(this, MPREF_THEME, 0);
		
		switch (themeId) {
			case THEME_NIGHT:
				noteClass = Annotation.HighlightStyle.NOTENIGHT.getLabel();
				break;
			default:
				noteClass = Annotation.HighlightStyle.NOTE.getLabel();
				break;
		}
		
		int startPos = LektzUtils.getPrefInt(this, "addnotestartpos", -1);
		int endPos = LektzUtils.getPrefInt(this, "addnoteendpos", -1);
		// Range positions come from "addnotestartpos" and "addnoteendpos", -1 when missing.
		webView.loadUrl(JS_PREFIX + "(function(){setselectionrange(document.body,"+ startPos +"," + endPos +",'"+ noteClass +"');})()");
		
		if(highId>-1){
			LektzUtils.setPrefInt(this, "updatehigh_id", -1);
			ContentValues values = new ContentValues();
			values.put("note_text", noteText);
			oDatabase.updateHighlight(this, highId, values);
			LektzUtils.showToast(this, getResources().getString(R.string.noteUpdated));
		}else{
			if(chapterList.size()>0){
				for(int i=0;i<chapterList.size();i++){
					Annotation oHighlight = chapterList.get(i);
					oDatabase.deleteHighlight(this, oHighlight.getHighId());
				}
				chapterList.clear();
			}
			// The next id comes from the database maximum and is also used in the "Android" + id
			// tag.
			int noteId = oDatabase.getMaxHighlightId(this);
			int noteStart = LektzUtils.getPrefInt(this, "addnotestartpos", -1);
			int noteEnd = LektzUtils.getPrefInt(this, "addnoteendpos", -1);
			String bookId = LektzUtils.getPrefString(this, "bookid", "");
			// The chapter comes from the "chapter_index" preference that loadChapter writes; the
			// stored style is the day NOTE label whatever the theme.
			oDatabase.insertHighlight(this, noteStart, noteEnd, highlightId, bookId, LektzUtils.getPrefInt(this, "chapter_index", -1), timestamp, Annotation.HighlightStyle.NOTE.getLabel(),noteText, "Android"+noteId);
			LektzUtils.showToast(this, getResources().getString(R.string.noteCreated));
		}
		// Clearing these preferences makes the next note dialog start empty and in create mode.
		LektzUtils.setPrefString(this, "addnotedetails", "");
		LektzUtils.setPrefString(this, "selectedaddnotedetails", "");
		LektzUtils.setPrefString(this, "addnotetimestamp", "");
		LektzUtils.setPrefInt(this, "addnotestartpos", -1);
		LektzUtils.setPrefInt(this, "addnoteendpos", -1);
		LektzUtils.setPrefInt(this, "high_id", -1);
		LektzUtils.setPrefInt(this, "updatehigh_id", -1);

		
	}
	/**
	 * Wraps one bookmark row in a ReadingPosition; percentage becomes the label shown in the list.
	 */
	private void addListEntry(ArrayList<Object> entries, int page, int totalPages,
			int chapter, String title, String percentage, String timeStamp) {
		try {
			ReadingPosition bookmark = new ReadingPosition();
			bookmark.setPage(page);
			bookmark.setTotalPages(totalPages);
			bookmark.setChapter(chapter);
			bookmark.setTitle(title);
			bookmark.setLabel(percentage);
			bookmark.setTimestamp(timeStamp);
			entries.add(bookmark);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Fills markers with the bookmarks of the "bookid" book and returns true only when at least
	 * one row was read; on a database error it returns false with whatever was added so far.
	 */
	private boolean loadBookmarks(ArrayList<Object> markers) {
		boolean hasItems = false;
		try {
			BookDatabaseHelper dbHelper = new BookDatabaseHelper(this, "AELLektz",null, 3);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String script = "select * from bookmark where book_id=?";
			Cursor cursor = db.rawQuery(script, new String[]{String.valueOf(LektzUtils.getPrefString(this, "bookid", ""))});

			if(cursor.getCount()>0){
				cursor.moveToFirst();
				do {
					// Chapter percentage as page over page count times 100 in float: page 3 of 12
					// gives "25% " and page 1 of 3 gives "33.33% ". A stored count of 0 gives
					// Infinity rather than an exception.
					float percent = (float) cursor.getInt(cursor.getColumnIndex("page_number")) / cursor.getInt(cursor.getColumnIndex("total_page")) * 100.0F;
					DecimalFormat f = new DecimalFormat("##.##");
			        String percentage = f.format(percent) + "% ";

					// Columns are read by position from "select *", so this depends on the
					// bookmark table's column order: 2 page, 5 page count, 1 chapter, 6 title, 4
					// timestamp.
					addListEntry(markers,cursor.getInt(2),cursor.getInt(5),cursor.getInt(1),cursor.getString(6) ,percentage,cursor.getString(4));
				} while(cursor.moveToNext());
				hasItems = true;
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasItems;
	}
	
	/**
	 * Euclidean distance in pixels between the first two pointers; offsets of 60 and 80 give 100.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	
	/**
	 * Stores the font choice and resets pagination: the current page is kept in pageSpan,
	 * currentPage goes to 1, ranges and saved totalpagecount rows are cleared and the book total
	 * set to 0. resetViews then finds no ranges and counts the chapters again with the new font.
	 */
	private void setFontStyle(int styleId) {
		
		LektzUtils.setPrefInt(this, MPREF_FONT, styleId);
		applyTheme();
		setPageRescalePending(true);
		pageSpan = currentPage;
		currentPage = 1;
		AppConfig.previousChapterPageCount = chapterPageCount;
		preloadIndex = 0;
		chapterRanges.clear();
		bookPageCount = 0;
		BookDatabase oDatabase = new BookDatabase();
		oDatabase.deleteAllFromTable(this, "totalpagecount");
		resetViews();
	}
	
	/**
	 * loadingDialog is created in initViews, which must have run before this is called.
	 */
	public static void showProgress(boolean show){
		if(show){
			loadingDialog.show();
		}else{
			loadingDialog.hide();
		}
	}
	
	/**
	 * Drawer children 0 to 3 store the alignment name and apply it at once; any other value skips
	 * that step. Every value stores ALIGNMENT, drops the page ranges and reloads so pages are
	 * counted again.
	 */
	private void setAlignment(int alignValue){
		String alignType = "default";
		switch (alignValue) {
			case ALIGN_LEFT:
				alignType = "left";
				applyTextAlign(alignType);
				LektzUtils.setPrefString(this, "alignment", alignType);
				break;
			case ALIGN_RIGHT:
				alignType = "right";
				applyTextAlign(alignType);
				LektzUtils.setPrefString(this, "alignment", alignType);
				break;
			case ALIGN_JUSTIFY:
				alignType = "justify";
				applyTextAlign(alignType);
				LektzUtils.setPrefString(this, "alignment", alignType);
				break;
			case 0:
				alignType = "default";
				applyTextAlign(alignType);
				LektzUtils.setPrefString(this, "alignment", alignType);
	            break;
        }
		
		LektzUtils.setPrefInt(this, MPREF_ALIGN, alignValue);
		setPageRescalePending(true);
		pageSpan = currentPage;
		currentPage = 1;
		AppConfig.previousChapterPageCount = chapterPageCount;
		preloadIndex = 0;
		chapterRanges.clear();
		bookPageCount = 0;
		BookDatabase oDatabase = new BookDatabase();
		oDatabase.deleteAllFromTable(this, "totalpagecount");
		applyTheme();
		resetViews();
	}
	
	/**
	 * Stores the theme and reloads. Only theme 0 asks for a page rescale and clears saved counts;
	 * chapterRanges is kept, so resetViews does not start a recount.
	 */
	private void changeTheme(int themeId) {
		LektzUtils.setPrefInt(this, MPREF_THEME, themeId);
		
		if (themeId == 0) {
			setPageRescalePending(true);
			pageSpan = currentPage;
			currentPage = 1;
			AppConfig.previousChapterPageCount = chapterPageCount;
			
			BookDatabase oDatabase = new BookDatabase();
			oDatabase.deleteAllFromTable(this, "totalpagecount");
		}
		applyTheme();
		resetViews();
	}
	

	/**
	 * 0 shares through shareOnFacebook and 1 through shareOnTwitter; other values do nothing.
	 */
	private void dispatchAction(int type) {
		if (type == 0)
			shareOnFacebook();
		if (type == 1)
			shareOnTwitter();
		
	}
	
	/**
	 * Shows an image URL full screen in a dialog; chapter images reach it through startVideo. The
	 * image is read and decoded before the dialog opens; a failure shows "Error" but the dialog
	 * still opens with its close button.
	 */
	private void showPopupImage(String imageUrl) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//transparent background
		dialog.setContentView(R.layout.screen_popup);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); //Controlling width and height.
		
		try {
			final ImageView popupImage = (ImageView) dialog.findViewById(android.support.design.R.id.image);
			popupImage.setImageBitmap(BitmapFactory.decodeStream(new URL(imageUrl).openConnection().getInputStream()));
			popupImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					popupImage.setScaleType(ImageView.ScaleType.MATRIX);
					float curScale;
					
					ImageView view = (ImageView) v;
					logTouchEvent(event);
					// One finger drags the image and two fingers pinch to zoom. Each move rebuilds
					// zoomMatrix from savedMatrix, so offset and scale are measured from where the
					// gesture began rather than added up per event.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {	
						case MotionEvent.ACTION_DOWN:
							savedMatrix.set(zoomMatrix);
							startPoint.set(event.getX(), event.getY());
							touchMode = 1;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							// pinchStartSpacing holds the finger distance at pinch start, not a
							// scale factor.
							pinchStartSpacing = spacing(event);
							// Under 10 pixels the two fingers are treated as one, which keeps the
							// later division by pinchStartSpacing away from tiny values.
							if (pinchStartSpacing > 10f) {
								savedMatrix.set(zoomMatrix);
								setMidpoint(midPoint, event);
								touchMode = 2;
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
							touchMode = 0;
							break;
						case MotionEvent.ACTION_MOVE:
							if (touchMode == 1) {
								zoomMatrix.set(savedMatrix);
								zoomMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
							} else if (touchMode == 2) {
								float ns = spacing(event);
								if (ns > 10f) {
									zoomMatrix.set(savedMatrix);
			                        // Scale is current spacing over start spacing: fingers 100 px
			                        // apart at the start and 150 px now give 1.5, applied around
			                        // the pinch midpoint.
			                        curScale = (ns / pinchStartSpacing);
			                        zoomMatrix.postScale(curScale, curScale, midPoint.x, midPoint.y);
			                    }
			                }
			                break;
		                }
		                view.setImageMatrix(zoomMatrix);
		                return true;
				}
			});
			
		} catch (Exception e) {
			Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
		}
		// if button is clicked, close the custom dialog
		ImageView dialogButton = (ImageView) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Replaces each audio element whose source is an mp3 with an icon image whose onclick calls
	 * playLocalAduio with that src. Line separators become spaces first because "." in the
	 * patterns does not match line breaks, so a tag spread over lines would not be found. Audio
	 * elements without a matching source tag are left as they are.
	 */
	private String replaceAudioTags(String content) {
		String result = content.replaceAll(System.getProperty("line.separator"), " ");
		try {
			String tagsRegexp = "(<audio.*?</audio>)|(<audio.*? [^/]+/>)";
			Pattern sourceRegexp = Pattern.compile(tagsRegexp);
			Matcher mapMatcher = sourceRegexp.matcher(result);
			while (mapMatcher.find())  {
				String source = mapMatcher.group();
				if (source.contains("<source")) {
					Pattern mp3Regexp = Pattern.compile("<source\\s+src=\"([^\"]*\\.mp3)\"\\s+type=\"audio/(?:mp3|mpeg)\"\\s*/>");
					Matcher mp3Matcher = mp3Regexp.matcher(source);
					while (mp3Matcher.find()) {
						String url = mp3Matcher.group(1);
						result = result.replaceAll(source,"<img src=\"file:///android_asset/audio92.png\" onclick=\"window.interface.playLocalAduio('"+url+"')\" />");
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Serialises the ranges in order as "from-end" pairs joined by commas, for example
	 * "1-5,6-9,10-10"; loadTotalPageCounts parses the same format back.
	 */
	private String buildChapterRangeText() {
		StringBuilder text = new StringBuilder();
		String delimiter= "";
		for (HashMap<String, Integer> range : chapterRanges) {
			String rangeText = range.get("from") + "-" + range.get("end");
			text.append(delimiter).append(rangeText);
			delimiter= ",";
		}
		return text.toString();
	}
	
	/**
	 * Reads saved page ranges for the "bookid" book and the current orientation; the orientation
	 * field must already be set by getOrientationName. With no row, chapterRanges stays empty and
	 * bookPageCount unchanged, which makes the next load count pages.
	 */
	private void loadTotalPageCounts() {
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(this, "AELLektz",null, 3);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String script = "select * from totalpagecount where book_id=? and orientation=?";
		Cursor cursor = db.rawQuery(script, new String[]{String.valueOf(LektzUtils.getPrefString(this, "bookid", "")), String.valueOf(orientation)});
		chapterRanges.clear();
		
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do {
				bookPageCount = cursor.getInt(cursor.getColumnIndex("total_page_count"));
				String rangesText = cursor.getString(cursor.getColumnIndex("chapter_page_count"));
				// Each comma part must be "from-end" with two integers, or parseInt throws. When
				// several rows match, ranges from all rows are appended and bookPageCount keeps the
				// last row's total.
				String[] ranges = rangesText.split(",");
				
				for (int i = 0; i < ranges.length; i++) {
					HashMap<String, Integer> range = new HashMap<>();
					String rangeText = ranges[i];
					String[] bounds = rangeText.split("-");
					range.put("from", Integer.parseInt(bounds[0]));
					range.put("end", Integer.parseInt(bounds[1]));
					chapterRanges.add(range);
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Adds one totalpagecount row with the serialised ranges, the book total and the orientation.
	 */
	private void saveTotalPageCounts() {
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(this, "AELLektz", null, 3);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rangesText = buildChapterRangeText();
		try {
			ContentValues values = new ContentValues();
			values.put("book_id", LektzUtils.getPrefString(this, "bookid", ""));
			values.put("chapter_page_count", rangesText);
			values.put("total_page_count", bookPageCount);
			values.put("orientation", orientation);
			db.insert("totalpagecount", null, values);
			db.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Wires the touch, seek bar, drawer, close, play and bookmark handlers; initViews must have
     * run first, since the views are found there.
     */
    private void setupListeners() {
        try {

            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding the overlay at the end of the fade reveals the page that was scrolled
                    // to behind it.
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

                    // Keeps SwipeGestureListener.onSingleTapConfirmed from also toggling the
                    // controls for this touch.
                    ignoreNextTap = true;
                    Log.i("play im", "cool");
                    // The tag drives a three-state cycle. "play" (or no clip open) starts audio
                    // through the page's PlayAudio() script, "pause" pauses narrationPlayer, and
                    // "continue" resumes it. Any other tag does nothing.
                    if (playButton.getTag().equals("play") || narrationPlayer == null) {
                        playButton.setTag("pause");
                        playButton.setImageResource(minodex.UniversitasTerbuka.R.drawable.pause_icon);
                        webView.loadUrl("javascript:(function(){" + "PlayAudio();" + "})()");
                    } else if (playButton.getTag().equals("pause")) {
                        playButton.setTag("continue");
                        narrationPlayer.pause();
                        playButton.setImageResource(minodex.UniversitasTerbuka.R.drawable.play_icon);
                    } else if (playButton.getTag().equals("continue")) {
                        playButton.setTag("pause");
                        narrationPlayer.start();
                        playButton.setImageResource(minodex.UniversitasTerbuka.R.drawable.pause_icon);
                    }
                }
            });

            // Taps on the outer quarters of the page turn pages; "rtl_settings" swaps the direction.
            // A tap comes up within 100 px of where it went down; a swipe needs more.
            readerLayout.setOnTouchListener(new View.OnTouchListener() {
                // Where the current gesture went down, so ACTION_UP can tell a tap from a swipe.
                float downX, downY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= 100 && Math.abs(event.getY() - downY) <= 100) {
                        float touchX = event.getX();
                        float touchY = event.getY();
                        int layoutWidth = readerLayout.getWidth();
                        // The left and right quarters are the turn zones: a width of 1200 gives
                        // zones under 300 and over 900, while the middle half and bands 100 px
                        // from the top and bottom do nothing. With an "ar" UI language the left
                        // zone also skips its outer 50 px; otherwise the right zone does.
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
                            if (touchX > (clickZone * 3) && touchX < (clickZone * 4) - 50 && touchY > 100 && touchY < readerLayout.getHeight() - 100) {
                                // Turning a page stops inline audio started from the page and
                                // clears "playAudio".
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
                    // Returning true keeps the gesture here, so its ACTION_UP arrives too.
                    return true;
                }
            });

            pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int pages;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    logInt(pageSeekBar.getProgress());

                    // Progress is 0-based, so the chosen book page is progress + 1. With ranges
                    // 1-10 and 11-25, progress 15 gives page 16, chapter index 1 and chapter page
                    // 6.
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
                            bookPage = pages;
                            currentPage = (pages - from) + 1;
                            // Another chapter is loaded and then shown at the currentPage set
                            // above once it has been measured; within the same chapter the view
                            // just scrolls.
                            if (chapterIndex != i) {
                                chapterIndex = i;
                                loadChapter();
                            } else {
                                showPage(currentPage);
                            }
                            break;
                        }
                    }
                    // Restores the detector that onStartTrackingTouch removed.
                    gestureDetector = new GestureDetector(EpubReaderActivity.this, new SwipeGestureListener());
                    isSeeking = false;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Without a detector the drag is not read as a fling or a tap on the page.
                    gestureDetector = null;
                    int color;
                    navLayout.setVisibility(View.VISIBLE);
                    isSeeking = true;
                    // The tip uses dark text on a light background in night theme 2 and the
                    // reverse otherwise.
                    if (getPrefInt(EpubReaderActivity.this, "THEMES", 0) == 2) {
                        navLayout.setBackgroundResource(minodex.UniversitasTerbuka.R.drawable.progress_tip_bg_white);
                        color = Color.BLACK;
                    } else {
                        navLayout.setBackgroundResource(minodex.UniversitasTerbuka.R.drawable.progress_tip_bg_black);
                        color = Color.WHITE;
                    }
                    pageTipLabel.setTextColor(color);
                    chapterTitleLabel.setTextColor(color);
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Shows the 1-based page under the thumb and the title of the chapter whose
                    // range holds it, or a blank when titleMap has no title for it.
                    pageTipLabel.setText("" + (progress + 1));
                    for (int i = 0; i < chapterRanges.size(); i++) {
                        HashMap<String, Integer> range = chapterRanges.get(i);
                        int from = range.get("from");
                        int to = range.get("end");
                        if ((progress + 1) >= from && (progress + 1) <= to) {
                            {
                                try {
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
                    // Collapsing each group first makes the drawer open with no group expanded.
                    for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
                        drawerList.collapseGroup(i);
                    }
                    // Cleared so the next tap on the page shows the controls again.
                    drawerLayout.openDrawer(drawerList);
                    controlsShown = false;
                }
            });

            drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

                    // Group 0 opens search and group 1 the contents dialog; both return true so
                    // the group does not expand. Search is refused while pages are still being
                    // counted.
                    setControlsVisibility(View.INVISIBLE);

                    if (groupPosition == 0) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
                        if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud") && groupPosition == 9) {
                            showMessageDialog(EpubReaderActivity.this, "Sync Annotations is disabled in this build. Will be available in the next version.");
                            return true;
                        }
                    } else if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud") && groupPosition == 8) {
                        showMessageDialog(EpubReaderActivity.this, "Sync Annotations is disabled in this build. Will be available in the next version.");
                        return true;
                    }
                    return false;
                }
            });

            drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {
                    // Only one group stays open: expanding another collapses the previous
                    // selection.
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

                    // Groups 4 to 7 are fixed: font, whose last child explains how to add fonts,
                    // alignment, theme and page transition. Later positions follow the title
                    // arrays in onCreate: large cloud has 8 reader style, 9 sync, 10 share; large
                    // local 8 reader style, 9 share; small cloud 8 sync, 9 share; small local 8
                    // share. Share returns early and skips the refresh at the end.
                    if (groupPosition == 4) {
                        ArrayList childItems = menuAdapter.getChildItems().get(groupPosition);
                        if (childPosition == (childItems.size() - 1)) {
                            showTitledDialog(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.add_font_title), getResources().getString(minodex.UniversitasTerbuka.R.string.add_font_message));
                        } else {
                            // Child positions are used directly as FONT_STYLE values, so the child
                            // order must match the style numbers.
                            setFontStyle(childPosition);
                        }
                    }

                    if (groupPosition == 5) {
                        // The child position is the ALIGNMENT value: 0 default, 1 left, 2 right, 3
                        // justify.
                        setAlignment(childPosition);
                    }

                    if (groupPosition == 6) {
                        // The child position is the THEMES value.
                        changeTheme(childPosition);
                    }

                    if (groupPosition == 7) {
                        // Child 0 makes showPage jump straight to a page; other values fade.
                        setPrefInt(EpubReaderActivity.this, "TRANSITION", childPosition);
                    }

                    // The menu has an extra group on large screens and for cloud books
                    if (AppConfig.isLargeScreen(EpubReaderActivity.this)) {
                        if (getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud")) {
                            if (groupPosition == 8) {
                                // The background is reapplied only when the reader style actually
                                // changes.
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


                    // Refreshes the drawer rows after a preference has changed.
                    menuAdapter.notifyDataSetChanged();
                    return false;
                }
            });

            webView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    return false;
                }
            });

            // Installing a chrome client lets alert() calls from chapter scripts show dialogs; the
            // override keeps the default handling.
            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });

            // Leaving the reader syncs annotations first when online and bookmarks have changed
            closeButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP leaves the reader; the AppConfig media flags below are
                    // cleared on each touch event of the button.
                    if (event.getAction() == MotionEvent.ACTION_UP) {


                        // The position is saved before any sync or finish, so the page is
                        // remembered whichever branch runs.
                        saveReadingProgress();

                        // audioPlayer is created in initViews, so it is present here.
                        audioPlayer.stop();
                        audioPlayer.reset();

                        NetworkState cd = new NetworkState(EpubReaderActivity.this);

                        // When online, not opened from the splash screen, not a sideloaded book
                        // and exitAllowed is set: SYNC_ANNOTATION 0 starts BookSyncTask without
                        // finishing, 1 asks first, any other value finishes. Opened from the
                        // splash screen, MainActivity is started before finishing.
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
                                        // Cleared so a later exit does not sync again until
                                        // another bookmark or note change.
                                        exitAllowed = false;
                                    } else {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            } else {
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
                    AppConfig.hasAudio = false;
                    AppConfig.hasVideo = false;
                    return true;
                }
            });

            bookmarkButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // ACTION_DOWN only marks the touch so the tap detector ignores it; the
                    // bookmark is added or removed on ACTION_UP.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ignoreNextTap = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        BookmarkStore bookmarkStore = new BookmarkStore(EpubReaderActivity.this);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                        if (bookmarkButton.getTag().equals("1")) {

                            String currentTime = DateFormat.getDateTimeInstance().format(new Date());
                            if (titleMap.size() != 0) {
                                // The chapter page count is passed along with the page, so the
                                // bookmark can later be rescaled if the chapter is laid out with a
                                // different count. The title is looked up by chapter path and may
                                // be null for a chapter without a contents entry.
                                bookmarkStore.addBookmark(currentPage, chapterIndex, getPrefString(EpubReaderActivity.this, "bookname", ""), titleMap.get(chapterPaths[chapterIndex]), chapterPageCount, currentTime, getPrefString(EpubReaderActivity.this, "bookid", ""));
                            } else {
                                bookmarkStore.addBookmark(currentPage, chapterIndex, getPrefString(EpubReaderActivity.this, "bookname", ""), "", chapterPageCount, currentTime, getPrefString(EpubReaderActivity.this, "bookid", ""));
                            }

                            showToast(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.bookmarked));

                        } else {

                            // The page to remove comes from the "bookmarkedpage" preference, which
                            // is reset to 0 afterwards.
                            bookmarkStore.removeChapterBookmark(getPrefString(EpubReaderActivity.this, "bookid", ""), chapterIndex, getPrefInt(EpubReaderActivity.this, "bookmarkedpage", 0));
                            setPrefInt(EpubReaderActivity.this, "bookmarkedpage", 0);
                            showToast(EpubReaderActivity.this, getResources().getString(minodex.UniversitasTerbuka.R.string.removebookmark));

                        }
                        refreshBookmarkButton();
                    }
                    // Set on each touch event of the button, so leaving the reader afterwards
                    // considers annotation sync.
                    exitAllowed = true;
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Camera.open() opens the first back-facing camera; any failure is logged and null is
	 * returned, which enableCamera passes on to CameraPreview.
	 */
	public static Camera getCameraInstance() {
		Log.i("Rat","getCameraInstance");
		Camera camera = null;
		try {
			camera = Camera.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return camera;
	}

	/**
	 * Marks the device as small-screen when its shorter side is at most 720dp.
	 */
	private void detectScreenSize() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float densityMultiplier = metrics.density;

			// Pixels are turned into dp by dividing by density: 1600 x 2560 px at density 2 gives
			// 800 x 1280 dp, and the shorter side 800 is over 720, so the screen is not small.
			float h = metrics.heightPixels / densityMultiplier;
			float w = metrics.widthPixels / densityMultiplier;

			float screenWidth = Math.min(w, h);

			if (screenWidth > 720) {
				smallScreen = false;
			} else {
				smallScreen = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the last read chapter and page of the current book.
	 */
	private void restoreLastPosition() {

		try {

			SQLiteOpenHelper helper = new BookDatabaseHelper(
					getActivity(),
					"AELLektz",
					null,
					3);
			SQLiteDatabase db = helper
					.getReadableDatabase();

			// Uses the same file_id and filetype key that saveReadingProgress writes, so only the
			// position saved in this orientation is restored.
			Cursor cursor = db.rawQuery(
					"SELECT * FROM lastredbookDetails WHERE file_id =? AND filetype=?",
					new String[] { String.valueOf(bookId), String.valueOf(getOrientationName()) });
			int mrows = cursor.getCount();
			if(mrows>0){
				cursor.moveToFirst();
				// Columns 3 and 4 are read by position, so this relies on the table's column order
				// holding chapter index then page number.
				int tempChpId = cursor
						.getInt(3);
				int tempPageNumber = cursor
						.getInt(4);
				
				cursor.close();
				db.close();
				helper.close();

				chapterIndex = tempChpId;
				currentPage = tempPageNumber;

				// Recomputes the book-wide page from the restored chapter's "from". If
				// chapterIndex has no range entry, bookPage is left unchanged.
				for (int i = 0; i < chapterRanges.size(); i++) {
					int from = chapterRanges.get(i).get("from");
					if (i == chapterIndex) {
						bookPage = from
								+ (currentPage - 1);
					}
				}
			}
			db.close();
			helper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when no row was found or reading failed, so only the first load attempts
		// the restore.
		restorePositionPending = false;
	}

	/**
	 * Updates the orientation field and returns it. Any value other than landscape or portrait
	 * keeps the previous name, which is null before the first call.
	 */
	private String getOrientationName() {
		int screenOrientation = getActivity().getResources().getConfiguration().orientation;
		if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = "LANDSCAPE";
		} else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = "PORTRAIT";
		}
		return orientation;
	}
	
	/**
	 * Loads existing saved settings about books
	 */
	private void loadSettings() {
		// Large screens default to a 30 px font and others to 25 px when no "fontSize" preference
		// is stored.
		try {
			// get font size from preference
			if(AppConfig.isLargeScreen(getActivity())){				
				fontSize = LektzUtils.getPrefInt(getActivity(), "fontSize",
						30);
			}else{
				fontSize = LektzUtils.getPrefInt(getActivity(), "fontSize",
						25);
			}
			
			bookId = LektzUtils.getPrefString(getActivity(), "book_id", "");
			bookName = LektzUtils.getPrefString(getActivity(), "bookname", "");
			
			// The saved brightness is applied to the window right away; 0.3 is used when none is
			// stored.
			screen_brightness = LektzUtils.getPrefFloat(getActivity(), "brightness", 0.3F);
			AppConfig.setScreenBrightness(getActivity(), screen_brightness);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @return current activity context
	 */
	private EpubReaderActivity getActivity() {
		return EpubReaderActivity.this;
	}
	
	/**
	 * Initialize all views
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {

		// Finds the views and sets up both WebViews; setupListeners and applyTheme depend on it
		// running first. The main view gets JSInterface as "interface" and
		// CameraReaderWebViewClient, preloadView gets JSInterfaceBackground as
		// "Backgroundinterface" and ReaderWebViewClient, matching the objects each client's
		// injected scripts call.
		SeekBar brightnessBar = (SeekBar) findViewById(R.id.opacityBar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The drawer is locked closed, so only the menu button opens it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		drawerList = (ExpandableListView) findViewById(R.id.elvERMenu);
		drawerList.setGroupIndicator(null);
		
		audioPlayer = new MediaPlayer();
		
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage("Searching...");
		
		ltrBookIcon = findViewById(R.id.ivEnglishBookLTR);
		rtlBookIcon = findViewById(R.id.ivArabicBookRTL);
		pageSeekBar = (SeekBar) findViewById(R.id.seekbarProgress);
		loadingBar = (ProgressBar) findViewById(R.id.bookProgress);
		
		if (LektzUtils
				.getPrefString(getActivity(), "bookLang", "en")
				.equals("ar")
				|| LektzUtils
						.getPrefString(getActivity(), "bookLang", "en")
						.equals("he")) {
			rtlBookIcon.setVisibility(View.VISIBLE);
			ltrBookIcon.setVisibility(View.INVISIBLE);
			// Rotating the seek and loading bars by 180 degrees makes them fill from the right for
			// right-to-left books.
			pageSeekBar.setRotation(180);
			loadingBar.setRotation(180);
		} else {
			rtlBookIcon.setVisibility(View.INVISIBLE);
			ltrBookIcon.setVisibility(View.VISIBLE);
		}

		fadeAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in_anim);
		chapterTitleLabel = (TextView) findViewById(R.id.progressTipChapterName);
		navLayout = (RelativeLayout) findViewById(R.id.tooltipRL);
		pageTipLabel = (TextView) findViewById(R.id.progresstip);
		
		readerLayout = (RelativeLayout) findViewById(R.id.reader_layout);
		
		backgroundView = findViewById(R.id.viewFade);
		backgroundView.setVisibility(View.INVISIBLE);
		chapterLoadingBar = (ProgressBar) findViewById(R.id.loadingProgress);

		menuButton = (ImageView) findViewById(R.id.ivERMenu);
		menuAdapter = new ReaderMenuAdapter(getActivity());
		drawerList.setAdapter(menuAdapter);
		bookNameView = (TextView) findViewById(R.id.tvERTitle);
		pageIndicator = (TextView) findViewById(R.id.tvERPageCount);
		playButton = (ImageView) findViewById(R.id.txtplay);
		webView = (BTWebView) findViewById(R.id.wvERRenderView);
		preloadView = (WebView) findViewById(R.id.wvERRenderView_background);
		activeWebView = (WebView) findViewById(R.id.wvERRenderView_search);
		
		closeButton = (ImageView) findViewById(R.id.ivERHome);
		
		bookmarkButton = (ImageButton) findViewById(R.id.bERBookmark);
		// Starts in add mode until refreshBookmarkButton checks the first page shown.
		bookmarkButton.setTag("1");
		
		setControlsVisibility(View.INVISIBLE);
		

		webView.setWebViewClient(new CameraReaderWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSInterface(), "interface");
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setInitialScale(100);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(false);
		
		preloadView.setWebViewClient(new ReaderWebViewClient());
		preloadView.getSettings().setJavaScriptEnabled(true);
		preloadView.addJavascriptInterface(
				new JSInterfaceBackground(),
				"Backgroundinterface");
		preloadView.setHorizontalScrollBarEnabled(false);
		preloadView.setVerticalScrollBarEnabled(false);
		preloadView.setInitialScale(100);
		preloadView.getSettings().setLoadWithOverviewMode(
				false);
		preloadView.getSettings().setUseWideViewPort(false);
		ContextHolder contextHolder = new ContextHolder(this);
		webView.addJavascriptInterface(contextHolder, "AndroidFunction");
		SwipeGestureListener gestureListener = new SwipeGestureListener();
		gestureDetector = new GestureDetector(
				this, gestureListener);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// With READER_STYLE 1, "ar" and "he" books get the right-to-left background and
		// "rtl_settings" true, which swaps the direction of taps and swipes.
		if (LektzUtils.getPrefInt(getActivity(),
				"READER_STYLE", 1) == 1) {
			if (LektzUtils
					.getPrefString(getActivity(), "bookLang", "en")
					.equals("ar")
					|| LektzUtils
							.getPrefString(getActivity(), "bookLang", "en")
							.equals("he")) {
				readerLayout
						.setBackgroundResource(R.drawable.book_effect_bg_ar);
				LektzUtils.setPrefBoolean(
						getActivity(),
						"rtl_settings", true);

			} else {
				readerLayout
						.setBackgroundResource(R.drawable.book_effect_bg_en);
				LektzUtils.setPrefBoolean(
						getActivity(),
						"rtl_settings", false);
			}
		}
	}
	
	/**
	 * Refreshes the bookmark button for the current chapter and page.
	 */
	protected void refreshBookmarkButton() {

		String bookId = LektzUtils.getPrefString(
				getActivity(), "bookid", "");
		// A new helper is built on each call because it is bound to the chapterIndex of that
		// moment.
		bookmarkHelper = new BookmarkButtonHelper(getActivity(), bookId,
				chapterIndex);

		bookmarkHelper.updateBookmarkIcon(bookmarkButton,
				(chapterPageCount),
				(currentPage));
	}
	
	/**
	 * Changes to new page
	 * 
	 * @param toPage
	 *            is next page number
	 */
	public void showPage(int toPage) {
		webView.setVisibility(View.VISIBLE);
		chapterLoadingBar.setVisibility(View.INVISIBLE);
		// A page of 0, which setPageCount can produce for a chapter measured at 0 pages, is shown
		// as page 1.
		if (toPage == 0) {
			toPage = 1;
		}
		currentPage = toPage;
		lastShownPage = currentPage;
		pageEndX = webView.getWidth() * lastShownPage;
		// Pages sit side by side, separated by pageGap. For example, a width of 1000, a gap of
		// 20 and page 3 give a scroll of 2 * 1020 = 2040.
		int MoveWidth = (toPage - 1)
				* (webView.getWidth() + pageGap);
		LektzUtils.logString("MoveWidth: " + MoveWidth);
		// TRANSITION 0 scrolls at once; any other value shows the overlay, scrolls behind it and
		// fades it out, and the animation listener hides it at the end.
		if (LektzUtils.getPrefInt(getActivity(),
				"TRANSITION", 1) == 0) {
			// CLEAR TRANSITION
			webView.scrollTo(MoveWidth, 0);
		} else {
			// FADE TRANSITION
			if (LektzUtils.getPrefInt(getActivity(),
					"THEMES", 0) == 0) {
				backgroundView.setBackgroundColor(Color.WHITE);
			} else if (LektzUtils.getPrefInt(getActivity(),
					"THEMES", 0) == 0) {
				backgroundView.setBackgroundColor(Color
						.parseColor("#eae6db"));
			} else if (LektzUtils.getPrefInt(getActivity(),
					"THEMES", 0) == 0) {
				backgroundView.setBackgroundColor(Color.BLACK);
			}
			backgroundView.setVisibility(View.VISIBLE);
			webView.scrollTo(MoveWidth, 0);
			
			backgroundView.startAnimation(fadeAnimation);
			backgroundView.setVisibility(View.INVISIBLE);
		}

		// bookPage follows the chapter's "from" only once ranges exist and cover this chapter;
		// during counting it keeps the value set by the caller.
		if (chapterRanges.size() != 0) {
			if (chapterIndex < chapterRanges.size()) {
				int from = chapterRanges.get(chapterIndex).get(
						"from");
				bookPage = from + (currentPage - 1);
			}

		}

		// pagination counter

		if (loadingBar.getVisibility() == View.INVISIBLE) {
			pageIndicator.setVisibility(View.VISIBLE);
			pageIndicator.setText(bookPage + " "
					+ getResources().getString(R.string.of) + " " + bookPageCount);
			pageSeekBar.setProgress(bookPage - 1);
		}

		if (loadingDialog2 != null) {
			if (loadingDialog2.isShowing()) {
				loadingDialog2.dismiss();
			}
		}
		interactionEnabled = true;
		refreshBookmarkButton();

		navLayout.setVisibility(View.INVISIBLE);
		// A note chosen from the notes list sets "NoteClick"; its dialog opens once the page has
		// been shown.
		if (LektzUtils.getPrefBoolean(getActivity(),
				"NoteClick", false)) {
			LektzUtils.setPrefBoolean(getActivity(),
					"NoteClick", false);
			EpubReaderActivity.this.showNoteDialog();
		}
	}
	
	public void goToChapter(String readChapter) {
		int index = readChapter.indexOf('#');
		if (index > 0) {
			String chapterPath = readChapter.substring(0, index);
			for (int i = 0; i < chapterPaths.length; i++) {
				String chapterUrl = "file://"
						+ chapterPaths[i].replace("\\", "/");
				if (chapterUrl.equals(decodeUrl(chapterPath))) {
					anchorId = readChapter.substring(index + 1,
							readChapter.length());
					chapterIndex = i;
					chapterPageCount = 0;
					currentPage = 1;
					if (chapterRanges.size() != 0) {
						if (chapterIndex < chapterRanges.size()) {
							int from = chapterRanges.get(chapterIndex)
									.get("from");
							bookPage = from;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < chapterPaths.length; i++) {
				String chapterUrl = "file://" + chapterPaths[i].replace("\\", "/");

				if (chapterUrl.equals(decodeUrl(readChapter))) {
					chapterIndex = i;
					chapterPageCount = 0;
					currentPage = 1;
					if (chapterRanges.size() != 0) {
						if (chapterIndex < chapterRanges.size()) {
							int from = chapterRanges.get(chapterIndex)
									.get("from");
							bookPage = from;
						}
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @param audioListPath
	 *            sound file path
	 * @param audioStart
	 *            from position
	 */
	public void playAudio(String audioListPath, int audioStart) {
		// The previous clip is reset before a new one is created; MediaPlayer.create returns a
		// prepared player, or null when it cannot open the source.
		if (narrationPlayer != null)
			narrationPlayer.reset();

		try {
			narrationPlayer = MediaPlayer.create(getApplicationContext(),
					Uri.parse(audioListPath));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// The clip could not be opened: nothing plays, and the play button starts reading again.
		if (narrationPlayer == null)
			return;

		// Playback starts and then seeks to the clip start, in milliseconds as mediaPath converts
		// it.
		narrationPlayer.start();
		narrationPlayer.seekTo(audioStart);
		

		// A timer is created only when none is running; a running one keeps polling and reads the
		// narrationPlayer field, so it follows the newly created player.
		if (narrationStopTimer == null) {
			narrationStopTimer = new Timer();

			narrationStopTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Polls every 10 ms. Once playback reaches audioStopMillis, it pauses, stops
					// polling and asks the page to highlight the next fragment on the UI thread.
					if (narrationPlayer.isPlaying()
							&& narrationPlayer.getCurrentPosition() >= audioStopMillis) {

						narrationPlayer.pause();

						if (narrationStopTimer != null) {
							narrationStopTimer.cancel();
							narrationStopTimer = null;
						}
						Log.i("TimerTask 1", audioStopMillis * 1000 + "*_*"
								+ narrationPlayer.getCurrentPosition());
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								webView.loadUrl("javascript:(function(){highLightNext();})()");
							}
						});

					}

				}
			}, 0, 10); // checks every 10 ms whether the stop position has been reached

		}

		narrationPlayer
				.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

					@Override
					public void onSeekComplete(MediaPlayer mp) {
						Log.i("onSeekComplete", mp.getCurrentPosition() + "");
					}
				});

		narrationPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Log.i("onError", extra + "*" + what + "*"
						+ mp.getCurrentPosition());
				narrationPlayer.reset();

				return false;
			}
		});

		// At the end of the file the player is released and set to null, so the next play tap
		// starts narration through the page again.
		narrationPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i("overlaymp onCompletion", narrationPlayer.isPlaying() + "");
				if (narrationStopTimer != null)
					narrationStopTimer.cancel();
				narrationStopTimer = null;
				narrationPlayer.reset();
				narrationPlayer.release();
				narrationPlayer = null;
				playButton.setTag("play");
				
				playButton
						.setImageResource(R.drawable.play_icon);
			}
		});
	}


	
	public void setPageRescalePending(boolean value) {
		pageRescalePending = value;
	}
	
	/**
	 * URL-decodes a path as UTF-8, so "%20" and "+" both become spaces. UTF-8 is supported on
	 * every Java platform, so the empty-string fallback is not reached.
	 */
	protected String decodeUrl(String s) {
		String decoded = "";
		try {
			decoded = URLDecoder.decode(s.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return decoded;
	}
	
	/**
	 * show previous page
	 */
	public void goToPreviousPage() {
		// Within a chapter it steps back one page. At a chapter's first page it loads the previous
		// chapter with firstLayout set, so setPageCount opens it at its last page; bookPage is
		// decremented in both cases.
		if (currentPage > 1) {
			currentPage--;
			bookPage--;
			showPage(currentPage);
		} else if (chapterIndex > 0) {
			firstLayout = true;
			chapterIndex--;

			webView.scrollTo(0, 0);
			currentPage = 1;
			interactionEnabled = false;
			chapterPageCount = 0;
			bookPage--;
			loadChapter();
		} else if (chapterIndex == 0 && currentPage == 1) {
			LektzUtils.showToast(getActivity(),
					getResources().getString(R.string.firstPage));
		}
	}
	
	/**
	 * Sets total number of pages for current chapters
	 * 
	 * @param pageCount
	 */
	public void setChapterPageCount(int pageCount) {
		chapterPageCount = pageCount;
	}
	
	public void setControlsShown(boolean value) {
		controlsShown = value;
	}
	
	/**
	 * Change to next page
	 */
	public void goToNextPage() {
		// Within a chapter it steps forward; after the last page it loads the next chapter at page
		// 1. The last page of the last chapter only shows a toast.
		if (currentPage < chapterPageCount) {
			currentPage++;
			bookPage++;
			showPage(currentPage);
		} else if (chapterIndex < chapterPaths.length - 1) {
			chapterIndex++;
			firstLayout = false;
			chapterPageCount = 0;
			interactionEnabled = false;
			bookPage++;
			currentPage = 1;
			loadChapter();
		} else if (chapterIndex == chapterPaths.length - 1
				&& currentPage == chapterPageCount) {
			LektzUtils.showToast(getActivity(), getResources()
					.getString(R.string.lastPage));
		}
	}
	
	/**
	 * The book icon shown depends on the "ar" or "he" language; the seek bar follows only when
	 * counting is over, and the play button only when the chapter has narration.
	 */
	public void setControlsVisibility(int visibility) {
			menuButton.setVisibility(visibility);
			(LektzUtils
					.getPrefString(getActivity(), "bookLang", "en").equals("ar")
					|| LektzUtils.getPrefString(getActivity(), "bookLang", "en")
							.equals("he") ? rtlBookIcon
					: ltrBookIcon).setVisibility(visibility);
			bookmarkButton.setVisibility(visibility);
			if (loadingBar.getVisibility() == View.INVISIBLE) {
				pageSeekBar.setVisibility(visibility);
			}
			if( hasAudio )
				playButton.setVisibility(visibility);
	}
	
	/**
	 * Deletes the rows of the named table; BookLoadTask uses it to empty the media detail tables
	 * before each encrypted chapter.
	 */
	public void clearTable(String tableName) {
		try {
			SQLiteDatabase db = new BookDatabaseHelper(
					getActivity(), "AELLektz",
					null, 3).getWritableDatabase();
			db.execSQL("delete from " + tableName);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts the camera preview behind a transparent page: the controls background starts at alpha
	 * 0, and vertical drags in onScroll raise or lower it. The chapter is then reloaded.
	 */
	public void enableCamera() {
		setControlsAlpha(0f, 0);
		cameraActive = true;
		Log.i("Rat","enablecamera");
		// Create an instance of Camera
		camera = getCameraInstance();

		// Create our Preview view and set it as the content of our activity.
		cameraPreview = new CameraPreview(this, camera);
		cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
		cameraContainer.addView(cameraPreview);
		webView.setBackgroundColor(Color.TRANSPARENT);

		controlsLayout = (View) findViewById(R.id.controls_layout);
		controlsLayout.setVisibility(View.VISIBLE);
		controlsLayout.bringToFront();

		bottomLayout = (RelativeLayout) findViewById(R.id.reader_layout);
		bottomLayout.bringToFront();

		loadChapter();

	}

	/**
	 * "default" changes nothing. Any other value sets text-align on body, p, div and h1 to h6 in
	 * the main view by script; below SDK 19 some of the values also carry "!important".
	 */
	public void applyTextAlign(String align) {
		if (!align.equalsIgnoreCase("default")) {
			String applyAlignment;
			if (AppConfig.sdkVersion < 19)
				applyAlignment = "document.getElementsByTagName('body')[0].style.textAlign = ' "
						+ align
						+ " !important';"
						+ "for( var i=0, ps=document.getElementsByTagName('p'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('div'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h1'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h2'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h3'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h4'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h5'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h6'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align + "';}";
			else
				applyAlignment = "document.getElementsByTagName('body')[0].style.textAlign = ' "
						+ align
						+ "';"
						+ "for( var i=0, ps=document.getElementsByTagName('p'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('div'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h1'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h2'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h3'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h4'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h5'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h6'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align + "';}";

			// The statements run inside one anonymous function, so their loop variables stay local
			// to this call.
			webView.loadUrl("javascript:(function(){" + applyAlignment + "})()");
		}
	}
	
	/**
	 * The event goes to the views first and then to the gesture detector, which is null during a
	 * seek-bar drag. Exceptions are logged, and false is returned whatever the views did.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		try {
			super.dispatchTouchEvent(e);
			// Also feed the event to the gesture detector, when one is set
			if (gestureDetector != null)
				gestureDetector.onTouchEvent(e);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	public int getChapterPageCount()
	{
		return chapterPageCount;
	}
	
	/**
	 * Shares a quoted passage with the book title. Each button checks the connection first; the
	 * twitterShare button also needs the text under 140 characters and shows a toast otherwise.
	 * The dialog closes after either button.
	 */
	@SuppressWarnings("deprecation")
	public void share(final String text) {
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View dialogView = layoutInflaterAndroid.inflate(
				R.layout.dialog_share, null);
		AlertDialog alertDialogBuilderUserInput = new AlertDialog.Builder(
				this).create();
		alertDialogBuilderUserInput.setTitle(R.string.share);
		alertDialogBuilderUserInput.setView(dialogView);
		alertDialogBuilderUserInput.setCancelable(true);

		final String shareText = "\""
				+ text
				+ "\" from "
				+ LektzUtils.getPrefs(getActivity()).getString("booktitle", "")
						.replace(".epub", "").replace(".pdf", "")
				+ " with Acme eBook Viewer ";
		final AlertDialog dialog = alertDialogBuilderUserInput;
		Button facebookShare = (Button) dialogView
				.findViewById(R.id.bFacebook);
		Button twitterShare = (Button) dialogView.findViewById(R.id.bTwitter);

		facebookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (new NetworkState(getActivity()).isOnline())
					new FacebookShare(getActivity(), shareText, "");

				else {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.unabletoconnect)
							.setNeutralButton("ok", null).show();
				}
				dialog.dismiss();
			}
		});

		twitterShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (shareText.length() < 140) {

					if (new NetworkState(getActivity()).isOnline())
						new net.londatiga.android.Twitter(
								getActivity(), shareText, "");

					else {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.unabletoconnect)
								.setNeutralButton("ok", null).show();
					}

				} else
				{
					LektzUtils.showToast(getActivity(), "Tweet Exceeds Character Limit!");
					
				}
				dialog.dismiss();
			}
		});

		// Showing Alert Message
		dialog.show();

	}

	/**
	 * Same decoding as decodeUrl, used on chapter paths before File objects are built from them.
	 */
	public String decodeUrl2(String url) {
		String s = "";
		try {

			s = URLDecoder.decode(url.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}


	/**
	 * Clears both views' caches, sets the current font size as default and stops any preload.
	 * Empty ranges mean the following loadChapter counts pages again; the bookPage recompute runs
	 * only when a bookmark left pendingChapter pointing at another chapter.
	 */
	public void resetViews() {
		try {
			
			webView.clearCache(true);
			webView.clearHistory();
			
			webView.getSettings().setDefaultFontSize(fontSize);
			
			preloadView.stopLoading();
			preloadView.clearCache(true);
        preloadView.clearHistory();
        		preloadView.getSettings().setDefaultFontSize(fontSize);
			
			// Dropped page ranges (font, alignment or size change) are counted again by loadChapter.
			if (chapterRanges.size() == 0)
				initialLoadDone = false;
			// The page position is recomputed only when a different chapter is pending. The result
			// is the chapter's first global page plus the in-chapter offset. For example, with
			// from = 11 and currentPage = 3, bookPage becomes 13.
			if ((pendingChapter != -1) && (pendingChapter != chapterIndex)) {
				for (int i = 0; i < chapterRanges.size(); i++) {
					HashMap<String, Integer> chapterRange = chapterRanges.get(i);
					int from = chapterRange.get("from");

					if (i == chapterIndex)
						bookPage = from + (currentPage - 1);
				}

				
				
			}

			loadChapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * narrationPlayer must be non-null here; the play button goes back to its start state.
	 */
	public void stopNarration() {
		narrationPlayer.reset();
		narrationPlayer.release();
		narrationPlayer = null;

		playButton.setTag("play");
		playButton.setImageResource(R.drawable.play_icon);
	}

	/**
	 * Does something only while a camera is held; the page background goes back to white and the
	 * controls are hidden.
	 */
	public void releaseCamera() {
		cameraActive = false;
		Log.i("Rat", "release");
		if (camera != null) {
			camera.release();
			cameraContainer.removeView(cameraPreview);
			webView.setBackgroundColor(Color.WHITE);
			controlsLayout.setVisibility(View.INVISIBLE);
			camera = null;
		}
	}

	/**
	 * Shows the current chapter in the main view. It hides the view behind a spinner, builds
	 * htmlPrefix from FONT_STYLE, saves the chapter index, loads its highlights, then either hands
	 * off to BookLoadTask when "aelid" is set or reads the file here. The main view's
	 * onPageFinished then injects the column layout and the count script, whose setPageCount shows
	 * the view. On the first load with no saved ranges it also starts counting pages from chapter
	 * 0.
	 */
	public void loadChapter() {
		hasAudio = false;
		if (narrationPlayer != null)
			narrationPlayer.reset();

		webView.setVisibility(View.INVISIBLE);
		chapterLoadingBar.setVisibility(View.VISIBLE);
		
		int fontStyle = LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0);

		// Style 4 embeds the bundled font; 0 to 3 keep the book fonts with margins zeroed, styles
		// 1 to 3 being applied after loading by ThemeApplier; 5 and up embed a font file from
		// AppConfig.fontFiles.
		if(fontStyle == 4)
		{
			htmlPrefix = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"+
					"img, video { max-width: 100%; max-height: 100%;}"+
					"body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important;  padding: 0px !important;}"+
					"@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\")}"+	
					"body,pre,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section {       font-family: MyFont !important;}"+
					" ol {list-style-position: inside !important;}"+
					".kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}p { text-indent: 0px !important; }</style>";
						
		}
		else if(LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) <= 4)
			{
			
			htmlPrefix = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"+
					"body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important;}" +
				    "body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {margin: 0px !important; padding: 0px !important;}" +
					"ol {list-style-position: inside !important;}" +
					".gallery532 {width: 450px !important; height: 350px !important; text-align:center !important;} .gallery898 {width: 450px !important; text-align:center !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}p { text-indent: 0px !important; }</style>";
				
					System.out.println("3339");
			}
		else
		{
			// Custom font files are stored in the "lektz-fonts" folder; styles 5 and up index that list
			htmlPrefix = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"+
					"img, video { max-width: 100%; max-height: 100%;}"+
					"body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; padding: 0px !important;}"+
					"@font-face { font-family: MyFont; src: url(\""+"file://" + Environment.getExternalStorageDirectory() + File.separator + "lektz-fonts" + File.separator  + AppConfig.fontFiles.get(LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0)-5) + "\") }"
					+ "body,pre,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { font-family: MyFont !important;}" +
					"ol {list-style-position: inside !important;}.kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}p { text-indent: 0px !important; } </style>";
		}
		
			
		// Stored for saveNote, which files new notes under this chapter.
		LektzUtils.setPrefInt(getActivity(), "chapter_index", chapterIndex);

		// Highlights are loaded before the page so setPageCount can paint them once the chapter is
		// laid out.
		chapterHighlights = new BookDatabase()
				.getHighlightsForChapter(getActivity(), bookId, chapterIndex);

		bookmarkHelper = new BookmarkButtonHelper(getActivity(),
				LektzUtils.getPrefString(getActivity(), "bookid", ""),
				chapterIndex);
		if (LektzUtils.getPrefString(getActivity(), "aelid", "").length() > 0)
			new BookLoadTask().execute();
		else {
			try {

				// A negative index is raised to the first chapter.
				if (chapterIndex < 0)
					chapterIndex = 0;

				if (new File(chapterPaths[chapterIndex].replace("\\", "/"))
						.length() > 524288) // 512KB
					pageCountDelay = 1000;

				File mHtmlFile = new File(decodeUrl2(chapterPaths[chapterIndex]
						.replace("\\", "/")));
				// bookDir is set before the page loads, since narration and inline media paths are
				// checked against it.
				bookDir = mHtmlFile.getParent();
				String data = new TextFileReader().readFile(chapterPaths[chapterIndex]
						.replace("\\", "/"));

				// "#id" links are made to name this file, the text "hangingIndent" is removed, and
				// a bare <body> gets the font size and horizontal writing mode.
				data = data.replace("href=\"#", "href=\"" + mHtmlFile.getName() + "#").replaceAll("hangingIndent", "")
						    .replaceAll("<body>", "<body style=\"font-size:" + fontSize + "px; -webkit-writing-mode: horizontal-tb; -epub-writing-mode: horizontal-tb\">");
					
				data = htmlPrefix + data;

				LektzUtils.logString("Contains Audio : " + AppConfig.hasAudio);

        	// Each image gets an onClick that passes its src to startVideo, which shows it in the
        	// zoom dialog.
        	data = data.replaceAll("<img ", "<img  onClick=\"window.interface.startVideo(this.src)\" ");
				// Audio tags become icons only below SDK 19 and only when AppConfig.hasAudio is
				// set.
				if (AppConfig.hasAudio && AppConfig.sdkVersion < 19)
					data = replaceAudioTags(data);
			   
				// The base URL is the chapter's folder, so relative images, styles and audio
				// resolve beside the file.
				webView.loadDataWithBaseURL("file://" + mHtmlFile.getParent() + "/", data, "text/html", "UTF-8",
						null);
				
				if (!initialLoadDone) {
					// With no ranges, counting starts: the loading bar counts chapters, the seek
					// bar and label are hidden, and chapter 0 goes into preloadView, each later
					// chapter being loaded by pageHandler message 2. With ranges, skipPageCounting
					// stops preloadView from counting again and the label is shown.
					if(chapterRanges.size()==0){
					LektzUtils.showToast(getActivity(), getResources().getString(R.string.lockorientation));
					
					skipPageCounting = false;
					initialLoadDone=true;
					preloadIndex=0;
					chapterPageCount= 0;
					loadingBar.setVisibility(View.VISIBLE);
					pageSeekBar.setVisibility(View.INVISIBLE);
					// JSInterfaceBackground.setPageCount sets this bar's progress to preloadIndex,
					// so it fills one step per chapter.
					loadingBar.setMax(chapterPaths.length);
					
				
					
					pageIndicator.setVisibility(View.INVISIBLE);
					
					
			            File mHtmlFilep = new File(decodeUrl2(chapterPaths[preloadIndex].replace("\\", "/")));
					        String data2 = new TextFileReader().readFile(chapterPaths[preloadIndex].replace("\\", "/"));

								data2 = data2.replace("href=\"#", "href=\"" + mHtmlFilep.getName() + "#");
										
								data2 = htmlPrefix + data2;

								if (AppConfig.sdkVersion < 19)
									data2 = replaceAudioTags(data2);
				            	data2 = data2.replaceAll("<img ", "<img  onClick=\"window.JSInterface.startVideo(this.src)\" ");
				            	preloadView.loadDataWithBaseURL("file://" + mHtmlFilep.getParent() + "/", data2, "text/html", "UTF-8",
										null);
										
										preloadIndex++;							 
					LektzUtils.logString("Backgournd : "+ preloadIndex);
					}
					else
					{
						skipPageCounting = true;
					if(loadingBar.getVisibility()==View.INVISIBLE)
					{
						pageIndicator.setVisibility(View.VISIBLE);
						pageIndicator.setText(bookPage+" "+getResources().getString(R.string.of)+" "+bookPageCount);
					}
				}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// openOptionsMenu runs only for the first chapter shown.
		if (!optionsMenuShown) {
			optionsMenuShown = true;
			openOptionsMenu();
		}
	}

	/**
	 * Opens the note editor filled from the pending note preferences. When "high_id" names an
	 * existing note, its id moves to "updatehigh_id" so saving updates that note, and the second
	 * button deletes it and repaints its range with the remove class. Otherwise the second button
	 * just closes.
	 */
	public void showNoteDialog() {
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View dialogView = layoutInflaterAndroid.inflate(
				R.layout.dialog_new_note, null);
		final TextView selectNote = (TextView) dialogView
				.findViewById(R.id.selectNote);
		final EditText etNote = (EditText) dialogView.findViewById(R.id.etNote);
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilderUserInput.setTitle(getResources().getString(
				R.string.addnote));
		alertDialogBuilderUserInput.setView(dialogView);
		alertDialogBuilderUserInput.setCancelable(true);
		alertDialogBuilderUserInput.setPositiveButton(
				getResources().getString(R.string.noteSave),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						String note = etNote.getText().toString();
						String selection = selectNote.getText().toString();
						// Empty note text closes the dialog without saving and keeps the pending
						// preferences.
						if (note.length() > 0) {
							saveNote(note, selection);
							controlsShown = false;
							setControlsVisibility(View.INVISIBLE);
							exitAllowed = true;
						}
					}
				});

		selectNote.setText(LektzUtils.getPrefString(getActivity(),
				"selectedaddnotedetails", ""));
		etNote.setText(LektzUtils.getPrefString(getActivity(), "addnotedetails", ""));
		etNote.setSelection(etNote.getText().length());

		DialogInterface.OnClickListener clickListener = null;
		String btnTitle = "";
		if (LektzUtils.getPrefInt(getActivity(), "high_id", -1) > -1) {
			final int highId = LektzUtils.getPrefInt(getActivity(),
					"high_id", -1);
			
			LektzUtils.setPrefString(getActivity(),
					"addnotedetails", "");
			LektzUtils.setPrefString(getActivity(),
					"selectedaddnotedetails", "");
			LektzUtils.setPrefInt(getActivity(), "updatehigh_id",
					highId);
			LektzUtils.setPrefInt(getActivity(), "high_id", -1);
			btnTitle = getResources().getString(R.string.noteDelete);
			
			clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new BookDatabase().deleteHighlight(
							getActivity(), highId);

					String label = (LektzUtils.getPrefInt(getActivity(), "THEMES",
							0)==2  ? Annotation.HighlightStyle.REMOVENIGHT
							: Annotation.HighlightStyle.REMOVE).getLabel();
					
					webView.loadUrl("javascript:(function(){setselectionrange(document.body,"
							+ LektzUtils.getPrefInt(getActivity(), "addnotestartpos",
									-1)
							+ ","
							+ LektzUtils.getPrefInt(getActivity(), "addnoteendpos", -1)
							+ ",'" + label + "');})()");
					LektzUtils.showToast(getActivity(), getResources()
							.getString(R.string.noteDeleted));
					exitAllowed = true;
				}
			};
		} else {
			btnTitle = getResources().getString(R.string.noteCancel);
			LektzUtils.setPrefInt(getActivity(), "updatehigh_id", -1);
			clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
		}

		alertDialogBuilderUserInput.setNegativeButton(btnTitle, clickListener);
		alertDialogBuilderUserInput.show();
	}

	/**
	 * Builds a three-tab dialog for bookmarks, notes and contents. Each item click sets
	 * chapterIndex, plus an anchor or pending page where it has one, and calls loadChapter; each
	 * tab body is sized to the screen height minus 200 px.
	 */
	protected void showTableOfContents() {
		try {
			LayoutInflater factory = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = factory.inflate(R.layout.dialog_toc, null);

			BookmarkEpubAdapter bookmarkAdapter = null;
			
			AlertDialog epubChapterDlg = new LektzUtils.DismissOnTouchDialog(getActivity(), view);
			TabHost tabHost = (TabHost) view.findViewById(R.id.tabhost);
			tabHost.setup();

			TabHost.TabSpec spec = tabHost.newTabSpec(getResources().getString(R.string.bookmark));
			spec.setIndicator(getResources().getString(R.string.bookmark));
			spec.setContent(R.id.relativeLayout2);
			tabHost.addTab(spec);

			// The first tab lists the bookmarks that loadBookmarks returns.
			final ListView lvBookmark = (ListView) tabHost.findViewById(R.id.lvTOCBookmark);
			TextView noBookmarkText = (TextView) tabHost.findViewById(R.id.empty1);
			noBookmarkText.setText(getResources().getString(R.string.no_bookmark_found));
			lvBookmark.setEmptyView(noBookmarkText);
			ArrayList<Object> bookmarkList = new ArrayList<>();
			bookmarkList.clear();
			if (loadBookmarks(bookmarkList) && bookmarkList.size() > 0) {
				bookmarkAdapter = new BookmarkEpubAdapter(getActivity(), bookmarkList);
				lvBookmark.setAdapter(bookmarkAdapter);
			}
			// With no bookmarks the adapter stays null and the list shows its empty view, so no
			// item can be clicked.
			lvBookmark.setOnItemClickListener(new BookmarkItemClickListener(bookmarkAdapter, epubChapterDlg));

			//-----------------------------HighLights tab--------------------------//
			spec = tabHost.newTabSpec(getResources().getString(R.string.notes));
			spec.setIndicator(getResources().getString(R.string.notes));
			spec.setContent(R.id.relativeLayouthl);
			tabHost.addTab(spec);
			final ListView lvhightlight = (ListView) tabHost.findViewById(R.id.lvTOCHighlight);
			TextView noHighLightText = (TextView) tabHost.findViewById(R.id.emptyHigh);
			noHighLightText.setText(getResources().getString(R.string.no_high_found));
			lvhightlight.setEmptyView(noHighLightText);
			
			BookDatabase booksDB = new BookDatabase();
			highlights.clear();
			// The notes list is refilled from the database on each opening.
			highlights=booksDB.getHighlightsForBook(getActivity(), LektzUtils.getPrefString(getActivity(), "bookid", ""));
			if(highlights.size() > 0)
				lvhightlight.setAdapter(new HighlightAdapter(getActivity(),highlights));
			lvhightlight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					// The jump target is taken from the annotation: chapterIndex from
					// getChapterId, and the anchor from a style prefix ("h" or "n") plus
					// getStartPos. For other styles anchorId keeps its previous value.
					final Annotation CurrAnnotation = highlights.get(position);
					chapterIndex=CurrAnnotation.getChapterId();
					if(CurrAnnotation.getStyle()==Annotation.HighlightStyle.HIGHLIGHT)
					{
						anchorId = "h"+CurrAnnotation.getStartPos();
					}
					else if(CurrAnnotation.getStyle()==Annotation.HighlightStyle.NOTE)
					{
						anchorId = "n"+CurrAnnotation.getStartPos();
						LektzUtils.setPrefString(getActivity(), "selectedaddnotedetails", CurrAnnotation.getSelectedText());
						LektzUtils.setPrefString(getActivity(), "addnotedetails", CurrAnnotation.getNoteText());
						LektzUtils.setPrefInt(getActivity(), "high_id", CurrAnnotation.getHighId());
						LektzUtils.setPrefInt(getActivity(), "addnotestartpos", CurrAnnotation.getStartPos());
						LektzUtils.setPrefInt(getActivity(), "addnoteendpos", CurrAnnotation.getEndPos());
						LektzUtils.setPrefBoolean(getActivity(), "NoteClick", true);
					}
					epubChapterDlg.dismiss();
					loadChapter();
				}
			});
			//----------------------------------------------------------------------//
			
			spec = tabHost.newTabSpec(getResources().getString(R.string.titleofcontent));
			spec.setIndicator(getResources().getString(R.string.titleofcontent));
			spec.setContent(R.id.relativeLayout1);
			tabHost.addTab(spec);
			final ListView lvChapter = (ListView) tabHost.findViewById(R.id.lvTOCChapters);
			
			// Contents rows come from tocTitles; mediaOverlayUrls is passed alongside.
			final TocListAdapter chapterAdapter = new TocListAdapter(getActivity(), R.layout.view_toc_list_item, tocTitles, mediaOverlayUrls);

			TextView noChapterText = (TextView) tabHost.findViewById(R.id.empty2);
			noChapterText.setText(getResources().getString(R.string.no_toc_found));
			lvChapter.setEmptyView(noChapterText);
			
			lvChapter.setAdapter(chapterAdapter);
			lvChapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				
				// The URL is read from tocUrls at the clicked position. Backslashes become
				// forward slashes so it compares equal to chapterPaths, which are normalised the
				// same way.
				String url = tocUrls.get(position).replace("\\", "/");
				LektzUtils.logString("TOC : : : " + url);
				int iPos = url.indexOf('#');
				Log.i("TOC CLICK", url + "-" + iPos);
				if (iPos > 0) {
					String sPath = url.substring(0, iPos);
					for (int i=0; i<chapterPaths.length; i++) {
						String sCurrent = chapterPaths[i].replace("\\", "/");
						if (sCurrent.equals(sPath)) {
							anchorId = url.substring(iPos + 1, url.length());
							chapterIndex = i;
							chapterPageCount = 0;
							currentPage = 1;
							
							// bookPage moves to the chapter's first page only once
							// chapterRanges has been filled and covers this chapter. Otherwise it
							// keeps its old value.
							if (chapterRanges.size() != 0) {
								if (chapterIndex < chapterRanges.size()) {
									int startPageNumber = chapterRanges.get(chapterIndex).get("from");
									bookPage = startPageNumber;
								}
							}
						}
					}
				} else {
					Log.i("TOC CLICK", url + "");
					for (int i=0; i<chapterPaths.length; i++) {
						String sCurrent = chapterPaths[i].replace("\\", "/");
						if (sCurrent.equals(url)) {
							chapterIndex = i;
							chapterPageCount = 0;
							currentPage = 1;
							if (chapterRanges.size() != 0) {
								if (chapterIndex < chapterRanges.size()) {
									int startPageNumber = chapterRanges.get(chapterIndex).get("from");
									bookPage = startPageNumber;
								}
							}
						}
					}
				}
				
				// "tocfunc" marks that the next load came from the contents list.
				LektzUtils.setPrefBoolean(getActivity(), "tocfunc", true);
				epubChapterDlg.dismiss();
				loadChapter();
			}
			});
			RelativeLayout flToc = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
			RelativeLayout flBookmark = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
			RelativeLayout flNotes = (RelativeLayout) view.findViewById(R.id.relativeLayouthl);
			
			int height = getResources().getDisplayMetrics().heightPixels;
			flToc.getLayoutParams().height = height - 200;
			flBookmark.getLayoutParams().height = height - 200;
			flNotes.getLayoutParams().height = height - 200;
			epubChapterDlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to tocTitles, titleMap and tocUrls without clearing them, so each call
	 * adds the recent sessions again.
	 */
	public void loadBookContents() {
		// Builds the contents lists and the chapter arrays from AppConfig, then loads saved page
		// counts for this orientation, restores the last position once, sets the seek bar and
		// finally calls resetViews, which loads the chapter.
		try {					
			for(int i=0; i<AppConfig.tocEntries.size(); i++){
				ReadSession sessionItem = AppConfig.tocEntries.get(i);
				
				tocTitles.add(sessionItem.getTitle());
				titleMap.put(sessionItem.getPath(), sessionItem.getTitle());
				tocUrls.add(sessionItem.getPath());
			}
			
			// chapterIds, chapterPaths and AppConfig.fontNames are parallel arrays indexed by
			// position in AppConfig.spineItems. mediaOverlayUrls holds only the entries whose title is
			// in mediaOverlays, so its indices do not line up with them.
			chapterIds = new String[AppConfig.spineItems.size()];
			chapterPaths = new String[AppConfig.spineItems.size()];
			AppConfig.fontNames = new String[AppConfig.spineItems.size()];
			
			for(int i=0; i<AppConfig.spineItems.size(); i++){
				WebLink item = AppConfig.spineItems.get(i);
				if (AppConfig.mediaOverlays.containsKey(item.getItemId())) {
					mediaOverlayUrls.add(item.getURL());
				}
				
				chapterIds[i] = item.getItemId();
				chapterPaths[i] = item.getURL();
				AppConfig.fontNames[i] = item.getURL();
			}
			try {
				// Ranges are loaded before restoreLastPosition, which uses them to turn the saved
				// chapter page into a book page.
				loadTotalPageCounts();
				if(restorePositionPending)
					restoreLastPosition();
				pageSeekBar.setMax (bookPageCount-1);
				pageSeekBar.setProgress(bookPage-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			resetViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the camera, stops inline audio and narration, clears the "aelid" preference and
	 * saves the position, then follows the close button's sync rules: an online, non-sideloaded
	 * book with exitAllowed set syncs, asks or finishes by SYNC_ANNOTATION, and every other case
	 * stops audio, blanks the page and finishes.
	 */
	@Override
	public void onBackPressed() {
		skipPageCounting = true;
		Log.i("enableCamera", "XXX:" + cameraActive);
		if (cameraActive) {
			releaseCamera();
		}
		audioPlayer.stop();
		audioPlayer.reset();
		
		if (narrationStopTimer != null)
			narrationStopTimer.cancel();
		
		if (narrationPlayer != null && narrationPlayer.isPlaying()) {
			narrationPlayer.stop();
			narrationPlayer.release();
		}
		drawerLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
        try {
			LektzUtils.setPrefString(getActivity(), "aelid", "");
			saveReadingProgress();
			
			NetworkState connectDetector = new NetworkState(getActivity());
			if (!bookId.contains("sideload")) {
				if (connectDetector.isOnline()) {
					if(exitAllowed){
						                      
						if (LektzUtils.getPrefInt(getActivity(), "SYNC_ANNOTATION", 2) == 0) {
								new BookSyncTask(EpubReaderActivity.this).execute();
						} else {
							if(LektzUtils.getPrefInt(getActivity(), "SYNC_ANNOTATION", 2) == 1) { 
								promptServerSync();
							} else {
								stopAudio();
								webView.loadUrl("about:blank");
								finish();
							}
											
						}
						exitAllowed = false;
					}else{
						stopAudio();
						webView.loadUrl("about:blank");
						finish();
					}
			
				}else {
					stopAudio();
					webView.loadUrl("about:blank");
					finish();
				}
			} else {
				stopAudio();
				webView.loadUrl("about:blank");
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	
		
		AppConfig.hasAudio = false;
		AppConfig.hasVideo = false;
	};
	
	/**
	 * Page counts depend on the view size, so rotation reloads the ranges saved for the new
	 * orientation. If none are saved the ranges end up empty, initialLoadDone is false and
	 * resetViews counts again; otherwise the saved ones are reused. A camera session is restarted
	 * for the new layout.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		AppConfig.applyLanguage(this);
		setPageRescalePending(true);
		initialLoadDone = false;

		// The current page is kept in pageSpan and the old chapter page count in
		// AppConfig.previousChapterPageCount before both are reset.
		EpubReaderActivity.pageSpan = EpubReaderActivity.currentPage;
		EpubReaderActivity.currentPage = 1;
		AppConfig.previousChapterPageCount = chapterPageCount;
		preloadIndex = 0;
		bookPageCount = 0;
		// Runs before loadTotalPageCounts, whose query uses the orientation field.
		getOrientationName();
		try {
			loadTotalPageCounts();
			pageSeekBar.setMax(bookPageCount - 1);
			pageSeekBar.setProgress(bookPage - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cameraActive) {
			releaseCamera();
			enableCamera();
		}
		resetViews();
		super.onConfigurationChanged(newConfig);
	} 
	
	/**
	 * Picks the tablet or mobile layout and builds the drawer titles. Group order depends on
	 * screen size and on whether the book is "cloud"; the drawer click listeners rely on the same
	 * positions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LektzUtils.setPrefBoolean(getActivity(), "cameramode", false);
		AppConfig.applyLanguage(this);
		setContentView(AppConfig.isLargeScreen(EpubReaderActivity.this) ? R.layout.activity_epub_reader_tablet : R.layout.activity_epub_reader_mobile);
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("FromSplash")) {
				fromSplash = true;
			}
		}
		// chapterRanges is static, so without this an earlier book's ranges would be reused.
		chapterRanges.clear();
		Log.i("nowatpagewidth", pageEndX + "");
		getOrientationName();
		
		initViews();
		setupListeners();
		applyTheme();
		if (AppConfig.isLargeScreen(getActivity())) {
			if (LektzUtils.getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud")) {
				menuAdapter.groupTitles = new String[12];
	            menuAdapter.groupTitles[0] = getResources().getString(R.string.menuSearch);
	            menuAdapter.groupTitles[1] = getResources().getString(R.string.menuTOC);
	            menuAdapter.groupTitles[2] = getResources().getString(R.string.childBrightness);
	            menuAdapter.groupTitles[3] = getResources().getString(R.string.menuFontSize);
	            menuAdapter.groupTitles[4] = getResources().getString(R.string.menuFontStyle);
	            menuAdapter.groupTitles[5] = getResources().getString(R.string.menuTextAlignment);
	            menuAdapter.groupTitles[6] = getResources().getString(R.string.menuThemes);
	            menuAdapter.groupTitles[7] = getResources().getString(R.string.menuTransition);
	            menuAdapter.groupTitles[8] = getResources().getString(R.string.menuReaderSetting);
	            menuAdapter.groupTitles[9] = getResources().getString(R.string.menuSyncAnnotations);
	            menuAdapter.groupTitles[10] = getResources().getString(R.string.menuShare);
	            menuAdapter.groupTitles[11] = getResources().getString(R.string.menuAdvancedSettings);
			} else {
				menuAdapter.groupTitles = new String[11];
	            menuAdapter.groupTitles[0] = getResources().getString(R.string.menuSearch);
	            menuAdapter.groupTitles[1] = getResources().getString(R.string.menuTOC);
	            menuAdapter.groupTitles[2] = getResources().getString(R.string.childBrightness);
	            menuAdapter.groupTitles[3] = getResources().getString(R.string.menuFontSize);
	            menuAdapter.groupTitles[4] = getResources().getString(R.string.menuFontStyle);
	            menuAdapter.groupTitles[5] = getResources().getString(R.string.menuTextAlignment);
	            menuAdapter.groupTitles[6] = getResources().getString(R.string.menuThemes);
	            menuAdapter.groupTitles[7] = getResources().getString(R.string.menuTransition);
	            menuAdapter.groupTitles[8] = getResources().getString(R.string.menuReaderSetting);
	            menuAdapter.groupTitles[9] = getResources().getString(R.string.menuShare);
	            menuAdapter.groupTitles[10] = getResources().getString(R.string.menuAdvancedSettings);
			}
		}
		else {
			if (LektzUtils.getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud")) {
				menuAdapter.groupTitles = new String[11];
		        menuAdapter.groupTitles[0] = getResources().getString(R.string.menuSearch);
		        menuAdapter.groupTitles[1] = getResources().getString(R.string.menuTOC);
		        menuAdapter.groupTitles[2] = getResources().getString(R.string.childBrightness);
		        menuAdapter.groupTitles[3] = getResources().getString(R.string.menuFontSize);
		        menuAdapter.groupTitles[4] = getResources().getString(R.string.menuFontStyle);
		        menuAdapter.groupTitles[5] = getResources().getString(R.string.menuTextAlignment);
		        menuAdapter.groupTitles[6] = getResources().getString(R.string.menuThemes);
		        menuAdapter.groupTitles[7] = getResources().getString(R.string.menuTransition);
		        menuAdapter.groupTitles[8] = getResources().getString(R.string.menuSyncAnnotations);
		        menuAdapter.groupTitles[9] = getResources().getString(R.string.menuShare);
		        menuAdapter.groupTitles[10] = getResources().getString(R.string.menuAdvancedSettings);
			} else {
				menuAdapter.groupTitles = new String[10];
		        menuAdapter.groupTitles[0] = getResources().getString(R.string.menuSearch);
		        menuAdapter.groupTitles[1] = getResources().getString(R.string.menuTOC);
		        menuAdapter.groupTitles[2] = getResources().getString(R.string.childBrightness);
		        menuAdapter.groupTitles[3] = getResources().getString(R.string.menuFontSize);
		        menuAdapter.groupTitles[4] = getResources().getString(R.string.menuFontStyle);
		        menuAdapter.groupTitles[5] = getResources().getString(R.string.menuTextAlignment);
		        menuAdapter.groupTitles[6] = getResources().getString(R.string.menuThemes);
		        menuAdapter.groupTitles[7] = getResources().getString(R.string.menuTransition);
		        menuAdapter.groupTitles[8] = getResources().getString(R.string.menuShare);
		        menuAdapter.groupTitles[9] = getResources().getString(R.string.menuAdvancedSettings);
			}
		}
		detectScreenSize();
		loadSettings();
		controlsShown = false;
		setControlsVisibility(View.INVISIBLE);
		
		// On opening online for a non-sideloaded book, SYNC_ANNOTATION 0 starts a bookmark sync
		// alongside loading, while 1 asks first and returns early, leaving promptDataSync to call
		// loadBookContents.
		if (!bookId.contains("sideload") && new NetworkState(EpubReaderActivity.this).isOnline()) {
			if (LektzUtils.getPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", 2) == 0) {
					new BookmarkSyncTask(EpubReaderActivity.this).execute();
			}
			else if (LektzUtils.getPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", 0) == 1) {
				promptDataSync();
				return;
			}
		}
		// Reached whenever no sync prompt was shown.
		loadBookContents();
	}

    /**
     * Saves the position and pauses inline audio, recording in "onpausestate" whether it was
     * playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveReadingProgress();
        MediaPlayer player = audioPlayer;
        if (player != null) {
            boolean flag;
            if (player.isPlaying()) {
                audioPlayer.pause();
                flag = true;
            } else {
                flag = false;
            }
            LektzUtils.setPrefBoolean(getActivity(), "onpausestate", flag);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // A small screen shows the name read in loadSettings, others the saved "bookname"
            // preference. Any exception, such as a null name, leaves the view unchanged.
            if (EpubReaderActivity.this.smallScreen) {
                bookNameView.setText(EpubReaderActivity.this.bookName.trim());
            } else {
                bookNameView.setText(LektzUtils.getPrefString(getActivity(),
                        "bookname", "").trim());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Opens a bookmark chosen in the contents dialog. In the same chapter the saved page is scaled
     * to the current page count and shown at once; in another chapter the values are stored and
     * applied by setPageCount after the chapter loads.
     */
    private class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
        private BookmarkEpubAdapter adapter;
        private AlertDialog dialog;

        public BookmarkItemClickListener(BookmarkEpubAdapter adapter,
                                         AlertDialog dialog) {
            this.adapter = adapter;
            this.dialog = dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            ReadingPosition rb = (ReadingPosition) this.adapter.getItem(position);
            EpubReaderActivity.this.bookmarkHelper = new BookmarkButtonHelper(getActivity(),
                    LektzUtils.getPrefString(getActivity(), "bookid", ""), EpubReaderActivity.this.chapterIndex);
            // Scaling example: page 4 saved from a 9-page layout, with the chapter now at 12
            // pages, gives 4 * 12 / 9 = 5.33, rounded up to 6. The double cast keeps the fraction.
            if (
                    EpubReaderActivity.this.chapterIndex
                            == rb.getChapter()
                    ) {
                // Same chapter: jump straight to the bookmarked page
                EpubReaderActivity.currentPage = (int) Math
                        .ceil((double) rb.getPage() * EpubReaderActivity.this.chapterPageCount / rb.getTotalPages());
                LektzUtils.setPrefInt(getActivity(), "bookmarkpagenumber", rb.getPage());
                LektzUtils.setPrefInt(getActivity(), "bookmarktotalpage", rb.getTotalPages());
                LektzUtils.setPrefBoolean(getActivity(),
                        "loadautolastpage", false);
                LektzUtils.setPrefBoolean(getActivity(),
                        "NoteClick", false);
                LektzUtils.setPrefBoolean(getActivity(),
                        "bookmarkClick", true);
                EpubReaderActivity.this.showPage(
                        EpubReaderActivity.currentPage);
            } else {
                // Other chapter: load it first, the page is restored afterwards
                EpubReaderActivity.this.pendingChapter = EpubReaderActivity.this.chapterIndex;
                // pendingChapter, set just above, keeps the chapter being left, which resetViews
                // compares with chapterIndex.
                EpubReaderActivity.this.chapterIndex = rb.getChapter();
                LektzUtils.setPrefInt(getActivity(), "bookmarkpagenumber", rb.getPage());
                LektzUtils.setPrefInt(getActivity(), "bookmarktotalpage", rb.getTotalPages());
                LektzUtils.setPrefBoolean(getActivity(),
                        "loadautolastpage", false);
                LektzUtils.setPrefBoolean(getActivity(),
                        "NoteClick", false);
                LektzUtils.setPrefBoolean(getActivity(),
                        "bookmarkClick", true);
                EpubReaderActivity.this.hasPendingLoad = true;
                EpubReaderActivity.this.bookmarkTotalPages = rb.getTotalPages();
                EpubReaderActivity.this.bookmarkPageNumber = rb.getPage();

                // setPageCount applies bookmarkPageNumber once this chapter has been measured.
                EpubReaderActivity.this.loadChapter();

            }

            this.dialog.dismiss();
        }
    }


    /**
     * Turns pages on horizontal flings, toggles the controls on taps and adjusts opacity in camera
     * mode. Its events come from dispatchTouchEvent.
     */
    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling clears the pending note text.
            LektzUtils.setPrefString(getActivity(), "addnotedetails", "");
            LektzUtils.setPrefString(getActivity(), "selectedaddnotedetails", "");
            if (!EpubReaderActivity.selectionMode && !EpubReaderActivity.this.isSeeking
                    && !EpubReaderActivity.this.drawerLayout.isDrawerOpen(EpubReaderActivity.this.drawerList)
                    && EpubReaderActivity.this.interactionEnabled) {
                // Flings of more than 100 px horizontally turn pages: right goes back and left
                // goes forward, swapped when "rtl_settings" is true. They are ignored during text
                // selection, while seeking, with the drawer open or while a chapter is loading.
                if (e2.getX() - e1.getX() > 100.0F) {
                    if (LektzUtils.getPrefBoolean(getActivity(), "playAudio", false)) {
                        LektzUtils.setPrefBoolean(getActivity(), "playAudio", false);
                        if (EpubReaderActivity.audioPlayer != null) {
                            EpubReaderActivity.audioPlayer.stop();
                            EpubReaderActivity.audioPlayer.reset();
                        }
                    }
                    if (LektzUtils.getPrefBoolean(getActivity(), "rtl_settings", false)) {
                        EpubReaderActivity.this.goToNextPage();
                    } else {
                        EpubReaderActivity.this.goToPreviousPage();
                    }
                } else if (e1.getX() - e2.getX() > 100.0F) {
                    if (LektzUtils.getPrefBoolean(getActivity(), "playAudio", false)) {
                        LektzUtils.setPrefBoolean(getActivity(), "playAudio", false);
                        if (EpubReaderActivity.audioPlayer != null) {
                            EpubReaderActivity.audioPlayer.stop();
                            EpubReaderActivity.audioPlayer.reset();
                        }
                    }
                    if (!LektzUtils.getPrefBoolean(getActivity(), "rtl_settings", false)) {
                        EpubReaderActivity.this.goToNextPage();
                    } else {
                        EpubReaderActivity.this.goToPreviousPage();
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // In camera mode an upward drag adds 4 to the opacity and a downward drag takes 4
            // away, down to 0.
            if (EpubReaderActivity.this.cameraActive) {
                Log.i("Rat", "Opacity");
                if (e1.getY() - e2.getY() > 0.5 && Math.abs(distanceY) > 0.5 && EpubReaderActivity.opacityLevel < 325) {
                    Log.i("Rat", "up");
                    EpubReaderActivity.opacityLevel += 4;
                    Log.i("Rat", "up" + EpubReaderActivity.opacityLevel);
                    EpubReaderActivity.this.setControlsAlpha(e1.getY(), EpubReaderActivity.opacityLevel);
                }
                if (e1.getY() - e2.getY() < 0.5 && Math.abs(distanceY) > 0.5) {
                    Log.e("Rat", "down");
                    if (EpubReaderActivity.opacityLevel > 0) {
                        EpubReaderActivity.opacityLevel -= 4;
                        Log.i("Rat", "down" + EpubReaderActivity.opacityLevel);
                        EpubReaderActivity.this.setControlsAlpha(e1.getY(), EpubReaderActivity.opacityLevel);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!EpubReaderActivity.this.ignoreNextTap) {
                // Taps below the top bar area toggle the reader controls
                if (LektzUtils.dpToPixels(getActivity(), 80) < e.getY()) {
                    // The 80 dp top band is excluded, so taps there do not toggle the controls.
                    if (EpubReaderActivity.this.controlsShown) {
                        EpubReaderActivity.this.controlsShown = false;
                        EpubReaderActivity.this.setControlsVisibility(View.INVISIBLE);
                    } else {
                        EpubReaderActivity.this.controlsShown = true;
                        EpubReaderActivity.this.setControlsVisibility(View.VISIBLE);
                    }
                }
            }
            // ignoreNextTap is reset after every tap, so it suppresses at most one toggle.
            EpubReaderActivity.this.ignoreNextTap = false;
            return super.onSingleTapConfirmed(e);
        }
    }


    /**
     * Counts one encrypted chapter: the file is read and decrypted off the main thread, then
     * loaded into preloadView, whose ReaderWebViewClient sends the count back. Orientation is
     * locked first when auto-rotate is on.
     */
    public class PagePreloadTask extends AsyncTask<Void, Void, Void> {
        File chapterFile;

        String chapterHtml = "";
        int pageIndex;

        public PagePreloadTask(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                File markupFile = new File(
                        EpubReaderActivity.chapterPaths[this.pageIndex]
                                .replace("\\", "/"));
                // A chapter file larger than 512 KiB (524288 bytes) sets pageCountDelay to 1000.
                if (markupFile.length() > 512L * 1024L) {
                    EpubReaderActivity.this.pageCountDelay = 1000;
                }

                // The file is opened from the URL-decoded path.
                this.chapterFile = new File(EpubReaderActivity.this
                        .decodeUrl(EpubReaderActivity.chapterPaths[this.pageIndex])
                        .replace("\\", "/"));

                FileInputStream is = new FileInputStream(chapterFile);
                AesDecryptor ad = new AesDecryptor();
                chapterHtml = ad.decrypt(getActivity(),
                        is, LektzUtils.getPrefString(getActivity(),
                                "aelid", "")
                                + "IceCreaM");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * htmlPrefix is the static style block last built by loadChapter or the count handler.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the chapter could not be read, chapterHtml stays empty.
            String html = EpubReaderActivity.htmlPrefix + this.chapterHtml;
            if (AppConfig.sdkVersion <= 18) {
                html = EpubReaderActivity.this.replaceAudioTags(html);
            }
            EpubReaderActivity.this.preloadView.loadDataWithBaseURL("file://"
                            + this.chapterFile.getParent() + "/", html, "text/html",
                    "UTF-8", null);
            // Advanced only after the load starts, so pageHandler message 2 moves on to the next
            // chapter.
            EpubReaderActivity.this.preloadIndex++;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (Settings.System.getInt(EpubReaderActivity.this.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                EpubReaderActivity.this.lockOrientation();
            }
        }
    }

    /**
     * Loads the current encrypted chapter into the main view. The background step decrypts it,
     * records its folder and empties the four media detail tables; onPostExecute loads it and, on
     * the first load with no saved ranges, starts counting with chapter 0 as loadChapter does.
     */
    public class BookLoadTask extends AsyncTask<Void, Void, Void> {
        File chapterFile;

        String chapterHtml = "";

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                File markupFile = new File(
                        EpubReaderActivity.chapterPaths[EpubReaderActivity.this.chapterIndex]
                                .replace("\\", "/"));
                if (markupFile.length() > 512L * 1024L) {
                    EpubReaderActivity.this.pageCountDelay = 1000;
                }
                this.chapterFile = new File(EpubReaderActivity.this
                        .decodeUrl(EpubReaderActivity.chapterPaths[EpubReaderActivity.this.chapterIndex])
                        .replace("\\", "/"));
                // The chapter folder is recorded before the page loads, for the media path checks.
                EpubReaderActivity.this.bookDir = this.chapterFile.getParent();

                FileInputStream is = new FileInputStream(chapterFile);
                AesDecryptor ad = new AesDecryptor();
                chapterHtml = ad.decrypt(getActivity(),
                        is, LektzUtils.getPrefString(getActivity(),
                                "aelid", "")
                                + "IceCreaM");

                EpubReaderActivity.this.clearTable("imagecontentdetails");
                EpubReaderActivity.this.clearTable("audiocontentdetails");
                EpubReaderActivity.this.clearTable("videocontentdetails");
                EpubReaderActivity.this.clearTable("videopathopsdetails");
                EpubReaderActivity.this.bookmarkCount = 0;
                EpubReaderActivity.this.mediaCount = 0;
                EpubReaderActivity.bookDirectory = chapterFile.getParent();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the chapter could not be read, chapterHtml stays empty.
            this.chapterHtml = this.chapterHtml.replace("<head>", "<head><script></script>");
            String html = EpubReaderActivity.htmlPrefix + this.chapterHtml;
            if (AppConfig.sdkVersion < 19) {
                html = EpubReaderActivity.this.replaceAudioTags(html);
            }

            EpubReaderActivity.this.webView.loadDataWithBaseURL(
                    "file://" + this.chapterFile.getParent() + "/", html,
                    "text/html", "UTF-8", null);
            if (!EpubReaderActivity.this.initialLoadDone) {
                if (EpubReaderActivity.chapterRanges.size() == 0) {
                    // No page ranges yet: start counting pages chapter by chapter in the preload view
                    LektzUtils.showToast(
                            getActivity(),
                            getResources().getString(
                                    minodex.UniversitasTerbuka.R.string.lockorientation));
                    EpubReaderActivity.this.skipPageCounting = false;
                    EpubReaderActivity.this.initialLoadDone = true;
                    EpubReaderActivity.this.preloadIndex = 0;
                    EpubReaderActivity.this.chapterPageCount = 0;
                    EpubReaderActivity.this.loadingBar.setVisibility(View.VISIBLE);
                    EpubReaderActivity.this.pageSeekBar.setVisibility(View.INVISIBLE);
                    EpubReaderActivity.this.loadingBar.setMax(EpubReaderActivity.chapterPaths.length);
                    EpubReaderActivity.this.pageIndicator.setVisibility(View.INVISIBLE);
                    File chapterFile = new File(
                            EpubReaderActivity.this.decodeUrl2(
                                    EpubReaderActivity.chapterPaths[EpubReaderActivity.this.preloadIndex]
                                            .replace("\\", "/")));
                    // The chapter is deciphered as PagePreloadTask does for the chapters after it.
                    String chapterHtml = "";
                    try {
                        // This decryption of chapter 0 runs on the main thread.
                        chapterHtml = new AesDecryptor().decrypt(getActivity(), new FileInputStream(chapterFile),
                                LektzUtils.getPrefString(getActivity(), "aelid", "") + "IceCreaM");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    chapterHtml = chapterHtml
                            .replace(
                                    "href=\"#",
                                    "href=\"" + chapterFile.getName() + "#");
                    html = EpubReaderActivity.htmlPrefix + chapterHtml;
                    if (AppConfig.sdkVersion < 19) {
                        html = EpubReaderActivity.this.replaceAudioTags(html);
                    }
                    EpubReaderActivity.this.preloadView.loadDataWithBaseURL(
                            "file://" + chapterFile.getParent() + "/",
                            html, "text/html", "UTF-8", null);


                    // The counting chain continues from here through pageHandler message 2.
                    EpubReaderActivity.this.preloadIndex++;


                } else {
                    EpubReaderActivity.this.skipPageCounting = true;
                    if (EpubReaderActivity.this.loadingBar.getVisibility() == View.INVISIBLE) {
                        EpubReaderActivity.this.pageIndicator.setVisibility(View.VISIBLE);
                        EpubReaderActivity.this.pageIndicator.setText(EpubReaderActivity.this.bookPage
                                + " "
                                + EpubReaderActivity.this.getResources().getString(
                                minodex.UniversitasTerbuka.R.string.of)
                                + " "
                                + EpubReaderActivity.this.bookPageCount);
                        EpubReaderActivity.this.pageSeekBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Receives preloadView's page counts as "Backgroundinterface". Its methods run on a WebView
     * background thread, so it hands view work to pageHandler.
     */
    final class JSInterfaceBackground {
        JSInterfaceBackground() {
        }

        @JavascriptInterface
        public void setPageCount(int count, int scrollWidth) {
            LektzUtils.logString("COUNT : " + count + " SCROLLWIDTH: " + scrollWidth);
            loadingBar.setProgress(EpubReaderActivity.this.preloadIndex);
            HashMap<String, Integer> range = new HashMap<String, Integer>();
            // Each chapter's range holds 1-based, inclusive global page numbers that continue from
            // the running total in bookPageCount. For example, with bookPageCount = 12 and count = 5
            // the range is 13 to 17 and bookPageCount becomes 17. A count of 0 or 1 still records a
            // one-page range, but a count of 0 does not advance the total.
            range.put("from", EpubReaderActivity.this.bookPageCount + 1);
            if (count > 1) {
                range.put("end", EpubReaderActivity.this.bookPageCount + count);
                Log.i("RAM", "START : " + (EpubReaderActivity.this.bookPageCount + 1) + " END : " + (EpubReaderActivity.this.bookPageCount + count));
            } else {
                range.put("end", EpubReaderActivity.this.bookPageCount + 1);
                Log.i("RAM", "START : " + (EpubReaderActivity.this.bookPageCount + 1) + " END : " + (EpubReaderActivity.this.bookPageCount + 1));
            }

            EpubReaderActivity.this.bookPageCount = EpubReaderActivity.this.bookPageCount + count;
            EpubReaderActivity.chapterRanges.add(range);
            // Message 2 loads the next chapter or finishes counting.
            EpubReaderActivity.this.pageHandler.sendEmptyMessage(2);
        }

        /**
         * Page from a horizontal offset: with a width of 1000 and a gap of 20, x = 2040 gives 2040
         * / 1020 + 1 = 3.
         */
        @JavascriptInterface
        public void setxy(int x) {
            EpubReaderActivity.currentPage = x / (EpubReaderActivity.this.webView.getWidth() + EpubReaderActivity.pageGap) + 1;
            if (currentPage <= 0) {
                currentPage = 1;
            }
        }
    }

    /**
     * Always acts on preloadView, whichever view finished loading, and reports its results
     * through window.Backgroundinterface.
     */
    private class ReaderWebViewClient extends WebViewClient {

        /**
         * Web links open in an outside browser; any other link is treated as a chapter link,
         * selected by goToChapter and reloaded by resetViews. Returning true keeps the WebView
         * from navigating itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("http") || url.startsWith("www"))
            {
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                goToChapter(url);
                resetViews();
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
        @Override
        public void onPageFinished(WebView view, String url) {

            // During counting, each finished chapter gets the theme colours and fonts 1 to 3
            // applied in preloadView so it paginates as it will be shown, then is laid out and
            // measured.
            if (!skipPageCounting) {
                skipPageCounting = false;
                if (!(url.startsWith("http") || url.startsWith("www"))) {
                    applyTextAlign(LektzUtils.getPrefString(EpubReaderActivity.this, "alignment", "default"));

                    String HTMLPrefs = LektzUtils.loadHtmlPrefs(EpubReaderActivity.this);
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0) == 1) {
                        backgroundView.setBackgroundColor(Color.parseColor("#EAE6DB"));
                    }
                    else if (LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0) == 1) {
                        ThemeApplier.applyColors(preloadView,"#000000","#eae6db");
                        backgroundView.setBackgroundColor(Color.parseColor("#EAE6DB"));
                    }
                    else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                        ThemeApplier.applyColors(preloadView,"#FFFFFF","#000000");
                        backgroundView.setBackgroundColor(Color.parseColor("#000000"));
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) != 0) {
                        if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0)==1) {
                            ThemeApplier themeApplier = new ThemeApplier();
                            themeApplier.applyTheme(EpubReaderActivity.this, preloadView,  "#000000","#eae6db",HTMLPrefs);
                        }
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyTheme(EpubReaderActivity.this, preloadView,  "#FFFFFF","#000000",HTMLPrefs);
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==1) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadView, "Arial",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadView,  "Courier New",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==3) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadView,  "Times New Roman",HTMLPrefs);
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==1) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadView, "Arial",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadView,  "Courier New",HTMLPrefs);
                    } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==3) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyFont(EpubReaderActivity.this, preloadView,  "Times New Roman",HTMLPrefs);
                    }



                    LektzUtils.logString("Web Width : " + preloadView.getWidth());

                    // Lay the chapter body out in columns one view wide, so each column is a page
                    final String js = "var d = document.getElementsByTagName('body')[0];" + "d.style['-webkit-column-gap'] = '" + EpubReaderActivity.pageGap + "px';" + "d.style['-webkit-column-width'] = '" + preloadView.getWidth() + "px';" + "d.style.height= '" + (preloadView.getHeight() - 30) + "px';" + "d.style['padding']='0px';" + "d.style['margin']='0px';" + "var h1Tag = document.getElementsByTagName('h1');" + "for(i=0; i<h1Tag.length; i++) {" + "h1Tag.style['padding']='0px';" + "h1Tag.style['margin']='0px';" + "}" + "var h2Tag = document.getElementsByTagName('h2');" + "for(i=0; i<h1Tag.length; i++) {" + "h2Tag.style['padding']='0px';" + "h2Tag.style['margin']='0px';" + "}";

                    preloadView.loadUrl("javascript:(function(){" + js + "})()");
                    // Report the page count back to the background interface after a delay
                    String jsPageCount = "function go(){var pageCount1= Math.ceil(document.documentElement.scrollWidth/" + (preloadView.getWidth()+20) + ");" + "window.Backgroundinterface.setPageCount(pageCount1,document.documentElement.scrollWidth);" + "}" + "setTimeout(go," + pageCountDelay + ");";
                    // Example: a scrollWidth of 5100 with a 1000 px view gives ceil(5100 / 1020) =
                    // 5 pages. The delay gives the layout time to settle before it is measured.
                    preloadView.loadUrl("javascript:(function(){" + jsPageCount + "})()");
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            else
            {
                // When not counting, only the seek bar, loading bar and label are refreshed from
                // the current totals.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageSeekBar.setMax(bookPageCount -1);
                        pageSeekBar.setProgress(bookPage -1);
                        loadingBar.setVisibility(View.INVISIBLE);
                        pageSeekBar.setVisibility(View.VISIBLE);

                        pageIndicator.setText(String.valueOf(bookPage) + " " + EpubReaderActivity.this.getResources().getString(R.string.of) + " " + String.valueOf(bookPageCount));

                    }
                });
            }
            super.onPageFinished(view, url);

        }
    }

    /**
     * Client of the main view. When a chapter finishes loading it injects the selection scripts,
     * applies alignment, theme and font, lays the body out in columns, schedules the page-count
     * report to interface.setPageCount, runs the search highlight script and, for chapters with
     * narration, injects the narration script.
     */
    private class CameraReaderWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("http") || url.startsWith("www"))
            {
                Intent intent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                goToChapter(url);
                resetViews();
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }
        @Override
        public void onPageFinished(WebView view, String url) {

            if (!(url.startsWith("http") || url.startsWith("www"))) {

                // Script elements are appended to the head for the page's selection and highlight
                // helpers.
                webView.loadUrl("javascript:{" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = 'file:///android_asset/jquery-3.2.1.min.js';" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);"
                        + "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = 'file:///android_asset/HighlightedString.js';" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);"
                        + "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = 'file:///android_asset/android.selection.js';" +
                        "document.getElementsByTagName('head').item(0).appendChild(script);"
                        +" };");
                applyTextAlign(LektzUtils.getPrefString(EpubReaderActivity.this, "alignment", "default"));

                String HTMLPrefs = LektzUtils.loadHtmlPrefs(EpubReaderActivity.this);
                // In camera mode the theme colours are skipped and the text is set to white
                // further down.
                if (!LektzUtils.getPrefBoolean(EpubReaderActivity.this, "cameramode",false)){
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) != 0) {
                        if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 1) {
                            ThemeApplier.applyColors(webView,"#000000","#eae6db");
                            backgroundView.setBackgroundColor(Color.parseColor("#EAE6DB"));
                        }else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                            ThemeApplier.applyColors(webView,"#FFFFFF","#000000");

                            backgroundView.setBackgroundColor(Color.parseColor("#000000"));
                        }
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) != 0) {
                        if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 1) {
                            ThemeApplier themeApplier = new ThemeApplier();
                            themeApplier.applyTheme(EpubReaderActivity.this, webView,  "#000000","#eae6db",HTMLPrefs);
                        }
                    }
                    if (LektzUtils.getPrefInt(EpubReaderActivity.this,"THEMES", 0) == 2) {
                        ThemeApplier themeApplier = new ThemeApplier();
                        themeApplier.applyTheme(EpubReaderActivity.this, webView,  "#FFFFFF","#000000",HTMLPrefs);
                    }
                }

                if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==1) {
                    ThemeApplier themeApplier = new ThemeApplier();
                    themeApplier.applyFont(EpubReaderActivity.this, webView, "Arial",HTMLPrefs);
                } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==2) {
                    ThemeApplier themeApplier = new ThemeApplier();
                    themeApplier.applyFont(EpubReaderActivity.this, webView,  "Courier New",HTMLPrefs);
                } else if (LektzUtils.getPrefInt(EpubReaderActivity.this,"FONT_STYLE", 0)==3) {
                    ThemeApplier themeApplier = new ThemeApplier();
                    themeApplier.applyFont(EpubReaderActivity.this, webView,  "Times New Roman",HTMLPrefs);
                }

                if(LektzUtils.getPrefBoolean(EpubReaderActivity.this,"cameramode",false)){
                    ThemeApplier.applyColors(webView,"#FFFFFF");
                }

                // Lay the chapter body out in columns one view wide, so each column is a page
                final String js = "var d = document.getElementsByTagName('body')[0];" + "d.style['-webkit-column-gap'] = '" + EpubReaderActivity.pageGap + "px';" + "d.style['-webkit-column-width'] = '" + webView.getWidth() + "px';" + "d.style.height= '" + (webView.getHeight() - 30) + "px';" + "d.style['padding']='0px';"
                        + "d.style['margin']='0px';" + "var h1Tag = document.getElementsByTagName('h1');" + "for(i=0; i<h1Tag.length; i++) {"
                        + "\t\th1Tag.style['padding']='0px';" + "\t\th1Tag.style['margin']='0px';" + "}" + "var h2Tag = document.getElementsByTagName('h2');" + "for(i=0; i<h1Tag.length; i++) {"
                        + "\t\th2Tag.style['padding']='0px';" + "\t\th2Tag.style['margin']='0px';" + "}";

                webView.loadUrl("javascript:(function(){" + js + "})()");

                // Report the page count back to the reader interface after a delay
                String jsPageCount = "function go(){var pageCount1= Math.ceil(document.documentElement.scrollWidth/" + (webView.getWidth()+20) + ");" + "window.interface.setPageCount(pageCount1,document.documentElement.scrollWidth,window.screenWidth,window.innerWidth);" + "}" + "setTimeout(go," + pageCountDelay + ");";
                webView.loadUrl("javascript:(function(){" + jsPageCount + "})()");
                pageViewHeight = webView.getHeight();
                pageViewWidth = webView.getWidth();
                String jsMethod;

                Log.i("Common.highFlag",AppConfig.fixedLayoutMode+"");

                // fixedLayoutMode is cleared after one use, so the file-specific highlight script
                // runs for one load only.
                if (AppConfig.fixedLayoutMode) {
                    AppConfig.fixedLayoutMode = false;
                    String fileName = AppConfig.currentFileName;
                    jsMethod =  SearchHighlightScripts.highlightScriptFor(fileName);
                } else {
                    jsMethod = SearchHighlightScripts.defaultScript();
                }
                webView.loadUrl("javascript:(function(){"+jsMethod+"})()");
                // Chapters whose id has a media overlay get the narration script and a reset play
                // button; the button stays hidden until setPlayVisible.
                if(AppConfig.mediaOverlays.containsKey(chapterIds[chapterIndex]))
                {
                    Log.i("onready","onready onpagefinish");
                    webView.loadUrl("javascript:{" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            "script.src = 'file:///android_asset/ael.js';" +
                            "document.getElementsByTagName('head').item(0).appendChild(script);"
                            +" };");
                    Log.i("onready","onready onpagefinish2");

                    playButton.setTag("play");
                    playButton.setImageResource(R.drawable.play_icon);

                }
                super.onPageFinished(view, url);
            }
            else
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The play button is hidden at each load until the new chapter reports that it has
            // narration.
            playButton.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Methods the main view's scripts call as window.interface. They run on a WebView background
     * thread, so view changes go through runOnUiThread or pageHandler.
     */
    final class JSInterface {
        /**
         * Resolves both paths canonically, which removes ".." parts, and accepts only bookDir
         * itself or a path under it. For bookDir /b/OEBPS, "/b/OEBPS/audio/a.mp3" passes, while
         * "/b/OEBPS/../x.mp3" resolves to /b/x.mp3 and fails. A null argument or an I/O error
         * gives false.
         */
        private boolean isWithinBookDir(String filePath) {
            if (bookDir == null || filePath == null) {
                return false;
            }
            try {
                String base = new File(bookDir.replace("\\", "/")).getCanonicalPath();
                String target = new File(filePath.replace("\\", "/")).getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return target.equals(base) || target.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Page of the anchor from its left edge x and anchorTop. With height 1030 (1000 usable),
         * top -2500, width 1000 and gap 20: top becomes 2500, noOfPages = ceil(2.5) = 3, reduced
         * to 2 since 2500 % 1000 > 0, and x = 4080 gives 4, less 2 is page 2. A top within one
         * page height gives x / 1020 + 1 instead.
         */
        @JavascriptInterface
        public void setxy(final int x) {
            double d = 0;
            int noOfPages = 0;
            boolean isFromTop = false;
            // A negative top from logRect is made positive and marks the anchor as measured from
            // the top. The absolute value is also written back to anchorTop.
            int top = anchorTop;
            if (top < 0) {
                top *= -1;
                anchorTop = top;
                isFromTop = true;
            }
            if (webView.getHeight() - 30 < top) {
                d = (double) top
                        / (double) (webView.getHeight() - 30);
                d = Math.ceil(d);
                noOfPages = (int) d;
            }

            if (((top % (webView.getHeight() - 30)) > 0)
                    && isFromTop) {
                noOfPages -= 1;

            }
            currentPage = x / (webView.getWidth() + pageGap);
            if (noOfPages > 0) {
                currentPage -= noOfPages;
            } else if (noOfPages == 0) {
                currentPage += 1;
            }
            if (currentPage <= 0) {
                currentPage = 1;
            }

            // Message 0 shows the computed page on the main thread.
            pageHandler.sendEmptyMessage(0);

        }

        /**
         * Called by the anchor script just before setxy, which reads the top stored here.
         */
        @JavascriptInterface
        public void logRect(int l, int t, int r, int b) {
            anchorTop = t;

        }

        /**
         * Tells page scripts whether narration is playing; false when no player exists.
         */
        @JavascriptInterface
        public boolean isOverlayPlaying() {
            boolean isplaying = false;
            if (narrationPlayer != null) {
                isplaying = narrationPlayer.isPlaying();

            }
            return isplaying;
        }

        /**
         * Opens an image named relative to the current chapter's folder in PinchZoomImageActivity;
         * names that resolve outside bookDir are ignored.
         */
        @JavascriptInterface
        public void openBookImage(String imageName) {

            String filePath = chapterPaths[chapterIndex];
            filePath = filePath.replace("\\", "/");
            File file = new File(filePath);
            filePath = file.getParent() + File.separator + imageName;
            if (!isWithinBookDir(filePath)) {
                return;
            }

            Intent i = new Intent(EpubReaderActivity.this,
                    PinchZoomImageActivity.class);
            i.putExtra("imageSRC", filePath);
            startActivity(i);


        }

        /**
         * Tapping an audio icon stops the clip if one is playing; otherwise it loads the named
         * file from the chapter folder, prepares it synchronously and starts it. Names resolving
         * outside bookDir are ignored.
         */
        @JavascriptInterface
        public void playLocalAduio(String audioName) {
            String filePath = chapterPaths[chapterIndex];
            filePath = filePath.replace("\\", "/");
            File file = new File(filePath);
            filePath = file.getParent() + File.separator + audioName;
            if (!isWithinBookDir(filePath)) {
                return;
            }

            try {

                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();


                } else {
                    audioPlayer.reset();
                    audioPlayer.setDataSource(filePath);
                    audioPlayer.prepare();
                    audioPlayer.start();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * A point at or beyond the view width lies on a later column, so the reader moves to the
         * next page on the UI thread.
         */
        @JavascriptInterface
        public void LogCord(int x, int y) {
            Log.i("xcord", x + "*_*" + y + "*_*" + webView.getWidth());
            if (x >= webView.getWidth()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        goToNextPage();
                    }
                });
            }

        }

        /**
         * Chapter images call this with their src; the popup opens on the UI thread.
         */
        @JavascriptInterface
        public void startVideo(final String fileName) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPopupImage(fileName);
                }
            });

        }

        /**
         * Called by the main view's count script after layout. It stores the chapter page count,
         * shows the view, picks the page (last page after a backward turn, clamped to the count,
         * rescaled after a settings change), paints stored highlights, then either jumps to a
         * pending anchor or shows currentPage, and finally applies a pending bookmark.
         */
        @JavascriptInterface
        public void setPageCount(int noOfPagesLoaded, int scrollWidth,
                                 int screenWidth, int innerWidth) {
            interactionEnabled = true;
            EpubReaderActivity.chapterScrollWidth = scrollWidth;
            chapterPageCount = noOfPagesLoaded;
            pageHandler.sendEmptyMessage(1);
            if (firstLayout) {
                firstLayout = false;
                EpubReaderActivity.currentPage = chapterPageCount;
            }
            // A page beyond the new count, such as page 9 when the chapter now has 7, is lowered
            // to the last page.
            if (chapterPageCount < EpubReaderActivity.currentPage) {
                EpubReaderActivity.currentPage = chapterPageCount;
            }

            if (pageRescalePending) {
                pageRescalePending = false;
                int page = 0;
                // No rescale is done when the earlier count is 0, which avoids dividing by zero.
                if (AppConfig.previousChapterPageCount > 0) {
                    // With pageSpan 1, 12 pages and previousChapterPageCount 4, this gives page 3.
                    double zm = pageSpan * chapterPageCount / AppConfig.previousChapterPageCount;
                    zm = Math.ceil(zm);
                    page = (int) zm;
                }
                // A scaled page of 0 or 1 leaves the clamped currentPage as it is.
                if (page > 1) {
                    EpubReaderActivity.currentPage = page;
                }
                // bookPage is then recomputed from the chapter's range in the same way as in
                // pageHandler message 2.
                if (chapterIndex < chapterRanges.size()) {
                    HashMap<String, Integer> map = chapterRanges
                            .get(chapterIndex);
                    int from = map.get("from");
                    int to = map.get("end");
                    if (from == to) {
                        bookPage = to;
                    } else if (chapterPageCount == EpubReaderActivity.currentPage) {
                        bookPage = to;
                    } else {
                        if (from < to) {
                            if (chapterPageCount > (to - from))
                                bookPage = from + page - 1;
                        }

                    }
                }
            }
            // Each stored highlight or note is repainted by range with its day or night class;
            // other styles and negative positions are skipped.
            if (chapterHighlights.size() > 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < chapterHighlights.size(); i++) {
                            Annotation annotation = chapterHighlights.get(i);
                            int start = annotation.getStartPos();
                            int end = annotation.getEndPos();
                            if ((start >= 0) && (end >= 0)) {
                                Log.i("onpagefinifsh", start + "***" + end);
                                String label;
                                if (annotation.getStyle() == Annotation.HighlightStyle.HIGHLIGHT) {
                                    int nightmode = LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0);
                                    if (nightmode == 2)
                                        label = Annotation.HighlightStyle.HIGHLIGHTNIGHT.getLabel();
                                    else
                                        label = Annotation.HighlightStyle.HIGHLIGHT.getLabel();
                                    webView.loadUrl("javascript:(function(){" + "setselectionrange(document.body,"
                                            + start + "," + end + ",'" + label + "');" + "})()");
                                } else if (annotation.getStyle() == Annotation.HighlightStyle.NOTE) {
                                    int nightmode = LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0);
                                    if (nightmode == 2)
                                        label = Annotation.HighlightStyle.NOTENIGHT.getLabel();
                                    else
                                        label = Annotation.HighlightStyle.NOTE.getLabel();
                                    webView.loadUrl("javascript:(function(){" + "setselectionrange(document.body,"
                                            + start + "," + end + ",'" + label + "');" + "})()");
                                }

                            }
                        }
                    }
                });
            }
            // The anchor script reads the element's box, reports its top through logRect and its
            // left edge through setxy, which turns them into a page; anchorId is then cleared.
            if (anchorId != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String webUrl = "function f(){var r = document.getElementById('"
                                + anchorId
                                + "').getBoundingClientRect();window.interface.logRect(r.left,r.top,r.right,r.bottom);return r.left; } window.interface.setxy(f());";
                        webView.loadUrl("javascript:(function(){" + webUrl + "})()");
                        anchorId = null;
                    }
                });
            } else {
                pageHandler.sendEmptyMessage(0);
            }

            if (hasPendingLoad) {
                // Rescales a saved page to the current page count: page 3 of 10 becomes 6 of 20.
                // bookmarkTotalPages must be nonzero here.
                double p = (double) bookmarkPageNumber * chapterPageCount / bookmarkTotalPages;
                p = Math.ceil(p);
                EpubReaderActivity.currentPage = (int) p;
                if (EpubReaderActivity.currentPage < 1) {
                    EpubReaderActivity.currentPage = 1;
                }
                // The shown page is also stored in "addnotepage".
                LektzUtils.setPrefInt(EpubReaderActivity.this, "addnotepage", EpubReaderActivity.currentPage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPage(EpubReaderActivity.currentPage);
                        hasPendingLoad = false;
                        notePageOffset = 0;
                        bookmarkPageNumber = 0;
                        bookmarkTotalPages = 0;
                    }
                });
            }

        }

        @JavascriptInterface
        public String onready() {
            // Returns an empty string when the current chapter id has no entry in mediaOverlays.
            // chapterIndex must be within chapterIds.
            overlayFileName = "";
            if (AppConfig.mediaOverlays.containsKey(chapterIds[chapterIndex])) {
                Log.i("onready", chapterIds[chapterIndex] + AppConfig.mediaOverlays.get(chapterIds[chapterIndex]));
                overlayFileName = AppConfig.mediaOverlays.get(chapterIds[chapterIndex]);
            }
            Log.i("onready", "onready" + overlayFileName);
            return overlayFileName;
        }

        /**
         * The page reports whether this chapter has narration; hasAudio records it for
         * setControlsVisibility.
         */
        @JavascriptInterface
        public void setPlayVisible(final boolean visible) {
            Log.i("play visible", "" + visible);
            hasAudio = visible;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("play on visible", "" + visible);
                    if (visible)
                        playButton.setVisibility(View.VISIBLE);
                    else
                        playButton.setVisibility(View.INVISIBLE);
                }
            });

        }

        /**
         * Sent when narration reaches the end of the chapter; releases the player and resets the
         * button.
         */
        @JavascriptInterface
        public void chapterCompleted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("chapterCompleted", "chapterCompleted");
                    stopNarration();
                }
            });

        }

        /**
         * State 0 shows the play icon and 1 the pause icon; other values leave the button
         * unchanged.
         */
        @JavascriptInterface
        public void changePlayState(final int state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    switch (state) {
                        case 0: // stop
                            playButton.setTag("play");
                            playButton.setImageResource(R.drawable.play_icon);
                            break;

                        case 1: // play
                            playButton.setTag("pause");
                            playButton.setImageResource(R.drawable.pause_icon);
                            break;
                    }
                }
            });
        }

        /**
         * A one-character result means the search found nothing; the search dialog is hidden in
         * either case.
         */
        @JavascriptInterface
        public void echoText(String text) {
            if (text.length() == 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(EpubReaderActivity.this);
                alert.setTitle("Message").setMessage("No text found").setPositiveButton(
                        getResources().getString(R.string.ok), null)
                        .show();
            }
            showProgress(false);
        }

        @JavascriptInterface
        public void mediaStartEnd(int start,int end){

            // Values are stored as given, with no unit conversion.
            audioStartMillis=start;
            audioStopMillis=end;

        }
        /**
         * Start and end arrive as seconds in text, so "12.5" becomes 12500 ms; text that is not a
         * number makes Float.parseFloat throw before anything plays. The clip path is taken
         * relative to bookDir and ignored when it resolves outside it; the timer in playAudio
         * pauses at audioStopMillis.
         */
        @JavascriptInterface
        public void mediaPath(String path, String start,String end){
            float gstart=Float.parseFloat(start);
            audioStartMillis= (int) (gstart*1000);
            float gend=Float.parseFloat(end);
            audioStopMillis= (int) (gend*1000);
            Log.i("JS mediaPath", start+"_*"+bookDir+ "/"+path);
            if (!isWithinBookDir(bookDir + "/" + path)) {
                return;
            }
            playAudio(bookDir + "/" + path,audioStartMillis);
        }


    }
}
