package com.minodex.lektz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.adapter.BookmarkEpubAdapter;
import app.crypto.AesDecryptor;
import app.crypto.BookmarkButtonHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.TextFileReader;
import app.model.ReadingPosition;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class EpubReaderActivity extends Activity {
    public static int opacityLevel;
    public static int pageGap = 20;
    /**
     * The current page is 1-based and is never set below 1 by setxy.
     */
    public static int currentPage = 1;
    public static boolean selectionMode;
    public static String htmlPrefix = "";
    public static String bookDirectory = "";
    public static String[] chapterPaths;
    private static MediaPlayer audioPlayer;
    /**
     * Holds one map per counted chapter, in order, with "from" and "end" global page numbers.
     */
    public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<>();
    public int bookmarkPage;
    private boolean swipeEnabled;
    public int bookmarkPage2;
    private boolean bookNameFromIntent;
    public String bookDir;
    private String bookName;
    public WebView webView;
    public WebView preloadView;
    public int chapterPageCount;
    private TextView bookNameView;
    private TextView pageIndicator;
    private TextView infoView;
    private int bookmarkCount;
    private ImageButton actionButton;
    private int mediaCount;
    private ProgressBar loadingBar;
    private SeekBar pageSeekBar;
    private ExpandableListView drawerList;
    private DrawerLayout drawerLayout;
    private BookmarkButtonHelper bookLoader;
    private boolean isDragging;
    public boolean hasPendingLoad;
    public int chapterIndex = 0;
    public int preloadIndex = 0;
    public int pageCount2 = 0;
    private int lastIndex = -1;
    private int pendingChapter = -1;
    private int autoFlipDelay = 1000;
    private int currentPage2 = 1;
    private boolean controlsVisible;
    private boolean opacityMode;
    private boolean tapConsumed;
    private boolean swipeBlocked;
    private boolean initialLoadDone;
    private HashMap<String, String> stringMap;
    private MediaPlayer mediaPlayer;
    private Handler pageHandler;

    @Override
    protected void onPause() {
        super.onPause();
        saveReadingProgress();
        // When audio was playing, it is paused, and "onpausestate" records whether it had been
        // playing.
        MediaPlayer player = audioPlayer;
        if (player != null) {
            boolean flag;
            if (player.isPlaying()) {
                audioPlayer.pause();
                flag = true;
            } else {
                flag = false;
            }
            LektzUtils.setPrefBoolean(getReaderActivity(), "onpausestate", flag);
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
            // The name from the intent takes priority over the saved "bookname" preference. Any
            // exception, such as a null name, leaves the view unchanged.
            if (EpubReaderActivity.this.bookNameFromIntent) {
                bookNameView.setText(EpubReaderActivity.this.bookName.trim());
            } else {
                bookNameView.setText(LektzUtils.getPrefString(getReaderActivity(),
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


    public class ContextHolder {

        ContextHolder(Context context) {

        }
    }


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
            Object bookmarkedPages = BookmarkButtonHelper.bookmarkedPages;
            EpubReaderActivity.this.bookLoader = new BookmarkButtonHelper(getReaderActivity(),
                    LektzUtils.getPrefString(getReaderActivity(), "bookid", ""), EpubReaderActivity.this.chapterIndex);
            if (
                    EpubReaderActivity.this.chapterIndex
                            == rb.getOffset()
                    ) {
                // Same chapter: jump straight to the bookmarked page
                EpubReaderActivity.currentPage = (int) Math
                        .ceil(rb.getChapterIndex() * EpubReaderActivity.this.chapterPageCount / rb.getPageNumber());
                LektzUtils.setPrefInt(getReaderActivity(), "bookmarkpagenumber", rb.getChapterIndex());
                LektzUtils.setPrefInt(getReaderActivity(), "bookmarktotalpage", rb.getPageNumber());
                LektzUtils.setPrefBoolean(getReaderActivity(),
                        "loadautolastpage", false);
                LektzUtils.setPrefBoolean(getReaderActivity(),
                        "NoteClick", false);
                LektzUtils.setPrefBoolean(getReaderActivity(),
                        "bookmarkClick", true);
                EpubReaderActivity.this.goToPage(
                        EpubReaderActivity.currentPage);
            } else {
                // Other chapter: load it first, the page is restored afterwards
                EpubReaderActivity.this.pendingChapter = EpubReaderActivity.this.chapterIndex;
                EpubReaderActivity.this.chapterIndex = rb.getOffset();
                LektzUtils.setPrefInt(getReaderActivity(), "bookmarkpagenumber", rb.getChapterIndex());
                LektzUtils.setPrefInt(getReaderActivity(), "bookmarktotalpage", rb.getPageNumber());
                LektzUtils.setPrefBoolean(getReaderActivity(),
                        "loadautolastpage", false);
                LektzUtils.setPrefBoolean(getReaderActivity(),
                        "NoteClick", false);
                LektzUtils.setPrefBoolean(getReaderActivity(),
                        "bookmarkClick", true);
                // This flag marks that the next chapter load must also apply the stored bookmark
                // page.
                EpubReaderActivity.this.hasPendingLoad = true;
                EpubReaderActivity.this.bookmarkPage = rb.getPageNumber();
                EpubReaderActivity.this.bookmarkPage2 = rb.getChapterIndex();

                EpubReaderActivity.this.loadChapter();

            }

            this.dialog.dismiss();
        }
    }


    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LektzUtils.setPrefString(getReaderActivity(), "addnotedetails", "");
            LektzUtils.setPrefString(getReaderActivity(), "selectedaddnotedetails", "");
            // Page swipes are ignored while text is selected, while swipes are blocked, while the
            // drawer is open, or when swiping is disabled.
            if (!EpubReaderActivity.selectionMode && !EpubReaderActivity.this.swipeBlocked
                    && !EpubReaderActivity.this.drawerLayout.isDrawerOpen(EpubReaderActivity.this.drawerList)
                    && EpubReaderActivity.this.swipeEnabled) {
                // A swipe must cover more than 100 px horizontally. Shorter flings do nothing
                // here.
                if (e2.getX() - e1.getX() > 100.0F) {
                    // Turning the page stops any playing audio and clears the "playAudio" flag.
                    if (LektzUtils.getPrefBoolean(getReaderActivity(), "playAudio", false)) {
                        LektzUtils.setPrefBoolean(getReaderActivity(), "playAudio", false);
                        if (EpubReaderActivity.audioPlayer != null) {
                            EpubReaderActivity.audioPlayer.stop();
                            EpubReaderActivity.audioPlayer.reset();
                        }
                    }
                    // With right-to-left set, a rightward swipe goes forward instead of back.
                    if (LektzUtils.getPrefBoolean(getReaderActivity(), "rtl_settings", false)) {
                        EpubReaderActivity.this.nextPage();
                    } else {
                        EpubReaderActivity.this.previousPage();
                    }
                } else if (e1.getX() - e2.getX() > 100.0F) {
                    if (LektzUtils.getPrefBoolean(getReaderActivity(), "playAudio", false)) {
                        LektzUtils.setPrefBoolean(getReaderActivity(), "playAudio", false);
                        if (EpubReaderActivity.audioPlayer != null) {
                            EpubReaderActivity.audioPlayer.stop();
                            EpubReaderActivity.audioPlayer.reset();
                        }
                    }
                    if (!LektzUtils.getPrefBoolean(getReaderActivity(), "rtl_settings", false)) {
                        EpubReaderActivity.this.nextPage();
                    } else {
                        EpubReaderActivity.this.previousPage();
                    }
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (EpubReaderActivity.this.opacityMode) {
                Log.i("Rat", "Opacity");
                // Each move step changes opacityLevel by 4. Upward moves stop once it reaches 325
                // or more, so the highest value is 328 (324 + 4).
                if (e1.getY() - e2.getY() > 0.5 && Math.abs(distanceY) > 0.5 && EpubReaderActivity.opacityLevel < 325) {
                    Log.i("Rat", "up");
                    EpubReaderActivity.opacityLevel += 4;
                    Log.i("Rat", "up" + EpubReaderActivity.opacityLevel);
                    EpubReaderActivity.this.applyOpacity(e1.getY(), EpubReaderActivity.opacityLevel);
                }
                // A downward or zero move lowers the level, but only while it is above 0.
                if (e1.getY() - e2.getY() < 0.5 && Math.abs(distanceY) > 0.5) {
                    Log.e("Rat", "down");
                    if (EpubReaderActivity.opacityLevel > 0) {
                        EpubReaderActivity.opacityLevel -= 4;
                        Log.i("Rat", "down" + EpubReaderActivity.opacityLevel);
                        EpubReaderActivity.this.applyOpacity(e1.getY(), EpubReaderActivity.opacityLevel);
                    }
                }
            }
            // Scrolls are always reported as consumed.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!EpubReaderActivity.this.tapConsumed) {
                // Taps below the top bar area toggle the reader controls
                if (LektzUtils.dpToPixels(getReaderActivity(), 80) < e.getY()) {
                    if (EpubReaderActivity.this.controlsVisible) {
                        EpubReaderActivity.this.controlsVisible = false;
                        EpubReaderActivity.this.setControlsVisibility(4);
                    } else {
                        EpubReaderActivity.this.controlsVisible = true;
                        EpubReaderActivity.this.setControlsVisibility(0);
                    }
                }
            }
            // tapConsumed is reset after every tap, so it suppresses at most one toggle.
            EpubReaderActivity.this.tapConsumed = false;
            return super.onSingleTapConfirmed(e);
        }
    }


    public class PagePreloadTask extends AsyncTask<Void, Void, Void> {
        File chapterFile;

        String chapterHtml;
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
                // A chapter file larger than 512 KiB (524288 bytes) sets autoFlipDelay to 1000.
                if (markupFile.length() > 512L * 1024L) {
                    EpubReaderActivity.this.autoFlipDelay = 1000;
                }

                this.chapterFile = new File(EpubReaderActivity.this
                        .decodeUrl(EpubReaderActivity.chapterPaths[this.pageIndex])
                        .replace("\\", "/"));

                FileInputStream is = new FileInputStream(chapterFile);
                AesDecryptor ad = new AesDecryptor();
                chapterHtml = ad.decrypt(getReaderActivity(),
                        is, LektzUtils.getPrefString(getReaderActivity(),
                                "aelid", "")
                                + "IceCreaM");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If doInBackground failed, chapterHtml is null and the text "null" is appended.
            // chapterFile may also be null, which makes getParent throw.
            String html = EpubReaderActivity.htmlPrefix + this.chapterHtml;
            // Versions up to 18 get their audio tags rewritten, the same cut-off as the "< 19"
            // checks elsewhere.
            if (AppConfig.sdkVersion <= 18) {
                html = EpubReaderActivity.this.replaceAudioTags(html);
            }
            EpubReaderActivity.this.preloadView.loadDataWithBaseURL("file://"
                            + this.chapterFile.getParent() + "/", html, "text/html",
                    "UTF-8", null);
            int i = EpubReaderActivity.this.preloadIndex;
            EpubReaderActivity.this.preloadIndex = i + 1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This step runs only when system auto-rotate is on (value 1). Rotation would change
            // the page layout during a preload.
            if (Settings.System.getInt(EpubReaderActivity.this.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                EpubReaderActivity.this.toggleOrientation();
            }
        }
    }

    public class BookLoadTask extends AsyncTask<Void, Void, Void> {
        File chapterFile;

        String chapterHtml;

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                File markupFile = new File(
                        EpubReaderActivity.chapterPaths[EpubReaderActivity.this.chapterIndex]
                                .replace("\\", "/"));
                if (markupFile.length() > 512L * 1024L) {
                    EpubReaderActivity.this.autoFlipDelay = 1000;
                }
                this.chapterFile = new File(EpubReaderActivity.this
                        .decodeUrl(EpubReaderActivity.chapterPaths[EpubReaderActivity.this.chapterIndex])
                        .replace("\\", "/"));
                // Both bookDir and the static bookDirectory point at the loaded chapter's folder
                // for later lookups.
                EpubReaderActivity.this.bookDir = this.chapterFile.getParent();

                FileInputStream is = new FileInputStream(chapterFile);
                AesDecryptor ad = new AesDecryptor();
                chapterHtml = ad.decrypt(getReaderActivity(),
                        is, LektzUtils.getPrefString(getReaderActivity(),
                                "aelid", "")
                                + "IceCreaM");

                // Per-chapter media tables and counters are cleared before the new chapter is
                // parsed, so entries from the previous chapter do not carry over.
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
            // If decryption failed, chapterHtml is null and this call throws.
            this.chapterHtml = this.chapterHtml.replace("<head>", "<head><script></script>");
            String html = EpubReaderActivity.htmlPrefix + this.chapterHtml;
            if (AppConfig.sdkVersion < 19) {
                html = EpubReaderActivity.this.replaceAudioTags(html);
            }

            // The base URL is the chapter's own folder, so relative images, styles and audio
            // resolve next to the chapter file.
            EpubReaderActivity.this.webView.loadDataWithBaseURL(
                    "file://" + this.chapterFile.getParent() + "/", html,
                    "text/html", "UTF-8", null);
            if (!EpubReaderActivity.this.initialLoadDone) {
                // An empty chapterRanges means no page counts exist yet. The first load therefore
                // starts the counting pass, which feeds preloadView one chapter at a time and
                // shows loadingBar instead of the seek bar.
                if (EpubReaderActivity.chapterRanges.size() == 0) {
                    // No page ranges yet: start counting pages chapter by chapter in the preload view
                    LektzUtils.showToast(
                            getReaderActivity(),
                            getResources().getString(
                                    minodex.UniversitasTerbuka.R.string.lockorientation));
                    EpubReaderActivity.this.isDragging = false;
                    EpubReaderActivity.this.initialLoadDone = true;
                    EpubReaderActivity.this.preloadIndex = 0;
                    EpubReaderActivity.this.chapterPageCount = 0;
                    EpubReaderActivity.this.loadingBar.setVisibility(View.VISIBLE);
                    EpubReaderActivity.this.pageSeekBar.setVisibility(View.INVISIBLE);
                    // The bar's maximum is the chapter count. setPageCount advances it using
                    // preloadIndex.
                    EpubReaderActivity.this.loadingBar.setMax(EpubReaderActivity.chapterPaths.length);
                    EpubReaderActivity.this.pageIndicator.setVisibility(View.INVISIBLE);
                    File chapterFile = new File(
                            EpubReaderActivity.this.resolvePath(
                                    EpubReaderActivity.chapterPaths[EpubReaderActivity.this.preloadIndex]
                                            .replace("\\", "/")));
                    // In-page anchors are prefixed with the file name. Otherwise "#id" would
                    // resolve against the directory base URL rather than this chapter.
                    String chapterHtml = new TextFileReader()
                            .readFile(
                                    EpubReaderActivity.chapterPaths[EpubReaderActivity.this.preloadIndex]
                                            .replace("\\", "/"))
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


                    // preloadIndex is advanced only after the load is queued, so it names the next
                    // chapter to count.
                    int i = EpubReaderActivity.this.preloadIndex;
                    EpubReaderActivity.this.preloadIndex = i + 1;


                } else {
                    EpubReaderActivity.this.isDragging = true;
                    // A hidden loadingBar means counting has finished, so only then are the page
                    // indicator and seek bar shown.
                    if (EpubReaderActivity.this.loadingBar.getVisibility() == View.INVISIBLE) {
                        EpubReaderActivity.this.pageIndicator.setVisibility(View.VISIBLE);
                        EpubReaderActivity.this.pageIndicator.setText(EpubReaderActivity.this.currentPage2
                                + " "
                                + EpubReaderActivity.this.getResources().getString(
                                minodex.UniversitasTerbuka.R.string.of)
                                + " "
                                + EpubReaderActivity.this.pageCount2);
                        EpubReaderActivity.this.pageSeekBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    final class JSInterfaceBackground {
        JSInterfaceBackground() {
        }

        /**
         * The page-counting pass calls this once per chapter loaded into preloadView. It runs on
         * the JavaScript bridge thread, not the UI thread.
         */
        @JavascriptInterface
        public void setPageCount(int count, int arg2) {
            LektzUtils.logString("COUNT : " + count + " SCROLLWIDTH: " + arg2);
            loadingBar.setProgress(EpubReaderActivity.this.preloadIndex);
            HashMap<String, Integer> range = new HashMap<String, Integer>();
            // Each chapter's range holds 1-based, inclusive global page numbers that continue from
            // the running total in pageCount2. For example, with pageCount2 = 12 and count = 5 the
            // range is 13 to 17 and pageCount2 becomes 17. A count of 0 or 1 still records a
            // one-page range, but a count of 0 does not advance the total.
            range.put("from", EpubReaderActivity.this.pageCount2 + 1);
            if (count > 1) {
                range.put("end", EpubReaderActivity.this.pageCount2 + count);
                Log.i("RAM", "START : " + (EpubReaderActivity.this.pageCount2 + 1) + " END : " + (EpubReaderActivity.this.pageCount2 + count));
            } else {
                range.put("end", EpubReaderActivity.this.pageCount2 + 1);
                Log.i("RAM", "START : " + (EpubReaderActivity.this.pageCount2 + 1) + " END : " + (EpubReaderActivity.this.pageCount2 + 1));
            }

            EpubReaderActivity.this.pageCount2 = EpubReaderActivity.this.pageCount2 + count;
            EpubReaderActivity.chapterRanges.add(range);
            // Message 2 is posted so the follow-up work runs on pageHandler's thread rather than
            // on the bridge thread that calls this method.
            EpubReaderActivity.this.pageHandler.sendEmptyMessage(2);
        }

        @JavascriptInterface
        public void setxy(int width) {
            // Turns a horizontal scroll offset into a 1-based page, where one page is the WebView
            // width plus pageGap. For example, an offset of 2040 with a width of 1000 gives 2040 /
            // 1020 + 1 = 3.
            EpubReaderActivity.currentPage = width / (EpubReaderActivity.this.webView.getWidth() + EpubReaderActivity.pageGap) + 1;
            // An offset more negative than one page would give 0 or less, so the page is clamped
            // to 1.
            if (currentPage <= 0) {
                currentPage = 1;
            }
        }
    }
}
