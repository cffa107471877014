package com.minodex.lektz.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import minodex.UniversitasTerbuka.R;

import app.helper.AppConfig;
import app.helper.LektzUtils;

import com.minodex.lektz.activity.FixedLayoutActivity;
import com.minodex.lektz.customviews.CustomWebView;

import java.io.File;

/**
 * One spread of FixedLayoutActivity's pager: two pages of AppConfig.fixedLayoutPages side by side,
 * each in a web view of the activity's page size. Spread n shows pages 2n-1 (left) and 2n (right);
 * for books not in "en" the same spreads run in reverse order, each with the later page on the
 * left. A page outside the list leaves its slot empty.
 * Two fingers zoom the spread; while zoomed in, paging is off and drags pan it.
 */
public class DoublePageFragment extends Fragment {

	private static final float MAX_ZOOM = 3f;
	// Run in every loaded page: the highlight functions FixedLayoutActivity calls for media
	// overlays (srcHighlight hands back to the activity to play the clip) and a tap handler that
	// passes the id of the tapped element.
	private static final String PAGE_SCRIPT = "javascript:(function(){"
			+ "window.removeAllHighlight=function(){var l=document.querySelectorAll('[data-overlay-active]');"
			+ "for(var i=0;i<l.length;i++){l[i].removeAttribute('data-overlay-active');l[i].style.backgroundColor='';}};"
			+ "window.srcHighlight=function(id){var e=document.getElementById(id);"
			+ "if(e){e.setAttribute('data-overlay-active','1');e.style.backgroundColor='#ffff66';}"
			+ "fixedLayoutPage.highlighted();};"
			+ "document.addEventListener('click',function(ev){for(var e=ev.target;e;e=e.parentNode){"
			+ "if(e.id){fixedLayoutPage.tapped(e.id);return;}}});"
			+ "})()";

	// Page slot read aloud since a tap: 0 left, 1 right.
	public int playingPage;
	private float zoomLevel = 1.0f;
	private View spreadView;
	private WebView pageOneView, pageTwoView;
	private ImageView pageOneImage, pageTwoImage;

	public void setSpreadIndex(int spreadIndex) {
		Bundle args = new Bundle();
		args.putInt("spreadIndex", spreadIndex);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FixedLayoutActivity activity = (FixedLayoutActivity) getActivity();
		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(zoomLevel * detector.getScaleFactor());
				return true;
			}
		});
		final GestureDetector panDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				panBy(-distanceX, -distanceY);
				return true;
			}
		});
		// While zoomed in, touches zoom and pan the spread instead of reaching the pages.
		FrameLayout root = new FrameLayout(activity) {

			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				panDetector.onTouchEvent(event);
				if (zoomLevel > 1.0f || scaleDetector.isInProgress())
					return true;
				// The spread keeps a touch that no page takes, so that a second finger still
				// reaches the detectors.
				return super.dispatchTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
			}
		};
		LinearLayout spread = new LinearLayout(activity);
		spread.setGravity(Gravity.CENTER);
		root.addView(spread, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		spreadView = spread;

		int spreadIndex = getArguments().getInt("spreadIndex");
		int leftIndex = spreadIndex * 2 - 1;
		int rightIndex = spreadIndex * 2;
		if (!LektzUtils.getPrefString(activity, "bookLang", "en").equalsIgnoreCase("en")) {
			leftIndex = AppConfig.fixedLayoutPages.size() / 2 * 2 - spreadIndex * 2;
			rightIndex = leftIndex - 1;
		}
		pageOneImage = new ImageView(activity);
		pageOneView = addPage(spread, pageOneImage, leftIndex, 0);
		pageTwoImage = new ImageView(activity);
		pageTwoView = addPage(spread, pageTwoImage, rightIndex, 1);
		return root;
	}

	/**
	 * Adds a page slot: the page in a web view fitted to the slot, covered by the page's thumbnail
	 * (when one was made) until the page has loaded.
	 */
	private WebView addPage(LinearLayout spread, final ImageView pageImage, int pageIndex, int slot) {
		FixedLayoutActivity activity = (FixedLayoutActivity) getActivity();
		FrameLayout page = new FrameLayout(activity);
		WebView pageView = new CustomWebView(activity);
		pageView.getSettings().setLoadWithOverviewMode(true);
		pageView.getSettings().setUseWideViewPort(true);
		pageView.setInitialScale(1);
		pageView.setHorizontalScrollBarEnabled(false);
		pageView.setVerticalScrollBarEnabled(false);
		pageView.addJavascriptInterface(new PageScript(slot), "fixedLayoutPage");
		pageView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pageImage.setVisibility(View.GONE);
				view.loadUrl(PAGE_SCRIPT);
			}
		});
		page.addView(pageView);
		page.addView(pageImage);
		spread.addView(page, new LinearLayout.LayoutParams(activity.getPageWidth(), activity.getPageHeight()));

		if (pageIndex < 0 || pageIndex >= AppConfig.fixedLayoutPages.size()) {
			page.setVisibility(View.INVISIBLE);
			return pageView;
		}
		File thumbnail = new File(AppConfig.thumbnailDirectory + pageIndex + ".png");
		if (thumbnail.exists())
			pageImage.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
		pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
		loadPage(pageView, AppConfig.fixedLayoutPages.get(pageIndex).getFileName());
		return pageView;
	}

	/**
	 * Page hrefs are relative to the OPF folder, AppConfig.opfFolder. Encrypted books (pref
	 * "aelid"), and any book while pref "mathjax" is on, go through LektzUtils.loadHtmlContent,
	 * which decrypts and adds the MathJax script to pages with maths; otherwise the file is loaded
	 * as it is.
	 */
	private void loadPage(WebView pageView, String fileName) {
		Context ctx = getActivity();
		if (fileName.startsWith("file:")) {
			pageView.loadUrl(fileName);
			return;
		}
		File pageFile = new File(AppConfig.opfFolder + fileName);
		String pageUrl = Uri.fromFile(pageFile).toString();
		if (LektzUtils.getPrefString(ctx, "aelid", "").length() > 0 || LektzUtils.getPrefBoolean(ctx, "mathjax", false))
			pageView.loadDataWithBaseURL(pageUrl, LektzUtils.loadHtmlContent(ctx, pageFile), "text/html", "UTF-8", null);
		else
			pageView.loadUrl(pageUrl);
	}

	public WebView getPageOneView() {
		return pageOneView;
	}

	public WebView getPageTwoView() {
		return pageTwoView;
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	public void hidePageImages() {
		if (pageOneImage == null)
			return;
		pageOneImage.setVisibility(View.GONE);
		pageTwoImage.setVisibility(View.GONE);
	}

	// A spread left zoomed in goes back to zoom 1 when another spread becomes current.
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser && zoomLevel != 1.0f && getActivity() != null)
			setZoom(1.0f);
	}

	// Zoom 1 lets the pager turn spreads; above it paging is off so that drags pan.
	private void setZoom(float zoom) {
		zoomLevel = Math.max(1.0f, Math.min(zoom, MAX_ZOOM));
		spreadView.setScaleX(zoomLevel);
		spreadView.setScaleY(zoomLevel);
		panBy(0, 0);
		((FixedLayoutActivity) getActivity()).setPagingEnabled(zoomLevel == 1.0f);
	}

	// Moves the spread, as far as its zoomed edges stay outside the view.
	private void panBy(float dx, float dy) {
		float maxX = spreadView.getWidth() * (zoomLevel - 1) / 2;
		float maxY = spreadView.getHeight() * (zoomLevel - 1) / 2;
		spreadView.setTranslationX(Math.max(-maxX, Math.min(spreadView.getTranslationX() + dx, maxX)));
		spreadView.setTranslationY(Math.max(-maxY, Math.min(spreadView.getTranslationY() + dy, maxY)));
	}

	/**
	 * Called by the page script on the JavaBridge thread; the activity's work is posted to the UI
	 * thread.
	 */
	private class PageScript {

		private final int slot;

		PageScript(int slot) {
			this.slot = slot;
		}

		// An overlay's element is marked: its clip is played unless audio is already running
		// (playSelected starts the clip itself), and the read-aloud button offers to stop it.
		@JavascriptInterface
		public void highlighted() {
			final FixedLayoutActivity activity = (FixedLayoutActivity) getActivity();
			if (activity == null)
				return;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (activity.getMediaPlayer() == null || !activity.getMediaPlayer().isPlaying()) {
						activity.playCurrentOverlay();
						if (activity.getMediaPlayer() != null) {
							activity.getReadAloudButton().setTag("pause");
							activity.getReadAloudButton().setImageResource(R.drawable.stop_icon_fixedlayout);
						}
					}
				}
			});
		}

		// While reading aloud, a tap moves the reading to the tapped element's overlay.
		@JavascriptInterface
		public void tapped(final String id) {
			final FixedLayoutActivity activity = (FixedLayoutActivity) getActivity();
			if (activity == null || !FixedLayoutActivity.audioPlaying)
				return;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					playingPage = slot;
					activity.playSelected(id, slot);
				}
			});
		}
	}
}
