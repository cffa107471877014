// Stand-in for com.blahti.drag.DragController, written from its callers in this app.
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Moves a child of a {@link DragLayer} with the finger. The drag starts from
 * the child's ACTION_DOWN; the layer then hands every event to this class.
 * Dropped on a drop target the child stays where it was let go; dropped
 * elsewhere, or cancelled, it goes back to where the drag started.
 */
public class DragController {
	/** The dragged view itself is moved. */
	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener mListener;
	private final ArrayList<View> mDropTargets = new ArrayList<View>();
	private View mDragView;
	private float mDownRawX, mDownRawY;
	private int mStartX, mStartY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	public void addDropTarget(View target) {
		mDropTargets.add(target);
	}

	/**
	 * Starts dragging v, a child of a {@link MyAbsoluteLayout}, from the touch
	 * that is going down.
	 */
	public void startDrag(View v, DragSource source, Object info, int dragAction) {
		MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
		mDragView = v;
		mStartX = lp.x;
		mStartY = lp.y;
		if (mListener != null) {
			mListener.onDragStart(source, info, dragAction);
		}
	}

	/** Notes where each touch goes down; takes the events over while dragging. */
	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownRawX = ev.getRawX();
			mDownRawY = ev.getRawY();
		}
		// The event that causes the take-over does not reach onTouchEvent.
		return onTouchEvent(ev);
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return false;
		}
		int dx = (int) (ev.getRawX() - mDownRawX), dy = (int) (ev.getRawY() - mDownRawY);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(mStartX + dx, mStartY + dy);
			break;
		case MotionEvent.ACTION_UP:
			if (isOnDropTarget(ev.getRawX(), ev.getRawY())) {
				moveTo(mStartX + dx, mStartY + dy);
			} else {
				moveTo(mStartX, mStartY);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			moveTo(mStartX, mStartY);
			endDrag();
			break;
		}
		return true;
	}

	private void moveTo(int x, int y) {
		MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) mDragView.getLayoutParams();
		lp.x = x;
		lp.y = y;
		mDragView.setLayoutParams(lp);
	}

	private boolean isOnDropTarget(float rawX, float rawY) {
		int[] loc = new int[2];
		for (View target : mDropTargets) {
			target.getLocationOnScreen(loc);
			if (rawX >= loc[0] && rawX < loc[0] + target.getWidth() && rawY >= loc[1]
					&& rawY < loc[1] + target.getHeight()) {
				return true;
			}
		}
		return false;
	}

	private void endDrag() {
		mDragView = null;
		if (mListener != null) {
			mListener.onDragEnd();
		}
	}
}
