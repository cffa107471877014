/*
 * Searches every chapter of the open book for a phrase and lists the hits in a dialog, then moves
 * the reader to a chosen hit. startSearch begins at chapter 0 and runs LoadPageTask, which reads
 * the chapter file (decrypting it when an "aelid" preference is set) and loads it into the
 * WebView. SearchWebViewClient then lays the page out in columns and injects a search script. The
 * page reports back through JSInterface: snippets, page numbers, and finally chapterFinished. The
 * handler then starts the next chapter and rebuilds the list. The static chapterIndex and the
 * snippet and page lists are shared across these steps, so only one chapter is searched at a time.
 */
package com.minodex.lektz.search;

import minodex.UniversitasTerbuka.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minodex.lektz.activity.EpubReaderActivity;

import app.crypto.AesDecryptor;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.TextFileReader;
import app.helper.ThemeApplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Building an instance builds and shows the search dialog straight away and takes over the given
 * WebView's client, JavaScript interface and settings.
 */
@SuppressLint({ "SetJavaScriptEnabled", "Override", "InlinedApi" })
public class TextHighlightActivity {

	// fontPercent starts at 10 and keeps the last value startSearch picked, so a display matching
	// none of its cases reuses the previous one.
	int pageOffset, fontPercent = 10;
	TextView noResultView;
	static int chapterIndex; // index of current html page
	static public int pageIndex = 1;
	// Top edge of the last rectangle passed to logRect; setxy reads it to correct the page count.
	private int xPosition;
	// Book-wide page number of the latest hit, computed in setxy from the chapter's first page.
	int yPosition = 1;
	Context context;
	public String searchQuery = null;
	WebView webView;
	String searchText;
	EditText searchInput;
	LoadPageTask searchTask;
	boolean searchFinished, loading;
	Button stopButton;
	ProgressBar progressBar;
	boolean searching = false;
	SearchResult currentResult = new SearchResult();
	// Rebuilt by buildResults and shared with SearchState.results, so the dialog's adapter and
	// this class work on one list.
	ArrayList<SearchResult> results = new ArrayList<SearchResult>();

	ArrayList<String> snippets = new ArrayList<String>();
	String snippet;
	String layoutScript, selectionScript;
	Iterator textIterator;
	Iterator chapterIterator;
	Iterator positionIterator;
	// Page numbers for the current chapter's hits, filled by pageNumberFind and setxy and paired
	// with snippets by position in buildResults.
	ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
	// Chapter index as text for each stored snippet, added together with it so both lists keep the
	// same length.
	ArrayList<String> chapterIds = new ArrayList<String>();
	ArrayList<Integer> xPositions = new ArrayList<Integer>();
	ArrayList<Integer> yPositions = new ArrayList<Integer>();
	// Collects snippets and page numbers for the whole search; only startSearch clears it, so each
	// rebuild covers all chapters searched so far.
	SearchState resultCache = new SearchState();
	ListView resultList;
	SharedPreferences prefs;

	public TextHighlightActivity(Context ctx, WebView wv) {
		
		webView = wv;
		context = ctx;
		setupDialog();
	}

	// Passing a query makes setupDialog fill the field and start searching at once.
	public TextHighlightActivity(Context ctx, WebView wv, String  searchQuery) {
		
		webView = wv;
		context = ctx;
		this.searchQuery = searchQuery;
		setupDialog();
	}

	// Resets every list to empty before chapter 0 is loaded, because leftovers from an earlier
	// search would be merged into the new result list.
	@SuppressWarnings("deprecation")
	private void startSearch() {
		LektzUtils.logString("SEARCH: 2 : startSearch");
		searching = true;
		chapterIndex = 0;
		progressBar.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.VISIBLE);
		
		searchText = "";
		SearchState.results.clear();
		resultCache.snippets.clear();
		snippets.clear();
		chapterIds.clear();
		resultCache.pageNumbers.clear();
		pageNumbers.clear();
		resultList.invalidateViews();

		// Picks a font percentage from the display size, checked in order. An 800x1280 screen
		// skips the exact 800x1205 case and gets 12. A 480x800 screen gets 42, and 480x764 reaches
		// the exact case and gets 0.
		final int H = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getHeight();
		final int W = ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth();
		if ((H == 800 && W == 1205) || (H == 1205 && W == 800))
			fontPercent = 30;
		else if ((H >= 800 && W >= 1200) || (H >= 1200 && W >= 800))
			fontPercent = 12;
		else if ((H >= 800 && W >= 480) || (H >= 480 && W >= 800))
			fontPercent = 42;

		else if ((H == 764 && W == 480) || (H == 480 && W == 764))

			fontPercent = 0;
		else if ((H >= 480 && W >= 320) || (H >= 320 && W >= 480))
			fontPercent = 10;
		else if ((H >= 320 && W >= 240) || (H >= 240 && W >= 320))
			fontPercent = 7;

		// Integer division truncates: 12 percent of a 1000 px view gives 120.
		int fontSize = fontPercent * webView.getHeight()
				/ 100;
		int width = webView.getWidth(); 
		Log.i("Search Font size", "" + EpubReaderActivity.fontSize);
		Log.i("Search Font size", "" + EpubReaderActivity.fontSize);
		Log.i("Search Font size Aftr if part", "" + EpubReaderActivity.fontSize);
		Log.i("<----------Search Tag---------->", ""+ EpubReaderActivity.pageGap);
		Log.i("<----------Search Tag webView.getWidth()----------->", ""+ webView.getWidth());
		Log.i("<----------Search Tag webView.getHeight()---------->", ""+ webView.getHeight());


		// Only the first chapter is started here; each later one is started by the handler after
		// chapterFinished.
		searchTask = new LoadPageTask(webView, searchText);

		searchTask.execute("file://" + EpubReaderActivity.chapterPaths[chapterIndex].replace("\\", "/"));

	}

	// Turns percent escapes in a chapter path back into characters, so "%20" becomes a space and a
	// "+" also becomes a space. If decoding fails, it returns an empty string.
	public String decodeUrl(String url) {
		String urlString = "";
		try {
			urlString = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlString;
	}

	// Copies this chapter's snippets and page numbers into resultCache, pairing them by position
	// and stopping at the shorter list. It then walks the cached snippets, chapterIds and cached
	// pages together and adds one SearchResult per step, with location "chapter-page", for example
	// "4-12". Any exception ends the build and returns what was added so far.
	public synchronized ArrayList<SearchResult> buildResults() {
		try {
			for (Iterator i = snippets.iterator(), j = pageNumbers.iterator(); i
					.hasNext() && j.hasNext();) {
				resultCache.snippets.add(i.next().toString());
				resultCache.pageNumbers.add((Integer) j.next());
			}
			Log.i("GetSearchResult", snippets.size() + "  " + pageNumbers.size());
			
			// The three iterators advance together, so a list that is one item short drops the
			// last hit instead of misaligning the rest.
			textIterator = resultCache.snippets.iterator();
			chapterIterator = chapterIds.iterator();
			positionIterator = resultCache.pageNumbers.iterator();

			while (textIterator.hasNext() && chapterIterator.hasNext()
					&& positionIterator.hasNext()) {
				currentResult = new SearchResult();
				currentResult.setSnippet(textIterator.next().toString());
				currentResult.setLocation(chapterIterator.next() + "-"
						+ positionIterator.next());
				results.add(currentResult);
			}
		} catch (Exception ex) {
		}
		return results;
	}

	
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard belongs to the dialog's search field, not to the reader's window.
		inputManager.hideSoftInputFromWindow(searchInput.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	// Methods exposed to page scripts under the name "interface". WebView calls them off the UI
	// thread, which is why chapterFinished hands control to the handler.
	final class JSInterface {

		@JavascriptInterface
		public void pageNumberFind(int x, int y) {

			// Counts pages down the view with 30 px left off each page. For a 1030 px view and y =
			// 2500, 2500 / 1000 gives page 2, which is stored as page 3.
			int pageNo = y / (webView.getHeight() - 30);
			double fractionalPage = (float) y
					/ (float) (webView.getHeight() - 30);
			Log.i("webView.getHeight()+ pageValue - XPos - YPos -adjust",
					webView.getHeight() + " " + pageNo + "-" + x + "-" + y
							+ "-" + fractionalPage);

			

			xPositions.add(x);
			yPositions.add(y);
			pageNumbers.add(pageNo + 1);

		}
		 
		
		
		/**
		 * A negative top is made positive and remembered, since it changes how pages are counted
		 * backwards below.
		 */
		@JavascriptInterface // maps the x offset of a match to a page number
		public void setxy(int x) {
			boolean negative = false;
			if (xPosition < 0) {
				xPosition = xPosition * -1;
				negative = true;
			}
			// For a top of -2500 on 1000 px pages, pageShift is ceil(2.5) = 3, then 2 because of
			// the remainder.
			int pageShift = 0;
			int pageHeight = webView.getHeight() - 30;
			if ((pageHeight) < xPosition)
				pageShift = (int) Math.ceil((double) xPosition / (double) (pageHeight));
			if (xPosition % (pageHeight) > 0 && negative)
				pageShift--;
			// Columns are one view width plus the gap apart. With width 600, gap 20 and x = 1300,
			// 1300 / 620 gives column 2.
			pageIndex = (x) / (webView.getWidth() + EpubReaderActivity.pageGap);
			// With no shift the column becomes 1-based (2 becomes 3). A small negative top within
			// one page makes pageShift -1, and then neither branch runs.
			if (pageShift > 0) {
				pageIndex -= pageShift;
			} else if (pageShift == 0) {
				pageIndex++;
			}
			Log.i("SetXY 8", "" + pageIndex);

			if (pageIndex <= 0) {
				pageIndex = 1;
			}
			// Turns the in-chapter page into a book page using the chapter's "from" page. With
			// from = 10 and pageIndex = 3, the hit is on page 12. Nothing is stored when
			// chapterRanges has no entry for this chapter.
			if ((EpubReaderActivity.chapterRanges.size() != 0 && chapterIndex < EpubReaderActivity.chapterRanges
					.size())) {
				int chapterFirstPage = EpubReaderActivity.chapterRanges
						.get(chapterIndex).get("from");
				if (chapterFirstPage == pageIndex) {
					yPosition = chapterFirstPage;
				} else {
					yPosition = chapterFirstPage + (pageIndex - 1);
				}
				pageNumbers.add(yPosition);

				Log.i("tempArrayYPos", "" + yPosition + "--" + pageIndex);
			}

		}

		@JavascriptInterface
		// this is to set the snippet of search
		public void setSearchTxt(String pageInfo) {
			// The value "0" adds no snippet, but the chapter still counts as finished.
			if (!pageInfo.equals(("0"))) {
				snippet = "... " + pageInfo + " ...";
				Log.i("pageInfo::", pageInfo + "");
				snippets.add(snippet);
				chapterIds.add(String.valueOf(chapterIndex));
				resultCache.chapterIds.add(chapterIndex);
			}
			searchFinished = true;

		}

		@JavascriptInterface
		public void chapterFinished() {

			Log.i("chapterFinished", "" + chapterIndex);

			// Message 0 is the only one the handler acts on; it advances the search to the next
			// chapter or finishes it.
			handler.sendEmptyMessage(0);
		}

		@JavascriptInterface
		public String getSearchDone() {
			// Lets the page script read the query typed in the dialog.
			return searchQuery;
		}


		@JavascriptInterface
		public void logRect(int l, int t, int r, int b) {
			Log.i("logRect", l + "*" + t + "*" + r + "*" + b);
			// Only the top value is kept; the other edges are just logged.
			xPosition = t;
		}
	}

	// Drives the chapter loop: each chapterFinished either loads the next chapter or publishes the
	// final list.
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// After Stop, a chapter that still reports back does not start the next one.
			if (msg.what == 0 && searching) {
				Log.i("handler", "handleMessage" + msg.what);
				// Not the last chapter yet: start the next one, then refresh the list with
				// everything found so far.
				if (chapterIndex != (EpubReaderActivity.chapterPaths.length - 1)) {
					Log.i("Hand_PBT", "inside if");

					// After the first rebuild SearchState.results is the same list as results.
					// Clearing it here empties results, so buildResults rebuilds every hit from
					// resultCache without duplicates.
					SearchState.results.clear();
					chapterIndex++;
					searchTask = new LoadPageTask(webView, searchText);

					searchTask
							.execute("file://"
									+ EpubReaderActivity.chapterPaths[chapterIndex]
											.replace("\\", "/"));
					SearchState.results = buildResults();
					Log.i("common.searchResults.size()----->>>", "=="
							+ SearchState.results.size()
							);
					resultList.setAdapter(new SearchResultAdapter(context,
							SearchState.results));
					

					// Cleared only after buildResults has copied them into resultCache, so each
					// chapter's hits are copied exactly once.
					snippets.clear();
					pageNumbers.clear();

				} else if (chapterIndex == (EpubReaderActivity.chapterPaths.length - 1)) {
					Log.i("PBT", "inside else if");
					Log.i("commCounter----->>>", chapterIndex + "=="
							+ EpubReaderActivity.chapterPaths.length);
					SearchState.results.clear();
					SearchState.results = buildResults();
					resultList.setAdapter(new SearchResultAdapter(context,
							SearchState.results));
					if (SearchState.results.size() == 0) {
						LektzUtils.showToast(context,
								context.getResources().getString(R.string.noresult));
						noResultView.setVisibility(View.VISIBLE);
						noResultView.setText(context.getResources().getString(R.string.noresult));
					}

					progressBar.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.INVISIBLE);

				}
			}
			return true;
		}
	});

	// Builds the dialog, sets up the WebView used for searching, and wires the search field, Stop
	// button, dismiss handling and result clicks. It shows the dialog before the search can start.
	public void setupDialog() {

		Dialog dialog = new Dialog(context);
		WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
		// A dim amount of 0 with FLAG_DIM_BEHIND keeps the reader fully visible behind the dialog.
		windowParams.dimAmount = 0f;
		dialog.getWindow().setAttributes(windowParams);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setTitle(R.string.search);
		dialog.setContentView(R.layout.search_disp);
		
		prefs = context.getSharedPreferences("commonVariables", 0);
		// onItemClick compares this stored index with the hit's chapter; -1 matches no chapter
		// index.
		prefs.edit().putInt("index", -1).commit();
		dialog.setCanceledOnTouchOutside(true);
		searchInput = ((EditText) dialog.findViewById(R.id.findTxt));
		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView view,
							int actionCode, KeyEvent event) {
						if (actionCode == EditorInfo.IME_ACTION_SEARCH) {
							LektzUtils
									.logString("SEARCH: 1 : " + searchQuery);
							hideKeyboard();

							searchQuery = searchInput.getText().toString();
							noResultView.setText("");
							if (searchQuery.length() != 0) {

								startSearch();

							} else {
								LektzUtils.showToast(context,
										"Please enter text");
							}

						}
						// Returning false lets the editor's default action handling continue.
						return false;
					}
				});

		resultList = ((ListView) dialog.findViewById(R.id.searchList));
		progressBar = (ProgressBar) dialog.findViewById(R.id.ProgressBar);
		stopButton = (Button) dialog.findViewById(R.id.stopBtn);

		progressBar.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.INVISIBLE);

		// JavaScript must be on for the layout script, the search script and the "interface"
		// callbacks to run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SearchWebViewClient());
		webView.addJavascriptInterface(new JSInterface(), "interface");
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setInitialScale(100);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(false);

		noResultView = (TextView) dialog.findViewById(R.id.noItem);
		noResultView.setVisibility(View.INVISIBLE);
		searchText = "";

		stopButton.setOnClickListener(new StopClickListener());

		dialog.show();
		
		// Uses the reader's font size, so text wraps into the same pages as in the reader.
		webView.getSettings().setDefaultFontSize(EpubReaderActivity.fontSize);
		
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInterface) {

				// Closing the dialog mid-search cancels the chapter task that is running.
				if (searching) {
					searchTask.cancel(true);
				}
			}
		});

		// Opens the tapped hit: it converts the book page into a page within its chapter, then
		// either reloads that chapter in the reader or highlights the query in the chapter already
		// shown.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				{

					dialog.dismiss();
					pageOffset = 0;
					AppConfig.currentPage = 0;
					AppConfig.fixedLayoutMode = true;
					AppConfig.totalPages = 0;
					AppConfig.currentChapter = 0;
					prefs = context.getSharedPreferences("commonVariables", 0);
					prefs.edit();
					SearchResult result = SearchState.results.get(position);

					Log.i("Content", result.getLocation());
					// A location such as "4-12" gives chapter 4 and book page 12.
					String[] location = result.getLocation().split("-");
					int chapterIndex = Integer.parseInt(location[0]);
					int pageNumber = Integer.parseInt(location[1]);

					if ((EpubReaderActivity.chapterRanges.size() != 0)
							&& (chapterIndex < EpubReaderActivity.chapterRanges
									.size())) {
						HashMap<String, Integer> ranges = EpubReaderActivity.chapterRanges
								.get(chapterIndex);
						int from = ranges.get("from");
						int end = ranges.get("end");

						// With from = 10 and end = 15, page 12 becomes 2 here and 3 after the +1
						// below. A page outside the chapter's range keeps its book number.
						if ((from <= pageNumber && end >= pageNumber)) {
							if (pageNumber >= from) {
								pageNumber = pageNumber - from;
							} else {
								pageNumber = from - pageNumber;
							}
						}
					}
					pageNumber = pageNumber + 1;
					Log.i("chapterIndex: ", "pageNumber: " + chapterIndex
							+ "   " + pageNumber);

					Log.i("preferences.getInt", ""
							+ prefs.getInt("index", 0));
					int index = prefs.getInt("index", 0);
					AppConfig.currentPage = pageNumber;

					// A different chapter from the stored index is loaded fresh at the page;
					// otherwise the current page gets the highlight script and jumps to the page.
					if (index != chapterIndex) {
						
						AppConfig.currentFileName = searchQuery;
						AppConfig.fixedLayoutMode = true;

						if (searchTask != null)
							if (searchTask.getStatus() == AsyncTask.Status.RUNNING) {
								searchTask.cancel(true);
							}

						((EpubReaderActivity) context).chapterPageCount = 0;
						EpubReaderActivity.currentPage = AppConfig.currentPage;
						((EpubReaderActivity) context).chapterIndex = chapterIndex;
						
						((EpubReaderActivity) context).loadChapter();

					} else {

						AppConfig.currentFileName = searchQuery;
						AppConfig.fixedLayoutMode = true;
						EpubReaderActivity.currentPage = pageNumber;
						if (searchTask != null)
							if (searchTask.getStatus() == AsyncTask.Status.RUNNING) {
								searchTask.cancel(true);
							}

						// The highlight is built from the query now stored in
						// AppConfig.currentFileName.
						String highlightScript = SearchHighlightScripts
								.buildScript(AppConfig.currentFileName);

						((EpubReaderActivity) context).webView
								.loadUrl("javascript:(function(){" + highlightScript
										+ "})()");
						((EpubReaderActivity) context)
								.showPage(EpubReaderActivity.currentPage);
						
					}

				}
			}
		});

		searchInput.setFocusableInTouchMode(true);
		// With no query, the field waits for input; a query passed in is searched straight away.
		if (searchQuery == null) {
			searchInput.requestFocus();
		} else {
			searchInput.setText(searchQuery);
			startSearch();
		}

	}

	// Reads the chapter at the static chapterIndex in the background, then loads it with the
	// reader's styles into the search WebView, which triggers SearchWebViewClient.
	private class LoadPageTask extends AsyncTask<String, Void, String> {
		private final WebView webView;
		String pageHtml = "";

		public LoadPageTask(WebView wv, String html) {
			webView = wv;
			pageHtml = html;
		}

		@Override
		protected String doInBackground(String... urls) {
			LektzUtils.logString("SEARCH: 3 : doInBackground");
			prefs = context.getSharedPreferences("commonVariables", 0);
			String pageInfo = "";
			File baseFile = new File(
					decodeUrl(EpubReaderActivity.chapterPaths[chapterIndex])
							.replace("\\", "/"));

			// A non-empty "aelid" preference means chapter files are stored encrypted; the key is
			// that value plus a fixed suffix.
			if (LektzUtils.getPrefString(context, "aelid", "").length() > 0) {
				AesDecryptor aesDecrypt = new AesDecryptor();
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(baseFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				pageInfo = aesDecrypt
						.decrypt(context, fis,
								LektzUtils.getPrefString(context, "aelid", "")
										+ "KEY_SUFFIX");

			} else {
				TextFileReader textFileReader = new TextFileReader();
				pageInfo = textFileReader.readFile(EpubReaderActivity.chapterPaths[chapterIndex].replace("\\", "/"));

				// Only the plain branch rewrites same-page anchors, for example href="#n1" in
				// ch3.html to href="ch3.html#n1". The base URL below is the folder, not the file,
				// so a bare "#n1" would otherwise not point at this chapter.
				pageInfo = pageInfo.replace("href=\"#",
						"href=\"" + baseFile.getName() + "#");
			}
			LektzUtils.logString(pageInfo);
			return pageInfo;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(pageHtml);

			String head;
			// The CSS matches the reader's font choice. Style 4 uses the bundled asset font; style
			// 5 and up index AppConfig.fontFiles from 0, so style 6 uses fontFiles.get(1).
			if (LektzUtils.getPrefInt(context, "FONT_STYLE", 0) == 4) {
				head = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }img { max-width: 80%; max-height: 80%; }"
						+ "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { "
						+ "\t\tline-height: 1.5em !important; margin: 0px !important; padding: 0px !important; }"
						+ "@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\") }"
						+ "body,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { "
						+ "      font-family: MyFont !important; } </style>";
			} else if (LektzUtils.getPrefInt(context, "FONT_STYLE", 0) >= 5) {
				// The reader shows styles 5 and up in a font from lektz-fonts; the hits are paged in it too.
				head = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }img { max-width: 80%; max-height: 80%; }"
						+ "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { "
						+ "\t\tline-height: 1.5em !important; margin: 0px !important; padding: 0px !important; }"
						+ "@font-face { font-family: MyFont; src: url(\"file://" + Environment.getExternalStorageDirectory() + File.separator
						+ "lektz-fonts" + File.separator + AppConfig.fontFiles.get(LektzUtils.getPrefInt(context, "FONT_STYLE", 0) - 5) + "\") }"
						+ "body,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { "
						+ "      font-family: MyFont !important; } </style>";
			} else {
				head = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"
						+ "img {"
						+ "max-width: 80%;"
						+ "max-height: 80%;"
						+ "}"
						+ "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { line-height: 1.5em !important; }"
						+ "body,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {"
						+ "margin: 0px !important; padding: 0px !important;}</style>";
			}
			// The decrypted or read HTML replaces the empty text given to the constructor.
			pageHtml = result;
			prefs = context.getSharedPreferences("commonVariables", 0);
			File baseFile = new File(
					decodeUrl(EpubReaderActivity.chapterPaths[chapterIndex]).replace("\\", "/"));
			// Using the chapter's folder as the base lets relative images, styles and links in the
			// chapter resolve.
			webView.loadDataWithBaseURL("file://" + baseFile.getParent() + "/",
					head + pageHtml, "text/html", "UTF-8", null);

		}
	}

	// Clearing searching makes the handler ignore any later chapterFinished, so no further chapter
	// is started.
	public class StopClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			searching = false;
			searchTask.cancel(true);
			progressBar.setVisibility(View.INVISIBLE);
			stopButton.setVisibility(View.INVISIBLE);
		}

	}

	// Styles each loaded chapter like the reader, splits it into pages, and injects the search
	// script.
	public class SearchWebViewClient extends WebViewClient {

		@SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("web dummy org", "" + EpubReaderActivity.fontSize);

			((EpubReaderActivity) context).applyTextAlign(LektzUtils.getPrefString(context,
					"alignment", "default"));
			final String htmlPrefs = LektzUtils.loadHtmlPrefs(context);
			if (LektzUtils.getPrefInt(context, "THEMES", 0) != 0)
			{
				if (LektzUtils.getPrefInt(context, "THEMES", 0) == 1)
				{
					ThemeApplier.applyTheme(webView,"#000000", "#eae6db");
				}
				else if (LektzUtils.getPrefInt(context, "THEMES", 0) == 2)
				{
					ThemeApplier.applyTheme(webView,"#FFFFFF", "#000000");
				}
			}
			if (LektzUtils.getPrefInt(context, "THEMES", 0) != 0) {
				int theme = LektzUtils.getPrefInt(context, "THEMES", 0);
				if (theme == 1) {
					new ThemeApplier()
							.applyTheme(context, webView, "#000000", "#eae6db", htmlPrefs);
				}
			}
			if (LektzUtils.getPrefInt(context, "THEMES", 0) == 2) {
				new ThemeApplier().applyTheme(context, webView, "#FFFFFF",
						"#000000", htmlPrefs);
			}
			if (LektzUtils.getPrefInt(context, "FONT_STYLE", 0) == 1) {
				new ThemeApplier().applyTheme(context, webView, "Arial", htmlPrefs);
			} else if (LektzUtils.getPrefInt(context, "FONT_STYLE", 0) == 2) {
				new ThemeApplier().applyTheme(context, webView, "Courier New",
						htmlPrefs);
			} else if (LektzUtils.getPrefInt(context, "FONT_STYLE", 0) == 3) {
				new ThemeApplier().applyTheme(context, webView,
						"Times New Roman", htmlPrefs);
			}
			loading = false;

			// Lays the body out in columns one view wide, with the reader's gap and a height of
			// view height minus 30. These are the same sizes setxy and pageNumberFind divide by to
			// turn positions into pages.
			layoutScript = "var d = document.getElementsByTagName('body')[0];"
					+ "d.style['-webkit-column-gap'] = '" + EpubReaderActivity.pageGap + "px';"
					+ "d.style['-webkit-column-width'] = '" + webView.getWidth()
					+ "px';" + "d.style.height= '" + (webView.getHeight() - 30)
					+ "px';"
					+ "d.style['padding']='0px';d.style['margin']='0px';"
					+ "var h1Tag = document.getElementsByTagName('h1');"
					+ "for(i=0; i<h1Tag.length; i++) {"
					+ "h1Tag.style['padding']='0px';h1Tag.style['margin']='0px';"
					+ "}"
					+ "var h2Tag = document.getElementsByTagName('h2');"
					+ "for(i=0; i<h1Tag.length; i++) {"
					+ "h2Tag.style['padding']='0px';h2Tag.style['margin']='0px';"
					+ "}";

			webView.loadUrl("javascript:(function(){" + layoutScript + "})()");
			// Injecting the asset script is the last step here; the chapter loop only moves on
			// when the page calls chapterFinished.
			selectionScript = "javascript:{var script = document.createElement('script');"
					+ "script.type = 'text/javascript';"
					+ "script.src = 'file:///android_asset/searchselectedtext.js';"
					+ "document.getElementsByTagName('head').item(0).appendChild(script); "
					+ "};";

			webView.loadUrl("javascript:(function(){" + selectionScript + "})()");
			super.onPageFinished(view, url);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// File links open in this view; every other URL, and a null one, is consumed without
			// loading anything.
			String scheme = url == null ? null : Uri.parse(url).getScheme();
			if ("file".equalsIgnoreCase(scheme)) {
				view.loadUrl(url);
			}
			return true;
		}
	}
}
