/*
 * Shows a fixed-layout book as two-page spreads in a ViewPager, with a table of contents, a
 * thumbnail grid and strip, bookmarks, and read-aloud playback of media overlays that highlights
 * text in the page web views. onCreate scales the shared page size in AppConfig, then bindViews,
 * setupListeners, loadPageLists, attaches the pager and builds the first spread's overlay list.
 * Playback runs playNextOverlay to playOverlay to playCurrentOverlay to startPlayback, where a
 * timer steps overlayIndex when each clip's end time passes. At the end of a spread, advancePage
 * turns the pager, and onPageSelected rebuilds the overlay list and keeps reading while the static
 * audioPlaying flag stays set. State is shared through static AppConfig fields, the static
 * playback fields here, and the read-aloud button's tag, which acts as the play/pause state.
 */
package com.minodex.lektz.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import minodex.UniversitasTerbuka.R;

import app.adapter.ThumbnailGridAdapter;
import app.adapter.ThumbnailListAdapter;
import app.adapter.TocAdapter;
import app.crypto.BookmarkStore;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.WebLink;
import app.core.overlay.OverlayItem;
import app.core.overlay.OverlayPlaylist;

import com.minodex.lektz.customviews.CustomViewPager;
import com.minodex.lektz.customviews.CustomWebView;
import com.minodex.lektz.customviews.HorizontalListView;
import com.minodex.lektz.fragment.DoublePageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FixedLayoutActivity extends FragmentActivity
{
	/**
	 * One pager item per spread. Both exit paths set it to null before finish, which lets onPause
	 * skip its page bookkeeping.
	 */
	private CustomViewPager pager;
	private PageAdapter pagerAdapter;
	/**
	 * Set on the UI thread by the thumbnail web view's client and polled by ThumbnailTask on a
	 * background thread. volatile makes the write visible to that loop.
	 */
	private volatile boolean pageLoaded;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private TextView titleView;
	private TextView contentsButton,pageNumberView;
	private ListView tocList;
	private GridView thumbnailGrid;
	private ImageView gridButton, readAloudButton,bookmarkIcon,backButton;
	private ImageView  menuTrigger;
	private ThumbnailGridAdapter thumbnailGridAdapter;
	private HorizontalListView thumbnailStrip;
	private ViewFlipper menuFlipper;
	private RelativeLayout menuLayout, thumbnailContainer, headerLayout;
	private WebView thumbnailWebView;
	/**
	 * URLs of spine items that have an entry in mediaOverlays. loadPageLists appends to this list
	 * and never clears it.
	 */
	private ArrayList<String> availableUrls = new ArrayList<String>();
	/**
	 * Computed in onCreate before bindViews runs. The thumbnail web view is laid out at twice
	 * these sizes, and the strip adapter receives them.
	 */
	public int thumbnailWidth, thumbnailHeight;
	/**
	 * Created on the first render at the web view's size, then reused and overwritten for every
	 * later thumbnail.
	 */
	private Bitmap thumbnailBitmap;
	private ThumbnailListAdapter thumbnailStripAdapter;
	/**
	 * Pager indices that have a bookmark row for the current book_id. loadBookmarks rebuilds the
	 * list, and the bookmark icon checks the current pager index against it.
	 */
	public static ArrayList<Integer> bookmarkedPages;
	/**
	 * Gates the ThumbnailTask chain. It is cleared when every page already has a thumbnail file,
	 * and on both exit paths.
	 */
	private boolean thumbnailsEnabled;
	private int lastPageIndex;
	/**
	 * True while reading aloud should carry on across page turns. advancePage and loadPageOverlays
	 * read it to decide whether to continue on the next spread.
	 */
	public static boolean audioPlaying;
	private ToggleButton mathMlToggle;
	OverlayPlaylist overlayPlaylist;
	/**
	 * Replaced for each overlay by startPlayback. releasePlayer sets it back to null.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Polling timer for the current clip. null means no poll is running, and startPlayback
	 * schedules a new timer only in that case.
	 */
	private Timer playTimer;
	/**
	 * Indexes of the left and right pages of the current spread. playOverlay sets them and
	 * compares them against fixedLayoutPages or pageUrls.
	 */
	private int leftPageIndex;
	private int rightPageIndex;
	private int pageHeight;
	private int pageWidth;
	public String tocFilter = "";
	/**
	 * Parallel arrays filled by loadPageLists. Left-to-right books use spine order; other books
	 * use the reversed slot layout described there.
	 */
	private String pageTitles[];
	private String pageUrls[];
	/**
	 * Window of the current clip in milliseconds. The polling timer pauses the player once its
	 * position reaches highlightEndMs.
	 */
	public static int highlightStartMs;
	public static int highlightEndMs;
	private DoublePageFragment currentFragment;
	public String pageUrl;
	/**
	 * The overlay most recently passed to playOverlay. playCurrentOverlay reads its times and
	 * audio URI.
	 */
	public OverlayItem currentOverlay;
	/**
	 * Playlist for the spread on screen, and the cursor into it. loadPageOverlays rebuilds the
	 * list and resets the cursor to 0.
	 */
	ArrayList<OverlayItem> overlayItems;
	int overlayIndex;
	/**
	 * Set by the play tap. playOverlay clears it once it sees the player actually playing, and
	 * only then switches the button to the pause state.
	 */
	private boolean autoPlayPending;
	String highlightId;
	private void setBookmarkIcon(boolean bookmarked) {
		bookmarkIcon.setImageResource(bookmarked ? R.drawable.bookmark : R.drawable.un_bookmark);
		
	}

	private FixedLayoutActivity getActivity(){
		return this;
	}
	/**
	 * Must run after bindViews, because every listener here is attached to a view that bindViews
	 * looks up.
	 */
	private void setupListeners()
	{
		// The tag is a three-state switch. "play" starts reading from overlayIndex, "pause" pauses
		// and becomes "continue", and "continue" resumes the same player and becomes "pause".
		// playOverlay sets "pause" when a started clip is seen playing.
		readAloudButton.setOnClickListener(new OnClickListener(){

		  @Override
		  public void onClick(View v) 
		  {
			  Log.i("ivReadAloud.getTag()", "" + readAloudButton.getTag());
			try 
			{
				if ( readAloudButton.getTag().equals("play")) {
					// Setting audioPlaying here lets the end of a spread turn the page and keep
					// reading instead of stopping.
					autoPlayPending = true;
					audioPlaying = true;
					playNextOverlay();
				} else if ( readAloudButton.getTag().equals("pause")) {
					try {
					  if (mediaPlayer != null)
					  Log.i("ivReadAloud.getTag()1", readAloudButton.getTag()+"*"+mediaPlayer.isPlaying());
						 if (mediaPlayer.isPlaying()) 
						 {
							 Log.i("ivReadAloud.getTag()2", readAloudButton.getTag()+"*"+mediaPlayer.isPlaying());
								 mediaPlayer.pause();
								 // "continue" makes the next tap resume this paused player rather
								 // than rebuild playback from the overlay list.
								 readAloudButton.setTag("continue");
								 audioPlaying = false;
								 readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);
				         }
					} catch (Exception e) {
						e.printStackTrace();
						mediaPlayer = null;
					}
				} else if ( readAloudButton.getTag().equals("continue")) {
					if (mediaPlayer != null)
						 {
						    Log.i("ivReadAloud.getTag()1", readAloudButton.getTag()+"*"+mediaPlayer.isPlaying());
						 	readAloudButton.setTag("pause");
							readAloudButton.setImageResource(R.drawable.stop_icon_fixedlayout);
						 	mediaPlayer.start();
						 	audioPlaying=true;
						 }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		});

		// The first press closes an open menu. Otherwise it stops the timer and audio, closes the
		// activity and resets the saved spread to 0.
		backButton.setOnClickListener(new OnClickListener()
		{
		  @Override
		  public void onClick(View v) 
		  {
			 if (menuFlipper.getVisibility() == View.VISIBLE)
			 {
				 menuFlipper.setVisibility(View.INVISIBLE);
				 headerLayout.setVisibility(View.INVISIBLE);
				 thumbnailContainer.setVisibility(View.INVISIBLE);
			 }
			 else
			 {
				 audioPlaying = false;
				 if ( playTimer != null)
				 {
					 playTimer.cancel();
					 playTimer = null;
				 }
				 
				 if ( mediaPlayer!= null && mediaPlayer.isPlaying())
				 {
					 mediaPlayer.stop();
					 mediaPlayer.release();
				 }
				 pager = null;
				thumbnailsEnabled = false;
				FixedLayoutActivity.this.finish();
				AppConfig.spreadIndex=0;
				return;
			 }
		  }
		});
		
		// Opens the contents panel (flipper child 0) and hides controls that do not apply there.
		// Running audio is paused into the "continue" state so it can be resumed later.
		contentsButton.setOnClickListener(new OnClickListener()
		{
		  @Override
		  public void onClick(View v) 
		  {
		    readAloudButton.setVisibility(View.INVISIBLE);
		    bookmarkIcon.setVisibility(View.INVISIBLE);
		    menuFlipper.setVisibility(View.VISIBLE);
		    tocList.setVisibility(View.VISIBLE);
		    menuFlipper.setDisplayedChild(0);
		    thumbnailContainer.setVisibility(View.INVISIBLE);
		    pageNumberView.setVisibility(View.INVISIBLE);
		    if ( mediaPlayer != null && mediaPlayer.isPlaying())
			{
		    	 mediaPlayer.pause();
		    	 readAloudButton.setTag("continue");
		    	 audioPlaying = false;
		    	 readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);
		    }
		  }
		});
    
		// Swaps between the menu with the thumbnail grid and the thumbnail strip container, so at
		// most one of the two is shown.
		gridButton.setOnClickListener(new OnClickListener()
		{
		  @Override
		  public void onClick(View v) 
		  {
			 if ( menuLayout.getVisibility() == View.INVISIBLE)
			 {
				menuLayout.setVisibility(View.VISIBLE);
				thumbnailGrid.setVisibility(View.VISIBLE);
				thumbnailContainer.setVisibility(View.INVISIBLE);
			 }
			 else
			 {
				 menuLayout.setVisibility(View.INVISIBLE);
				 thumbnailContainer.setVisibility(View.VISIBLE);
			 }
		  }	  
		});
		
		// Toggles a bookmark for the current pager index in BookmarkStore, keyed by the book_id
		// preference.
		bookmarkIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int currentPage = pager.getCurrentItem();
				if(bookmarkedPages.contains(currentPage)){
					new BookmarkStore(getActivity()).removeBookmarkByPage(LektzUtils.getPrefString(FixedLayoutActivity.this, "book_id", ""), 
							currentPage);
					LektzUtils.showToast(getActivity(), "Bookmark removed.");
				}else{
					String recentDate = DateFormat.getDateTimeInstance().format(new Date());
					BookmarkStore b = new BookmarkStore(getActivity());
					// Stores the pager index as the page, with the book name, the size of
					// tocEntries, and the current date and time formatted for the default locale.
					b.addBookmark(currentPage, 0, 
							LektzUtils.getPrefString(FixedLayoutActivity.this, "bookname", ""), 
							null, 
							AppConfig.tocEntries.size(), 
							recentDate, LektzUtils.getPrefString(FixedLayoutActivity.this, "book_id", ""));
					LektzUtils.showToast(getActivity(), "Bookmarked.");
				}
				// Reloading from the database, rather than editing the list in place, keeps
				// bookmarkedPages equal to what BookmarkStore saved; the icon is then taken from
				// that list.
				loadBookmarks();
				setBookmarkIcon(bookmarkedPages.contains(pager.getCurrentItem()));
			}
		});
		
		
		// Jumps to the spread for a contents entry.
		tocList.setOnItemClickListener(new OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int pageIndex, long id) 
		  {
		   stopPlayback();
		    // This runs on the UI thread, so advancePage acts at once. With reading off it only
		    // resets the button to play. With reading on it steps one spread, and the jump below
		    // then replaces that position.
		    advancePage();
		    if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equals("en")) {
				pager.setCurrentItem(pageIndex);
				 // playingPage on the new fragment is reset to 0, and spreadIndex records the
				 // target so a later open restores it.
				 currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());
				 currentFragment.playingPage = 0;
				 AppConfig.spreadIndex=pageIndex;
			} else {
				// Spreads are reversed for right-to-left books, so entry i maps to pager index
				// count - 1 - i.
				pager.setCurrentItem(pager.getAdapter().getCount() - 1 - pageIndex);
				currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());
				currentFragment.playingPage = 0;
				AppConfig.spreadIndex=pager.getAdapter().getCount() - 1 - pageIndex;
			}
		    menuFlipper.setVisibility(View.INVISIBLE);
		    headerLayout.setVisibility(View.INVISIBLE);
		  }
		});
		
		// Grid positions map straight to pager indices for every book language, unlike the
		// contents list, which reverses them for non-"en" books.
		thumbnailGrid.setOnItemClickListener(new OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int pageIndex, long id) 
		  {
		    stopPlayback();
		    advancePage();
		    pager.setCurrentItem(pageIndex);
		    currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());
		    currentFragment.playingPage = 0;
		    AppConfig.spreadIndex=pageIndex;
		    menuLayout.setVisibility(View.INVISIBLE);
		    headerLayout.setVisibility(View.INVISIBLE);
		  }
		});
		
		// Same jump as the grid, but from the horizontal strip; it also hides the page number and
		// the strip itself.
		thumbnailStrip.setOnItemClickListener(new OnItemClickListener()
		{
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int pageIndex, long id) 
		  {
		    stopPlayback();
		    advancePage();
		    pager.setCurrentItem(pageIndex);
		    currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());
		    currentFragment.playingPage = 0;
		    AppConfig.spreadIndex=pageIndex;
		    pageNumberView.setVisibility(View.INVISIBLE);
		    thumbnailContainer.setVisibility(View.INVISIBLE);
		    headerLayout.setVisibility(View.INVISIBLE);
		  }
		});
		
		// Stores the "mathjax" preference, then calls notifyDataSetChanged. Because
		// getItemPosition returns POSITION_NONE, the pager drops and re-adds the pages on screen
		// so they are set up again under the new setting.
		mathMlToggle.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
		  @Override
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		  {
		    if (isChecked){
		      LektzUtils.setPrefBoolean(getActivity(), "mathjax", true);
		      LektzUtils.showToast(getActivity(), "MathJax Enabled.");
		    }
		    else {
		      LektzUtils.setPrefBoolean(getActivity(), "mathjax", false);
		      LektzUtils.showToast(getActivity(), "MathJax Disabled.");
		    }
		    pager.getAdapter().notifyDataSetChanged();
		  }
		});
		
		
		
		
		// Shows the header, the page number and the thumbnail strip, and hides the trigger itself
		// until a later tap brings it back.
		menuTrigger.setOnClickListener(new OnClickListener()
		{
		  @Override
		  public void onClick(View v) 
		  {
			  menuTrigger.setVisibility(View.INVISIBLE);
			  pageNumberView.setVisibility(View.VISIBLE);
			  thumbnailContainer.setVisibility(View.VISIBLE);
			  headerLayout.setVisibility(View.VISIBLE);
			  // The read-aloud button is shown only when hasMediaOverlays is set, which onCreate does for
			  // books with media overlays.
			  if(AppConfig.hasMediaOverlays)
			  {
		       readAloudButton.setVisibility(View.VISIBLE);
			  }
			  else
				  readAloudButton.setVisibility(View.INVISIBLE);
		  }
		});
		
	}

	/**
	 * Defers to the default handler, so pinch gestures fed in by dispatchTouchEvent cause no
	 * action in the activity.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener  
	{
	  @Override
	  public boolean onScale(ScaleGestureDetector detector) 
	  {
	    return super.onScale(detector);
	  }
	}
	
	/**
	 * Of these callbacks, only fling, double tap and confirmed single tap change anything. All of
	 * them return false, so events are never consumed here.
	 */
	private class GestureHandler implements GestureDetector.OnGestureListener, OnTouchListener, OnDoubleTapListener
	{
	  @Override
	  public boolean onDown(MotionEvent e) 
	  {
	    return false;
	  }

	  /**
	   * Page turning itself is done by the pager, which receives the touch through
	   * super.dispatchTouchEvent. This handler reacts only when the menu is hidden and the fling
	   * starts above the bottom 100 dp of the screen.
	   */
	  @Override
	  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	  {
	    if (menuFlipper.getVisibility() == View.INVISIBLE)
	    {
	      if (e1.getY() < (LektzUtils.getScreenHeight(getActivity()) - LektzUtils.dpToPixels(getActivity(), 100)) )
	      {
	        // With the strip hidden, any qualifying fling stops and releases the audio and records
	        // the spread. Edge toasts are shown only at zoom 1.0.
	        currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());

	        if (thumbnailContainer.getVisibility() == View.INVISIBLE)
	        {
	        	stopPlayback();
				releasePlayer();
				AppConfig.spreadIndex = getCurrentPage();
				// Local, shadowing the field: the pager's last index, because getCount is
				// size/2+1. Example: 10 pages give 5, so a leftward fling (start x greater than
				// end x) on spread 5 shows the last-page message.
				int lastPageIndex = AppConfig.fixedLayoutPages.size() / 2 ;
				
				if(currentFragment.getZoomLevel() == 1.0f){
				if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equals("en")) {
		        	if (e1.getX() - e2.getX() > 0) 
		        	{
		        		if(lastPageIndex == AppConfig.spreadIndex){
		        			// The toast is cancelled after 500 ms through a Handler, making it
		        			// shorter than LENGTH_SHORT.
		        			final Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.lastPage) , Toast.LENGTH_SHORT);
		        			toast.show();
		        			Handler handler = new Handler();
		        			handler.postDelayed(new Runnable() {
		        			   @Override
		        			   public void run() {
		        			      toast.cancel(); 
		        			   }
		        			}, 500);
		        		}
		        	}
		        	if (e1.getX() - e2.getX() < 0)
		        	{
		        		if(AppConfig.spreadIndex ==0){
		        			LektzUtils.showToast(getActivity(), getResources().getString(R.string.firstPage));
		        		}
		        	}
		        	}else{
		        		// For non-"en" books the directions swap. A leftward fling at the last
		        		// index reports the first page, and a rightward fling at index 0 reports
		        		// the last page.
		        		if (e1.getX() - e2.getX() > 0) 
			        	{
			        		if(lastPageIndex == AppConfig.spreadIndex){
			        			LektzUtils.showToast(getActivity(), getResources().getString(R.string.firstPage));
			        		}
			        	}
			        	if (e1.getX() - e2.getX() < 0)
			        	{
			        		if(AppConfig.spreadIndex ==0){
			        			final Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.lastPage) , Toast.LENGTH_SHORT);
			        			toast.show();
			        			Handler handler = new Handler();
			        			handler.postDelayed(new Runnable() {
			        			   @Override
			        			   public void run() {
			        			      toast.cancel(); 
			        			   }
			        			}, 500);
			        		}
			        	}
		        	}
				}
	        }
	        else
	        {
	          // When the strip is showing, a fling hides the page chrome instead of checking the
	          // edges.
	          pageNumberView.setVisibility(View.INVISIBLE);
	          thumbnailContainer.setVisibility(View.INVISIBLE);
	          headerLayout.setVisibility(View.INVISIBLE);
	        }
	      } // END VERTICAL RANGE
	    }
	    return false;
	  }

	  @Override
	  public void onLongPress(MotionEvent e) 
	  {
	  }

	  @Override
	  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	  {
	    return false;
	  }

	  @Override
	  public void onShowPress(MotionEvent e) 
	  {
	 
	  }

	  @Override
	  public boolean onSingleTapUp(MotionEvent e) 
	  {
	    return false;
	  }

	  @Override
	  public boolean onTouch(View v, MotionEvent event) 
	  {
	    return false;
	  }

	  @Override
	  public boolean onDoubleTap(MotionEvent e) 
	  {
	    // A double tap hides all page chrome, including the menu.
	    pageNumberView.setVisibility(View.INVISIBLE);
	    thumbnailContainer.setVisibility(View.INVISIBLE);
	    headerLayout.setVisibility(View.INVISIBLE);
	    menuLayout.setVisibility(View.INVISIBLE);
	    return false;
	  }

	  @Override
	  public boolean onDoubleTapEvent(MotionEvent e) 
	  {
	    return false;
	  }
	   @Override
	  public boolean onSingleTapConfirmed(MotionEvent e) 
	  {
	    // taps inside the top strip are ignored
	    if (LektzUtils.dpToPixels(getActivity(), 50) < e.getY())
	    {
	    // Page label maths, with maxPages = fixedLayoutPages.size(). Example: 10 entries give
	    // maxPages 10, so spread 3 reads "6 of 10" and spread 0 reads "1 of 10".
	    int currentRawPage = pager.getCurrentItem();
	    int maxPages = AppConfig.fixedLayoutPages.size();
	    currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());
	    if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equals("en")) {
		    if(currentRawPage != 0){
		    	// Non-"en" labels count from the other end: the label is maxPages - 2 * index.
		    	// Example: 10 entries and index 2 give 6; at index 5, which equals maxPages/2, the
		    	// label is 1.
		    	pageNumberView.setText((currentRawPage*2)+" of "+maxPages);	
		    }else{
		    	pageNumberView.setText("1 of "+(maxPages));
		    }
	    }else{
	    	if(currentRawPage != maxPages/2){
	    		pageNumberView.setText(((maxPages+1)-(currentRawPage*2)-1)+" \u0645\u0646 "+maxPages);
		    }else{
		    	pageNumberView.setText("1 \u0645\u0646 "+(maxPages));
		    }
	    }
	    // Toggles the menu trigger. It appears only when it and the strip are both hidden, and any
	    // tap while it is visible hides it.
	    if ( menuTrigger.getVisibility() == View.INVISIBLE)
	    {
	    	if ( thumbnailContainer.getVisibility() == View.INVISIBLE)
			   menuTrigger.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	menuTrigger.setVisibility(View.INVISIBLE);
	    }
	    
	    
	    // When the header is up, a tap hides the header, page number, strip and menu together.
	    if (headerLayout.getVisibility() == View.VISIBLE)
	    {
	    	pageNumberView.setVisibility(View.INVISIBLE);
	      if ( thumbnailContainer.getVisibility() == View.VISIBLE)
	    	  thumbnailContainer.setVisibility(View.INVISIBLE);
	      headerLayout.setVisibility(View.INVISIBLE);
	      if ( menuLayout.getVisibility() == View.VISIBLE)
	    	  menuLayout.setVisibility(View.INVISIBLE);
	    }
	    }
	    // This check runs for every confirmed tap, including taps in the top strip, and hides
	    // read-aloud when the spread has no overlays.
	    if ( overlayItems.size() <= 0)
	    	readAloudButton.setVisibility(View.INVISIBLE);
	    
	    return false;
	  }
	}	

	/**
	 * Looks up the views, prepares the hidden thumbnail web view, creates the gesture detectors,
	 * starts the thumbnail chain, and builds the adapters and the pager listener. The pager
	 * adapter is created here but attached in onCreate after loadPageLists.
	 */
	private void bindViews()
	{
		contentsButton = (TextView) findViewById(R.id.tvContents);
		mathMlToggle = (ToggleButton) findViewById(R.id.tbMathML);
		menuTrigger = (ImageView) findViewById(R.id.ivMenuTrigger);
		menuLayout = (RelativeLayout) findViewById(R.id.rvMenus);
		thumbnailGrid = (GridView) findViewById(R.id.gvFixedlayoutThumbnailGrid);
		gridButton = (ImageView) findViewById(R.id.ivGrid);
		backButton= (ImageView) findViewById(R.id.ivBack);
		readAloudButton= (ImageView) findViewById(R.id.ivReadAload);
		bookmarkIcon = (ImageView) findViewById(R.id.ivBookmark);
		pageNumberView = (TextView) findViewById(R.id.tvPageNumber);
		// Initial state of the read-aloud switch used by its click listener.
		readAloudButton.setTag("play");
		pageHeight=0;
		pageWidth=0;
    
		titleView = (TextView) findViewById(R.id.tvBookTitle);
		titleView.setText(LektzUtils.getPrefString(getActivity(), "bookname", "Unknown"));
    
		thumbnailWebView = (CustomWebView) findViewById(R.id.webViewThumbnail);
		
		// Wide viewport, overview mode and initial scale 1 keep the whole page visible, zoomed
		// out, inside the small thumbnail view.
		thumbnailWebView.getSettings().setLoadWithOverviewMode(true);
		thumbnailWebView.getSettings().setUseWideViewPort(true);
		thumbnailWebView.setInitialScale(1);
		thumbnailWebView.setHorizontalScrollBarEnabled(false);
		thumbnailWebView.setVerticalScrollBarEnabled(false);

		thumbnailWebView.setWebViewClient(new WebViewClient()
		{
		  public void onPageFinished(WebView view, String url)
		  {
		    super.onPageFinished(view, url);
		    // Releases the background wait in ThumbnailTask.doInBackground.
		    pageLoaded = true;
		  }
		});
		
		GestureHandler gestureHandler = new GestureHandler();
		gestureDetector = new GestureDetector(this, gestureHandler);
		ScaleListener scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(this, scaleListener);			  
  
		thumbnailContainer = (RelativeLayout) findViewById(R.id.rvThumbnailViewContainer);
		headerLayout	 = (RelativeLayout) findViewById(R.id.rvFixedlayoutHeader);
		thumbnailsEnabled = true;
		// Starts the thumbnail chain. Each task queues the next one from onPostExecute until every
		// page has a file or thumbnailsEnabled is cleared.
		new ThumbnailTask().execute();
		
		thumbnailStripAdapter = new ThumbnailListAdapter(getActivity(), thumbnailHeight, thumbnailWidth);
		thumbnailGridAdapter = new ThumbnailGridAdapter(getActivity());
		thumbnailStrip = (HorizontalListView) findViewById(R.id.hlvThumbnailView);
		// For "ar" books only, spreadIndex is set to the strip adapter's last position, and
		// onCreate then opens the pager at that index.
		if (LektzUtils.getPrefString(getActivity(), "bookLang", "en").equals("ar"))
		{
			AppConfig.spreadIndex = thumbnailStripAdapter.getCount()-1;
		}
		
		thumbnailStrip.setAdapter(thumbnailStripAdapter);
		thumbnailGrid.setAdapter(thumbnailGridAdapter);
		tocList = (ListView) findViewById(R.id.lvFixedlayoutTOC);
		tocList.setAdapter(new TocAdapter(getActivity(), tocFilter));

		pager = (CustomViewPager) findViewById(R.id.customeViewPager);
		// ViewPager raises limits below 1 to 1, so the neighbouring spreads are still kept.
		pager.setOffscreenPageLimit(0);
		pager.setOnPageChangeListener(new OnPageChangeListener()
		{
		  @Override
		  public void onPageScrollStateChanged(int state) 
		  {
		  }

		  @Override
		  public void onPageScrolled(int arg0, float arg1, int arg2) 
		  {
		    Log.i("onPageScrolled", "arg0 " + arg0 + ",arg1 " + arg1 + ",arg2 " + arg2);
		  }

		  @Override
		  public void onPageSelected(int position) 
		  {
			  Log.i("onPageSelected", "arg0" + position);
			  releasePlayer();
			  loadPageOverlays(position);
			  
			  Log.i("after ", position*2-1 + " page load " + position*2 + " nowPlayArr size " + overlayItems.size());
		  }
		});
    
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
		FragmentManager fragmentManager = getSupportFragmentManager();
		pagerAdapter = new PageAdapter(fragmentManager);
    
		menuFlipper 	 = (ViewFlipper) findViewById(R.id.vfFixedlayoutMenu);
		// The flipper starts on child 1. The contents button switches it to child 0.
		menuFlipper.setDisplayedChild(1);
  
	}
	/**
	 * For non-"en" books, slot 0 (and slot 1 for an even page count) holds null.
	 */
	public String getPageTitle(int index){
		return pageTitles[index];
	}
	/**
	 * Three cases. An index inside the list plays that item. An index equal to the size means the
	 * spread is finished: with items the page is turned, which resumes reading through
	 * onPageSelected, and with none the button is reset. A larger index does nothing. Example: 3
	 * items and index 3 turn the page.
	 */
	public void playNextOverlay()
	{
		Log.i("nowPlayArrIndex", "nowPlayArrIndex" + overlayIndex);
		LektzUtils.logString(overlayItems.size() + ">" + overlayIndex);
		
		if ( overlayItems.size() > overlayIndex)
		{
			playOverlay(overlayItems.get(overlayIndex));
		}
		else if ( overlayItems.size() == overlayIndex)
		{
			stopPlayback();
			if ( overlayItems.size() > 0 )
				advancePage();
			else
			{
				audioPlaying = false;
				readAloudButton.setTag("play");
				readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);
			}
		}
	}

	/**
	 * synchronized because it is entered from the polling timer thread as well as the UI thread;
	 * the view work is posted to the UI thread.
	 */
	public synchronized void playOverlay(final OverlayItem overlay)
	{
		leftPageIndex=0;
		rightPageIndex=0;
		final String parts[] = overlay.getRef().split("#");
		
		if ( LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equalsIgnoreCase("en"))
		{
			// Spread n covers pages 2n-1 and 2n for "en" books. Example: spread 3 gives 5 and 6,
			// and spread 0 gives -1 and 0, so only page 0 exists. Other books add one to match the
			// shifted slots, so spread 3 gives 7 and 8.
			leftPageIndex = (getCurrentPage() * 2) - 1;
			rightPageIndex = (getCurrentPage()) * 2;
		}
		else
		{
			LektzUtils.logString("HI : " +getCurrentPage()+">>>>"+ pagerAdapter.getCount() ); 
			
			leftPageIndex = ((getCurrentPage()+1) * 2) - 1;
			rightPageIndex = (getCurrentPage()+1) * 2;
		}
		currentOverlay = overlay;
		this.runOnUiThread(new Runnable() 
		{
		  @Override
		  public void run()
		  {
			  currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, getCurrentPage());
			  // The button shows pause only once the player is really playing, after a start from
			  // the play tap.
			  if ( autoPlayPending && mediaPlayer != null && mediaPlayer.isPlaying())
			  {
				  autoPlayPending = false;
				  readAloudButton.setTag("pause");
				  readAloudButton.setImageResource(R.drawable.stop_icon_fixedlayout);
			  }
		    
			  // A ref with one "#" is a path plus element id. Example: "text/p5.xhtml#w12" gives
			  // file name p5.xhtml and id w12. Both views are cleared first, and srcHighlight runs
			  // only in the view whose page matches the file. Any other ref starts audio through
			  // playCurrentOverlay.
			  if ( parts.length == 2)
			  {
					int offset = parts[0].lastIndexOf("/") + 1;
					String fileName = parts[0].substring(offset, parts[0].length());
					
					currentFragment.getPageOneView().loadUrl("javascript:(function(){removeAllHighlight();})()");
					currentFragment.getPageTwoView().loadUrl("javascript:(function(){removeAllHighlight();})()");
					
				    String javaScriptCall = "";
				    highlightId = parts[1];
			          javaScriptCall = ("javascript:(function(){srcHighlight('" + parts[1] + "');})()");
	
				  Log.i("markMOHighlight", leftPageIndex + "*-*" + rightPageIndex + "*-*" + parts[0] + "*-* " + AppConfig.fixedLayoutPages.size());
	
			
				  if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang","en").equals("en")) 
				  {
					  // The left page is tested first, so if both pages had the same file name
					  // only the left view would be highlighted.
					  if ( leftPageIndex >= 0 && new File(AppConfig.fixedLayoutPages.get(leftPageIndex).getFileName()).getName().equalsIgnoreCase(fileName))
					  {
					   	currentFragment.getPageOneView().loadUrl(javaScriptCall);
					  }
					  else if ( rightPageIndex >= 0 && rightPageIndex < AppConfig.fixedLayoutPages.size() && new File(AppConfig.fixedLayoutPages.get(rightPageIndex).getFileName()).getName().equalsIgnoreCase(fileName))
					  {
					  	currentFragment.getPageTwoView().loadUrl(javaScriptCall);
					  } 
				  }
				  else
				  {
					   // For non-"en" books the match is a substring test on pageUrls at the same
					   // slots, rather than an exact file-name comparison.
					   if ( leftPageIndex >= 0 && pageUrls[leftPageIndex] != null && pageUrls[leftPageIndex].contains(fileName))
					   {
					    	currentFragment.getPageOneView().loadUrl(javaScriptCall);
					   }
					   else if ( rightPageIndex >= 0 && pageUrls[rightPageIndex].contains(fileName))
					   {
					    	currentFragment.getPageTwoView().loadUrl(javaScriptCall);
					   } 
				  }
			  }
			  else
			  {
				  playCurrentOverlay();
			  }
		  }
		});

	}
	
	/**
	 * Replaces any previous player with a new one for the overlay's audio URI. MediaPlayer.create
	 * returns null when the source cannot be prepared.
	 */
	public void startPlayback(OverlayItem overlay, String url, int timeOffset, boolean highlight)
	{
	    if (mediaPlayer != null) {
		  mediaPlayer.reset();
		  mediaPlayer.release();
		  Log.i("overlayPlayer", overlay.getAudioUri() + " " + timeOffset);
	    }
	    try {
		  mediaPlayer = MediaPlayer.create(this.getApplicationContext(), Uri.parse(overlay.getAudioUri()));
		  Log.i("overlayPlayer", overlay.getAudioUri() + "");
	    } catch (IllegalArgumentException e) {
		e.printStackTrace();
	    } catch (IllegalStateException e) {
		e.printStackTrace();
	    } catch (SecurityException e) {
		e.printStackTrace();
	    }
	    // An audio file that cannot be opened gives no player: reading stops.
	    if (mediaPlayer == null) {
	    	audioPlaying = false;
	    	advancePage();
	    	return;
	    }
	    // A positive offset seeks first, and the seek-complete listener below starts playback.
	    // Example: an overlay from 2.5 to 4.0 s seeks to 2500 ms and pauses once the position
	    // reaches 4000 ms.
	    if ( timeOffset <=0 )
	    	mediaPlayer.start();
	    else
	    	mediaPlayer.seekTo(timeOffset);
	
	    // Polls every 1 ms on the timer thread. When the clip's end time is reached it pauses,
	    // drops the timer so the next startPlayback can schedule one, waits 1100 ms, and moves to
	    // the next overlay from that same thread.
	    if (playTimer == null){
		playTimer = new Timer();
		playTimer.schedule
			(
			  new TimerTask()
			  {
			    @Override
			    public void run() 
			    {
			    	try{
						if ( mediaPlayer.isPlaying())
						{ 
							if ( mediaPlayer.getCurrentPosition() >= highlightEndMs )
							{
								mediaPlayer.pause();
								if ( playTimer != null)
								{
									playTimer.cancel();
									playTimer.purge();
									playTimer = null;
									try {
										Thread.sleep(1100);
							    		overlayIndex++;
										playNextOverlay();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
				        else 
				        {
					        Log.i("overlayPlayer", "isplaying");
					    }
			    	}catch(Exception e){
			    		// Any exception in the poll cancels the timer, so the loop does not keep
			    		// failing every millisecond.
			    		e.printStackTrace();
			    		if ( playTimer != null)
						  {
			    			playTimer.cancel();
							playTimer = null;
						  }
			    	}
			    }
			    
			  }, 0, 1);
	    }
	    
		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener()
		{
		       public void onSeekComplete(MediaPlayer mp) 
		       {
		    	    Log.i("onSeekComplete", mp.getCurrentPosition()+"");
		    	    mp.start();
		       }
		   });
		// Returning false from onError makes MediaPlayer also call the completion listener, so an
		// error ends up stopping the poll and turning the page like a normal end of file.
		mediaPlayer.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i("onError", extra+"*"+what+ "*"+mp.getCurrentPosition());
				mediaPlayer.reset();
				if ( playTimer != null)
				  {
					playTimer.cancel();
					playTimer = null;
				  
				  }
				return false;
			}
		});
		
		// The end of the audio file stops the poll and hands over to advancePage, which turns the
		// page only while audioPlaying is set.
		mediaPlayer.setOnCompletionListener(new OnCompletionListener() 
		  {
		    @Override
		    public void onCompletion(MediaPlayer mp)
		    {
		       stopPlayback();
		       advancePage();
		       Log.i("overlaymp onCompletion", mediaPlayer.isPlaying()+"");
		    }
		  });

	}
	
	  /**
	   * slot picks the half of the spread that was tapped: 0 is the left page (2n-1), 1 is the
	   * right page (2n), anything else matches nothing. Example: spread 3 with slot 1 searches
	   * page 6 for an overlay whose fragment equals highlightId.
	   */
	  public void playSelected(String highlightId, int slot) 
	  {
			// Spread 0 with slot 0 gives index -1, which the pageIndex check below skips.
			int currentPage = 0;
			int pageIndex;
			OverlayItem overlay=null;
			if ( LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equalsIgnoreCase("en"))
			{
				currentPage = getCurrentPage();
			}
			else
			{
				currentPage = getCurrentPage()+1;
			}

			if (slot == 0) {
				pageIndex = (currentPage * 2) - 1;
			}else if ( slot == 1){
				pageIndex = (currentPage * 2);
			}else{
				pageIndex = -1;
			}
		
			Log.i("playSelected", highlightId + " _ " + currentPage);
			// Every matching item is handled in turn, and overlayIndex is left on the last match
			// so the poll continues from there.
			for (int i = 0; i < overlayItems.size(); i++) 
			{
				 	overlay = overlayItems.get(i);

		   		final String parts[] = overlay.getRef().split("#");
		   		if ( parts.length == 2)
		   		{
					int offset = parts[0].lastIndexOf("/") + 1;
					String fileName = parts[0].substring(offset, parts[0].length());
		     		if (pageIndex >= 0 ){
		     				Log.i("playSelected", pageIndex + " _ " + fileName);
		     				
		     				if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equalsIgnoreCase("en")) 
		     				{
		     					String fname = AppConfig.fixedLayoutPages.get(pageIndex).getFileName();
			     				offset = fname.lastIndexOf("/") + 1;
			     				if ( fname.substring(offset, fname.length())
			     				   .equalsIgnoreCase(fileName))
			     				{
			    					Log.i("arrFixedLayoutTOC", highlightId + " _ " + currentPage);
			    					if ( parts[1].equalsIgnoreCase(highlightId))
			    					{
			    						stopPlayback();
			    						// For "en" books the clip window is set and audio starts
			    						// at its start offset before the text is highlighted. The
			    						// non-"en" branch only stops playback and highlights.
			    						highlightStartMs = (int) (overlay.getStartSeconds()*1000);
			    						highlightEndMs = (int) (overlay.getEndSeconds()*1000);
			    						startPlayback(overlay, overlay.getAudioUri(), highlightStartMs,true);
			    						playOverlay(overlay);
			    						overlayIndex = i ;
			    					}
			     				}
		     				}
		     				else
		     				{	LektzUtils.logString("PLAY : "+getPageTitle(pageIndex) +" XXXXXXXXXX "+ fileName );
		     					if ( pageUrls[pageIndex].contains(fileName) )
		     					{
		     						Log.i("arrFixedLayoutTOC", highlightId + " _ " + currentPage);
		    			    		if ( parts[1].equalsIgnoreCase(highlightId))
		    			    		{
		    			    			stopPlayback();
		    			    			playOverlay(overlay);
		    			    			overlayIndex = i ;
		    			    		}
		     					}
		     				}
			     		}
					}
				}
	  	}
	  public void onPlaybackChanged(boolean playing)
	  {
	  }
	  
	  /**
	   * Returns the pager index, which is the spread index, not a page number.
	   */
	  public int getCurrentPage() 
	  {
	    return pager.getCurrentItem();
	  }

	  /**
	   * Rebuilds the overlay list for a spread from mediaOverlays, keyed by page title, with paths
	   * prefixed by the OPF folder (opfFolder). The right-to-left index is shifted by one to match
	   * the reversed pageTitles array.
	   */
	  public void loadPageOverlays(int pageIndex)
	  {
	    overlayItems = new ArrayList<OverlayItem>();
		overlayPlaylist = new OverlayPlaylist();

		// The index shift lines up with the reversed pageTitles layout, where spread n uses slots
		// 2n+1 and 2n+2.
		if(!LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang","en").equalsIgnoreCase("en")){
			pageIndex = pageIndex+1;
		}
		
		  String previousPath = "";
		 
		  if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang","en").equalsIgnoreCase("en")) 
				{
			  // Left page 2n-1 is queued before right page 2n. The bounds checks skip index -1 on
			  // spread 0 and any index beyond the last title. Example: spread 3 queues titles 5
			  // and 6.
			  if (  ((pageIndex*2) - 1) >= 0 &&  ((pageIndex*2) - 1) < pageTitles.length){
				  Log.i("", getPageTitle((pageIndex*2)-1) +" - "+((pageIndex*2)-1)+ " "+AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)));
				  if ( AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)) != null )
				  {
				   overlayPlaylist.add(AppConfig.opfFolder
				           + AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)));
				  }
					}
				if ( (pageIndex*2) >= 0 && (pageIndex*2) < pageTitles.length){
					  Log.i("", getPageTitle(pageIndex*2) +" - "+(pageIndex*2)+ " "+AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2)));
						if ( AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2)) != null)
					    {
					   		overlayPlaylist.add(AppConfig.opfFolder
				           	     + AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2)));
					    }
				}
	    	}
		    else{
		    	// For non-"en" books the higher slot, which is the earlier page in the reversed
		    	// array, is queued first.
		    	if ( (pageIndex*2) >= 0 && (pageIndex*2) < pageTitles.length){
			  			  Log.i("", getPageTitle(pageIndex*2) +" - "+(pageIndex*2)+ " "+AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2)));
			  			if ( AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2)) != null)
			  			{
			  				overlayPlaylist.add(AppConfig.opfFolder
			            			       + AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2)));
			  			previousPath = AppConfig.mediaOverlays.get(getPageTitle(pageIndex*2));
			  			}
			  	 }
					if ( ( (pageIndex*2) - 1) >= 0 &&  ((pageIndex*2) - 1) < pageTitles.length)
			  		{
						  Log.i("", getPageTitle((pageIndex*2)-1) +" - "+((pageIndex*2)-1)+ " "+AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)));
						if ( AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)) != null )
						{
						   // The lower slot is queued only if its overlay path differs from the
						   // one already added, or none was added, so a file shared by both pages
						   // is not queued twice.
						   if ( !previousPath.equals(AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1))))
						   {
							   overlayPlaylist.add(AppConfig.opfFolder
							       + AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)));
						   }
						   else if ( previousPath.length() == 0)
						   {
							   overlayPlaylist.add(AppConfig.opfFolder
								       + AppConfig.mediaOverlays.get(getPageTitle((pageIndex*2)-1)));
						   }
						}
			  	  }
			    }
		overlayItems = overlayPlaylist.getItems();
		currentFragment = (DoublePageFragment) pagerAdapter.findFragment(pager, pager.getCurrentItem());
		// Restarts at the first clip. With reading off, a "continue" tag becomes "play", because
		// the paused player belonged to the previous spread.
		overlayIndex = 0;
		if (audioPlaying)
			playNextOverlay();
		else if ( readAloudButton.getTag().equals("continue"))
		{
			readAloudButton.setTag("play");
		}
		if (currentFragment != null)
    		  currentFragment.hidePageImages();
	  }


	  public void setPagingEnabled(boolean enable)
	  {
	    pager.setPagingEnabled(enable);  
	  }
	  

	  /**
	   * Scaled page height, copied from AppConfig in onCreate.
	   */
	  public int getPageHeight() 
	  {
	    return pageHeight;
	  }
	
	  public void setCurrentPage(int page)
	  {
	    pager.setCurrentItem(page);
	  }

	  public int getPageWidth() 
	  {
	    return pageWidth;
	  }
	  
	  /**
	   * Children receive the event through the normal dispatch first, then both detectors see it.
	   * Exceptions are caught here, and the result is false regardless of what handled the event.
	   */
	  @Override
	  public boolean dispatchTouchEvent(MotionEvent event) 
	  {
		  try {
			
		    super.dispatchTouchEvent(event);
		    gestureDetector.onTouchEvent(event);
		    scaleDetector.onTouchEvent(event);
	      	} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	  }
	  
	  public MediaPlayer getMediaPlayer() 
	  {
	    return mediaPlayer;
	  }
	  
	  public ImageView getReadAloudButton() 
	  {
	    return readAloudButton;
	  }
	  
	  public void playCurrentOverlay()
	  {
	    highlightStartMs = (int) (currentOverlay.getStartSeconds()*1000);
		      highlightEndMs = (int) (currentOverlay.getEndSeconds()*1000);
		      startPlayback(currentOverlay, currentOverlay.getAudioUri(), highlightStartMs, false);
		      
	  }
	  
	  /**
	   * One DoublePageFragment per spread.
	   */
	  public class PageAdapter extends FragmentPagerAdapter 
	  {
	    private android.support.v4.app.FragmentManager fm;
	    
	    public PageAdapter(android.support.v4.app.FragmentManager fm) 
	    {
	      super(fm);
	      this.fm = fm;
	    }

	    /**
	     * Matches the tag FragmentPagerAdapter gives the fragments it adds, so findFragment can
	     * look up a spread's fragment. It returns null for a position that has not been created.
	     */
	    private String getFragmentTag(int viewId, int index)
	    {
	      return "android:switcher:" + viewId + ":" + index;
	    }

	    public Fragment findFragment(ViewPager pager, int position) 
	    {
	      String tag = getFragmentTag(pager.getId(), position);
	      return fm.findFragmentByTag(tag);
	    }
	    
	    @Override
	    public int getCount() 
	    {
	     // Example: 10 pages give 6 spreads for "en" books: page 0 alone, then 1-2, 3-4, 5-6, 7-8,
	     // and page 9 alone, since page 10 is out of range.
	     return (AppConfig.fixedLayoutPages.size()/2)+1;
	    }

	    @Override
	    public Fragment getItem(int position) 
	    {
	      DoublePageFragment frag = new DoublePageFragment();
	      frag.setSpreadIndex(position);
	      return frag;
	    }
	    
	    @Override
	    public int getItemPosition(Object object) 
	    {  
	      // POSITION_NONE makes notifyDataSetChanged drop and re-add every current page.
	      return POSITION_NONE;
	    }
	  }
	  
	  /**
	   * Posted to the UI thread because it is also called from the polling timer thread and from
	   * MediaPlayer callbacks.
	   */
	  public void advancePage()
	  {
	    FixedLayoutActivity.this.runOnUiThread(new Runnable() 
	    {
	      @Override
	      public void run() 
	      {
	    	  if ( audioPlaying == false)
	    	  {
	    		  readAloudButton.setTag("play");
	    		  readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);
	    	  }
	    	  else
	    	  {
	    		  if (LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equals("en")) {
				          // "en" books read toward higher indexes. On the last spread reading
				          // stops and the button returns to play.
				          if ( (pager.getAdapter().getCount() > pager.getCurrentItem() + 1) )
				          {
				        	  pager.setCurrentItem(pager.getCurrentItem() + 1);
				          }
				          else
				          {
				        	  readAloudButton.setTag("play");
				              audioPlaying = false;
				        	  readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);  
				          }
	    		  } else {
		                    // Other books are stored reversed, so reading moves toward index 0 and
		                    // stops there.
		                    if ((pager.getCurrentItem() - 1) >= 0) {
		                        pager.setCurrentItem(pager.getCurrentItem() - 1);
		                    } else {
		                    	readAloudButton.setTag("play");
		        	            audioPlaying = false;
		        	            readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);
		                    }
		                }  
	    		  }
	    	  
	      }
	    });
	  }
	  
	  /**
	   * Left-to-right books copy spineItems into parallel pageTitles and pageUrls arrays. Both paths
	   * also collect into availableUrls the URLs whose title has an overlay entry in mediaOverlays.
	   */
	  public void loadPageLists()
	  {
		  try
		  {
			  if ((LektzUtils.getPrefString(FixedLayoutActivity.this, "bookLang", "en").equalsIgnoreCase("en")))
			  {
				  pageTitles = new String[AppConfig.spineItems.size()];
				  pageUrls   = new String[AppConfig.spineItems.size()];
				  
				  for (int i=0;i < AppConfig.spineItems.size(); i++)
				  {
					  WebLink webLink = AppConfig.spineItems.get(i);
					  
					  if ( AppConfig.mediaOverlays.containsKey(webLink.getItemId()))
					    availableUrls.add(webLink.getURL());
					  
			          pageTitles[i] = webLink.getItemId();
			          pageUrls[i] = webLink.getURL();
			          
			      }
		      }
			  else
			  {
				  // right-to-left books: slot 0 stays empty, pages are stored in reverse order so
				  // that spread n's left page is slot 2n+1 and its right page 2n+2, as
				  // DoublePageFragment pairs them; with an even page count slot 1 stays empty too
				  pageTitles = new String[AppConfig.spineItems.size()/2*2+2];
				  pageUrls   = new String[AppConfig.spineItems.size()/2*2+2];
				    pageTitles[0] = null;
					pageUrls[0]  = null;
			      // Example: 5 spine items give length 6, and j starts at 1, so item 4 goes to
			      // slot 1 and item 0 to slot 5. With 4 items, j starts at 2 and slots 0 and 1
			      // stay null.
			      int j = pageTitles.length - AppConfig.spineItems.size();
			      for (int i = AppConfig.spineItems.size()-1; i >= 0; i--,j++)
			      {
			    	  WebLink webLink = AppConfig.spineItems.get(i);
					 
					  if ( AppConfig.mediaOverlays.containsKey(webLink.getItemId()))
					    availableUrls.add(webLink.getURL());
					  Log.i("counter", j+" - "+webLink.getItemId());
			          pageTitles[j] = webLink.getItemId();
			          pageUrls[j] = webLink.getURL();	    	  
			      }
			  }
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * The next startPlayback creates a fresh player after this.
	   */
	  public void releasePlayer()
	  {
	    if(mediaPlayer!=null)
	    {
	      mediaPlayer.reset();
	      mediaPlayer.release();
	      mediaPlayer = null;
	    }
	  }
	  
	  /**
	   * Stops the poll and pauses, but keeps the player, so a "continue" tap can resume it.
	   */
	  public void stopPlayback()
	  {
		  Log.i("stopPlayTimer", "stopPlayTimer");
		  if ( playTimer != null)
			  playTimer.cancel();
		  playTimer=null;
	    if(mediaPlayer!=null && mediaPlayer.isPlaying())
	    {
	      mediaPlayer.pause(); 
	    }
	  }
	  
	  /**
	   * Closes an open menu first, including the grid and contents list. Otherwise it shuts down
	   * like the back button and also clears the "aelid" and "mathjax" preferences.
	   */
	  @Override
	    public void onBackPressed() {
		 if (menuFlipper.getVisibility() == View.VISIBLE) {
	               menuFlipper.setVisibility(View.INVISIBLE);
			 headerLayout.setVisibility(View.INVISIBLE);
			 thumbnailContainer.setVisibility(View.INVISIBLE);
			 thumbnailGrid.setVisibility(View.INVISIBLE);
			 tocList.setVisibility(View.INVISIBLE);
		       } else {
			try {
				
				    
				 audioPlaying = false;
				 if ( playTimer != null)
				 {
					 playTimer.cancel();
				       	 playTimer = null;
				 }
				 
				 if ( mediaPlayer!= null && mediaPlayer.isPlaying())
				 {
						 mediaPlayer.stop();
						 mediaPlayer.release();
				 }
				 pager = null;
                    thumbnailsEnabled = false;
                    finish();
                    AppConfig.spreadIndex=0;
	            
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			LektzUtils.setPrefString(getActivity(), "aelid", "");
			LektzUtils.setPrefBoolean(getActivity(), "mathjax", false);
        	}
	    }
	  /**
	   * Restarts the activity instead of relayouting it. Static AppConfig values such as
	   * spreadIndex and the already scaled page size carry over into the new instance.
	   */
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		stopPlayback();
	    advancePage();
		finish();
		startActivity(new Intent(FixedLayoutActivity.this, FixedLayoutActivity.class));
	}
	  
	  @Override
	  protected void onCreate(Bundle savedInstanceState)
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_fixedlayout);

	    // Any book language other than "en" is locked to landscape.
	    if ( !LektzUtils.getPrefString(getActivity(), "bookLang", "en").equals("en")) {
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	    

		int screenHeight = LektzUtils.getScreenHeight(getActivity());
		int screenWidth = LektzUtils.getScreenWidth(getActivity());
	
		// Thumbnail height becomes 100 dp, and the width keeps the page aspect ratio. Example:
		// pageHeight 1000 with 100 dp = 200 px gives ratio 0.2; pageWidth 700 then gives a 140 x
		// 200 thumbnail.
		double thumbRatio = LektzUtils.dpToPixels(getActivity(), 100) / (double) AppConfig.pageHeight;
		thumbnailHeight = (int) (AppConfig.pageHeight * thumbRatio);
		thumbnailWidth =  (int) (AppConfig.pageWidth * thumbRatio);
		
		// AppConfig.pageWidth and pageHeight hold the page size. These static values are rewritten in
		// place, so every onCreate scales whatever is currently stored.
		double pageHeightRatio = screenHeight / (double) AppConfig.pageHeight;
		
		// scale the page so that two pages fit side by side on the screen
		if (screenWidth < AppConfig.pageWidth* pageHeightRatio * 2) 
		{
			// Example: page 600x900 on a 1000x800 screen gives a height ratio of 0.889, and two
			// pages would need 1067 px, so the width ratio 1000/1200 = 0.833 gives 500x750. On a
			// 1280x800 screen the height fits, giving 533x800.
			double pageWidthRatio = screenWidth / (double) (AppConfig.pageWidth * 2);
			AppConfig.pageWidth = (int) (AppConfig.pageWidth * pageWidthRatio);
			AppConfig.pageHeight = (int) (AppConfig.pageHeight * pageWidthRatio);
		} 
		else 
		{
			AppConfig.pageWidth = (int) (AppConfig.pageWidth * pageHeightRatio);
			AppConfig.pageHeight = (int) (AppConfig.pageHeight * pageHeightRatio);
		}
		// Order matters: bindViews creates the views that setupListeners uses, and loadPageLists
		// must fill pageTitles before the adapter is attached and loadPageOverlays reads it.
		bindViews();
		setupListeners();
		// The read-aloud button (and the page scripts) only for a book with media overlays.
		detectMediaOverlays();
		loadPageLists();
		pageWidth  = AppConfig.pageWidth;
		pageHeight = AppConfig.pageHeight;

		pager.setAdapter(pagerAdapter);
		// Restores the spread saved in AppConfig.spreadIndex. The back paths reset it to 0 so the
		// next open starts at the beginning.
		pager.setCurrentItem(AppConfig.spreadIndex);
		
		if (LektzUtils.getPrefString(getActivity(), "bookLang", "en").equals("ar")){
			// "ar" books only: set to the pager's count, size/2+1.
			lastPageIndex = (AppConfig.fixedLayoutPages.size()/2)+1;
		}
		
		// Builds the playlist for the starting spread directly.
		loadPageOverlays(pager.getCurrentItem());
	  }

	  	  

	@Override
	protected void onPause() {
	    super.onPause();
	    try {
		// Leaving pauses audio into the "continue" state, so a tap can resume it.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
		    mediaPlayer.pause();
		    readAloudButton.setTag("continue");
		    audioPlaying = false;
		    readAloudButton.setImageResource(R.drawable.play_icon_fixedlayout);
		}
		if (pager != null) {
		    if (LektzUtils.getPrefString(getActivity(), "bookLang", "en").equals("en")) {
			lastPageIndex = pager.getCurrentItem();
		    } else {
			// For non-"en" books, an index of 0 is recorded as size/2+1; any other index is kept
			// as it is.
			if (lastPageIndex == 0) {
			    lastPageIndex = (AppConfig.fixedLayoutPages.size() / 2) + 1;
			} else {
			    lastPageIndex = pager.getCurrentItem();
			}

		    }
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Reloads bookmarks so changes made while away are reflected.
	    loadBookmarks();
	}

	 private void detectMediaOverlays(){
			  AppConfig.hasMediaOverlays = !AppConfig.mediaOverlays.isEmpty();
			 }
	/**
	 * Reads page_number from each bookmark row with the current book_id. If anything throws, the
	 * list keeps whatever was read before the failure.
	 */
	private void loadBookmarks(){
		   bookmarkedPages = new ArrayList<Integer>();
		   try {
		       SQLiteOpenHelper bHelper;
		       bHelper = new BookDatabaseHelper(getActivity(), "AELLektz", null, 3);
		       SQLiteDatabase readableDatabase = bHelper.getReadableDatabase();
		       Cursor cursor=readableDatabase.rawQuery("SELECT * FROM bookmark WHERE book_id=?", new String[] { LektzUtils.getPrefString(getActivity(), "book_id", "") });
		       
		       if(cursor.getCount() > 0){
		          cursor.moveToFirst();

		          do {
				bookmarkedPages.add(cursor.getInt(cursor.getColumnIndex("page_number")));
			    } while (cursor.moveToNext());
		      }
	           //Remove Duplicates
	           Set<Integer> dup = new HashSet<Integer>();
		       // Going through a HashSet does not keep the row order.
		       dup.addAll(bookmarkedPages);
		       bookmarkedPages.clear();
		       bookmarkedPages.addAll(dup);

			    cursor.close();
			    readableDatabase.close();
			    bHelper.close();
			} catch (Exception e) {
			  e.printStackTrace();
		   }
	}
		
	
	/**
	 * Renders one page per run in the hidden web view and saves it as a PNG. Each run queues the
	 * next from onPostExecute, so pages are rendered one after another.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Void>
	{
		private int pageIndex;
  
		private void saveThumbnail(File thumbnailFile, Bitmap thumbnailBitmap)
		{
			try 
			{
				// Creates only the immediate parent directory.
				if (!thumbnailFile.getParentFile().exists())
				    thumbnailFile.getParentFile().mkdir();
	  
				// Existing thumbnails are never overwritten. PNG is lossless, so the quality value
				// is ignored.
				if (!thumbnailFile.exists())
				{
					FileOutputStream out = new FileOutputStream(thumbnailFile);
					thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
					out.flush();
					out.close();
					System.gc();     
				}
			} 
		    catch (Exception e)
	        {
			  e.printStackTrace();
			}
		}
  
		public Bitmap renderThumbnail()
		{
			if (thumbnailBitmap == null)
			{
				// Sized from the web view's current layout on the first call, which is twice the
				// thumbnail size set in onPreExecute.
				thumbnailBitmap = Bitmap.createBitmap(thumbnailWebView.getWidth(), 
															  thumbnailWebView.getHeight(), 
															  android.graphics.Bitmap.Config.ARGB_8888);
			}
			
			Canvas bitmapCanvas = new Canvas(thumbnailBitmap);
			Drawable bgDrawable = thumbnailWebView.getBackground();
			
			// Painting the background, or white, first gives pages with a transparent background a
			// solid base.
			if (bgDrawable != null)
				bgDrawable.draw(bitmapCanvas);   
			else
				bitmapCanvas.drawColor(Color.WHITE);
	
			thumbnailWebView.draw(bitmapCanvas);
			return thumbnailBitmap;
		}
  
		@Override
		protected Void doInBackground(Void... params) 
		{
	        try 
	        {
	        	// wait until the hidden web view has rendered the page
	        	while (!pageLoaded)
	        	{}
	        	
	        	// Extra 3 s after the load finishes, giving the web view time to draw before it is
	        	// captured.
	        	Thread.sleep(3000);
	        } 
	        catch (Exception e) 
	        {
	          e.printStackTrace();
	        }
    
	        return null;
		}
  
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread, where the web view can be drawn. The file is named
			// <thumbnailDirectory><pageIndex>.png, so the file count in onPreExecute points at the
			// next page.
			if (thumbnailsEnabled)
			{
				File thumbnailFile = new File(AppConfig.thumbnailDirectory + "" +pageIndex+ ".png");
				Bitmap thumbnailBitmap = renderThumbnail();
				saveThumbnail(thumbnailFile, thumbnailBitmap);
				thumbnailStripAdapter.notifyDataSetChanged();
				thumbnailGridAdapter.notifyDataSetChanged();
		
				// The next task is queued even after the last page; its onPreExecute then finds
				// every file present and clears thumbnailsEnabled.
				if (pageIndex < AppConfig.fixedLayoutPages.size())
					new ThumbnailTask().execute();
			}
		}
  
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pageLoaded = false;
			// The web view is laid out at twice the thumbnail size; the capture is taken at that
			// size.
			RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams) thumbnailWebView.getLayoutParams();
			thumbnailParams.height = thumbnailHeight * 2;
			thumbnailParams.width  = thumbnailWidth  * 2;
			thumbnailWebView.setLayoutParams(thumbnailParams);
	  
			try 
			{  
				File thumbnailDirectory = new File(AppConfig.thumbnailDirectory);
				
				if (!thumbnailDirectory.exists())
				    thumbnailDirectory.mkdirs();
	      
				// The next page index is the number of files already in the thumbnail directory.
				// Thumbnails are therefore produced strictly in page order, and a later session
				// resumes where the last one stopped. Once the count reaches
				// fixedLayoutPages.size(), the chain is switched off.
				int thumbnailCount = thumbnailDirectory.listFiles().length;
				
				// Example: 3 files with 10 pages give pageIndex 3.
				if (thumbnailCount > 0)
				{
					int expectedThumbnails = AppConfig.fixedLayoutPages.size();
					if (thumbnailCount >= expectedThumbnails)       
						 thumbnailsEnabled = false;
					else				   
						 pageIndex = thumbnailCount;
				}
				else
				{
					pageIndex = 0;
				}
	      
			} 
			catch (Exception e) 
			{
				  pageIndex = 0;
				  e.printStackTrace();
			}
			
		
			// With a non-empty "aelid" the HTML is loaded through LektzUtils with the OPF folder
			// (opfFolder) as base URL, so relative resources still resolve. Otherwise the page file
			// is loaded directly.
			if (LektzUtils.getPrefString(getActivity(), "aelid", "").length() > 0)
			{			  
				 thumbnailWebView.loadDataWithBaseURL("file://" + AppConfig.opfFolder, LektzUtils.loadHtmlContent(getActivity(), new File(AppConfig.opfFolder + AppConfig.fixedLayoutPages.get(pageIndex).getFileName())), "text/html","UTF-8", null);
			}
			else
			{
				thumbnailWebView.loadUrl("file://" + AppConfig.opfFolder + AppConfig.fixedLayoutPages.get(pageIndex).getFileName());
			}

		}
	}
	}
