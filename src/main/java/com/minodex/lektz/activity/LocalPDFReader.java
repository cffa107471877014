/*
 * Shows a document one page at a time with MuPDF and lets the reader page, zoom, search, bookmark
 * and annotate it. onCreate reads the intent, builds the background task runner and restores
 * layout settings in loadDocumentUri, then wires the views and listeners. onViewSizeChanged opens
 * the document the first time it is called, which leads through openDocument, an optional password
 * prompt and loadDocument to renderPage. The current page lives in the static
 * AppConfig.pdfPageIndex, shared by gestures, buttons, the seek bar, search and the bookmark, note
 * and contents lists. Each path that moves it calls renderPage to draw off the UI thread and
 * refreshPage to update the seek bar, page label and bookmark icon, while bookmarks, notes and the
 * last-read page are kept in a SQLite database.
 */
package com.minodex.lektz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import minodex.UniversitasTerbuka.R;

import app.adapter.BookmarkPageAdapter;
import app.adapter.BookmarkPdfAdapter;
import app.adapter.ReaderMenuAdapter2;
import app.crypto.BookmarkButtonHelper;
import app.crypto.BookmarkStore;
import app.crypto.NetworkState;
import app.crypto.NoteStore;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.ReadingPosition;
import app.model.SyncState;
import app.store.soap.FacebookShare;

import com.minodex.lektz.pdf.BackgroundTaskRunner;
import com.minodex.lektz.pdf.LocalPageView;
import com.minodex.lektz.pdf.OutlineEntry;
import com.minodex.lektz.pdf.PageView;
import com.agimind.widget.SlideHolder;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Link;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Outline;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Quad;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import net.londatiga.android.Twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own gesture, double-tap and scale listener; onTouch passes every touch on the page
 * view to both detectors, which call back into the methods below.
 */
public class LocalPDFReader extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, android.view.View.OnTouchListener
{
	/**
	 * Checked and cleared on ACTION_UP in onTouch, just before onTouchReleased is called.
	 */
	private boolean touchActive = false;
	private SeekBar pageSeekBar;
	private ImageButton bookmarkButton;
	/**
	 * Rebuilt after each page change and bookmark toggle so that the icon matches the stored
	 * bookmarks for the page shown.
	 */
	private BookmarkButtonHelper bookmarkUpdater;
	/**
	 * Any message sent to it shows the header, footer, move buttons and seek bar.
	 */
	ControlsHandler controlsHandler;
	/**
	 * Index of the menu group expanded last, or -1 when none is; the expand listener uses it to
	 * keep at most one group open.
	 */
	private int expandedGroup = -1;
	private String bookName;
	private String bookId;
	/**
	 * Toggled by single taps and the options menu so that each one flips the controls between
	 * shown and hidden.
	 */
	private boolean controlsShown;
	public TextView pageNumberView;
	private ImageView menuButton;
	private LinearLayout headerLayout;
	private ImageButton rightMoveButton;
	private ImageButton leftMoveButton;
	private RelativeLayout footerLayout;
	private SlideHolder slideHolder;
	private ExpandableListView menuList;
	private ReaderMenuAdapter2 menuAdapter;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Read from the "localBook" extra. It chooses the file path in loadDocumentUri and makes
	 * setControlsVisible always hide the controls.
	 */
	private boolean isLocalBook;
	private ImageView homeButton;

	// Document reader stuff.
	protected BackgroundTaskRunner taskRunner;
	/**
	 * Activity-private preferences; onPause writes the layout em, fit mode and page index here.
	 */
	protected SharedPreferences prefs;
	/**
	 * Set by openDocument's background task and set back to null when loadDocument fails. Every
	 * MuPDF call on it goes through taskRunner.
	 */
	protected Document document;
	protected String filePath;
	/**
	 * The book's URI string, used as the preference key under which onPause stores the page index.
	 */
	protected String documentKey;
	/**
	 * Filled only when the URI is not a file URI; openDocument then opens these bytes with
	 * mimeType instead of filePath.
	 */
	protected byte[] documentBytes;
	/**
	 * Makes onViewSizeChanged open the document only once; later size changes relayout or
	 * re-render instead.
	 */
	protected boolean documentOpened;
	protected String mimeType;
	protected boolean reflowable;
	/**
	 * True fits the whole page into the view, false fits only its width; persisted as
	 * "local_fitPage".
	 */
	protected boolean fitPage;
	/**
	 * Contents entries flattened by loadOutline, or null when the document has no outline.
	 */
	protected ArrayList<OutlineEntry> outlineItems;
	LocalPageView pageView;
	protected String documentTitle;
	/**
	 * layoutWidth and layoutHeight are the view size in points (72 per inch), used to lay out
	 * reflowable documents.
	 */
	protected float layoutWidth;
	protected float layoutHeight;
	protected float layoutEm;
	/**
	 * Dots per inch of the screen, from DisplayMetrics.densityDpi.
	 */
	protected float displayDensity;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Extra scale on top of the fit; onViewSizeChanged sets it to 1, and renderPage scales the
	 * page only when it is not 1.
	 */
	protected float zoom;
	protected int pageCount;
	protected String searchText;
	/**
	 * Passed to the page view with the next bitmap, then cleared, so it affects only one render.
	 */
	protected boolean resetView;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	private Boolean firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView. FLAG_SECURE keeps the window out
		// of screenshots and off non-secure displays.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Stored as dots per inch, so onViewSizeChanged can turn pixels into points.
		displayDensity = metrics.densityDpi;
		setContentView(R.layout.activity_pdf_reader);
		// isLocalBook has to be known before loadDocumentUri, since it picks which file path to
		// open.
		if (getIntent().hasExtra("localBook")) isLocalBook = getIntent().getExtras().getBoolean("localBook");
		loadDocumentUri();
		dialogBuilder = new AlertDialog.Builder(this);
		// The layout holds two page views; this activity shows the local one and hides the other.
		pageView = (LocalPageView) findViewById(R.id.localpdfView);
		final PageView readerPdfView = (PageView) findViewById(R.id.rlPRReaderPDFView);
		readerPdfView.setVisibility(View.GONE);
		pageView.setVisibility(View.VISIBLE);
		pageView.setActionListener(this);
		// Both detectors get their events from onTouch, which is registered on the page view
		// below.
		gestureDetector = new GestureDetector(getApplicationContext(), this);
		scaleDetector = new ScaleGestureDetector(getApplicationContext(), this);
		pageView.setOnTouchListener(this);
		setDoubleTapEnabled(true);
		pageNumberView = (TextView) findViewById(R.id.tvPageNumber);
		menuButton = (ImageView) findViewById(R.id.ivPRMenu);
		headerLayout = (LinearLayout) findViewById(R.id.rlPRHeader);
		slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		rightMoveButton = (ImageButton) findViewById(R.id.bPRRightMove);
		leftMoveButton = (ImageButton) findViewById(R.id.bPRLeftMove);
		slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
		footerLayout = (RelativeLayout) findViewById(R.id.rlPRFooter);
		menuList = (ExpandableListView) findViewById(R.id.elvPRMenus);
		bookmarkButton = (ImageButton) findViewById(R.id.bPRBookmark);
		controlsShown = false;
		pageSeekBar = (SeekBar) findViewById(R.id.sbPDFPage);
		homeButton = (ImageView) findViewById(R.id.ivPRHome);
		// All controls start hidden; the first tap or options-menu press shows them.
		setControlsVisible(View.GONE);
		pageSeekBar.setVisibility(View.GONE);
		rightMoveButton.setVisibility(View.GONE);
		leftMoveButton.setVisibility(View.GONE);
		controlsHandler = new ControlsHandler();
		// The bookmark touch handler adds a bookmark while the tag is "1" and removes one
		// otherwise.
		bookmarkButton.setTag("1");
		// Direction -1 for English and 1 for any other language; the menu button sets it again
		// before opening.
		if (AppConfig.language.equals("en")) {
			slideHolder.setDirection(-1);
		} else {
			slideHolder.setDirection(1);
		}
		menuAdapter = new ReaderMenuAdapter2(this);
		if (AppConfig.language.equals("en")) {
			slideHolder.setDirection(-1);
		} else {
			slideHolder.setDirection(1);
		}
		bookmarkUpdater = new BookmarkButtonHelper(this, bookId);
		bookmarkUpdater.refreshBookmarkIcon(bookmarkButton, pageCount, AppConfig.pdfPageIndex);
		menuList.setAdapter(menuAdapter);
		menuList.setGroupIndicator(null);
		bookName = getIntent().getExtras().getString("bookname");
		bookId = getIntent().getExtras().getString("bookid");
		// Drops the text after the last dot, so "notes.v2.pdf" becomes "notes.v2" for share
		// messages and stored records.
		if (this.bookName.contains(".")) {
			bookName = bookName.substring(0, bookName.lastIndexOf("."));
		}
		try {
			initDocument(savedInstanceState);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Listeners are wired after bookName and bookId are read, because their handlers use both.
		setupListeners();
	}

	/**
	 * Binds the page view's action listener again for local books and asks for garbage collection;
	 * no document work happens here.
	 */
	public void initDocument(Bundle savedInstanceState) throws IOException
	{
		getPreferences(Context.MODE_PRIVATE);
		if (!isLocalBook) {
			if (firstLoad) {
				firstLoad = false;
			}
		} else {
			pageView = (LocalPageView) findViewById(R.id.localpdfView);
			pageView.setActionListener(this);
		}
		System.gc();
		Runtime.getRuntime().gc();
	}

	public void setupListeners()
	{
		// Group 0 closes the side menu and opens the contents dialog, returning true so the group
		// does not expand. The other groups return false and expand to show their children.
		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id)
			{
				menuAdapter.setSelectedGroup(groupPosition);
				if (groupPosition == 0) {
					slideHolder.close(headerLayout, footerLayout, LocalPDFReader.this);
					showTocDialog();
					return true;
				} else if (groupPosition == 1) { // brightness
					return false;
				}
				return false;
			}
		});
		// right button condition
		rightMoveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				// Same step-then-undo rule as a fling: pdfPageIndex always stays within [0,
				// pageCount).
				AppConfig.pdfPageIndex++;
				if (AppConfig.pdfPageIndex < pageCount && AppConfig.pdfPageIndex >= 0) {
					renderPage();
					refreshPage();
				} else AppConfig.pdfPageIndex--;
			}
		});
		//left button condition
		leftMoveButton.setOnClickListener(new View.OnClickListener() {
			// Mirror of the right button: steps back and undoes the step when it would leave [0,
			// pageCount).
			@Override public void onClick(View view)
			{
				AppConfig.pdfPageIndex--;
				if (AppConfig.pdfPageIndex < pageCount && AppConfig.pdfPageIndex >= 0) {
					renderPage();
					refreshPage();
				} else AppConfig.pdfPageIndex++;
			}
		});
		// Acts only on ACTION_UP but returns true for every event, so the button keeps receiving
		// the gesture up to the release.
		bookmarkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					BookmarkStore bookStore = new BookmarkStore(LocalPDFReader.this);
					if (bookmarkButton.getTag().equals("1")) {
						final DateFormat dateTime = DateFormat.getDateTimeInstance();
						final String currentDate = dateTime.format(new Date());
						String serverId = "";
						// The current page index and pageCount are stored with a formatted
						// timestamp, then the helper is rebuilt to flip the icon and tag.
						bookStore.addBookmark(AppConfig.pdfPageIndex, 0, bookName, serverId, pageCount, currentDate, bookId);
						bookmarkUpdater = new BookmarkButtonHelper(LocalPDFReader.this, bookId);
						bookmarkUpdater.refreshBookmarkIcon(bookmarkButton, pageCount, AppConfig.pdfPageIndex);
						Toast.makeText(LocalPDFReader.this, getResources().getString(R.string.bookmarked), Toast.LENGTH_SHORT)
								.show();
					} else {
						bookStore.removeBookmark(bookId, AppConfig.pdfPageIndex);
						bookmarkUpdater = new BookmarkButtonHelper(LocalPDFReader.this, bookId);
						bookmarkUpdater.refreshBookmarkIcon(bookmarkButton, pageCount, AppConfig.pdfPageIndex);
						Toast.makeText(LocalPDFReader.this, getResources().getString(R.string.removebookmark), Toast.LENGTH_SHORT)
								.show();
					}
				}
				return true;
			}
		});
		// In group 2, child 0 and child 1 each share the reading-progress text after checking the
		// network, with an alert when offline. In group 3, children 0, 1 and 2 store that number
		// in the SYNC_ANNOTATION preference.
		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
			{
				if (groupPosition == 2 && childPosition == 0) {
					slideHolder.close(headerLayout, footerLayout, LocalPDFReader.this);
					final NetworkState networkState = new NetworkState(LocalPDFReader.this);
					if (networkState.isOnline()) {
						new FacebookShare(LocalPDFReader.this, shareMessage(), "");
					} else {
						final AlertDialog.Builder builder = new AlertDialog.Builder(LocalPDFReader.this);
						builder.setMessage(R.string.unabletoconnect).setNeutralButton("ok", null).show();
					}
				} else if (groupPosition == 2 && childPosition == 1) {
					slideHolder.close(headerLayout, footerLayout, LocalPDFReader.this);
					final NetworkState networkState = new NetworkState(LocalPDFReader.this);
					if (networkState.isOnline()) {
						new Twitter(LocalPDFReader.this, shareMessage(), "");
					} else {
						final AlertDialog.Builder builder = new AlertDialog.Builder(LocalPDFReader.this);
						builder.setMessage(R.string.unabletoconnect).setNeutralButton("ok", null).show();
					}
				} else if (groupPosition == 3 && childPosition == 0) {
					LektzUtils.setPrefInt(getApplicationContext(), "SYNC_ANNOTATION", 0);
				} else if (groupPosition == 3 && childPosition == 1) {
					LektzUtils.setPrefInt(getApplicationContext(), "SYNC_ANNOTATION", 1);
				} else if (groupPosition == 3 && childPosition == 2) {
					LektzUtils.setPrefInt(getApplicationContext(), "SYNC_ANNOTATION", 2);
				}
				// Redraws the menu so that a new sync choice or selection shows at once.
				menuAdapter.notifyDataSetChanged();
				return false;
			}
		});
		// Group order is 0 contents, 1 brightness, 2 share; the group click handler above depends
		// on these positions.
		String bookType = LektzUtils.getPrefString(getApplicationContext(), "bookType", "cloud");
		if (bookType.equals("cloud")) {
			menuAdapter.groupTitles = new String[3];
			menuAdapter.groupTitles[0] = getResources().getString(R.string.menuTOC);
			menuAdapter.groupTitles[1] = getResources().getString(R.string.childBrightness);
			menuAdapter.groupTitles[2] = getResources().getString(R.string.menuShare);
		} else {
			menuAdapter.groupTitles = new String[3];
			menuAdapter.groupTitles[0] = getResources().getString(R.string.menuTOC);
			menuAdapter.groupTitles[1] = getResources().getString(R.string.childBrightness);
			menuAdapter.groupTitles[2] = getResources().getString(R.string.menuShare);
		}
		// Resets the stored brightness to 0 and closes the reader on release.
		homeButton.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					LektzUtils.setPrefInt(getApplicationContext(), "Originalbrightness", 0);
					// AppConfig.pdfPageIndex is static and outlives this activity, so it is reset
					// before finishing.
					AppConfig.pdfPageIndex = 1;
					finish();
				}
				return true;
			}
		});
		menuList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override public void onGroupExpand(int groupPosition)
			{
				// Opening a new group collapses the one opened before.
				if (expandedGroup != -1 && groupPosition != expandedGroup) {
					menuList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});
		findViewById(R.id.ivPRSearch).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				showSearchDialog();
			}
		});
		// Opens the side menu, and sets controlsShown to false so the next tap shows the controls
		// again.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				controlsShown = false;
				if (AppConfig.language.equals("en")) {
					slideHolder.setDirection(-1);
				} else {
					slideHolder.setDirection(1);
				}
				if (!slideHolder.isOpened()) {
					slideHolder.open();
				}
			}
		});
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// While dragging only the index moves; the page is drawn in onStopTrackingTouch.
				// Changes made in code only refresh the label and icon.
				if (fromUser) {
					// Seek bar progress is the zero-based page index.
					AppConfig.pdfPageIndex = progress;
				} else {
					refreshPage();
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar)
			{
				renderPage();
				refreshPage();
			}
		});
	}

	@Override
	public boolean onDoubleTap(MotionEvent motionEvent)
	{
		// A double tap zooms to twice the fitted size about the tapped point, or back to the fit.
		if (pageView.bitmap != null) {
			// Zoom toggles between 1 and 2 relative to the fitted size.
			float scale = pageView.scale > 1 ? 1 : 2;
			// Keeps the tapped point under the finger: new offset = (offset + x) * newScale /
			// oldScale - x. From offset 0, tapping at x 100 while going from 1 to 2 gives 100 * 2
			// / 1 - 100 = 100.
			LocalPageView.offsetX = (int) ((LocalPageView.offsetX + motionEvent.getX()) * scale / pageView.scale - motionEvent.getX());
			LocalPageView.offsetY = (int) ((LocalPageView.offsetY + motionEvent.getY()) * scale / pageView.scale - motionEvent.getY());
			pageView.scale = scale;
			// Display size = bitmap size * scale / baseScale, so scale 1 shows the bitmap at its
			// base size.
			LocalPageView.scaledWidth = (int) (pageView.bitmap.getWidth() * scale / pageView.baseScale);
			LocalPageView.scaledHeight = (int) (pageView.bitmap.getHeight() * scale / pageView.baseScale);
			pageView.invalidate();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent motionEvent)
	{
		return false;
	}

	/**
	 * Returning true lets onTouch report the down event as handled, so the view keeps sending the
	 * rest of the gesture to the detectors.
	 */
	@Override
	public boolean onDown(MotionEvent motionEvent)
	{
		return true;
	}

	@SuppressLint("ApplySharedPref")
	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY)
	{
		try {
			// Swipes with more than 250 px of vertical travel are not treated as page turns.
			if (Math.abs(motionEvent.getY() - motionEvent2.getY()) > 250)
				return false;
			// A page turn needs more than 120 px of horizontal travel and more than 200 px/s of
			// horizontal speed. Moving right to left goes forward.
			if (motionEvent.getX() - motionEvent2.getX() > 120 && Math.abs(velocityX) > 200) { // Right to left
				// Only turns pages while not zoomed in; a zoomed page swallows the swipe so it can
				// be panned instead.
				if (pageView.scale <= 1) {
					AppConfig.pdfPageIndex++;
					// Past the last page the step is undone: index 9 of a 10-page book becomes 10,
					// which is not below 10, so it goes back to 9.
					if (AppConfig.pdfPageIndex >= pageCount || AppConfig.pdfPageIndex < 0) {
						AppConfig.pdfPageIndex--;
						return true;
					}
					renderPage();
				} else {
					return true;
				}
			} else if (motionEvent2.getX() - motionEvent.getX() > 120 && Math.abs(velocityX) > 200) {  // Left to right
				if (pageView.scale <= 1) {
					AppConfig.pdfPageIndex--;
					if (AppConfig.pdfPageIndex >= pageCount || AppConfig.pdfPageIndex < 0) {
						AppConfig.pdfPageIndex++;
						return true;
					}
					renderPage();
				} else {
					return true;
				}
			} else {
				return true;
			}
			// Reached only after a page turn, so the label and seek bar follow the new page.
			refreshPage();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent)
	{
		// A long press adds a note to the page shown.
		LektzUtils.setPrefString(getApplicationContext(), "addnotedetails", "");
		// Page -1 never equals a valid page index, so saveNote inserts a new note instead of
		// updating one. The cleared text gives the dialog a Cancel button.
		LektzUtils.setPrefInt(getApplicationContext(), "addnotepage", -1);
		showNoteDialog();
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY)
	{
		if (pageView.bitmap != null) {
			// Adds the scroll distance to the shared offsets and stops any running fling
			// animation, so the drag takes over at once.
			LocalPageView.offsetX += (int) distanceX;
			LocalPageView.offsetY += (int) distanceY;
			LocalPageView.scroller.forceFinished(true);
			pageView.invalidate();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent)
	{
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent motionEvent)
	{
		// Tapping toggles the controls only while the side menu is closed.
		if (!slideHolder.isOpened()) {
			if (controlsShown) {
				setControlsVisible(View.GONE);
				pageSeekBar.setVisibility(View.GONE);
				controlsShown = false;
			} else {
				// Showing goes through controlsHandler, while hiding calls setControlsVisible
				// directly.
				controlsHandler.sendMessage(Message.obtain(controlsHandler, 0));
				controlsShown = true;
			}
		}
		// Reports the tap as a click on the page view for accessibility.
		pageView.performClick();
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent)
	{
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		if (pageView.bitmap != null) {
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			float scaleFactor = detector.getScaleFactor();
			// The focus point in unscaled page units. After the scale is clamped, the offset is
			// set so that the same page point stays under the fingers.
			float lastFocusX = (LocalPageView.offsetX + focusX) / pageView.scale;
			float lastFocusY = (LocalPageView.offsetY + focusY) / pageView.scale;
			pageView.scale *= scaleFactor;
			// Don't let the object get too small or too large.
			pageView.scale = Math.max(pageView.minScale, pageView.scale);
			pageView.scale = Math.min(pageView.scale, pageView.maxScale);
			LocalPageView.scaledWidth = (int) (pageView.bitmap.getWidth() * pageView.scale / pageView.baseScale);
			LocalPageView.scaledHeight = (int) (pageView.bitmap.getHeight() * pageView.scale / pageView.baseScale);
			// Example: offset 0, focus 100, scale 1, factor 1.5 gives lastFocusX 100, scale 1.5
			// and offset 100 * 1.5 - 100 = 50.
			LocalPageView.offsetX = (int) (lastFocusX * pageView.scale - focusX);
			LocalPageView.offsetY = (int) (lastFocusY * pageView.scale - focusY);
			LocalPageView.scroller.forceFinished(true);
			pageView.invalidate();
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		// Returning true is what lets the detector go on to call onScale for this gesture.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
	}

	@SuppressLint("ApplySharedPref")
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Each key is written only when its flag is set, so a missing key stands for false.
		super.onSaveInstanceState(outState);
		if (!intentParsed) outState.putBoolean("ButtonsHidden", true);
		if (mode == ReaderMode.Search) outState.putBoolean("SearchMode", true);
		if (reflowMode) outState.putBoolean("ReflowMode", true);
	}

	/**
	 * Of these modes, the code here compares only against Search, in onSaveInstanceState,
	 * onPrepareOptionsMenu and onSearchRequested.
	 */
	enum ReaderMode
	{
		Main, Search, Annot, Delete, More, Accept
	}


	/**
	 * Set once by handleIntentData, after which it skips its work.
	 */
	private boolean intentParsed;
	private ReaderMode mode = ReaderMode.Main;
	private boolean reflowMode = false;

	/**
	 * Turns one bookmark row into a ReadingPosition for the bookmark list's adapter.
	 */
	private void addBookmarkEntry(ArrayList<Object> objects, int pageNumber, String dateTime, int totalPages)
	{
		final ReadingPosition bookmark = new ReadingPosition();
		bookmark.setPage(pageNumber);
		bookmark.setTotalPages(totalPages);
		bookmark.setTimestamp(dateTime);
		objects.add(bookmark);
	}

	private void addNoteEntry(ArrayList<Object> objects, int pageNumber, String dateTime, int totalPages, String notes, int id)
	{
		// Notes with empty text are left out, so they never show in the notes list.
		if (notes.length() > 0) {
			final SyncState note = new SyncState();
			note.setPage(pageNumber);
			note.setTotalPages(totalPages);
			note.setDate(dateTime);
			note.setNoteText(notes);
			note.setId(id);
			objects.add(note);
		}
	}

	/**
	 * Handles taps in the notes tab of the contents dialog; it needs the adapter that fills the
	 * list to look up the tapped note.
	 */
	class NoteItemClickListener implements ListView.OnItemClickListener
	{
		AlertDialog dialog;
		private BookmarkPdfAdapter adapter;

		public NoteItemClickListener(BookmarkPdfAdapter adapter, AlertDialog dialog)
		{
			this.adapter = adapter;
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			final SyncState note = (SyncState) adapter.getItem(position);
			// Storing the id lets saveNote update this note and lets the note dialog's Delete
			// button remove it.
			LektzUtils.setPrefInt(getApplicationContext(), "addnote_id", note.getId());
			// Tapping a note on another page only jumps there. Tapping the current page's note
			// opens the editor. Both cases store the note text, page and id for showNoteDialog and
			// saveNote.
			if (AppConfig.pdfPageIndex != note.getPage()) {
				LektzUtils.setPrefString(getApplicationContext(), "addnotedetails", note.getNoteText());
				LektzUtils.setPrefInt(getApplicationContext(), "addnotepage", note.getPage());
				AppConfig.pdfPageIndex = note.getPage();
				renderPage();
			} else {
				LektzUtils.setPrefString(getApplicationContext(), "addnotedetails", note.getNoteText());
				LektzUtils.setPrefInt(getApplicationContext(), "addnotepage", note.getPage());
				AppConfig.pdfPageIndex = note.getPage();
				showNoteDialog();
			}
			// The contents dialog is shown again after the action, unlike the bookmark list, which
			// dismisses it.
			refreshPage();
			dialog.show();
		}
	}

	/**
	 * Adds one entry per note row of this book and returns true when any row matched. Rows with
	 * empty text match but add nothing, so callers also check the list size. On an error the rows
	 * read so far stay and the trace is printed.
	 */
	private boolean loadNotes(ArrayList<Object> items)
	{
		final BookDatabaseHelper databaseHelper = new BookDatabaseHelper(this, "AELLektz", null, 3);
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		boolean added = false;

		try {
			// bookId is bound as a query argument rather than pasted into the SQL.
			Cursor c = db.rawQuery("select * from addnote where book_id=?", new String[] { String.valueOf(bookId) });
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					addNoteEntry(items, c.getInt(c.getColumnIndex("page_number")), c.getString(c.getColumnIndex("date_time")), c.getInt(c.getColumnIndex("total_page")), c.getString(c.getColumnIndex("add_note")), c.getInt(c.getColumnIndex("addnote_id")));
				} while (c.moveToNext());
				added = true;
			}
			c.close();
			db.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return added;
	}

	/**
	 * Handles taps in the bookmark tab: it jumps to the bookmarked page if that is not already
	 * shown and always closes the dialog.
	 */
	class BookmarkItemClickListener implements ListView.OnItemClickListener
	{
		AlertDialog dialog;
		private BookmarkPageAdapter adapter;

		public BookmarkItemClickListener(BookmarkPageAdapter adapter, AlertDialog dialog)
		{
			this.adapter = adapter;
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			final ReadingPosition bookmark = (ReadingPosition) adapter.getItem(position);
			if (AppConfig.pdfPageIndex != bookmark.getPage()) {
				AppConfig.pdfPageIndex = bookmark.getPage();
				renderPage();
				refreshPage();
			}
			dialog.dismiss();
		}
	}

	/**
	 * Same pattern as loadNotes for the bookmark table: true when this book has at least one row.
	 */
	private boolean loadBookmarks(ArrayList<Object> items)
	{
		final BookDatabaseHelper databaseHelper = new BookDatabaseHelper(this, "AELLektz", null, 3);
		final SQLiteDatabase db = databaseHelper.getReadableDatabase();
		boolean added = false;

		try {
			Cursor c = db.rawQuery("select * from bookmark where book_id=?", new String[] { String.valueOf(bookId) });
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					addBookmarkEntry(items, c.getInt(c.getColumnIndex("page_number")), c.getString(c.getColumnIndex("date_time")), c.getInt(c.getColumnIndex("total_page")));
				} while (c.moveToNext());
				added = true;
			}
			c.close();
			db.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return added;
	}

	/**
	 * Returns the page stored for this book in lastredbookDetails, or 0 when no row exists or the
	 * read fails.
	 */
	private int readLastPage()
	{

		SQLiteOpenHelper databaseHelper = null;
		SQLiteDatabase db = null;
		int pageNo = 0;
		try {

			databaseHelper = new BookDatabaseHelper(getApplicationContext(), "AELLektz", null, 3);
			db = databaseHelper.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM lastredbookDetails WHERE file_id =?", new String[] { String.valueOf(bookId) });
			if (c.getCount() > 0) {
				c.moveToFirst();
				pageNo = c.getInt(c.getColumnIndex("page_no"));
				c.getInt(4);
				c.close();
				db.close();
				databaseHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
			databaseHelper.close();
		}
		return pageNo;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Falls back to 0 when no row exists or the read fails. Stored values are the zero-based
		// index saved by saveLastPage.
		final int lastPage = readLastPage();
		// Jumps to the stored page, drawing it and setting the seek bar and label.
		if (lastPage > -1) {
			AppConfig.pdfPageIndex = lastPage;
			renderPage();
			updateProgress(lastPage);
			// The update is repeated after one second, so that values loadDocument's background
			// task fills in later, such as pageCount and the seek bar's maximum, show in the label
			// and bar.
			final Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override public void run()
				{
					updateProgress(lastPage);
				}
			}, 1000);
		}
	}

	/**
	 * Flattens the outline tree depth-first into outlineItems, indenting each level by four
	 * spaces. A parent "A" with child "B" gives "A" and then "    B". Untitled entries are
	 * skipped, but their children are still added.
	 */
	private void loadOutline()
	{
		taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
			private void addOutlineEntries(Outline[] items, String indent)
			{
				for (Outline item : items) {
					if (item.title != null) outlineItems.add(new OutlineEntry(indent + item.title, item.page));
					if (item.down != null) addOutlineEntries(item.down, indent + "    ");
				}
			}

			@Override public void doInBackground()
			{
				Log.i("MuPDF", "load outline");
				Outline[] outline = document.loadOutline();
				// With no outline, outlineItems stays null and the contents tab gets no adapter.
				if (outline != null) {
					outlineItems = new ArrayList<OutlineEntry>();
					addOutlineEntries(outline, "");
				} else outlineItems = null;
			}
		});
	}

	/**
	 * Runs on the UI thread so background tasks can call it. The label is one-based: index 4 of 20
	 * shows "5/20".
	 */
	private void updateProgress(final int progress)
	{
		runOnUiThread(new Runnable() {
			@Override public void run()
			{
				pageSeekBar.setProgress(progress);
				pageNumberView.setText((progress + 1) + "/" + pageCount);
			}
		});
	}

	/**
	 * Reuses the activity's dialog builder. OK sends the typed text to checkPassword; Cancel
	 * leaves the document unloaded.
	 */
	protected void askPassword(String message)
	{
		final EditText passwordView = new EditText(this);
		passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		dialogBuilder.setTitle(message).setView(passwordView).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which)
					{
						checkPassword(passwordView.getText().toString());
					}
				}).show();
	}

	/**
	 * Checks the password in the background, then loads the document if it was accepted.
	 */
	protected void checkPassword(final String password)
	{
		// check password
		taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
			boolean authenticated;

			@Override public void doInBackground()
			{
				Log.i("MuPDF", "check password");
				authenticated = document.authenticatePassword(password);
			}

			@Override public void run()
			{
				if (authenticated) {
					loadDocument();
				} else {
					// A wrong password asks again with the retry message, with no limit on
					// attempts.
					askPassword(getString(R.string.dlog_password_retry));
				}
			}
		});
	}

	/**
	 * Lays out a reflowable document again for the current size and em. A MuPDF bookmark taken
	 * before the layout is resolved after it, so the same place in the text is kept even when page
	 * numbers shift.
	 */
	protected void relayoutDocument()
	{
		taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
			@Override
			public void doInBackground()
			{
				try {
					// we need to remember where we are...
					long mark = document.makeBookmark(AppConfig.pdfPageIndex);
					Log.i("MuPDF", "relayout document");
					// On any failure the reader falls back to one page at index 0 and the error is
					// thrown again.
					document.layout(layoutWidth, layoutHeight, layoutEm);
					pageCount = document.countPages();
					// and then restore our place in the (relaid) document
					AppConfig.pdfPageIndex = document.findBookmark(mark);
				} catch (Throwable e) {
					pageCount = 1;
					AppConfig.pdfPageIndex = 0;
					throw e;
				}
			}

			@Override
			public void run()
			{
				// The outline is reloaded because its page numbers depend on the layout.
				renderPage();
				loadOutline();
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Save current reading position in preferences.
		SharedPreferences.Editor edit = prefs.edit();
		// Stores the layout em, the fit mode and the page index under documentKey; loadDocumentUri
		// reads the first two back.
		edit.putFloat("local_layoutEm", layoutEm);
		edit.putBoolean("local_fitPage", fitPage);
		edit.putInt(documentKey, AppConfig.pdfPageIndex);
		edit.apply();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each menu-key press toggles the controls the same way a single tap does.
		if (!intentParsed || mode == ReaderMode.Search) handleIntentData();
		if (controlsShown) {
			setControlsVisible(View.GONE);
			pageSeekBar.setVisibility(View.GONE);
			controlsShown = false;
		} else {
			controlsHandler.sendMessage(Message.obtain(controlsHandler, 0));
			controlsShown = true;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void onBackPressed()
	{
		// super finishes the activity, and the method still goes on to store the page in the
		// database for readLastPage.
		super.onBackPressed();
		saveLastPage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds no menu items; creating the menu only shows the controls.
		controlsHandler.sendMessage(Message.obtain(controlsHandler, 0));
		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		if (!intentParsed || mode != ReaderMode.Search) handleIntentData();
		return super.onSearchRequested();
	}

	/**
	 * Builds a dialog with three tabs: bookmarks, notes and contents. Each list is filled from the
	 * database or the outline, and its click handler jumps to the chosen page.
	 */
	protected void showTocDialog()
	{
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.dialog_pdf_toc, null);
		AlertDialog dialog = new LektzUtils.DismissOnTouchDialog(this, contentView);
		final TabHost tabHost = (TabHost) contentView.findViewById(R.id.tabhost);
		BookmarkPdfAdapter notesAdapter = null;
		BookmarkPageAdapter adapter = null;
		tabHost.setup();
		TabHost.TabSpec bookmarkSpec = tabHost.newTabSpec(getResources().getString(R.string.bookmark));
		bookmarkSpec.setIndicator(getResources().getString(R.string.bookmark));
		bookmarkSpec.setContent(R.id.bookmarklist);
		tabHost.addTab(bookmarkSpec);
		final TabHost.TabSpec notesSpec = tabHost.newTabSpec(getResources().getString(R.string.notes));
		notesSpec.setIndicator(getResources().getString(R.string.notes));
		notesSpec.setContent(R.id.notes_list);
		tabHost.addTab(notesSpec);
		tabHost.setCurrentTab(0);
		ListView list = (ListView) tabHost.findViewById(R.id.bookmarklist);
		final ArrayList<Object> objects = new ArrayList<>();
		objects.clear();
		final boolean added = loadBookmarks(objects);
		// With no rows the list keeps no adapter and shows nothing; its click listener is attached
		// with a null adapter.
		if (added && objects.size() > 0) {
			adapter = new BookmarkPageAdapter(this, objects);
			list.setAdapter(adapter);
		}
		list.setOnItemClickListener(new BookmarkItemClickListener(adapter, dialog));

		ListView notesList = (ListView) tabHost.findViewById(R.id.notes_list);
		final ArrayList<Object> allNotes = new ArrayList<>();
		allNotes.clear();
		final boolean notesAdded = loadNotes(allNotes);
		if (notesAdded && allNotes.size() > 0) {
			notesAdapter = new BookmarkPdfAdapter(this, allNotes);
			notesList.setAdapter(notesAdapter);
		}
		notesList.setOnItemClickListener(new NoteItemClickListener(notesAdapter, dialog));
		final TabHost.TabSpec outlineSpec = tabHost.newTabSpec(getResources().getString(R.string.titleofcontent));
		outlineSpec.setIndicator(getResources().getString(R.string.titleofcontent));
		outlineSpec.setContent(R.id.outline_list);
		tabHost.addTab(outlineSpec);
		ListView outlineList = (ListView) tabHost.findViewById(R.id.outline_list);
		// A document without an outline leaves the contents list empty.
		if (outlineItems != null) outlineList.setAdapter(new ArrayAdapter<OutlineEntry>(this, android.R.layout.simple_list_item_1, outlineItems));
		outlineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Outline pages are zero-based indexes, the same as AppConfig.pdfPageIndex.
				AppConfig.pdfPageIndex = outlineItems.get(position).page;
				renderPage();
				refreshPage();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** The text shared on Facebook or Twitter: how much of the book has been read. */
	private String shareMessage()
	{
		// Percent = round((index + 1) * 100 / pageCount). Index 49 of 200 pages gives round(5000 /
		// 200) = 25.
		return "I just finished reading " + Math.round((AppConfig.pdfPageIndex + 1) * 100f / pageCount) + "% of " + bookName + " with Example Reader ";
	}

	/**
	 * Asks for a text and shows the next (or previous) page holding it; renderPage marks every hit
	 * on the page shown. A new text is looked for from the page shown, the same text from the
	 * page after (or before) it.
	 */
	protected void showSearchDialog()
	{
		// The field starts with the last search text, so pressing Next again continues the same
		// search.
		final EditText text = new EditText(this);
		text.setText(searchText);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// Next steps forward and Previous steps back.
				final int step = which == DialogInterface.BUTTON_POSITIVE ? 1 : -1;
				// Example: searching "cat" on page 3 checks page 3 first; searching "cat" again
				// with Next starts at page 4, so the same hit is not found twice.
				final int first = text.getText().toString().equals(searchText) ? AppConfig.pdfPageIndex + step : AppConfig.pdfPageIndex;
				searchText = text.getText().toString();
				taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
					int found = -1;

					@Override public void doInBackground()
					{
						// Loads pages one by one and stops at the first page with a hit or at
						// either end; found stays -1 when nothing matches.
						for (int page = first; found < 0 && page >= 0 && page < pageCount; page += step)
							if (document.loadPage(page).search(searchText).length > 0) found = page;
					}

					@Override public void run()
					{
						if (found < 0) {
							Toast.makeText(LocalPDFReader.this, R.string.noresult, Toast.LENGTH_SHORT).show();
						} else {
							AppConfig.pdfPageIndex = found;
							renderPage();
							refreshPage();
						}
					}
				});
			}
		};
		new AlertDialog.Builder(this).setTitle(R.string.search).setView(text).setPositiveButton("Next", listener)
				.setNegativeButton("Previous", listener).show();
	}

	/**
	 * Shows the note editor filled with the text stored in "addnotedetails". With stored text the
	 * second button deletes the note whose id is in "addnote_id"; without it the button only
	 * cancels. Save passes the text to saveNote.
	 */
	protected void showNoteDialog()
	{
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_new_note, null);
		final EditText noteDetails = (EditText) layout.findViewById(R.id.etNote);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.addnote));
		b.setView(layout);
		b.setPositiveButton(getResources().getString(R.string.noteSave), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which)
			{
				final String details = noteDetails.getText().toString();
				saveNote(details);
			}
		});
		noteDetails.setText(LektzUtils.getPrefString(getApplicationContext(), "addnotedetails", ""));
		noteDetails.setSelection(noteDetails.getText().length());
		String negativeText = "";
		DialogInterface.OnClickListener listener = null;
		if (LektzUtils.getPrefString(getApplicationContext(), "addnotedetails", "").length() > 0) {
			negativeText = getResources().getString(R.string.noteDelete);
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which)
				{
					final NoteStore noteStore = new NoteStore(LocalPDFReader.this);
					// After the delete, the stored text, page and id are cleared so that the next
					// dialog starts a new note.
					noteStore.deleteNote(LektzUtils.getPrefInt(getApplicationContext(), "addnote_id", 0));
					LektzUtils.setPrefString(getApplicationContext(), "addnotedetails", "");
					LektzUtils.setPrefInt(getApplicationContext(), "addnotepage", 0);
					LektzUtils.setPrefInt(getApplicationContext(), "addnote_id", 0);
					Toast.makeText(LocalPDFReader.this, getResources().getString(R.string.noteDeleted), Toast.LENGTH_SHORT)
							.show();
				}
			};
		} else {
			negativeText = getResources().getString(R.string.noteCancel);
			listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which)
				{
				}
			};
		}
		b.setNegativeButton(negativeText, listener);
		b.show();
	}

	/**
	 * Called with the page view's pixel size; it resets zoom to 1 and converts the size to points.
	 */
	public void onViewSizeChanged(int w, int h)
	{
		zoom = 1;
		viewWidth = w;
		viewHeight = h;
		// Points = pixels * 72 / dpi: 1080 px at 480 dpi gives 162 points.
		layoutWidth = viewWidth * 72 / displayDensity;
		layoutHeight = viewHeight * 72 / displayDensity;
		// The first call opens the document; later calls relayout reflowable documents or redraw
		// fixed ones at the new size.
		if (!documentOpened) {
			documentOpened = true;
			openDocument();
		} else if (reflowable) {
			relayoutDocument();
		} else {
			renderPage();
		}
	}

	protected void renderPage()
	{
		// Capture the page and zoom now, because AppConfig.pdfPageIndex may change again before the
		// background task runs.
		final int pageNumber = AppConfig.pdfPageIndex;
		// Zoom is captured for the same reason as the page index.
		final float currentZoom = zoom;
		taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
			Bitmap bitmap;
			Link[] links;
			Quad[] searchHits;

			@Override
			public void doInBackground()
			{
				try {
					Log.i("MuPDF", "load page " + pageNumber);
					Page page = document.loadPage(pageNumber);
					Matrix ctm;
					Log.i("MuPDF", "draw page " + pageNumber + " zoom=" + currentZoom);
					// Fit-page scales the page to fit both the width and the height; otherwise
					// only the width is fitted.
					if (fitPage) {
						ctm = AndroidDrawDevice.fitPage(page, viewWidth, viewHeight);
					} else {
						ctm = AndroidDrawDevice.fitPageWidth(page, viewWidth);
					}
					links = page.getLinks();
					// Link bounds and search hits are moved into view pixels before zoom is
					// applied, so they are in the fitted, unzoomed space handed to setBitmap with
					// the zoom.
					if (links != null)
						for (Link link : links)
							link.bounds.transform(ctm);
					if (searchText != null) {
						searchHits = page.search(searchText);
						if (searchHits != null)
							for (Quad quad : searchHits)
								quad.transform(ctm);
					}
					if (currentZoom != 1)
						ctm.scale(currentZoom);
					bitmap = AndroidDrawDevice.drawPage(page, ctm);
				} catch (Throwable e) {
					Log.e("MuPDF", e.getMessage());
				}
			}

			@Override
			public void run()
			{
				if (bitmap != null) pageView.setBitmap(bitmap, currentZoom, resetView, links, searchHits);
				else pageView.setError();
				// resetView is used for this one bitmap only.
				resetView = false;
			}
		});
	}

	/**
	 * Opens from filePath when set, otherwise from the in-memory bytes with the intent's MIME
	 * type, then asks for a password or loads straight away.
	 */
	protected void openDocument()
	{
		taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
			boolean passwordRequired;

			@Override
			public void doInBackground()
			{
				Log.i("MuPDF", "open document");
				document = (filePath != null ? Document.openDocument(filePath) : Document.openDocument(documentBytes, mimeType));
				passwordRequired = document.needsPassword();
			}

			@Override
			public void run()
			{
				if (passwordRequired) askPassword(getString(R.string.dlog_password_message));
				else loadDocument();
			}
		});
	}

	protected void loadDocument()
	{
		taskRunner.execute(new BackgroundTaskRunner.BackgroundTask() {
			@Override public void doInBackground()
			{
				try {
					// Read document title.
					Log.i("MuPDF", "load document");
					String title = document.getMetaData("info:Title");
					// The title is replaced only when the document's metadata has one.
					if (title != null) documentTitle = title;
					// Layout if needed.
					reflowable = document.isReflowable();
					// Reflowable documents are laid out with the current point size and the stored
					// em before pages are counted, since the count depends on the layout.
					if (reflowable) {
						Log.i("MuPDF", "layout document");
						document.layout(layoutWidth, layoutHeight, layoutEm);
					}
					// Read number of pages.
					pageCount = document.countPages();
					pageSeekBar.setMax(pageCount - 1);
				} catch (Throwable e) {
					document = null;
					// On failure the document is dropped, the reader falls back to one page at
					// index 0, and the error is thrown again.
					pageCount = 1;
					AppConfig.pdfPageIndex = 0;
					throw e;
				}
			}

			@Override
			public void run()
			{
				// A saved index outside the document falls back to the first page: index 12 in a
				// 10-page document becomes 0.
				if (AppConfig.pdfPageIndex < 0 || AppConfig.pdfPageIndex >= pageCount) AppConfig.pdfPageIndex = 0;
				// Render page, it will also post layout-dependent runnables.
				renderPage();
				loadOutline();
			}
		});
	}

	/**
	 * Called by onTouch when a touch that touchActive marked ends; it does nothing here.
	 */
	public void onTouchReleased(MotionEvent e)
	{
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The scale result is stored first so that both detectors see every event; with the calls
		// inside one || expression the second would be skipped whenever the first returned true.
		boolean scaleHandled = scaleDetector.onTouchEvent(event);
		boolean ret = gestureDetector.onTouchEvent(event) || scaleHandled;
		if (event.getAction() == MotionEvent.ACTION_UP && touchActive) {
			touchActive = false;
			onTouchReleased(event);
		}
		return ret;
	}

	/**
	 * Shows every control whatever isLocalBook is, unlike setControlsVisible, which forces them
	 * hidden for local books.
	 */
	@SuppressLint("HandlerLeak")
	private class ControlsHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			rightMoveButton.setVisibility(View.VISIBLE);
			leftMoveButton.setVisibility(View.VISIBLE);
			headerLayout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.VISIBLE);
			pageSeekBar.setVisibility(View.VISIBLE);
		}
	}

	public void setControlsVisible(int visibility)
	{
		// For local books the controls are always hidden, whatever visibility is asked for.
		if (isLocalBook) visibility = View.GONE;
		// Brings the header in front of the page view so it is drawn above the page.
		headerLayout.bringToFront();
		headerLayout.setVisibility(visibility);
		footerLayout.setVisibility(visibility);
		rightMoveButton.setVisibility(visibility);
		leftMoveButton.setVisibility(visibility);
		pageSeekBar.setVisibility(visibility);
	}

	/**
	 * Passing null removes the double-tap listener, so double taps reach the detector as ordinary
	 * taps.
	 */
	public void setDoubleTapEnabled(boolean enabled)
	{
		if (enabled) {
			gestureDetector.setOnDoubleTapListener(this);
		} else {
			gestureDetector.setOnDoubleTapListener(null);
		}
	}

	/**
	 * Stores the current page index for this book, updating its row or inserting one when none
	 * matched, so the table holds one row per book. The index goes into both chapter_index and
	 * page_no, with an empty date.
	 */
	private void saveLastPage()
	{
		SQLiteOpenHelper databaseHelper = new BookDatabaseHelper(getApplicationContext(), "AELLektz", null, 3);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		try {
			int chapterIndex = AppConfig.pdfPageIndex;
			int pageNo = AppConfig.pdfPageIndex;
			String lastModifiedDate = "";
			ContentValues values = new ContentValues();
			values.put("file_id", bookId);
			values.put("chapter_index", chapterIndex);
			values.put("page_no", pageNo);
			values.put("date_time", lastModifiedDate);
			int row = db.update("lastredbookDetails", values, "file_id=?", new String[] { String.valueOf(bookId) });
			if (row == 0) db.insert("lastredbookDetails", null, values);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds a file URI either from the "localPath" extra or from file.pdf in the user data
	 * folder. A file URI sets filePath; any other scheme is read whole into documentBytes in 16 KB
	 * chunks.
	 */
	public void loadDocumentUri()
	{
		String bookPath;
		if (isLocalBook) bookPath = "file://" + getIntent().getExtras().getString("localPath");
		else bookPath = "file://" + LektzUtils.getUserDataPath(getApplicationContext()) + "file.pdf";
		Uri uri = Uri.parse(bookPath);
		// The intent's MIME type is used only when opening from bytes.
		mimeType = getIntent().getType();
		documentKey = uri.toString();
		if (uri.getScheme().equals("file")) {
			filePath = uri.getPath();
		} else {
			try {
				InputStream is = getContentResolver().openInputStream(uri);
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				final byte[] data = new byte[16384];
				int nRead;
				while ((nRead = is.read(data)) != -1) buf.write(data, 0, nRead);
				buf.flush();
				documentBytes = buf.toByteArray();
			} catch (IOException x) {
				Log.e("MuPDF", x.toString());
				Toast.makeText(this, x.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		// Each call replaces taskRunner and reloads prefs.
		taskRunner = new BackgroundTaskRunner(this);
		// The runner has to exist before onViewSizeChanged and onResume queue tasks on it.
		taskRunner.initialize();
		// Restore shared preference data.
		prefs = getPreferences(Context.MODE_PRIVATE);
		// Defaults are em 8 and fit-width when nothing was stored yet.
		layoutEm = prefs.getFloat("local_layoutEm", 8);
		fitPage = prefs.getBoolean("local_fitPage", false);
		documentOpened = false;
	}

	/**
	 * Runs its body once per activity; a data URI without a scheme is read as a file path.
	 */
	private void handleIntentData()
	{
		if (!intentParsed) {
			intentParsed = true;
			Intent intent = getIntent();
			Uri data = (intent != null ? intent.getData() : null);
			if (data != null && data.getScheme() == null) data = Uri.parse("file://" + data.toString());
		}
	}

	/**
	 * Posts to the UI thread so background task callbacks can call it. It sets the seek bar, the
	 * one-based label and the bookmark icon from the current page.
	 */
	private void refreshPage()
	{
		runOnUiThread(new Runnable() {
			@Override public void run()
			{
				pageSeekBar.setProgress(AppConfig.pdfPageIndex);
				pageNumberView.setText((AppConfig.pdfPageIndex + 1) + "/" + pageCount);
				bookmarkUpdater = new BookmarkButtonHelper(LocalPDFReader.this, bookId);
				bookmarkUpdater.refreshBookmarkIcon(bookmarkButton, pageCount, AppConfig.pdfPageIndex);
			}
		});
	}

	/**
	 * A stored page equal to the current one updates the note with the stored id. Any other page,
	 * including the -1 set by a long press, inserts a new note on the current page. Empty text
	 * saves nothing in either case.
	 */
	private void saveNote(String noteText)
	{
		final int id = LektzUtils.getPrefInt(getApplicationContext(), "addnote_id", 0);
		int pageno = LektzUtils.getPrefInt(getApplicationContext(), "addnotepage", 0);
		final NoteStore noteStore = new NoteStore(LocalPDFReader.this);
		final DateFormat dateTime = DateFormat.getDateTimeInstance();
		final String currentDate = dateTime.format(new Date());
		if (pageno == AppConfig.pdfPageIndex) {
			if (noteText.length() <= 0) return;
			noteStore.updateNote(AppConfig.pdfPageIndex, bookName, pageCount, currentDate, noteText, id);
			// Clearing the stored text and page makes the next long press or dialog start a new
			// note.
			LektzUtils.setPrefString(LocalPDFReader.this.getApplicationContext(), "addnotedetails", "");
			LektzUtils.setPrefInt(getApplicationContext(), "addnotepage", 0);
			Toast.makeText(LocalPDFReader.this, LocalPDFReader.this.getResources().getString(R.string.noteUpdated), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (noteText.length() <= 0) return;
			// Example for the id below: stored ids 1, 2 and 5 give 6; an empty table gives 0 + 1 =
			// 1.
			final SQLiteDatabase db = new BookDatabaseHelper(this, "AELLektz", null, 3).getReadableDatabase();
			// One more than the highest note id, so ids stay unique after a delete.
			final int newId = (int) DatabaseUtils.longForQuery(db, "select ifnull(max(addnote_id), 0) + 1 from addnote", null);
			db.close();
			noteStore.addNoteWithoutChapter(newId, bookId, AppConfig.pdfPageIndex, bookName, pageCount, currentDate, noteText);
			Toast.makeText(LocalPDFReader.this, LocalPDFReader.this.getResources().getString(R.string.noteCreated), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
