package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import app.adapter.BookmarkEpubAdapter;
import app.adapter.HighlightAdapter;
import app.adapter.ReaderMenuAdapter;
import app.adapter.TocListAdapter;
import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Annotation;
import app.model.ReadSession;
import app.model.WebLink;
import app.reader.task.BookSyncTask;
import app.reader.task.BookmarkSyncTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class EpubReaderActivity extends Activity {
	
	private String bookId, anchorId;
	private boolean bookNameFromIntent;
	
	public static int currentPage = 1, marginTop;
	private int currentPage2 = 1, selectedIndex = -1, fontStyle;
	public static int pageSpan = 1;
	
	private DrawerLayout drawerLayout;
	private Timer autoScrollTimer;
	private SeekBar pageSeekBar;
	public WebView webView;
	
	private boolean isScrolling, cameraActive, inverted, isNightTheme, initialLoadDone, hasAudio, fromSplash, firstLayout, drawerOpen, isFullscreen;
	public int chapterIndex = 0, chapterPageCount;
	public int preloadIndex = 0;
	public int pageCount2 = 0;

	private boolean hasSelection, isDragging, interactionEnabled;
	private static MediaPlayer audioPlayer;
	private static boolean exitAllowed;
	public static String[] chapterPaths;
	private static String[] chapterIds;
	public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<>();
	private ReaderMenuAdapter menuAdapter;
	private int autoFlipDelay = 1000;
	private MediaPlayer audioPlayer2;
	Matrix zoomMatrix = new Matrix();
	int touchMode = 0;
	float zoomScale = 1;
	private ArrayList<String> pageTitles, bookmarkUrls;
	private HashMap<String, String> sessionTitles;
	private ArrayList<Annotation> highlights;
	private ArrayList<String> annotations;
	

	/**
	 * Builds the contents dialog with three tabs. Any exception is only logged, so the dialog is
	 * then never shown.
	 */
	protected void showTableOfContents() {
		try {
			LayoutInflater factory = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = factory.inflate(R.layout.dialog_toc, null);

			BookmarkEpubAdapter bookmarkAdapter = null;
			
			AlertDialog epubChapterDlg = new LektzUtils.DismissOnTouchDialog(getActivity(), view);
			TabHost inbox = (TabHost) view.findViewById(R.id.tabhost);
			inbox.setup();

			TabHost.TabSpec spec = inbox.newTabSpec(getResources().getString(R.string.titleofcontent));
			spec.setIndicator(getResources().getString(R.string.titleofcontent));
			spec.setContent(R.id.relativeLayout2);
			inbox.addTab(spec);

			// The first tab is labelled titleofcontent but lists the bookmarks that loadBookmarks
			// returns.
			final ListView lvBookmark = (ListView) inbox.findViewById(R.id.lvTOCBookmark);
			TextView noBookmarkText = (TextView) inbox.findViewById(R.id.empty1);
			noBookmarkText.setText(getResources().getString(R.string.no_bookmark_found));
			lvBookmark.setEmptyView(noBookmarkText);
			ArrayList<Object> bookmarkList = new ArrayList<>();
			bookmarkList.clear();
			// An adapter is set only when loading succeeds and finds entries. Otherwise the list
			// has no adapter and the empty text shows, but the click listener is still attached.
			if (loadBookmarks(bookmarkList) && bookmarkList.size() > 0) {
				bookmarkAdapter = new BookmarkEpubAdapter(getActivity(), bookmarkList);
				lvBookmark.setAdapter(bookmarkAdapter);
			}
			lvBookmark.setOnItemClickListener(new BookmarkItemClickListener(bookmarkAdapter, epubChapterDlg));

			//-----------------------------HighLights tab--------------------------//
			spec = inbox.newTabSpec(getResources().getString(R.string.notes));
			spec.setIndicator(getResources().getString(R.string.notes));
			spec.setContent(R.id.relativeLayouthl);
			inbox.addTab(spec);
			final ListView lvhightlight = (ListView) inbox.findViewById(R.id.lvTOCHighlight);
			TextView noHighLightText = (TextView) inbox.findViewById(R.id.emptyHigh);
			noHighLightText.setText(getResources().getString(R.string.no_high_found));
			lvhightlight.setEmptyView(noHighLightText);
			
			BookDatabase booksDB = new BookDatabase();
			highlights.clear();
			// The field is replaced, not refilled, because the click handler below reads
			// highlights at click time. It must index the same list the adapter shows.
			highlights=booksDB.getHighlightsForBook(getActivity(), LektzUtils.getPrefString(getActivity(), "bookid", ""));
			if(highlights.size() > 0)
				lvhightlight.setAdapter(new HighlightAdapter(getActivity(),highlights));
			lvhightlight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					// The jump target is taken from the annotation: chapterIndex from
					// getEndOffset, and the anchor from a style prefix ("h" or "n") plus
					// getChapterIndex. For other styles anchorId keeps its previous value.
					final Annotation CurrAnnotation = highlights.get(position);
					chapterIndex=CurrAnnotation.getEndOffset();
					if(CurrAnnotation.getStyle()==Annotation.HighlightStyle.HIGHLIGHT)
					{
						anchorId = "h"+CurrAnnotation.getChapterIndex();
					}
					else if(CurrAnnotation.getStyle()==Annotation.HighlightStyle.NOTE)
					{
						anchorId = "n"+CurrAnnotation.getChapterIndex();
						// Only notes store their details in prefs and set NoteClick before the
						// chapter loads.
						LektzUtils.setPrefString(getActivity(), "selectedaddnotedetails", CurrAnnotation.getTimestamp());
						LektzUtils.setPrefString(getActivity(), "addnotedetails", CurrAnnotation.getSelectedText());
						LektzUtils.setPrefInt(getActivity(), "high_id", CurrAnnotation.getStartOffset());
						LektzUtils.setPrefInt(getActivity(), "addnotestartpos", CurrAnnotation.getChapterIndex());
						LektzUtils.setPrefInt(getActivity(), "addnoteendpos", CurrAnnotation.getPageIndex());
						LektzUtils.setPrefBoolean(getActivity(), "NoteClick", true);
					}
					epubChapterDlg.dismiss();
					loadChapter();
				}
			});
			//----------------------------------------------------------------------//
			
			spec = inbox.newTabSpec(getResources().getString(R.string.bookmark));
			spec.setIndicator(getResources().getString(R.string.bookmark));
			spec.setContent(R.id.relativeLayout1);
			inbox.addTab(spec);
			final ListView lvChapter = (ListView) inbox.findViewById(R.id.lvTOCChapters);
			
			final TocListAdapter chapterAdapter = new TocListAdapter(getActivity(), R.layout.view_toc_list_item, pageTitles, bookmarkUrls);

			TextView noChapterText = (TextView) inbox.findViewById(R.id.empty2);
			noChapterText.setText(getResources().getString(R.string.no_toc_found));
			lvChapter.setEmptyView(noChapterText);
			
			lvChapter.setAdapter(chapterAdapter);
			lvChapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				
				// The URL is read from annotations at the clicked position. Backslashes become
				// forward slashes so it compares equal to chapterPaths, which are normalised the
				// same way.
				String url = annotations.get(position).replace("\\", "/");
				LektzUtils.logString("TOC : : : " + url);
				int iPos = url.indexOf('#');
				Log.i("TOC CLICK", url + "-" + iPos);
				// Only a '#' after the first character splits off an anchor. For example,
				// "text/ch2.xhtml#sec3" gives the path "text/ch2.xhtml" and the anchor "sec3". A
				// URL with no '#', or one starting with '#', is matched whole.
				if (iPos > 0) {
					String sPath = url.substring(0, iPos);
					// The loop does not stop at a match, so if several paths are equal the last
					// one wins. With no match, chapterIndex is unchanged, yet the chapter still
					// reloads.
					for (int i=0; i<chapterPaths.length; i++) {
						String sCurrent = chapterPaths[i].replace("\\", "/");
						if (sCurrent.equals(sPath)) {
							anchorId = url.substring(iPos + 1, url.length());
							chapterIndex = i;
							chapterPageCount = 0;
							currentPage = 1;
							
							// currentPage2 moves to the chapter's first page only once
							// chapterRanges has been filled and covers this chapter. Otherwise it
							// keeps its old value.
							if (chapterRanges.size() != 0) {
								if (chapterIndex < chapterRanges.size()) {
									int startPageNumber = chapterRanges.get(chapterIndex).get("from");
									currentPage2 = startPageNumber;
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
									currentPage2 = startPageNumber;
								}
							}
						}
					}
				}
				
				LektzUtils.setPrefBoolean(getActivity(), "tocfunc", true);
				epubChapterDlg.dismiss();
				loadChapter();
			}
			});
			RelativeLayout flBook = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
			RelativeLayout flChapter = (RelativeLayout) view.findViewById(R.id.relativeLayout2);
			RelativeLayout flNotes = (RelativeLayout) view.findViewById(R.id.relativeLayouthl);
			
			// Each tab panel is the screen height minus 200 px. For example, a 1920 px screen
			// gives 1720 px panels.
			int height = getResources().getDisplayMetrics().heightPixels;
			flBook.getLayoutParams().height = height - 200;
			flChapter.getLayoutParams().height = height - 200;
			flNotes.getLayoutParams().height = height - 200;
			epubChapterDlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends to pageTitles, sessionTitles and annotations without clearing them, so each call
	 * adds the recent sessions again.
	 */
	public void loadBookContents() {
		try {					
			for(int i=0; i<AppConfig.recentList.size(); i++){
				ReadSession sessionItem = AppConfig.recentList.get(i);
				
				pageTitles.add(sessionItem.getSessionId());
				sessionTitles.put(sessionItem.getBookId(), sessionItem.getSessionId());
				annotations.add(sessionItem.getBookId());
			}
			
			// chapterIds, chapterPaths and AppConfig.fontNames are parallel arrays indexed by
			// position in AppConfig.bookList. bookmarkUrls holds only the entries whose title is
			// in settingsMap, so its indices do not line up with them.
			chapterIds = new String[AppConfig.bookList.size()];
			chapterPaths = new String[AppConfig.bookList.size()];
			AppConfig.fontNames = new String[AppConfig.bookList.size()];
			
			for(int i=0; i<AppConfig.bookList.size(); i++){
				WebLink item = AppConfig.bookList.get(i);
				if (AppConfig.settingsMap.containsKey(item.getTitle())) {
					bookmarkUrls.add(item.getURL());
				}
				
				chapterIds[i] = item.getTitle();
				chapterPaths[i] = item.getURL();
				AppConfig.fontNames[i] = item.getURL();
			}
			// A page-count failure is logged here so that resetViews still runs.
			try {
				loadTotalPageCounts();
				if(isScrolling)
					restoreLastPosition();
				// The seek bar is zero-based and pages are one-based. For example, 250 pages gives
				// max 249, and page 1 gives progress 0.
				pageSeekBar.setMax (pageCount2-1);
				pageSeekBar.setProgress(currentPage2-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			resetViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		isDragging = true;
		Log.i("enableCamera", "XXX:" + cameraActive);
		if (cameraActive) {
			releaseCamera();
		}
		audioPlayer.stop();
		audioPlayer.reset();
		
		if (autoScrollTimer != null)
			autoScrollTimer.cancel();
		
		if (audioPlayer2 != null && audioPlayer2.isPlaying()) {
			audioPlayer2.stop();
			audioPlayer2.release();
		}
		drawerLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
        try {
			LektzUtils.setPrefString(getActivity(), "aelid", "");
			saveReadingProgress();
			
			NetworkState connectDetector = new NetworkState(getActivity());
			// Sideloaded books, offline devices, and calls made while exitAllowed is false all
			// close at once. Otherwise SYNC_ANNOTATION decides: 0 starts BookSyncTask, 1 asks the
			// user, and any other value (default 2) closes.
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
						// Cleared after a sync or prompt, so the next back press closes straight
						// away.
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
		
	
		
		// These flags are reset on every path, including after an exception.
		AppConfig.debugMode = false;
		AppConfig.syncEnabled = false;
	};
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		AppConfig.applyLanguage(this);
		setSearchMode(true);
		initialLoadDone = false;

		// The current page is kept in pageSpan and the old chapter page count in
		// AppConfig.zoomLevel before both are reset.
		EpubReaderActivity.pageSpan = EpubReaderActivity.currentPage;
		EpubReaderActivity.currentPage = 1;
		AppConfig.zoomLevel = chapterPageCount;
		preloadIndex = 0;
		// Zeroed so that loadTotalPageCounts counts from scratch.
		pageCount2 = 0;
		getOrientationName();
		try {
			loadTotalPageCounts();
			pageSeekBar.setMax(pageCount2 - 1);
			pageSeekBar.setProgress(currentPage2 - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The camera is released and enabled again so it restarts under the new configuration.
		if (cameraActive) {
			releaseCamera();
			enableCamera();
		}
		resetViews();
		super.onConfigurationChanged(newConfig);
	} 
	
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
		// chapterRanges is static, so it is cleared to drop page ranges left from an earlier book.
		chapterRanges.clear();
		Log.i("nowatpagewidth", marginTop + "");
		getOrientationName();
		
		initViews();
		initListeners();
		applyTheme();
		if (AppConfig.isLargeScreen(getActivity())) {
			if (LektzUtils.getPrefString(EpubReaderActivity.this, "bookType", "cloud").equals("cloud")) {
				// Sync Annotations appears only for cloud books, and Reader Setting only on large
				// screens. Later entries shift down: Share is index 10 on a large screen with a
				// cloud book but 8 on a phone with a non-cloud book.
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
		drawerOpen = false;
		setControlsVisibility(View.INVISIBLE);
		
		// bookId is dereferenced here, so it must already be non-null.
		if (!bookId.contains("sideload") && new NetworkState(EpubReaderActivity.this).isOnline()) {
			if (LektzUtils.getPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", 2) == 0) {
					new BookmarkSyncTask(EpubReaderActivity.this).execute();
			}
			else if (LektzUtils.getPrefInt(EpubReaderActivity.this, "SYNC_ANNOTATION", 0) == 1) {
				promptDataSync();
				// Returns before loadBookContents, so the contents are not loaded here when the
				// user is prompted.
				return;
			}
		}
		loadBookContents();
	}
}
