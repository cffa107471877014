package com.minodex.lektz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import minodex.UniversitasTerbuka.R;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Annotation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class EpubReaderActivity extends Activity {
    public String bookDir;


    public static int currentPage = 1;
    public static int pageCount;
    public int chapterPageCount;

    public static int pageSpan = 1;
    public static String[] chapterPaths;

    public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<HashMap<String, Integer>>();
    public boolean hasPendingLoad;

    public int chapterIndex = 0;
    private String anchorId;

    private static String[] chapterIds;
    private ArrayList<Annotation> bookmarks;
    public int bookmarkPage2;
    public int notePageOffset;
    public int bookmarkPage;


    private Handler pageHandler;

    private int lastPage;
    private ImageView playButton;
    public WebView webView;
    private boolean interactionEnabled;
    private boolean inverted;
    public static int pageGap = 20;
    private static MediaPlayer audioPlayer;
    private MediaPlayer audioPlayer2;
    private boolean hasAudio;

    // Start and stop positions of the media clip, in milliseconds
    public static int columnGap;
    public static int audioStopSeconds;

    float scaleFactor = 1.0F;
    private HashMap<String, String> valueMap;


    private boolean firstLayout;


    private int autoFlipDelay = 1000;
    private int currentPage2 = 1;

    private boolean initialLoadDone;
    private String bookFileName;
    private int fontStyle;


    final class JSInterface {
        /**
         * Paths are compared in canonical form, so ".." segments and symbolic links cannot lead
         * outside bookDir. Appending the separator keeps a sibling such as "/books2" from matching
         * a base of "/books". Returns false on null input or when resolution fails.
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

        @JavascriptInterface
        public void setxy(final int x) {
            double d = 0;
            int noOfPages = 0;
            boolean isFromTop = false;
            // A negative top from logRect is made positive and marks the anchor as measured from
            // the top. The absolute value is also written back to lastPage.
            int tempLastPage = lastPage;
            if (tempLastPage < 0) {
                tempLastPage *= -1;
                lastPage = tempLastPage;
                isFromTop = true;
            }
            // Each vertical page is the view height minus 30. With height 830 and top 1700,
            // ceil(1700 / 800) = 3 pages.
            if (webView.getHeight() - 30 < tempLastPage) {
                d = (double) tempLastPage
                        / (double) (webView.getHeight() - 30);
                d = Math.ceil(d);
                noOfPages = (int) d;
            }

            // When the anchor measured from the top does not fall on an exact page boundary, one
            // page less is counted: 1700 % 800 = 100, so 3 becomes 2.
            if (((tempLastPage % (webView.getHeight() - 30)) > 0)
                    && isFromTop) {
                noOfPages -= 1;

            }
            // Columns are the view width plus pageGap wide. With x = 2100, width 680 and gap 20,
            // the column is 3. When no vertical pages were counted, the 0-based column becomes
            // 1-based.
            currentPage = x / (webView.getWidth() + pageGap);
            if (noOfPages > 0) {
                currentPage -= noOfPages;
            } else if (noOfPages == 0) {
                currentPage += 1;
            }
            // Clamped so currentPage is never below 1.
            if (currentPage <= 0) {
                currentPage = 1;
            }

            pageHandler.sendEmptyMessage(0);

        }

        @JavascriptInterface
        public void logRect(int l, int t, int r, int b) {
            // Only the top is kept. setxy reads it, so the script must call logRect before setxy.
            lastPage = t;

        }

        @JavascriptInterface
        public boolean isOverlayPlaying() {
            boolean isplaying = false;
            if (audioPlayer2 != null) {
                isplaying = audioPlayer2.isPlaying();

            }
            return isplaying;
        }

        @JavascriptInterface
        public void openBookImage(String imageName) {

            // The name is resolved against the folder of the current chapter file. Names that
            // resolve outside bookDir are ignored without notice.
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

                // Acts as a toggle: a second call while audio is playing stops it instead of
                // restarting. prepare() is synchronous, and failures are only printed.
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


        @JavascriptInterface
        public void LogCord(int x, int y) {
            Log.i("xcord", x + "*_*" + y + "*_*" + webView.getWidth());
            // Only a touch at or past the right edge turns the page.
            if (x >= webView.getWidth()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        goToNextPage();
                    }
                });
            }

        }

        @JavascriptInterface
        public void startVideo(final String fileName) {

            showPopupImage(fileName);

        }

        @JavascriptInterface
        public void setPageCount(int noOfPagesLoaded, int pageCount,
                                 int currentPage, int dbID) {
            interactionEnabled = true;
            EpubReaderActivity.pageCount = pageCount;
            chapterPageCount = noOfPagesLoaded;
            pageHandler.sendEmptyMessage(1);
            // On the first layout the position moves to the last page of the chapter. Any position
            // is then clamped to the chapter's page count.
            if (firstLayout) {
                firstLayout = false;
                EpubReaderActivity.currentPage = chapterPageCount;
            }
            if (chapterPageCount < EpubReaderActivity.currentPage) {
                EpubReaderActivity.currentPage = chapterPageCount;
            }

            if (inverted) {
                inverted = false;
                int page = 0;
                if (AppConfig.zoomLevel > 0) {
                    // With pageSpan 1, 12 pages and zoomLevel 4, this gives page 3.
                    double zm = pageSpan * chapterPageCount / AppConfig.zoomLevel;
                    zm = Math.ceil(zm);
                    page = (int) zm;
                }
                if (page > 1) {
                    EpubReaderActivity.currentPage = page;
                }
                if (chapterIndex < chapterRanges.size()) {
                    HashMap<String, Integer> map = chapterRanges
                            .get(chapterIndex);
                    // Each chapterRanges entry must hold both "from" and "end". A missing key
                    // throws when the value is unboxed to int.
                    int from = map.get("from");
                    int to = map.get("end");
                    if (from == to) {
                        currentPage2 = to;
                    } else if (chapterPageCount == EpubReaderActivity.currentPage) {
                        currentPage2 = to;
                    } else {
                        if (from < to) {
                            if (chapterPageCount > (to - from))
                                currentPage2 = from + page - 1;
                        }

                    }
                }
            }
            if (bookmarks.size() > 0) {

                // WebView.loadUrl must run on the UI thread, so highlights are reapplied there.
                // Entries with a negative chapter or page index are skipped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < bookmarks.size(); i++) {
                            Annotation annotation = bookmarks.get(i);
                            int page1 = annotation.getChapterIndex();
                            int page2 = annotation.getPageIndex();
                            if ((page1 >= 0) && (page2 >= 0)) {
                                Log.i("onpagefinifsh", page1 + "***" + page2);
                                String label;
                                if (annotation.getStyle() == Annotation.HighlightStyle.HIGHLIGHT) {
                                    // Theme value 2 selects the night variants of the highlight
                                    // and note labels.
                                    int nightmode = LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0);
                                    if (nightmode == 2)
                                        label = Annotation.HighlightStyle.HIGHLIGHTNIGHT.getLabel();
                                    else
                                        label = Annotation.HighlightStyle.HIGHLIGHT.getLabel();
                                    webView.loadUrl("javascript:(function(){" + "setselectionrange(document.body,"
                                            + page1 + "," + page2 + ",'" + label + "');" + "})()");
                                } else if (annotation.getStyle() == Annotation.HighlightStyle.NOTE) {
                                    int nightmode = LektzUtils.getPrefInt(EpubReaderActivity.this, "THEMES", 0);
                                    if (nightmode == 2)
                                        label = Annotation.HighlightStyle.NOTENIGHT.getLabel();
                                    else
                                        label = Annotation.HighlightStyle.NOTE.getLabel();
                                    webView.loadUrl("javascript:(function(){" + "setselectionrange(document.body,"
                                            + page1 + "," + page2 + ",'" + label + "');" + "})()");
                                }

                            }
                        }
                    }
                });
            }
            if (anchorId != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The script measures the anchor element, then reports its rect and left
                        // edge back through logRect and setxy. anchorId is cleared so the jump
                        // happens only once.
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
                // bookmarkPage must be nonzero here, or the integer division throws.
                double p = bookmarkPage2 * chapterPageCount / bookmarkPage;
                p = Math.ceil(p);
                EpubReaderActivity.currentPage = (int) p;
                if (EpubReaderActivity.currentPage < 1) {
                    EpubReaderActivity.currentPage = 1;
                }
                LektzUtils.setPrefInt(EpubReaderActivity.this, "addnotepage", EpubReaderActivity.currentPage);
                // The pending state is cleared only after showPage has run, so the load happens
                // once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPage(EpubReaderActivity.currentPage);
                        hasPendingLoad = false;
                        notePageOffset = 0;
                        bookmarkPage2 = 0;
                        bookmarkPage = 0;
                    }
                });
            }

        }

        @JavascriptInterface
        public String onready() {
            // Returns an empty string when the current chapter id has no entry in settingsMap.
            // chapterIndex must be within chapterIds.
            bookFileName = "";
            if (AppConfig.settingsMap.containsKey(chapterIds[chapterIndex])) {
                Log.i("onready", chapterIds[chapterIndex] + AppConfig.settingsMap.get(chapterIds[chapterIndex]));
                bookFileName = AppConfig.settingsMap.get(chapterIds[chapterIndex]);
            }
            Log.i("onready", "onready" + bookFileName);
            return bookFileName;
        }

        @JavascriptInterface
        public void setPlayVisible(final boolean visible) {
            Log.i("play visible", "" + visible);
            hasAudio = visible;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("play on visible", "" + visible);
                    // INVISIBLE keeps the button's layout space while it is hidden.
                    if (visible)
                        playButton.setVisibility(View.VISIBLE);
                    else
                        playButton.setVisibility(View.INVISIBLE);
                }
            });

        }

        @JavascriptInterface
        public void chapterCompleted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("chapterCompleted", "chapterCompleted");
                    stopAudio2();
                }
            });

        }

        @JavascriptInterface
        public void changePlayState(final int state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    // The tag records the current state for later reads. States other than 0 and 1
                    // leave the button unchanged.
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

        @JavascriptInterface
        public void echoText(String text) {
            // A single character is treated as no selected text. showProgress(false) runs in every
            // case.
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

            // Values are stored as given, with no unit conversion. columnGap holds the clip start.
            columnGap=start;
            audioStopSeconds=end;

        }
        @JavascriptInterface
        public void mediaPath(String path, String start,String end){
            // Seconds arrive as strings and are stored as milliseconds: "1.5" becomes 1500. Text
            // that is not numeric throws NumberFormatException.
            float gstart=Float.parseFloat(start);
            columnGap= (int) (gstart*1000);
            float gend=Float.parseFloat(end);
            audioStopSeconds= (int) (gend*1000);
            Log.i("JS mediaPath", start+"_*"+bookDir+ "/"+path);
            if (!isWithinBookDir(bookDir + "/" + path)) {
                return;
            }
            playAudio(bookDir + "/" + path,columnGap);
        }


    }
}
