package com.minodex.lektz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import app.crypto.BookmarkButtonHelper;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import com.minodex.lektz.customviews.CameraPreview;
import com.lanrito.androidwebviewselection.BTWebView;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static fields are shared by every instance of this activity, so a second reader instance sees
 * and changes the same page, chapter and font state.
 */
public class EpubReaderActivity extends Activity {

	public static int marginLeft;
	public static int marginTop;
	public static int audioStopSeconds;
	public static int fontSize;
	public static int gapMargin = 20;
	public static int currentPage = 1;
	public static String[] chapterPaths;
	public static WebView activeWebView;
	private static ProgressDialog loadingDialog;
	private static MediaPlayer audioPlayer;
	/**
	 * Each entry belongs to the chapter at the same index and holds "from", the book-wide number
	 * of that chapter's first page. For example, a "from" of 12 and a chapter page of 3 give
	 * book-wide page 14.
	 */
	public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<HashMap<String, Integer>>();

	private boolean interactionEnabled;
	private boolean bookNameFromIntent;

	private String bookId;
	private String bookName;
	private String anchorId;

	public WebView webView;
	public WebView preloadView;

	private View backgroundView;
	private View bottomBar;
	private View menuLayout;
	private View controlsLayout;

	private ImageView closeButton;
	private ImageView menuButton;

	public int chapterPageCount;

	private ImageView playButton;

	private TextView bookNameView;
	private TextView pageIndicator;
	private TextView chapterLabel;
	private TextView chapterName;

	private ImageButton bookmarkButton;
	private ProgressBar loadingBar;
	private SeekBar pageSeekBar;

	private Camera camera;
	private int lastPage;
	private CameraPreview cameraPreview;

	private ExpandableListView drawerList;
	private RelativeLayout readerLayout;
	private RelativeLayout navLayout;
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
	private boolean isFullscreen;

	public int chapterIndex = 0;
	public int pageCount2 = 0;

	private int autoFlipDelay = 1000;
	/**
	 * Book-wide page number, 1-based. It is kept equal to from + (currentPage - 1) whenever the
	 * chapter's range is known.
	 */
	private int currentPage2 = 1;
	private float screen_brightness;
	private boolean drawerOpen;
	private boolean cameraActive;
	private boolean isDragging;
	private boolean firstLayout;
	private boolean isNightTheme;
	private boolean isScrolling;
	private String orientation;

	private HashMap<String, String> stringCache;

	private MediaPlayer audioPlayer2;

	public class ContextHolder {
		ContextHolder(Context context) {}
	}

	/**
	 * Returns null when the camera cannot be opened, for example when it is in use or absent.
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
			// Pixel sizes are divided by density to give dp. For example, 1080x1920 at density 3
			// gives 360x640. The shorter side, 360, is at most 720, so the flag is set to true.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float densityMultiplier = metrics.density;

			float h = metrics.heightPixels / densityMultiplier;
			float w = metrics.widthPixels / densityMultiplier;

			float screenWidth = Math.min(w, h);

			if (screenWidth > 720) {
				bookNameFromIntent = false;
			} else {
				bookNameFromIntent = true;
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

			// Saved positions are keyed by book id and orientation, so portrait and landscape each
			// keep their own last page.
			Cursor cursor = db.rawQuery(
					"SELECT * FROM lastredbookDetails WHERE file_id =? AND filetype=?",
					new String[] { String.valueOf(bookId), String.valueOf(getOrientationName()) });
			int mrows = cursor.getCount();
			if(mrows>0){
				cursor.moveToFirst();
				// Column 3 holds the chapter index and column 4 the page within that chapter.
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
				// chapterIndex has no range entry, currentPage2 is left unchanged.
				for (int i = 0; i < chapterRanges.size(); i++) {
					int from = chapterRanges.get(i).get("from");
					if (i == chapterIndex) {
						currentPage2 = from
								+ (currentPage - 1);
					}
				}
			}
			db.close();
			helper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reset even when no row exists or the query fails.
		isScrolling = false;
	}

	/**
	 * If the orientation is neither landscape nor portrait, this returns the previous value, which
	 * is null before the first match.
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
			
			// Brightness defaults to 0.3 and is applied to the window right away.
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

		SeekBar brightnessBar = (SeekBar) findViewById(R.id.opacityBar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		drawerList = (ExpandableListView) findViewById(R.id.elvERMenu);
		drawerList.setGroupIndicator(null);
		
		audioPlayer = new MediaPlayer();
		
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage("Searching...");
		
		bottomBar = findViewById(R.id.ivEnglishBookLTR);
		menuLayout = findViewById(R.id.ivArabicBookRTL);
		pageSeekBar = (SeekBar) findViewById(R.id.seekbarProgress);
		loadingBar = (ProgressBar) findViewById(R.id.bookProgress);
		
		// Arabic and Hebrew books use the right-to-left layout. Rotating the seek bar and progress
		// bar by 180 degrees makes progress run from right to left.
		if (LektzUtils
				.getPrefString(getActivity(), "bookLang", "en")
				.equals("ar")
				|| LektzUtils
						.getPrefString(getActivity(), "bookLang", "en")
						.equals("he")) {
			menuLayout.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			pageSeekBar.setRotation(180);
			loadingBar.setRotation(180);
		} else {
			menuLayout.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		}

		fadeAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in_anim);
		chapterName = (TextView) findViewById(R.id.progressTipChapterName);
		navLayout = (RelativeLayout) findViewById(R.id.tooltipRL);
		chapterLabel = (TextView) findViewById(R.id.progresstip);
		
		readerLayout = (RelativeLayout) findViewById(R.id.reader_layout);
		
		backgroundView = findViewById(R.id.viewFade);
		backgroundView.setVisibility(View.INVISIBLE);
		loadingBar2 = (ProgressBar) findViewById(R.id.loadingProgress);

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
		bookmarkButton.setTag(1);
		
		setControlsVisibility(View.INVISIBLE);
		

		// The names "interface", "Backgroundinterface" and "AndroidFunction" are the globals the
		// page's script calls. Renaming them breaks those calls.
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
		GestureListener gestureListener = new GestureListener();
		gestureDetector = new GestureDetector(
				this, gestureListener);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The book background and the stored rtl_settings flag are set only for reader style 1.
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
	protected void startPageLoad() {
		Object bookmarkedPages = BookmarkButtonHelper.bookmarkedPages;

		// Builds the helper for the current chapter and marks the icon for the current page out of
		// chapterPageCount.
		String bookId = LektzUtils.getPrefString(
				getActivity(), "bookid", "");
		bookLoader = new BookmarkButtonHelper(getActivity(), bookId,
				chapterIndex);

		bookLoader.updateBookmarkIcon(bookmarkButton,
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
		loadingBar2.setVisibility(View.INVISIBLE);
		// Page 0 is treated as page 1, so currentPage stays 1-based.
		if (toPage == 0) {
			toPage = 1;
		}
		currentPage = toPage;
		marginLeft = currentPage;
		marginTop = webView.getWidth() * marginLeft;
		// Pages sit side by side, separated by gapMargin. For example, a width of 1000, a gap of
		// 20 and page 3 give a scroll of 2 * 1020 = 2040.
		int MoveWidth = (toPage - 1)
				* (webView.getWidth() + gapMargin);
		LektzUtils.logString("MoveWidth: " + MoveWidth);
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
			// The overlay is shown before scrolling and hidden after the fade starts, so the jump
			// is covered by the animation.
			backgroundView.setVisibility(View.VISIBLE);
			webView.scrollTo(MoveWidth, 0);
			
			backgroundView.startAnimation(fadeAnimation);
			backgroundView.setVisibility(View.INVISIBLE);
		}

		if (chapterRanges.size() != 0) {
			if (chapterIndex < chapterRanges.size()) {
				int from = chapterRanges.get(chapterIndex).get(
						"from");
				currentPage2 = from + (currentPage - 1);
			}

		}

		// pagination counter

		if (loadingBar.getVisibility() == View.INVISIBLE) {
			pageIndicator.setVisibility(View.VISIBLE);
			pageIndicator.setText(currentPage2 + " "
					+ getResources().getString(R.string.of) + " " + pageCount2);
			pageSeekBar.setProgress(currentPage2 - 1);
		}

		if (loadingDialog2 != null) {
			if (loadingDialog2.isShowing()) {
				loadingDialog2.dismiss();
			}
		}
		// Re-enables input that chapter changes turn off until a page is shown.
		interactionEnabled = true;
		startPageLoad();

		navLayout.setVisibility(View.INVISIBLE);
		if (LektzUtils.getPrefBoolean(getActivity(),
				"NoteClick", false)) {
			LektzUtils.setPrefBoolean(getActivity(),
					"NoteClick", false);
			EpubReaderActivity.this.showNoteDialog();
		}
	}
	
	public void goToChapter(String readChapter) {
		// The part after '#' is kept as an anchor. A '#' at position 0 is not treated as a
		// separator, so the whole string is matched as a path.
		int index = readChapter.indexOf('#');
		if (index > 0) {
			String spaceSeperator = readChapter.substring(0, index);
			for (int i = 0; i < chapterPaths.length; i++) {
				String f = "file://"
						+ chapterPaths[i].replace("\\", "/");
				if (f.equals(decodeUrl(spaceSeperator))) {
					anchorId = readChapter.substring(index + 1,
							readChapter.length());
					chapterIndex = i;
					chapterPageCount = 0;
					currentPage = 1;
					if (chapterRanges.size() != 0) {
						if (chapterIndex < chapterRanges.size()) {
							int from = chapterRanges.get(chapterIndex)
									.get("from");
							currentPage2 = from;
						}
					}
				}
			}
		} else {
			for (int i = 0; i < chapterPaths.length; i++) {
				String f = "file://" + chapterPaths[i].replace("\\", "/");

				if (f.equals(decodeUrl(readChapter))) {
					chapterIndex = i;
					chapterPageCount = 0;
					currentPage = 1;
					if (chapterRanges.size() != 0) {
						if (chapterIndex < chapterRanges.size()) {
							int from = chapterRanges.get(chapterIndex)
									.get("from");
							currentPage2 = from;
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
		// Only one clip plays at a time. The previous player is reset before a new one is created.
		if (audioPlayer2 != null)
			audioPlayer2.reset();

		try {
			audioPlayer2 = MediaPlayer.create(getApplicationContext(),
					Uri.parse(audioListPath));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		audioPlayer2.start();
		audioPlayer2.seekTo(audioStart);
		

		// Only one polling timer exists. A call made while it is running reuses it for the new
		// player.
		if (autoScrollTimer == null) {
			autoScrollTimer = new Timer();

			autoScrollTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Polls every 10 ms. Once playback reaches audioStopSeconds, it pauses, stops
					// polling and asks the page to highlight the next fragment on the UI thread.
					if (audioPlayer2.isPlaying()
							&& audioPlayer2.getCurrentPosition() >= audioStopSeconds) {

						audioPlayer2.pause();

						if (autoScrollTimer != null) {
							autoScrollTimer.cancel();
							autoScrollTimer = null;
						}
						Log.i("TimerTask 1", audioStopSeconds * 1000 + "*_*"
								+ audioPlayer2.getCurrentPosition());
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

		audioPlayer2
				.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

					@Override
					public void onSeekComplete(MediaPlayer mp) {
						Log.i("onSeekComplete", mp.getCurrentPosition() + "");
					}
				});

		audioPlayer2.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Log.i("onError", extra + "*" + what + "*"
						+ mp.getCurrentPosition());
				audioPlayer2.reset();

				return false;
			}
		});

		audioPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				audioPlayer2.reset();
				audioPlayer2.release();
				playButton.setTag("continue");
				
				playButton
						.setImageResource(R.drawable.play_icon);
				Log.i("overlaymp onCompletion", audioPlayer2.isPlaying() + "");
				if (autoScrollTimer != null)
					autoScrollTimer.cancel();
			}
		});
	}


	
	public void setSearchMode(boolean value) {
		inverted = value;
	}
	
	/**
	 * URLDecoder also turns '+' into a space. Returns an empty string if decoding throws.
	 */
	protected String decodeUrl(String s) {
		String _chapterLoc = "";
		try {
			_chapterLoc = URLDecoder.decode(s.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return _chapterLoc;
	}
	
	/**
	 * show previous page
	 */
	public void goToPreviousPage() {
		if (currentPage > 1) {
			currentPage--;
			currentPage2--;
			showPage(currentPage);
		} else if (chapterIndex > 0) {
			// Crossing back into the previous chapter lowers the book-wide page and blocks input
			// until the chapter is loaded and a page is shown.
			firstLayout = true;
			chapterIndex--;

			webView.scrollTo(0, 0);
			currentPage = 1;
			interactionEnabled = false;
			chapterPageCount = 0;
			currentPage2--;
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
	
	public void setTapEnabled(boolean value) {
		drawerOpen = value;
	}
	
	/**
	 * Change to next page
	 */
	public void goToNextPage() {
		// Moves forward within the chapter, then into the next chapter at page 1. The "last page"
		// toast appears only on the final page of the final chapter.
		if (currentPage < chapterPageCount) {
			currentPage++;
			currentPage2++;
			showPage(currentPage);
		} else if (chapterIndex < chapterPaths.length - 1) {
			chapterIndex++;
			firstLayout = false;
			chapterPageCount = 0;
			interactionEnabled = false;
			currentPage2++;
			currentPage = 1;
			loadChapter();
		} else if (chapterIndex == chapterPaths.length - 1
				&& currentPage == chapterPageCount) {
			LektzUtils.showToast(getActivity(), getResources()
					.getString(R.string.lastPage));
		}
	}
	
	public void setControlsVisibility(int visibility) {
			// Only the direction-specific bar that matches the book language is toggled.
			menuButton.setVisibility(visibility);
			(LektzUtils
					.getPrefString(getActivity(), "bookLang", "en").equals("ar")
					|| LektzUtils.getPrefString(getActivity(), "bookLang", "en")
							.equals("he") ? menuLayout
					: bottomBar).setVisibility(visibility);
			bookmarkButton.setVisibility(visibility);
			// The seek bar follows the same rule as the page counter and is shown only once
			// loadingBar is hidden.
			if (loadingBar.getVisibility() == View.INVISIBLE) {
				pageSeekBar.setVisibility(visibility);
			}
			// The play button is touched only for books with audio.
			if( hasAudio )
				playButton.setVisibility(visibility);
	}
	
	public void clearTable(String tableName) {
		try {
			SQLiteDatabase db = new BookDatabaseHelper(
					getActivity(), "AELLektz",
					null, 3).getWritableDatabase();
			// Removes every row. tableName goes straight into the SQL text, so it must be an exact
			// table name.
			db.execSQL("delete from " + tableName);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void enableCamera() {
		// Controls are faded to invisible while the camera preview takes over.
		setControlsAlpha(0f, 0);
		cameraActive = true;
		Log.i("Rat","enablecamera");
		// Create an instance of Camera
		camera = getCameraInstance();

		// Create our Preview view and set it as the content of our activity.
		cameraPreview = new CameraPreview(this, camera);
		cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);
		cameraContainer.addView(cameraPreview);
		// A transparent page background lets the camera preview behind it show through.
		webView.setBackgroundColor(0x00000000);

		controlsLayout = (View) findViewById(R.id.controls_layout);
		controlsLayout.setVisibility(View.VISIBLE);
		// Brought to front after the preview is added, so controls and the reader stay above it.
		controlsLayout.bringToFront();

		bottomLayout = (RelativeLayout) findViewById(R.id.reader_layout);
		bottomLayout.bringToFront();

		// Reloads the chapter so it lays out over the preview.
		loadChapter();

	}
}
