package com.lanrito.androidwebviewselection;

import minodex.UniversitasTerbuka.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.model.Annotation;
import app.db.BookDatabase;
import app.helper.LektzUtils;

import com.minodex.lektz.activity.EpubReaderActivity;
import com.minodex.lektz.search.TextHighlightActivity;
import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.londatiga.android.ActionItem;
import net.londatiga.android.PopupWindows;
import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link WebView} that supports text-selection.
 */
public class BTWebView extends WebView implements TextSelectionJavascriptInterfaceListener, View.OnTouchListener,
View.OnLongClickListener, PopupWindow.OnDismissListener, DragListener {
	private static final String TAG = "BTWebView";
	/**
	 * Maximum number of characters passed to search.
	 */
	private int searchTextLength = 15;
	String data = "";
	/**
	 * The {@link DragLayer} that has the handles are displayed at the start and
	 * end of the selection.
	 */
	protected DragLayer mSelectionDragLayer;

	/**
	 * The {@link ImageView} that is dragged when the user wants to change the
	 * start of the selection.
	 */
	protected ImageView mStartSelectionHandle;

	/**
	 * The {@link ImageView} that is dragged when the user wants to change the
	 * end of the selection.
	 */
	protected ImageView mEndSelectionHandle;

	/**
	 * The {@link QuickAction} to display that shows options for performing
	 * actions on a selection.
	 */
	protected QuickAction mContextMenu;

	/** The {@link Rect} that represents the selection bounds. */
	protected Rect mSelectionBounds = null;

	/**
	 * The {@link Region} that is used to determine if the user has released
	 * their drag on a handle.
	 */
	protected Region mLastSelectedRegion = null;

	/**
	 * The range of text, in "start:end" format, that is currently selected.
	 */
	protected String mSelectedRange = "";

	/**
	 * The actual text that is selected.
	 */
	protected String mSelectedText = "";

	/**
	 * The {@link DragController} that is used with the handles to help control
	 * the dragging and dropping of the handles.
	 */
	protected DragController mDragController;

	/**
	 * The {@link Context} used to create this {@link BTWebView}.
	 */
	protected Context mContext;
	protected int actionIdCT;
	protected int startCT, endCT;
	protected boolean removeHigh = false;
	protected boolean viewNote = false;
	protected ArrayList<Annotation> overlappingHighlights = null;
	protected ArrayList<Annotation> spanningHighlights = null;
	protected ArrayList<Annotation> startingHighlights = null;;
	protected ArrayList<Annotation> endingHighlights = null;
	protected boolean updateHigh, updateHighenum;

	protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;

	protected boolean mInSelectionMode = false;

	protected boolean mDragging = false;

	protected boolean mContextMenuVisible = false;

	protected int mContentWidth = 0;

	protected float mCurrentScale = 1;

	protected final int SELECTION_START_HANDLE = 0;

	protected final int SELECTION_END_HANDLE = 1;

	protected int mLastTouchedSelectionHandle = -1;
	SharedPreferences preferences;
	private Object searchString;
	protected String time = "";

	/**
	 * A {@link Handler} to use to start the selection mode on the UI thread.
	 */
	private Handler startSelectionModeHandler = new Handler() {
		// JavaScript interface callbacks arrive on a WebView background thread. Sending a message
		// here runs the view work on the looper of the thread that built this view.
		@Override
		public void handleMessage(android.os.Message msg) {
			// Without bounds from handleSelection there is nothing to place, so the layer is not
			// added.
			if (mSelectionBounds == null) {
				return;
			}

			// Setup the selection layer
			addView(mSelectionDragLayer);

			// Ask for the selection bounds so that the handles can be placed
			// properly
			drawSelectionHandles();

			// Setup the layout for the full page selection drag layer
			ViewGroup.LayoutParams dragLayerParams = mSelectionDragLayer.getLayoutParams();
			// The layer must cover the whole document so handles can be dragged anywhere. ceil
			// keeps a fractional pixel from cutting off the bottom. For example, a content height
			// of 1000 at densityDpi 240 gives 1500.
			dragLayerParams.height = (int) Math.ceil(getDensityDependentValue(getContentHeight(), mContext));
			dragLayerParams.width = mContentWidth;
			mSelectionDragLayer.setLayoutParams(dragLayerParams);
		}
	};
	/**
	 * A {@link Handler} to use to end the selection mode on the UI thread.
	 */
	private Handler endSelectionModeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (getParent() != null) {
				// Hide the context menu
				if (mContextMenu != null && mContextMenuVisible) {
					try {
						mContextMenu.dismiss();
					} catch (Exception ex) {
						// Ignored; the menu may already be hidden
					}
				}

			}

			// Set it to invisible
			mSelectionBounds = null;
			// -1 means no handle was touched, so a late onDragEnd sends no position.
			mLastTouchedSelectionHandle = -1;
			// Clears the page-side selection too, so the next long press starts fresh.
			loadUrl("javascript: android.selection.clearSelection();");
			Log.i("endSelectionModeHandler", "he he he");

			EpubReaderActivity.selectionMode = false;
			removeView(mSelectionDragLayer);

		}
	};

	/**
	 * A {@link Handler} to use to place the handles after the selection
	 * mode has been started and the bounds of the selection has been returned.
	 */
	private Handler drawSelectionHandlesHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			// Start handle
			MyAbsoluteLayout.LayoutParams startParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle
					.getLayoutParams();

			// Keep the start of the selection on the current page
			int leftShift = 0;
			// Moves the start forward to the first column of the current page, at nowatpagewidth -
			// pageWidth. For example, with nowatpagewidth 2160, pageWidth 1080 and left 900,
			// leftShift is 180 and left becomes 1080. A left of exactly 0 is never shifted.
			if (mSelectionBounds.left != 0 && mSelectionBounds.left < EpubReaderActivity.pageEndX - EpubReaderActivity.pageViewWidth) {
				leftShift = EpubReaderActivity.pageEndX - EpubReaderActivity.pageViewWidth - mSelectionBounds.left;
			}

			mSelectionBounds.left += leftShift;
			// The start handle sits above and left of the selection's top-left corner by the
			// drawable's size. It is clamped to 0 so it never goes off the layer.
			startParams.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth();
			startParams.y = mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight();

			Log.i("mStartSelectionHandle 1", "EpubReaderActivity.nowatpagewidth" + EpubReaderActivity.pageEndX
					+ "mSelectionBounds.left" + mSelectionBounds.left + "mSelectionBounds.top" + mSelectionBounds.top);
			if (startParams.x < 0) {
				startParams.x = 0;
			}
			if (startParams.y < 0) {
				startParams.y = 0;
			}

			Log.i("mStartSelectionHandle 2", "startParams.x" + startParams.x + "startParams.y" + startParams.y);
			mStartSelectionHandle.setLayoutParams(startParams);

			// End handle
			MyAbsoluteLayout.LayoutParams endParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle
					.getLayoutParams();

			// Keep the end of the selection on the current page
			int rightShift = 0;
			// A selection running past the current page's right edge is pulled back to that edge.
			// For example, with right 2300 and nowatpagewidth 2160, right becomes 2160. Otherwise
			// right stays. Both edits change mSelectionBounds itself, not a copy.
			if (mSelectionBounds.right > EpubReaderActivity.pageEndX) {
				rightShift = mSelectionBounds.right - EpubReaderActivity.pageEndX;
			}

			mSelectionBounds.right -= rightShift;
			// The end handle's corner sits at the selection's bottom-right with no drawable
			// offset.
			endParams.x = mSelectionBounds.right;
			endParams.y = mSelectionBounds.bottom;
			Log.i("mEndSelectionHandle 1", " mSelectionBounds.right" + mSelectionBounds.right
					+ " mSelectionBounds.bottom" + mSelectionBounds.bottom);

			if (endParams.x < 0) {
				endParams.x = 0;
			}

			if (endParams.y < 0) {
				endParams.y = 0;
			}

			Log.i("mEndSelectionHandle 2", "endParams.x" + endParams.x + "endParams.y" + endParams.y);
			mEndSelectionHandle.setLayoutParams(endParams);

		}
	};

	/** Constructor */
	public BTWebView(Context context) {
		super(context);
		mContext = context;
		setup(mContext);
		preferences = LektzUtils.getPrefs(mContext);
	}

	/** Constructor */
	public BTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setup(mContext);
		preferences = LektzUtils.getPrefs(mContext);
	}

	/** Constructor */
	public BTWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setup(mContext);

		preferences = LektzUtils.getPrefs(mContext);

	}

	/**
	 * Place the handles at the bounds of the current selection.
	 */
	private void drawSelectionHandles() {
		drawSelectionHandlesHandler.sendEmptyMessage(0);
	}

	/**
	 * Start dragging the cursor
	 * 
	 * @param v
	 *            The cursor {@link View} to start dragging.
	 * @return True if the drag has started.
	 */
	private boolean startDrag(View v) {
		mDragging = true;
		mDragController.startDrag(v, mSelectionDragLayer, v, DragController.DRAG_ACTION_MOVE);

		return true;
	}

	/**
	 * Create the selection layer for displaying and dragging the handles
	 * 
	 * @param context
	 */
	protected void createSelectionLayer(Context context) {
		// Load the drag layer
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectionDragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer, null);

		// And setup the drag controller
		mDragController = new DragController(context);
		mDragController.setDragListener(this);
		mDragController.addDropTarget(mSelectionDragLayer);
		mSelectionDragLayer.setDragController(mDragController);

		// Setup the start handle
		mStartSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.startHandle);
		// The tag is read back in the touch listener and becomes mLastTouchedSelectionHandle,
		// which tells onDragEnd which end to move.
		mStartSelectionHandle.setTag(new Integer(SELECTION_START_HANDLE));

		// Setup the end handle
		mEndSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.endHandle);
		mEndSelectionHandle.setTag(new Integer(SELECTION_END_HANDLE));

		// Setup the handle touch listeners
		OnTouchListener startHandleOnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean retValue = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.i("EpubReaderActivity.noPageMove", "" + EpubReaderActivity.selectionMode);

					retValue = startDrag(v);
					mLastTouchedSelectionHandle = ((Integer) v.getTag()).intValue();
				}
				return retValue;
			}
		};

		mStartSelectionHandle.setOnTouchListener(startHandleOnTouchListener);
		// One listener serves both handles; only the tag tells them apart.
		mEndSelectionHandle.setOnTouchListener(startHandleOnTouchListener);
	}

	public void endSelectionMode() {
		endSelectionModeHandler.sendEmptyMessage(0);
	}

	/**
	 * Parses a string of JSON, as returned by the JavaScript interface, and
	 * figures out where to display the context menu for actions like
	 * Highlight/Note/Share/Search. Uses the document coordinate system.
	 * 
	 * @param jsonStr
	 *            A string of JSON that describes where to place the context
	 *            menu. Format is: {left: int, top: int, bottom: int, right: int}
	 * @return The {@link Rect} used to place the menu, or null if there's
	 *         something wrong with the JSON.
	 */
	protected Rect getContextMenuBounds(String jsonStr) {
		try {
			JSONObject selectionBounds = new JSONObject(jsonStr);

			// The coordinates are already in pixels so we have to divide by the
			// density
			float d = getDensityIndependentValue(getScale(), mContext);

			Rect r = new Rect();
			r.left = (int) (getDensityDependentValue(selectionBounds.getInt("left"), getContext()) * d);
			r.top = (int) (getDensityDependentValue(selectionBounds.getInt("top") - 25, getContext()) * d);
			r.right = (int) (getDensityDependentValue(selectionBounds.getInt("right"), getContext()) * d);
			r.bottom = (int) (getDensityDependentValue(selectionBounds.getInt("bottom") + 25, getContext()) * d);
			return r;

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	// Returns a dip dependent value
	public float getDensityDependentValue(float val, Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The 160f keeps the division in floating point. With an integer 160, densityDpi 240 would
		// give a factor of 1 instead of 1.5.
		return (val * (metrics.densityDpi / 160f));
	}

	// Returns a dip independent value
	public float getDensityIndependentValue(float val, Context ctx) {
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return (val / (metrics.densityDpi / 160f));
	}

	/**
	 * Parses a string of JSON, as returned by the JavaScript interface, and
	 * figures out where to display the selection handles. Uses the document
	 * coordinate system.
	 * 
	 * @param range
	 *            The selected range, in "start:end" format.
	 * @param text
	 *            The selected text.
	 * @param jsonStr
	 *            A string of JSON that describes where to place the handles.
	 *            Format is: {left: int, top: int, bottom: int, right: int}
	 */
	protected void handleSelection(String range, String text, String jsonStr) {
		try {
			JSONObject selectionBounds = new JSONObject(jsonStr);

			// The coordinates are already in pixels so we have to divide by the
			// density
			float d = getDensityIndependentValue(getScale(), mContext);

			Rect r = new Rect();
			r.left = (int) (getDensityDependentValue(selectionBounds.getInt("left"), getContext()) * d);
			r.top = (int) (getDensityDependentValue(selectionBounds.getInt("top"), getContext()) * d);
			r.right = (int) (getDensityDependentValue(selectionBounds.getInt("right"), getContext()) * d);
			r.bottom = (int) (getDensityDependentValue(selectionBounds.getInt("bottom"), getContext()) * d);

			mSelectionBounds = r;
			mSelectedRange = range;
			mSelectedText = text;

			// Start selection mode if we aren't in it already
			if (!isInSelectionMode()) {
				startSelectionMode();
			}

			// Draw the selection handles
			drawSelectionHandles();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/** True if the cursor is being actively dragged */
	public boolean isDragging() {
		return mDragging;
	}

	/** True if we are in selection mode */
	public boolean isInSelectionMode() {
		// Selection mode is defined by the drag layer being attached. startSelectionModeHandler
		// adds it and endSelectionModeHandler removes it.
		return mSelectionDragLayer.getParent() != null;
	}

	// PopupWindow.OnDismissListener Listener
	@Override
	public void onDismiss() {
		mContextMenuVisible = false;
	}

	@Override
	public void onDragEnd() {
		MyAbsoluteLayout.LayoutParams startParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle
				.getLayoutParams();
		MyAbsoluteLayout.LayoutParams endParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

		// The coordinates are already in pixels so we have to divide by the
		// density
		float d = getDensityIndependentValue(getScale(), mContext);

		// Handle positions are in content coordinates, so the scroll offset is subtracted first.
		// The divisions that follow undo the density and then d, which leaves the value divided by
		// getScale(). For example, x 300 with scroll 0 at scale 1.5 becomes 200, the unit the
		// JavaScript side receives.
		float startX = (startParams.x - getScrollX()), startY = (startParams.y - getScrollY()), endX = (endParams.x - getScrollX()), endY = (endParams.y - getScrollY());

		// Sets the starting selection handle positions
		startX = getDensityIndependentValue(startX, mContext);
		startY = getDensityIndependentValue(startY, mContext);
		endX = getDensityIndependentValue(endX, mContext);
		endY = getDensityIndependentValue(endY, mContext);


		startX /= d;
		startY /= d;
		endX /= d;
		endY /= d;

		// Only the handle that was last touched is sent. Positions at or below 0, such as a handle
		// clamped to the edge, are not sent.
		if (mLastTouchedSelectionHandle == SELECTION_START_HANDLE && startX > 0 && startY > 0)
			loadUrl("javascript: android.selection.setStartPos(" + startX + ", " + startY + ");");

		if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE && endX > 0 && endY > 0)
			loadUrl("javascript: android.selection.setEndPos(" + endX + ", " + endY + ");");



		mDragging = false;
	}

	@Override
	public void onDragStart(DragSource source, Object info, int dragAction) {

	}

	// OnLongClickListener Listener
	@Override
	public boolean onLongClick(View v) {
		if (!isInSelectionMode()) {
			System.out.println("Long Clicked - Before JS");
			// Blocks page turning until endSelectionModeHandler clears it.
			EpubReaderActivity.selectionMode = true;
			// Pass the call on to JavascriptInterface to handle
			this.loadUrl("javascript:android.selection.longTouch();");
			// Marks the gesture as a long press so the following ACTION_UP keeps selection mode.
			mLongClicked = true;
			System.out.println("Long Clicked - After JS");
		}
		// The long click is always consumed, even when already in selection mode.
		return true;
	}

	// OnTouchListener Listener
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Same conversion as onDragEnd: the touch point divided by getScale(). For example, x 450
		// at scale 1.5 is sent as 300.
		float x = getDensityIndependentValue(event.getX(), mContext);
		float y = getDensityIndependentValue(event.getY(), mContext);
		x /= getDensityIndependentValue(getScale(), mContext);
		y /= getDensityIndependentValue(getScale(), mContext);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			Log.i("" + this.TAG, "startTouch(%f, %f) " + x + "-" + y);
			String touch = "javascript:android.selection.startTouch(" + x + ", " + y + ");";
			Log.i("" + this.TAG, "startTouch(%f, %f) " + touch);
			mLastTouchX = x;
			mLastTouchY = y;
			Log.i("" + this.TAG, "scale " + getScale());
			this.loadUrl(touch);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// mLongClicked is set only by onLongClick. A plain tap therefore ends selection mode and
			// returns false so the WebView still gets the up event. After a long press the up
			// event is consumed and the flag is reset.
			if (!mLongClicked) {
				mLongClicked = false;
				endSelectionMode();

				return false;
			} else {
				mScrollDiffX = 0;
				mScrollDiffY = 0;
				mLongClicked = false;
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Returning true from this listener stops move events from reaching the WebView's own
			// touch handling.
			return true;
		}

		return false;
	}

	/**
	 * Initializes the default settings and creates the selection layer needed
	 * to display the handles
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void setup(Context context) {
		setOnLongClickListener(this);

		setOnTouchListener(this);

		// setup WebView settings
		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);

		setWebViewClient(new WebViewClient() {

			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {

				super.onScaleChanged(view, oldScale, newScale);
				mCurrentScale = newScale;
			}

		});

		// Setup the JavascriptInterface that listens for selection changes
		mTextSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);
		// JavaScript reaches this object under the name the interface reports.
		addJavascriptInterface(mTextSelectionJSInterface, mTextSelectionJSInterface.getInterfaceName());

		// Create the selection layer
		createSelectionLayer(context);

		// Setup the last selected region, which is initially empty
		Region r = new Region();
		r.setEmpty();
		mLastSelectedRegion = r;
	}

	/**
	 * Displays the context menu for Highlight/Note/Share/Search. Uses the
	 * document coordinate system.
	 * 
	 * @param bounds
	 *            The {@link Rect} of where to display the menu. Should be
	 *            derived from the JSON provided by the JavaScript interface.
	 */
	protected void showContextMenu(Rect bounds) {
		// Only one menu is shown at a time. The flag is cleared by onDismiss or after an item
		// click.
		if (mContextMenuVisible) {
			return;
		}

		// A selection rect with zero or negative width gets no menu.
		if (bounds.right <= bounds.left)
			return;
		mContextMenu = new QuickAction(getContext(), 1);
		mContextMenu.setOnDismissListener(this);

		ActionItem firstItem = new ActionItem();
		ActionItem secondItem = new ActionItem();

		// Action ids carry the meaning, not the positions. 1 is remove or highlight, and 2 is view
		// note or add note. 3 (share) and 4 (search) are always added. Ids 1 and 2 are also read
		// later as actionIdCT.
		if (removeHigh) {
			if (viewNote) {
				firstItem.setTitle(getResources().getString(R.string.btremovenote));
				firstItem.setActionId(1);
				mContextMenu.addActionItem(firstItem);
				secondItem.setTitle(getResources().getString(R.string.btviewnote));
				secondItem.setActionId(2);
				mContextMenu.addActionItem(secondItem);
			} else {
				firstItem.setTitle(getResources().getString(R.string.btremovehighlight));
				firstItem.setActionId(1);
				mContextMenu.addActionItem(firstItem);
			}
		} else {
			firstItem.setTitle(getResources().getString(R.string.bthighlight));
			firstItem.setActionId(1);
			secondItem.setTitle(getResources().getString(R.string.btnote));
			secondItem.setActionId(2);
			mContextMenu.addActionItem(firstItem);
			mContextMenu.addActionItem(secondItem);
		}

		firstItem = new ActionItem();
		firstItem.setTitle(getResources().getString(R.string.share));
		firstItem.setActionId(3);

		secondItem = new ActionItem();
		secondItem.setTitle(getResources().getString(R.string.search));
		secondItem.setActionId(4);

		mContextMenu.addActionItem(firstItem);
		mContextMenu.addActionItem(secondItem);

		mContextMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, final int actionId) {
				// Kept in a field because, for merged highlights, the work finishes later in
				// tsjisetChangedText after JavaScript calls back.
				actionIdCT = actionId;
				Log.i("actionId", "" + actionIdCT + actionId);
				ActionItem actionItem = mContextMenu.getActionItem(pos);
				String actionTitle = actionItem.getTitle();
				BookDatabase mDbHelper = new BookDatabase();
				if (removeHigh) {
					if (actionId == 4) {
						String searchString = mSelectedText;
						// Search text longer than searchTextLength is lowercased and cut to that
						// length. Shorter text keeps its case. For example, a 19-character
						// selection yields its first 15 characters.
						if (mSelectedText.length() > searchTextLength) {
							searchString = mSelectedText.toLowerCase().substring(0, searchTextLength);
						}
						new TextHighlightActivity(mContext, EpubReaderActivity.activeWebView, searchString);
					} else if (actionId == 3) {
						((EpubReaderActivity) mContext).share(mSelectedText);
					} else if (actionId == 1) {
						String styleclass = "";
						ArrayList<Annotation> dbvalue = overlappingHighlights;

						// Each overlapping highlight is deleted from the database and its range
						// restyled with the remove class. A THEMES value of 2 selects the night
						// labels.
						for (int i = 0; i < overlappingHighlights.size(); i++) {
							Annotation highlight = dbvalue.get(i);
							mDbHelper.deleteHighlight(mContext, highlight.getHighId());
							Log.i("setselectionrange", highlight.getStartPos() + "," + highlight.getEndPos());
							if (LektzUtils.getPrefInt(mContext, "THEMES", 0) == 2)
								styleclass = Annotation.HighlightStyle.REMOVENIGHT.getLabel();
							else
								styleclass = Annotation.HighlightStyle.REMOVE.getLabel();
							loadUrl("javascript:(function(){setselectionrange(document.body," + highlight.getStartPos()
									+ "," + highlight.getEndPos() + ",'" + styleclass + "');})()");
						}
					} else if (actionId == 2) {
						// Viewing a note uses only the first overlapping highlight.
						Annotation highlight = overlappingHighlights.get(0);

						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("selectedaddnotedetails", highlight.getSelectedText());
						editor.putString("addnotedetails", highlight.getNoteText());
						editor.putInt("high_id", highlight.getHighId());
						editor.putInt("addnotestartpos", highlight.getStartPos());
						editor.putInt("addnoteendpos", highlight.getEndPos());
						// commit() writes synchronously, so the note dialog reads the new values.
						editor.commit();
						((EpubReaderActivity) mContext).showNoteDialog();
					}

				} else {
					Log.i("updateHighenum", "" + updateHighenum);
					Date date = new Date();
					time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date.getTime());
					// mSelectedRange must be "start:end" with two integers. Without ':' or with
					// non-numeric parts this throws.
					String rangeParts[] = mSelectedRange.split(":");
					startCT = Integer.parseInt(rangeParts[0]);
					endCT = Integer.parseInt(rangeParts[1]);
					String styleclass = "";
					if (actionId == 4) {

						String searchString = mSelectedText;
						if (mSelectedText.length() > searchTextLength) {
							searchString = mSelectedText.toLowerCase().substring(0, searchTextLength);
						}
						new TextHighlightActivity(mContext, EpubReaderActivity.activeWebView, searchString);
					} else if (actionId == 3) {
						((EpubReaderActivity) mContext).share(mSelectedText);

					} else if (updateHigh) {

						// Extend the selection over the overlapping highlights
						if (startingHighlights.size() == 1) {

							Annotation startingHighlight = startingHighlights.get(0);
							if (endCT < startingHighlight.getEndPos()) {
								endCT = startingHighlight.getEndPos();
								Log.i("End changed", "" + endCT);
								Log.i("changeed text", mSelectedText);

							}
						}
						if (endingHighlights.size() == 1) {
							Annotation endingHighlight = endingHighlights.get(0);
							if (startCT > endingHighlight.getStartPos()) {
								startCT = endingHighlight.getStartPos();
								Log.i("Start changed", "" + startCT);
								Log.i("changeed text", mSelectedText);
							}
						}
						styleclass = Annotation.HighlightStyle.HIGHLIGHT.getLabel();
						loadUrl("javascript:(function(){getchangedtext(document.body," + startCT + "," + endCT + ",'"
								+ styleclass + "');})()");
					} else if (preferences.getInt("chapter_index", -1) > -1) {
						Log.i("high time", time);
						int maxHighlightId;
						if (actionId == 1) {
							maxHighlightId = mDbHelper.getMaxHighlightId(mContext);
							if (LektzUtils.getPrefInt(mContext, "THEMES", 0) == 2)
								styleclass = Annotation.HighlightStyle.HIGHLIGHTNIGHT.getLabel();
							else
								styleclass = Annotation.HighlightStyle.HIGHLIGHT.getLabel();
							loadUrl("javascript:(function(){setselectionrange(document.body," + startCT + "," + endCT
									+ ",'" + styleclass + "');})()");
							// The stored style is always the day HIGHLIGHT label, even when the
							// page uses the night class.
							mDbHelper.insertHighlight(mContext, startCT, endCT, mSelectedText, preferences.getString("bookid", ""),
									preferences.getInt("chapter_index", -1), time,
									Annotation.HighlightStyle.HIGHLIGHT.getLabel(), "", "Android" + maxHighlightId);
						} else if (actionId == 2) {

							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("selectedaddnotedetails", mSelectedText);
							editor.putString("addnotetimestamp", time);
							editor.putInt("addnotestartpos", startCT);
							editor.putInt("addnoteendpos", endCT);
							editor.commit();
							// The list is shared by reference, not copied.
							EpubReaderActivity.chapterList = overlappingHighlights;

							((EpubReaderActivity) mContext).showNoteDialog();
						}
					}
				}
				// Every action, including share and search, ends selection mode.
				mContextMenuVisible = false;
				endSelectionMode();
			}
		});
		mContextMenuVisible = true;

		mContextMenu.show(this, bounds);
	}

	private boolean mLongClicked = false;
	private float mScrollDiffY = 0;
	private float mLastTouchY = 0;
	private float mScrollDiffX = 0;
	private float mLastTouchX = 0;

	public void startSelectionMode() {
		startSelectionModeHandler.sendEmptyMessage(0);
	}

	@Override
	public void tsjiEndSelectionMode() {
		endSelectionMode();
	}

	/** Called by the interface when there is a JavaScript error */
	@Override
	public void tsjiJSError(String error) {
		Log.e(TAG, "JSError: " + error);
	}

	/**
	 * Called by the interface when the user changes the selection.
	 * 
	 * @param range
	 *            The selected range, in "start:end" format.
	 * @param selectedText
	 *            The selected text.
	 * @param elementRect
	 *            A {@link Rect}, serialized in a JSON string, used to place
	 *            the selection handles.
	 * @param boundingRect
	 *            A {@link Rect}, serialized in a JSON string, used to place
	 *            the context menu.
	 */
	@Override
	public void tsjiSelectionChanged(String range, String selectedText, String elementRect, String boundingRect) {

		// Runs first so bounds, range and text are set before the overlap state below is rebuilt.
		// Each selection resets every flag and list so nothing carries over from the last one.
		handleSelection(range, selectedText, elementRect);
		updateHighenum = false;

		updateHigh = false;
		overlappingHighlights = new ArrayList<Annotation>();
		startingHighlights = new ArrayList<Annotation>();
		endingHighlights = new ArrayList<Annotation>();
		spanningHighlights = new ArrayList<Annotation>();

		removeHigh = false;
		viewNote = false;

		String rangeParts[] = range.split(":");

		if (preferences.getInt("chapter_index", -1) > -1) {
			BookDatabase mDbHelper = new BookDatabase();

			overlappingHighlights = mDbHelper.getHighlightsStrictlyWithin(mContext, preferences.getString("bookid", ""),
					preferences.getInt("chapter_index", -1), Integer.parseInt(rangeParts[0]),
					Integer.parseInt(rangeParts[1]));
			// removeHigh means highlights lie inside the range. After the loop, viewNote reflects
			// only the last highlight in the list.
			if (overlappingHighlights.size() > 0) {
				removeHigh = true;
				if (overlappingHighlights.size() > 0) {
					for (int i = 0; i < overlappingHighlights.size(); i++) {
						Annotation highlight = overlappingHighlights.get(i);
						if (highlight.getStyle() == Annotation.HighlightStyle.NOTE) {
							viewNote = true;
						} else {
							viewNote = false;
							continue;
						}
					}
				}
			} else {
				// Only when nothing lies fully inside are partial overlaps gathered. Any hit sets
				// updateHigh and is appended to overlappingHighlights for later deletion.
				endingHighlights = mDbHelper.getHighlightsEndingWithin(mContext, preferences.getString("bookid", ""),
						preferences.getInt("chapter_index", -1), Integer.parseInt(rangeParts[0]),
						Integer.parseInt(rangeParts[1]));
				startingHighlights = mDbHelper.getHighlightsStartingWithin(mContext, preferences.getString("bookid", ""),
						preferences.getInt("chapter_index", -1), Integer.parseInt(rangeParts[0]),
						Integer.parseInt(rangeParts[1]));
				spanningHighlights = mDbHelper.getHighlightsSpanning(mContext, preferences.getString("bookid", ""),
						preferences.getInt("chapter_index", -1), Integer.parseInt(rangeParts[0]),
						Integer.parseInt(rangeParts[1]));
				Log.i("three test", "end=" + endingHighlights.size() + " start=" + startingHighlights.size() + " both="
						+ spanningHighlights.size());
				if (startingHighlights.size() > 0) {
					updateHigh = true;
					overlappingHighlights.addAll(startingHighlights);
				}
				if (endingHighlights.size() > 0) {
					updateHigh = true;
					overlappingHighlights.addAll(endingHighlights);
				}
				if (spanningHighlights.size() > 0) {
					if ((startingHighlights.size() <= 0 || endingHighlights.size() != 0) && endingHighlights.size() > 0) {
						startingHighlights.size();
					}
					updateHigh = true;
					overlappingHighlights.addAll(spanningHighlights);
				}
				if (overlappingHighlights != null)
					Log.i("HighdbValue size", "" + overlappingHighlights.size());
				// A merge offers highlight and note, not remove.
				removeHigh = false;
			}
		}
		// The menu is placed from boundingRect, while the handles came from elementRect.
		Rect r = getContextMenuBounds(boundingRect);

		if (r != null) {
			showContextMenu(r);
		}
	}

	/**
	 * Set the width of the content. This call is always received before the
	 * handles are enabled.
	 */
	@Override
	public void tsjiSetContentWidth(float contentWidth) {
		// Stored in pixels and used as the drag layer width when selection mode starts.
		mContentWidth = (int) getDensityDependentValue(contentWidth, mContext);
	}

	/**
	 * Called by the interface when the Javascript thinks we should go into
	 * selection mode.
	 */
	@Override
	public void tsjiStartSelectionMode() {
		startSelectionMode();
	}

	@Override
	public void tsjisetChangedText(String changedText) {
		// The reply to getchangedtext. It replaces the selected text with the merged text.
		mSelectedText = changedText;
		String data = "";
		Log.i("changed tect from js", mSelectedText);
		BookDatabase mDbHelper = new BookDatabase();
		if (preferences.getInt("chapter_index", -1) > -1) {
			if (updateHigh) {
				// Collect the notes of the merged highlights
				for (int k = 0; k < overlappingHighlights.size(); k++) {
					Annotation highlight = overlappingHighlights.get(k);
					if (highlight.getStyle() == Annotation.HighlightStyle.NOTE) {
						data += highlight.getNoteText() + "\n";
					}
					Log.i("BTWebView", "Hit beandel.getHigh_id()" + highlight.getHighId());
				}
			}
			// Reads actionIdCT, startCT, endCT and time as set by the menu click.
			if (actionIdCT == 1) {
				String styleclass = "";
				String removeStyleClass = "";
				int maxHighlightId = mDbHelper.getMaxHighlightId(mContext);
				if (LektzUtils.getPrefInt(mContext, "THEMES", 0) == 2) {
					styleclass = Annotation.HighlightStyle.HIGHLIGHTNIGHT.getLabel();
					removeStyleClass = Annotation.HighlightStyle.REMOVENIGHT.getLabel();
				} else {
					styleclass = Annotation.HighlightStyle.HIGHLIGHT.getLabel();
					removeStyleClass = Annotation.HighlightStyle.REMOVE.getLabel();
				}

				// Old highlights are deleted and unstyled before the merged range is styled. Done
				// in the other order, the remove class would overwrite overlapping parts of the
				// new highlight.
				for (int i = 0; i < overlappingHighlights.size(); i++) {
					Annotation highlight = overlappingHighlights.get(i);
					mDbHelper.deleteHighlight(mContext, highlight.getHighId());
					loadUrl("javascript:(function(){setselectionrange(document.body,"
							+ highlight.getStartPos() + ","
							+ highlight.getEndPos() + ",'"
							+ removeStyleClass + "');})()");
				}
				loadUrl("javascript:(function(){setselectionrange(document.body," + startCT + "," + endCT + ",'"
						+ styleclass + "');})()");
				// The merged highlight is saved as a NOTE, carrying the joined texts, when any
				// merged highlight had a note.
				if (data.equals(""))
					mDbHelper.insertHighlight(mContext, startCT, endCT, mSelectedText,
							preferences.getString("bookid", ""),
							preferences.getInt("chapter_index", -1), time,
							Annotation.HighlightStyle.HIGHLIGHT.getLabel(), data, "Android" + maxHighlightId);
				else
					mDbHelper.insertHighlight(mContext, startCT, endCT, mSelectedText, preferences.getString("bookid", ""),
							preferences.getInt("chapter_index", -1), time, Annotation.HighlightStyle.NOTE.getLabel(),
							data, "Android" + maxHighlightId);
			} else if (actionIdCT == 2) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("selectedaddnotedetails", mSelectedText);
				editor.putString("addnotedetails", data);
				editor.putString("addnotetimestamp", time);
				editor.putInt("addnotestartpos", startCT);
				editor.putInt("addnoteendpos", endCT);
				editor.commit();
				EpubReaderActivity.chapterList = overlappingHighlights;
				((EpubReaderActivity) mContext).showNoteDialog();
				Log.i("BTWebView", "Hit Button 2" + data);
			}
		}
	}
}
