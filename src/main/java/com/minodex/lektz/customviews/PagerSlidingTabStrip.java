/*
 * Builds one TextView per adapter page in a horizontally scrolling row and underlines the current
 * page's tab. setViewPager reads the adapter's count and titles once, so it must follow
 * setAdapter. Swipes and tab taps both reach selectTab through the page listener, which records
 * currentTab, scrolls to that tab and redraws; onDraw then paints the bar beneath currentTab.
 */
package com.minodex.lektz.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. The current
 * page's tab is underlined, and tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsLayout;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private ViewPager pager;
	private int currentTab;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to the strip's width, so the weighted tabs share it when they fit.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// HorizontalScrollView skips onDraw by default; the underline needs it.
		setWillNotDraw(false);
		tabsLayout = new LinearLayout(context);
		addView(tabsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorPaint.setColor(Color.parseColor("#2f318b"));
		// 3 dp in pixels, e.g. 6 at density 2.
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		tabsLayout.removeAllViews();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 splits the row equally between tabs.
			tabsLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		currentTab = position;
		for (int i = 0; i < tabsLayout.getChildCount(); i++)
			tabsLayout.getChildAt(i).setSelected(i == position);
		// Brings the selected tab's left edge to the strip's left edge where scrolling allows.
		smoothScrollTo(tabsLayout.getChildAt(position).getLeft(), 0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Null before any tabs exist, so nothing is drawn.
		View tab = tabsLayout.getChildAt(currentTab);
		if (tab != null)
			canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
	}
}
