/*
 * Holds the reader's process-wide state in public static fields, such as the open book's chapter,
 * page and layout data, font and spine lists and storage folder names, which other classes read
 * and write directly without locking. Its methods list and record recently read files in the
 * RecentlyReadBook table, format the sync time that updateSyncTime stores through LektzUtils
 * preferences, apply the saved language, and query brightness, network and screen size.
 */
package app.helper;

import minodex.UniversitasTerbuka.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

import app.model.Account;
import app.model.ReadSession;
import app.model.UserProfile;
import app.model.WebLink;

import app.db.BookDatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AppConfig {

	/**
	 * LektzUtils.loadHtmlContent takes its audio-replacement and fixed-viewport branches only when
	 * this is below 19.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;
	
	public enum BookType {NORMAL_BOOK,FIXEDLAYOUT_HTML,FIXEDLAYOUT_SVG};
	
	/**
	 * LektzUtils.loadHtmlContent appends this to the page head when the content holds math
	 * markers. Once MathJax finishes its queue, the script makes the element with id hide_page
	 * visible. MathJax itself loads from a fixed external storage path.
	 */
	public static String mathJaxScript = "<script type='text/x-mathjax-config'> "+
									"MathJax.Hub.Queue(function () {"+
								   "  document.getElementById('hide_page').style.visibility = ''; "+
								   "  });</script><script type='text/javascript' src='file:///mnt/sdcard/mathjax/mathjax/MathJax.js?config=TeX-MML-AM_HTMLorMML'></script>";
	
	
	public static ArrayList<String> fontFiles = new ArrayList<String>();
	public static int userId;
	
	public static String currentFileName;
	public static int currentChapter;
	public static ArrayList<ReadSession> fixedLayoutPages = new ArrayList<ReadSession>();
	
	public static boolean fixedLayoutMode;
	public static String bookTitle;
	
	/**
	 * LektzUtils.loadThumbnail appends the page number and .png directly, so this must end with a
	 * path separator.
	 */
	public static String thumbnailDirectory;
	public static BookType utils;
	
	public static boolean bookOpen;
	
	
	public static Account selectedStore;
	public static String[] entries;
	
	public static String language="en";
	
	public static boolean hasAudio = false;
	
	
	
	public static String bookIdKey = "bookid";
	public static String bookNameKey = "bookname";
	
	public static int currentPage;
	
	public static int totalPages;
	
	public static int selectedIndex;
	
	public static int pageWidth;
	
	public static int spreadIndex;
	
	public static int pageIndex;
	
	public static int pageHeight;
	
	public static int screenLayout;
	
	public static String[] fontNames;
	
	
	
	/**
	 * While this is true, loadHtmlContent adds the jQuery and fixlayael.js scripts to every page
	 * head it rewrites.
	 */
	public static boolean hasMediaOverlays = true;
	public static boolean hasVideo;
	public static ArrayList<WebLink> spineItems = new ArrayList<WebLink>();
	
	public static ArrayList<ReadSession> reversedFixedLayoutPages;
	
	
	public static HashMap<String,String> mediaOverlays = new HashMap<String,String>();
	
	public static ArrayList<ReadSession> tocEntries = new ArrayList<ReadSession>();
	
	public static String opfFolder = new String();
	public static HashMap<String,String> cacheMap = new HashMap<String,String>();
	
	public static ArrayList<String> fileNames = new ArrayList<String>();
	
	public static ArrayList<String> pathList = new ArrayList<String>();
	
	
	public static boolean offlineMode;
	
	public static HashMap<String,String> prefsMap = new HashMap<String,String>();
	
	public static ArrayList<UserProfile> itemList = new ArrayList<UserProfile>();
	
	public static ArrayList<String> searchHistory = new ArrayList<String>();
	
	public static int previousChapterPageCount=0,pdfPageIndex;
	
	/**
	 * LektzUtils.getUserDataPath places this between the app files directory and the saved
	 * username. filesDir below is used by renameAndDelete under external storage.
	 */
	public static String userRootDir = "lektz_root/";
	public static String filesDir = "lektz_files/";
	public static String fileFolder =  "lektz_files/";
	public static String thumbnailFolder =  "thumbnail_images";
	
	public static boolean updating = false;
	
	
	public static int readingMode = 1;
	public static int orientationMode = 0;
	public static int viewMode = 1;
	
	/**
	 * Indexed by Date.getMonth, which runs from 0 to 11, so January must stay first.
	 */
	private static String[] monthNames = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
        "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	
	 /**
	  * Returns each distinct value of the table's first column. Rows come oldest first and a
	  * repeated name keeps the position of its first row, so rows A, B, A give A, B. A database
	  * error is printed and whatever was gathered so far is returned.
	  */
	 public static ArrayList<String> getRecentlyReadBooks(Context ctx)
	    {
	    	ArrayList<String> fileNames = new ArrayList<String>();
		SQLiteDatabase querydb = new BookDatabaseHelper(ctx,
				"AELLektz", null, 3).getReadableDatabase();
		
		try{
		String query = "SELECT * FROM RecentlyReadBook ORDER BY read_Date ASC";
		
		Cursor cursor = querydb.rawQuery(query, null);
		
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			do
			{
				if(!fileNames.contains(cursor.getString(0)))
					fileNames.add(cursor.getString(0));
				
			}while(cursor.moveToNext());
			
		}
		
		cursor.close();
		querydb.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return fileNames;
	
	}
	 
	 /**
	  * Changes only this activity's window. The level runs from 0 for dark to 1 for full, and a
	  * negative level hands control back to the system setting.
	  */
	 public static void setScreenBrightness(Activity ac,float level)
	    {
	    	
	    	
	    	    WindowManager.LayoutParams lp = ac.getWindow().getAttributes();
	    	    lp.screenBrightness = level;
	    	    ac.getWindow().setAttributes(lp);
	    	    
	    	   
	    }
	 
	 /**
	  * Each call inserts a new row rather than updating one, so reopening a file adds another row;
	  * getRecentlyReadBooks collapses the repeats. The time is stored as epoch milliseconds in
	  * text form.
	  */
	 public static void saveRecentlyRead(Context ctx, String file, String type) {

			SQLiteDatabase db = new BookDatabaseHelper(ctx,
					"AELLektz", null, 3).getWritableDatabase();
			
			
			ContentValues values = new ContentValues();
		    values.put("file_Name", file);
		    values.put("file_Type", type);
		    values.put("read_Date",System.currentTimeMillis()+"");

		    db.insert("RecentlyReadBook", null, values);

			db.close();
		}
	 
	 /**
	  * Builds the lastSynced string followed by, for example, Today, 09:05 AM, or MAR 3, 02:05 PM
	  * for an older day. A missing SyncDateTime defaults to now, and an unparseable one falls back
	  * to now, so both read as Today.
	  */
	 @SuppressLint("SimpleDateFormat")
	 public static String getLastSyncText(Context ctx)
		{
			String syncText = new String();
			
			String syncDateText = LektzUtils.readStringSetting(ctx,"SyncDateTime", new Date().toString());
			Date now = new Date();
			String lastSynced = ctx.getResources().getString(R.string.lastSynced);
			
			SimpleDateFormat format;
			format = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			
			Date d;
			
			try {
				d = format.parse(syncDateText);
			} catch (ParseException e) {
			
				e.printStackTrace();
				d = new Date();
			}
			
			
			// Today is used when day, month and year all match in the device time zone; otherwise
			// the month abbreviation and day of month are shown.
			if(now.getDate()==d.getDate() && now.getMonth()==d.getMonth() && now.getYear() ==d.getYear())
			{
				syncText = "Today, ";
			}
			else
			{
				syncText = monthNames[d.getMonth()] +" "+d.getDate()+", ";
				
			}
			
			// Uses a 12-hour clock: hour 0 becomes 12 AM, hour 12 becomes 12 PM and hour 14
			// becomes 02 PM. Hours and minutes below 10 get a leading zero.
			int h = d.getHours()%12;
			
			if(h==0)
				h=12;
			
			String am = " AM";
			
			
			
			if(d.getHours()>=12)
				am = " PM";
			
			syncText = syncText + (h>9?h:"0"+h) + ":";
			
			syncText = syncText + (d.getMinutes()>9?d.getMinutes():"0"+d.getMinutes()) + am;
					
			
			syncText = lastSynced +" "+syncText;
			
			return syncText;
		}
	    /**
	     * With no active network, getActiveNetworkInfo returns null, the call on it throws, and
	     * the catch turns that into false. Unlike LektzUtils.isNetworkConnected, this counts a
	     * connection still being made.
	     */
	    public static boolean isNetworkConnecting(Context ctx)
	    {
	    	try{
	    		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		
	    		NetworkInfo information = cm.getActiveNetworkInfo();
	     
	    		return information.isConnectedOrConnecting();
	    	}
	    	catch (Exception e) {
				return false;
			}
	    }
	    /**
	     * True for both the large and extra-large size classes, since the masked values are
	     * ordered.
	     */
	    public static boolean isLargeScreen(Context ctx)
		{
			
			if ((ctx.getResources().getConfiguration().screenLayout &
			        Configuration.SCREENLAYOUT_SIZE_MASK) >=
			            Configuration.SCREENLAYOUT_SIZE_LARGE) {
			    //tablet
				return true;
			}
			else
			{
				//phone
				return false;
			}
			
		}
	    
	    /**
	     * Reads the lang preference, defaulting to en, and stores it in language. It then makes it
	     * both the default locale and the resources locale; the new Configuration sets nothing but
	     * the locale.
	     */
	    public static void applyLanguage(Context context)
		{
			
			language = LektzUtils.getPrefString(context,"lang", "en");
			
			
			Locale locale=new Locale(language);
			Locale.setDefault(locale);
			Configuration config=new Configuration();
			config.locale=locale;
			context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
			
			
		}
	    /**
	     * Stores Date.toString output, which getLastSyncText parses back with its English pattern.
	     */
	    public static void updateSyncTime(Context ctx)
		{
			LektzUtils.setPrefString(ctx, "SyncDateTime", new Date().toString());
		}
	    
}
