// Stand-in for com.agimind.widget.SlideHolder, written from its callers in this app.
package com.agimind.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A side menu container: child 0 is the menu, child 1 the content. Opening
 * the menu slides the content aside by the menu's width; a touch on the
 * content while the menu is open closes it.
 */
public class SlideHolder extends FrameLayout {
	/** 1: the menu is at the left edge; -1: at the right edge. */
	private int mDirection = 1;
	private boolean mOpened;

	public SlideHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOpened(false);
	}

	public void setDirection(int direction) {
		mDirection = direction;
		requestLayout();
	}

	/** Closes the menu and hides the reader's header and footer. */
	public void close(LinearLayout header, RelativeLayout footer, Activity activity) {
		header.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
		setOpened(false);
	}

	/** True while the menu is open. */
	public boolean isOpened() {
		return mOpened;
	}

	/** Opens the menu. */
	public void open() {
		setOpened(true);
	}

	private void setOpened(boolean opened) {
		mOpened = opened;
		getChildAt(0).setVisibility(opened ? View.VISIBLE : View.INVISIBLE);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0), content = getChildAt(1);
		int width = r - l, height = b - t, menuWidth = menu.getMeasuredWidth();
		int menuLeft = mDirection == 1 ? 0 : width - menuWidth;
		menu.layout(menuLeft, 0, menuLeft + menuWidth, height);
		int shift = mOpened ? mDirection * menuWidth : 0;
		content.layout(shift, 0, shift + width, height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View menu = getChildAt(0);
		if (mOpened && ev.getAction() == MotionEvent.ACTION_DOWN
				&& (ev.getX() < menu.getLeft() || ev.getX() >= menu.getRight())) {
			setOpened(false);
			return true;
		}
		return false;
	}
}
