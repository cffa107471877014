package com.minodex.lektz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import minodex.UniversitasTerbuka.R;

import app.adapter.ReaderMenuAdapter;
import app.reader.task.BookSyncTask;
import app.model.Annotation;
import app.crypto.BookmarkButtonHelper;
import app.reader.task.BookmarkSyncTask;
import app.store.soap.FacebookShare;
import app.db.BookDatabaseHelper;
import app.crypto.NetworkState;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.TextFileReader;

import com.minodex.lektz.customviews.CameraPreview;
import com.minodex.lektz.search.TextHighlightActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.londatiga.android.Twitter;

public class EpubReaderActivity extends Activity {

    public class ContextHolder {
        ContextHolder(Context context) {

        }
    }

    public static int opacityLevel, pageCount;
    public static int marginLeft, marginTop, marginRight, marginBottom;
    public static int columnGap, audioStopSeconds;
    public static int fontSize;
    public static int pageGap = 20;
    /**
     * Pages are numbered from 1. These fields are static, so they are shared by every instance and
     * outlive the activity.
     */
    public static int currentPage = 1;
    public static int pageSpan = 1;
    public static boolean gestureBlocked;
    private static boolean exitAllowed;
    public static String htmlPrefix = "";
    public static String bookDirectory = "";
    public static String[] chapterPaths;
    private static String[] chapterIds;
    public static WebView activeWebView;

    private static ProgressDialog loadingDialog;
    private static MediaPlayer audioPlayer;
    public static ArrayList<Annotation> chapterList = new ArrayList<>();
    public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<>();

    public int invPages;
    private boolean hasSelection;
    public int bookmarkPage;
    private boolean interactionEnabled;
    public int bookmarkPage2;
    private boolean bookNameFromIntent, fromSplash;
    public String bookDir;
    private String bookFileName;
    private String bookId;
    private String bookName;
    private String anchorId;
    public WebView webView, preloadView;

    private View backgroundView, bottomBar;
    private View menuLayout, controlsLayout;
    private ImageView closeButton, menuButton;
    public int totalPages;
    private ImageView playButton;

    private TextView bookNameView, pageIndicator, chapterLabel, chapterTitleLabel;
    private int bookmarkCount;
    private ImageButton bookmarkButton;
    private int fontStyle;
    private ProgressBar loadingBar;
    private SeekBar pageSeekBar;
    private Camera camera;
    private int lastPage;
    private CameraPreview cameraPreview;
    private ExpandableListView drawerList;
    private RelativeLayout readerLayout, navLayout;
    private RelativeLayout bottomLayout;
    private FrameLayout cameraContainer;
    private DrawerLayout drawerLayout;
    private ProgressBar loadingBar2;
    private ProgressDialog loadingDialog2;
    private Animation fadeAnimation;
    private boolean hasAudio;
    private Timer autoScrollTimer;
    private GestureDetector gestureDetector;
    private BookmarkButtonHelper bookLoader;
    private boolean inverted;

    private ReaderMenuAdapter menuAdapter;
    private boolean isDragging;
    public boolean hasPendingLoad;
    public int chapterIndex = 0, preloadIndex = 0, totalPages2 = 0;

    /**
     * -1 marks no selection and no pending chapter. autoFlipDelay is in milliseconds if it is used
     * as a timer delay.
     */
    private int selectedIndex = -1, pendingChapter = -1, autoFlipDelay = 1000, currentPage2 = 1;

    // Remember some things for zooming
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int touchMode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1f;

    private float brightness;
    private boolean drawerOpen, cameraActive, isFullscreen, firstLayout, isNightTheme, isPaginating, bookVisible;
    private String orientation;
    private ArrayList<Annotation> bookmarks;
    private ArrayList<Annotation> highlights;
    private ArrayList<String> annotations;
    private ArrayList<String> pageTitles;
    private ArrayList<String> bookmarkUrls;
    private HashMap<String, String> stringMap;
    private MediaPlayer audioPlayer2;
    private Handler pageHandler;

    public EpubReaderActivity() {
        new PointF();
        // Default brightness level before any user change.
        brightness = 0.3F;
        drawerOpen = true;
        cameraActive = false;
        isFullscreen = false;
        firstLayout = false;
        isNightTheme = false;
        isPaginating = false;
        bookVisible = true;
        orientation = null;
        bookmarks = new ArrayList<>();
        highlights = new ArrayList<>();
        annotations = new ArrayList<>();
        pageTitles = new ArrayList<>();
        new ArrayList<>();
        bookmarkUrls = new ArrayList<>();
        stringMap = new HashMap<>();
        audioPlayer2 = null;
        // 0 refreshes the page label, 1 shows the reader, 2 lays out the next chapter or finishes counting pages
        pageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                int what = message.what;
                if (what == 0) {
                    showPage(currentPage);
                    // The label is written only after the loading bar is hidden, which happens
                    // when page counting ends.
                    if (loadingBar.getVisibility() == View.INVISIBLE) {
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.setText(currentPage2 + " "
                                + getResources().getString(R.string.of) + " " + totalPages2);
                    }
                } else if (what == 1) {
                    webView.setVisibility(View.VISIBLE);
                    loadingBar2.setVisibility(View.INVISIBLE);
                } else if (what == 2) {
                    // Chapters are loaded one at a time into preloadView, one per message,
                    // advancing preloadIndex. Once every path is loaded, the else branch finalises
                    // the page counts.
                    if (preloadIndex < chapterPaths.length) {
                        if (LektzUtils.getPrefString(getActivity(), "aelid", "").length() > 0) {
                            new PagePreloadTask(preloadIndex).execute();
                        } else {
                            // The screen is held in its current orientation while pages are
                            // counted only when auto-rotate is on. Line 272 releases it under the
                            // same condition, but the toast there always shows.
                            if (Settings.System.getInt(getContentResolver(),
                                    "accelerometer_rotation", 0) == 1) {
                                toggleOrientation();
                            }
                            String fontSettings;
                            if (LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) == 4) {
                                // FONT_STYLE 4 and 5 swap in a bundled font and force it on text
                                // elements. Any other value keeps the book's own fonts and zeroes
                                // margins.
                                fontSettings = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"
                                        + "img { max-width: 100%; max-height: 100%; }"
                                        + "ol {list-style-position: inside;}"
                                        + "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; padding: 0px !important; }"
                                        + "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\") }"
                                        + "body,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { font-family: MyFont !important; }"
                                        + "ol {list-style-position: inside !important;}"
                                        + ".kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}"
                                        + "p { text-indent: 0px !important; } </style>";
                            } else if (LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) == 5) {
                                fontSettings = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"
                                        + "img { max-width: 100%; max-height: 100%; }"
                                        + "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; padding: 0px !important; }"
                                        + "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/AUDPRI-N.ttf\") }"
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
                            // Stored statically, so the prefix chosen here applies to later
                            // chapter loads too.
                            htmlPrefix = fontSettings;
                            LektzUtils
                                    .logString(chapterPaths[preloadIndex]);
                            File htmlFile = new File(
                                    decodeUrl2(chapterPaths[preloadIndex].replace("\\", "/")));
                            // In-page anchors are rewritten to "file#id", so they resolve against
                            // the chapter file rather than the directory given as the base URL
                            // below.
                            String htmlContent = new TextFileReader()
                                    .readFile(chapterPaths[preloadIndex]
                                            .replace("\\", "/")).replace("href=\"#",
                                            "href=\"" + htmlFile.getName() + "#");

                            String fullHtml = htmlPrefix + htmlContent;
                            // Only a bare "<body>" tag is matched, so a body tag that carries
                            // attributes does not get the font size or the horizontal writing
                            // mode.
                            String processedHtml = replaceAudioTags(fullHtml)
                                    .replaceAll(
                                            "<body>",
                                            "<body style=\"font-size:" + fontSize
                                                    + "px; -webkit-writing-mode: horizontal-tb; -epub-writing-mode: horizontal-tb\">");
                            // The base URL is the chapter's folder with a trailing slash, so
                            // relative image and stylesheet paths inside the chapter resolve.
                            preloadView.loadDataWithBaseURL(
                                    "file://" + htmlFile.getParent() + "/", processedHtml,
                                    "text/html", "UTF-8", null);
                            preloadIndex++;
                        }
                    } else {
                        // Map the page within the current chapter onto the page number across the
                        // whole book, using the chapter's "from" and "end" entries. For example,
                        // with from=10, end=14, totalPages=6 and currentPage=3, the book page is
                        // 10 + 3 - 1 = 12. The last page of a chapter, or a chapter where from
                        // equals end, always maps to end. If neither case applies, currentPage2
                        // keeps its old value.
                        if (chapterIndex < chapterRanges.size()) {
                            HashMap<String, Integer> range = chapterRanges.get(chapterIndex);
                            int from = range.get("from");
                            int end = range.get("end");
                            if (from != end) {
                                int pagesInChapter = totalPages;
                                int page = currentPage;
                                if (pagesInChapter != page) {
                                    // Remaps only when the range runs forward and the chapter has
                                    // more pages than the range spans.
                                    if (from < end && pagesInChapter > end - from) {
                                        currentPage2 = from + page - 1;
                                    }
                                } else {
                                    currentPage2 = end;
                                }
                            } else {
                                currentPage2 = end;
                            }
                        }
                        if (Settings.System.getInt(getContentResolver(),
                                "accelerometer_rotation", 0) == 1) {
                            unlockOrientation();
                        }
                        LektzUtils.showToast(getActivity(),
                                getResources().getString(R.string.unlockorientation));
                        saveTotalPageCounts();
                        isPaginating = false;
                        // The seek bar counts from zero and pages from one. A 120-page book gives
                        // max 119, and page 1 sits at progress 0.
                        pageSeekBar.setMax(totalPages2 - 1);
                        loadingBar.setVisibility(View.INVISIBLE);
                        pageSeekBar.setVisibility(View.VISIBLE);
                        pageIndicator.setVisibility(View.VISIBLE);
                        pageIndicator.setText(currentPage2 + " "
                                + getResources().getString(R.string.of) + " " + totalPages2);
                        pageSeekBar.setProgress(currentPage2 - 1);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Fixes the screen to the orientation it is in now, so a rotation cannot change the layout
     * while pages are being counted.
     */
    private void toggleOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    private void applyTheme() {
        boolean isLargeScreen = AppConfig.isLargeScreen(getActivity());
        getActivity();
        if (isLargeScreen) {
            if (LektzUtils.getPrefInt(getActivity(), "READER_STYLE", 1) == 1) {

                LektzUtils.setPrefInt(getActivity(),
                        "READER_STYLE", 1);

                String bookLang = LektzUtils.getPrefString(
                        getActivity(), "bookLang", "en");

                // Arabic and Hebrew books get the right-to-left background, and the rtl_settings
                // flag is rewritten every time the theme is applied.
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
            // THEMES 0, 1 and 2 select white, sepia-like and black. Any other value leaves the
            // drawer background unchanged.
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

    @SuppressLint("SimpleDateFormat")
    private void saveReadingProgress() {
        // Opens version 3 of the "AELLektz" database on every save.
        SQLiteDatabase db = new BookDatabaseHelper(getActivity(),
                "AELLektz", null, 3).getWritableDatabase();
        try {
            // Progress is the number of chapters done plus the fraction of the current one. For
            // example, chapter index 2 at page 5 of 10 in an 8-chapter book gives 2.5 / 8 * 100 =
            // 31.25, rounded to 31, shown as "31.00% Read on ...". Because the division is done in
            // float, totalPages of 0 gives Infinity or NaN rather than an exception.
            float overallProgress = (float) currentPage / totalPages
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

            // Update first, then insert if no row matched, keeping one row per book and
            // orientation.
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

            // Declining the server sync closes the reader.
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
                            // The book contents load on either answer, so the book opens whether
                            // or not syncing is chosen.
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

    private void shareOnFacebook() {

        if (new NetworkState(getActivity()).isOnline()) {
            float progress = (float) currentPage / totalPages + chapterIndex;
            // The rounded value is held as a float, so the message reads e.g. "31.0%".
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
        // Works on the static activeWebView, so that field must already point at the visible page.
        new TextHighlightActivity(getActivity(), activeWebView);
    }

    private void shareOnTwitter() {
        Context context = getApplicationContext();
        NetworkState networkState = new NetworkState(context);
        float progress = (float) currentPage / totalPages + chapterIndex;
        // This percentage is not rounded, so it prints with full float digits, e.g. "31.25%".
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

    private void stopAudio() {
        // Stops only while playing. The player itself stays allocated.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
    }

    /**
     * Hands orientation back to the sensor after it was fixed during page counting.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void setControlsAlpha(float alpha, int position) {

        controlsLayout = (View) findViewById(R.id.controls_layout);
        // Drawable alpha runs from 0, fully clear, to 255, opaque, and the value comes from
        // position.
        controlsLayout.getBackground().setAlpha(position);
    }

    /**
     * Stores the midpoint of the first two touch points, used as the pinch-zoom centre. Touches at
     * (100,200) and (300,400) give (200,300). The event must hold at least two pointers.
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
