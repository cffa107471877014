package com.minodex.lektz.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Lays out its adapter's views side by side in one row that scrolls and flings sideways. Only the
 * visible items are attached; items scrolled out are handed back to the adapter as convertView.
 * A tap on an item calls the OnItemClickListener with the item's adapter position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	// Adapter position of the first attached child, and its left edge (zero or negative).
	private int firstPosition;
	private int firstLeft;
	private final LinkedList<View> recycled = new LinkedList<View>();
	private final Scroller scroller;
	private int lastFlingX;
	private final GestureDetector gestures;

	private final DataSetObserver observer = new DataSetObserver() {

		@Override
		public void onChanged() {
			reloadItems();
		}

		@Override
		public void onInvalidated() {
			reloadItems();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollItems(Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastFlingX = 0;
				scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						performItemClick(child, firstPosition + i, adapter.getItemId(firstPosition + i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		removeAllViewsInLayout();
		recycled.clear();
		firstPosition = 0;
		firstLeft = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the item at position is the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		firstPosition = position;
		firstLeft = 0;
		reloadItems();
	}

	// Rebinds every shown item; positions past the end start the row again from the first item.
	private void reloadItems() {
		while (getChildCount() > 0)
			recycle(0);
		if (firstPosition >= adapter.getCount()) {
			firstPosition = 0;
			firstLeft = 0;
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without a fixed height the row takes the height of its first item.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View child = adapter.getView(0, recycled.poll(), this);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			recycled.add(child);
			setMeasuredDimension(getMeasuredWidth(), resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null)
			return;
		fillItems();
		positionItems();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollItems(scroller.getCurrX() - lastFlingX);
			lastFlingX = scroller.getCurrX();
			invalidate();
		}
	}

	private void scrollItems(int dx) {
		if (adapter == null)
			return;
		firstLeft -= dx;
		fillItems();
		positionItems();
		invalidate();
	}

	// Drops the items that left the view, adds the ones that came in, and keeps the row between
	// its first item at the left edge and its last item at the right edge.
	private void fillItems() {
		int width = getWidth();
		int count = adapter.getCount();
		while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			firstLeft += getChildAt(0).getMeasuredWidth();
			recycle(0);
			firstPosition++;
		}
		int right = firstLeft;
		for (int i = 0; i < getChildCount(); i++)
			right += getChildAt(i).getMeasuredWidth();
		while (right < width && firstPosition + getChildCount() < count)
			right += addItem(firstPosition + getChildCount(), getChildCount());
		if (right < width && firstPosition + getChildCount() == count) {
			firstLeft += width - right;
			right = width;
		}
		while (firstLeft > 0 && firstPosition > 0) {
			firstPosition--;
			firstLeft -= addItem(firstPosition, 0);
		}
		if (firstLeft > 0) {
			right -= firstLeft;
			firstLeft = 0;
		}
		while (getChildCount() > 1 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			right -= getChildAt(getChildCount() - 1).getMeasuredWidth();
			recycle(getChildCount() - 1);
		}
	}

	private int addItem(int position, int index) {
		View child = adapter.getView(position, recycled.poll(), this);
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, index, params, true);
		int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
		return child.getMeasuredWidth();
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		recycled.add(child);
	}

	private void positionItems() {
		int x = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}
}
