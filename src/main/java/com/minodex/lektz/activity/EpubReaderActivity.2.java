package com.minodex.lektz.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import minodex.UniversitasTerbuka.R;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Annotation;
import app.model.ReadingPosition;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubReaderActivity extends Activity {
	
	private static final String MPREF_THEME = "THEMES";
	private static final int THEME_YELLOW = 2;
	
	private static final String MPREF_ALIGN = "ALIGNMENT";
	private static final int ALIGN_LEFT = 1;
	private static final int ALIGN_RIGHT = 2;
	private static final int ALIGN_JUSTIFY = 3;
	
	private static final String MPREF_FONT = "FONT_STYLE";
	
	private static final String JS_PREFIX = "javascript:";


	public static int currentPage = 1;
	public static int pageSpan = 1;
		
	private static ProgressDialog loadingDialog;
	public static ArrayList<Annotation> chapterList = new ArrayList<>();
	
	public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<HashMap<String,Integer>>();
	private String bookFileName;
	private boolean isScrolling;
	public int chapterPageCount;
	
	private String orientation;
	
	public int preloadIndex = 0;
	public int pageCount2 = 0;
	private boolean isNightTheme;
	private boolean inverted;
	public WebView webView;
	
	private int selectedIndex = -1;
	private int fontStyle;
	private boolean hasSelection;
	private HashMap<String, String> pageParams;
	


	// Builds a description of the touch event; the text is not written anywhere.
	private void logTouchEvent(MotionEvent ev) {
		String[] eventName = new String[]{
			"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"
		};
		int action = ev.getAction();
		// ACTION_MASK strips the pointer index bits, leaving codes 0 to 9, which index the ten
		// names above.
		int actionCode = action & MotionEvent.ACTION_MASK;
		StringBuilder logMessage = new StringBuilder();
		logMessage.append("event ACTION_").append(eventName[actionCode]);
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
		    // The pointer index sits in the high bits of the action and is shifted down here.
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
	

	
	@SuppressLint("SimpleDateFormat")
	private void saveNote(String noteText, String highlightId) {
		
		getActivity();
		int highId = LektzUtils.getPrefInt(this, "updatehigh_id", -1);
		
		BookDatabase oDatabase = new BookDatabase();
		Date dNow = new Date( );
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm");
		String timestamp = ft.format(dNow.getTime());
		
		Log.i("123", "Old : " + highId);
		
		String noteClass;
		getActivity();
		int themeId = LektzUtils.getPrefInt(this, MPREF_THEME, 0);
		
		switch (themeId) {
			case THEME_YELLOW:
				noteClass = Annotation.HighlightStyle.NOTENIGHT.getLabel();
				break;
			default:
				noteClass = Annotation.HighlightStyle.NOTE.getLabel();
				break;
		}
		
		getActivity();
		int startPos = LektzUtils.getPrefInt(this, "addnotestartpos", -1);
		getActivity();
		int endPos = LektzUtils.getPrefInt(this, "addnoteendpos", -1);
		// Repaints the selected range in the page with the theme's note class. Night themes get
		// the night variant only here. The database row below always stores NOTE.
		webView.loadUrl(JS_PREFIX + "(function(){setselectionrange(document.body,"+ startPos +"," + endPos +",'"+ noteClass +"');})()");
		
		// A stored updatehigh_id means an existing note is edited. Otherwise a new one is
		// inserted.
		if(highId>-1){
			getActivity();
			LektzUtils.setPrefInt(this, "updatehigh_id", -1);
			ContentValues values = new ContentValues();
			values.put("note_text", (String)noteText);
			getActivity();
			oDatabase.updateHighlight(this, highId, values);
			getActivity();
			LektzUtils.showToast(this, getResources().getString(R.string.noteUpdated));
		}else{
			// Highlights held in chapterList are deleted by start offset before the new note is
			// inserted, and the list is emptied.
			if(chapterList.size()>0){
				for(int i=0;i<chapterList.size();i++){
					Annotation oHighlight = chapterList.get(i);
					getActivity();
					oDatabase.deleteHighlight(this, oHighlight.getStartOffset());
				}
				chapterList.clear();
			}
			getActivity();
			int noteId = oDatabase.getMaxHighlightId(this);
			getActivity();
			getActivity();
			int noteStart = LektzUtils.getPrefInt(this, "addnotestartpos", -1);
			getActivity();
			int noteEnd = LektzUtils.getPrefInt(this, "addnoteendpos", -1);
			getActivity();
			String bookId = LektzUtils.getPrefString(this, "bookid", "");
			getActivity();
			oDatabase.insertHighlight(this, noteStart, noteEnd, highlightId, bookId, LektzUtils.getPrefInt(this, "chapter_index", -1), timestamp, Annotation.HighlightStyle.NOTE.getLabel(),noteText, "Android"+noteId);
			getActivity();
			LektzUtils.showToast(this, getResources().getString(R.string.noteCreated));
		}
		// Pending-note preferences go back to ""/-1, the same defaults read above, so the next
		// note starts with no leftover range.
		getActivity();
		LektzUtils.setPrefString(this, "addnotedetails", "");
		getActivity();
		LektzUtils.setPrefString(this, "selectedaddnotedetails", "");
		getActivity();
		LektzUtils.setPrefString(this, "addnotetimestamp", "");
		getActivity();
		LektzUtils.setPrefInt(this, "addnotestartpos", -1);
		getActivity();
		LektzUtils.setPrefInt(this, "addnoteendpos", -1);
		getActivity();
		LektzUtils.setPrefInt(this, "high_id", -1);
		getActivity();
		LektzUtils.setPrefInt(this, "updatehigh_id", -1);

		
	}
	private void addListEntry(ArrayList<Object> entries, int chapterIndex, int pageNum,
			int offset, String title, String percentage, String timeStamp) {
		try {
			ReadingPosition bookmark = new ReadingPosition();
			bookmark.setChapterIndex(chapterIndex);
			bookmark.setPageNumber(pageNum);
			bookmark.setOffset(offset);
			bookmark.onLabelChanged(title);
			bookmark.setLabel(percentage);
			bookmark.onLabelCleared(timeStamp);
			entries.add(bookmark);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private boolean loadBookmarks(ArrayList<Object> markers) {
		boolean hasItems = false;
		try {
			getActivity();
			BookDatabaseHelper dbHelper = new BookDatabaseHelper(this, "AELLektz",null, 3);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			getActivity();
			String script = "select * from bookmark where book_id=?";
			Cursor cursor = db.rawQuery(script, new String[]{String.valueOf(LektzUtils.getPrefString(this, "bookid", ""))});

			if(cursor.getCount()>0){
				cursor.moveToFirst();
				do {
					// The float cast comes before the division so 3 of 12 pages gives 25.0 and not
					// integer 0. "##.##" keeps at most two decimals, so 1 of 3 shows "33.33% ". A
					// total_page of 0 gives Infinity or NaN, not an exception.
					float percent = (float) cursor.getInt(cursor.getColumnIndex("page_number")) / cursor.getInt(cursor.getColumnIndex("total_page")) * 100.0F;
					DecimalFormat f = new DecimalFormat("##.##");
			        String percentage = f.format(percent) + "% ";

					// Columns are read by position from "select *", so this depends on the
					// bookmark table's column order: 2 chapter, 5 page, 1 offset, 6 title, 4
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
	Matrix zoomMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int touchMode = 0;
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float zoomScale = 1f;
	
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	
	private void setFontStyle(int styleId) {
		
		getActivity();
		LektzUtils.setPrefInt(this, MPREF_FONT, styleId);
		applyTheme();
		setSearchMode(true);
		// Changing layout invalidates pagination. The current page is kept in pageSpan, reading
		// restarts at page 1, and cached ranges and stored page counts are dropped so they are
		// computed again.
		pageSpan = currentPage;
		currentPage = 1;
		AppConfig.zoomLevel = chapterPageCount;
		preloadIndex = 0;
		chapterRanges.clear();
		pageCount2 = 0;
		BookDatabase oDatabase = new BookDatabase();
		getActivity();
		oDatabase.deleteAllFromTable(this, "totalpagecount");
		resetViews();
	}
	
	/**
	 * loadingDialog must be created before this is called.
	 */
	public static void showProgress(boolean show){
		if(show){
			loadingDialog.show();
		}else{
			loadingDialog.hide();
		}
	}
	
	private void setAlignment(int alignValue){
		String alignType = "default";
		switch (alignValue) {
			case ALIGN_LEFT:
				alignType = "left";
				applyTextAlign(alignType);
				getActivity();
				LektzUtils.setPrefString(this, "alignment", alignType);
				break;
			case ALIGN_RIGHT:
				alignType = "right";
				applyTextAlign(alignType);
				getActivity();
				LektzUtils.setPrefString(this, "alignment", alignType);
				break;
			case ALIGN_JUSTIFY:
				alignType = "justify";
				applyTextAlign(alignType);
				getActivity();
				LektzUtils.setPrefString(this, "alignment", alignType);
				break;
			case 0:
				alignType = "default";
				applyTextAlign(alignType);
				getActivity();
				LektzUtils.setPrefString(this, "alignment", alignType);
	            break;
        }
		
		getActivity();
		// The numeric choice is stored even for values outside 0 to 3. Those set no "alignment"
		// text and apply no alignment, but still reset pagination.
		LektzUtils.setPrefInt(this, MPREF_ALIGN, alignValue);
		setSearchMode(true);
		pageSpan = currentPage;
		currentPage = 1;
		AppConfig.zoomLevel = chapterPageCount;
		preloadIndex = 0;
		chapterRanges.clear();
		pageCount2 = 0;
		BookDatabase oDatabase = new BookDatabase();
		getActivity();
		oDatabase.deleteAllFromTable(this, "totalpagecount");
		applyTheme();
		resetViews();
	}
	
	private void changeTheme(int themeId) {
		getActivity();
		LektzUtils.setPrefInt(this, MPREF_THEME, themeId);
		
		// Only theme 0 resets pagination. Other themes keep the current page counts.
		if (themeId == 0) {
			setSearchMode(true);
			pageSpan = currentPage;
			currentPage = 1;
			AppConfig.zoomLevel = chapterPageCount;
			
			BookDatabase oDatabase = new BookDatabase();
			getActivity();
			oDatabase.deleteAllFromTable(this, "totalpagecount");
		}
		applyTheme();
		resetViews();
	}
	

	/**
	 * 0 shares on Facebook and 1 on Twitter. Other values do nothing.
	 */
	private void dispatchAction(int type) {
		if (type == 0)
			shareOnFacebook();
		if (type == 1)
			shareOnTwitter();
		
	}
	
	private void showPopupImage(String imgeUrl) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//transparent background
		dialog.setContentView(R.layout.screen_popup);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); //Controlling width and height.
		
		try {
			final ImageView popupImage = (ImageView) dialog.findViewById(android.support.design.R.id.image);
			popupImage.setImageBitmap(BitmapFactory.decodeStream(new URL(imgeUrl).openConnection().getInputStream()));
			popupImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// setImageMatrix only takes effect with the MATRIX scale type.
					popupImage.setScaleType(ImageView.ScaleType.MATRIX);
					float curScale;
					
					ImageView view = (ImageView) v;
					logTouchEvent(event);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {	
						case MotionEvent.ACTION_DOWN:
							savedMatrix.set(zoomMatrix);
							startPoint.set(event.getX(), event.getY());
							// touchMode 0 is idle, 1 is a one-finger drag and 2 is a pinch.
							touchMode = 1;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							// zoomScale holds the finger distance at pinch start, not a scale
							// factor.
							zoomScale = spacing(event);
							// Fingers under 10 px apart are ignored, so the distance ratio cannot
							// blow up from a tiny divisor.
							if (zoomScale > 10f) {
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
								// Each move restarts from savedMatrix, so the offset is measured
								// from the touch start and not added up across events.
								zoomMatrix.set(savedMatrix);
								zoomMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
							} else if (touchMode == 2) {
								float ns = spacing(event);
								if (ns > 10f) {
									zoomMatrix.set(savedMatrix);
			                        // The ratio of current to starting distance is the zoom, e.g.
			                        // 200 px growing to 300 px scales by 1.5 around the midpoint.
			                        curScale = (ns / zoomScale);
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
			// On any load failure only a toast is shown, and the dialog still opens without the
			// image.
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
	
	private String replaceAudioTags(String content) {
		String result = new String();
		result = content.replaceAll(System.getProperty("line.separator"), " ");
		try {
			// Line separators were replaced above because "." does not cross newlines here. An
			// audio element split over lines would otherwise not match.
			String tagsRegexp = "(<audio.*?</audio>)|(<audio.*? [^/]+/>)";
			Pattern sourceRegexp = Pattern.compile(tagsRegexp);
			Matcher mapMatcher = sourceRegexp.matcher(result);
			while (mapMatcher.find())  {
				String source = mapMatcher.group();
				if (source.contains("<source")) {
					// Only sources ending in .mp3 with type audio/mp3 or audio/mpeg are turned
					// into a play image. Other audio is left as it was.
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
	
	private String buildChapterRangeText() {
		StringBuilder text = new StringBuilder();
		String delimiter= "";
		for (HashMap<String, Integer> range : chapterRanges) {
			// Ranges are stored as "from-end" pairs joined by commas, e.g. [{from 1, end 12},
			// {from 13, end 20}] gives "1-12,13-20". loadTotalPageCounts splits this exact format,
			// so both sides must change together.
			String rangeText = range.get("from") + "-" + range.get("end");
			text.append(delimiter).append(rangeText);
			delimiter= ",";
		}
		return text.toString();
	}
	
	private void loadTotalPageCounts() {
		getActivity();
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(this, "AELLektz",null, 3);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		getActivity();
		String script = "select * from totalpagecount where book_id=? and orientation=?";
		// Page counts are keyed by book and orientation, because the same book paginates
		// differently in portrait and landscape.
		Cursor cursor = db.rawQuery(script, new String[]{String.valueOf(LektzUtils.getPrefString(this, "bookid", "")), String.valueOf(orientation)});
		// Cleared before reading so loaded ranges replace the cached ones instead of adding to
		// them.
		chapterRanges.clear();
		
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			do {
				pageCount2 = cursor.getInt(cursor.getColumnIndex("total_page_count"));
				String temp = cursor.getString(cursor.getColumnIndex("chapter_page_count"));
				// Each comma part must be "from-end" with two integers, or parseInt throws. When
				// several rows match, ranges from all rows are appended and pageCount2 keeps the
				// last row's total.
				String[] panges = temp.split(",");
				
				for (int i = 0; i < panges.length; i++) {
					HashMap<String, Integer> range = new HashMap<>();
					String range2 = panges[i];
					String[] panges2 = range2.split("-");
					range.put("from", Integer.parseInt(panges2[0]));
					range.put("end", Integer.parseInt(panges2[1]));
					chapterRanges.add(range);
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
	}
	
	private void saveTotalPageCounts() {
		getActivity();
		BookDatabaseHelper dbHelper = new BookDatabaseHelper(this, "AELLektz", null, 3);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String chapterPanges = buildChapterRangeText();
		try {
			ContentValues values = new ContentValues();
			getActivity();
			values.put("book_id", LektzUtils.getPrefString(this, "bookid", ""));
			values.put("chapter_page_count", (String)chapterPanges);
			values.put("total_page_count", (int)pageCount2);
			values.put("orientation", (String)orientation);
			db.insert("totalpagecount", null, values);
			db.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
