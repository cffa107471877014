// Stand-in for net.londatiga.android.QuickAction, written from its callers in this app.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu of {@link ActionItem}s shown next to a rectangle of an anchor
 * view. A click on an item tells the listener and closes the menu.
 */
public class QuickAction extends PopupWindows {
	/** Told which item was clicked: its position and its action id. */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	private final LinearLayout mTrack;
	private OnActionItemClickListener mListener;

	/**
	 * @param orientation
	 *            {@link LinearLayout#HORIZONTAL} (0) for a row of items,
	 *            {@link LinearLayout#VERTICAL} (1) for a column.
	 */
	public QuickAction(Context context, int orientation) {
		super(context);
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		setContentView(mTrack);
	}

	public void addActionItem(ActionItem item) {
		final int pos = mItems.size();
		mItems.add(item);
		int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
		TextView view = new TextView(mContext);
		view.setText(item.getTitle());
		view.setTextColor(Color.WHITE);
		view.setPadding(pad, pad, pad, pad);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(QuickAction.this, pos, mItems.get(pos).getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(view);
	}

	public ActionItem getActionItem(int index) {
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the menu centred over rect, or under it when there is no room
	 * above. rect is in the anchor's content coordinates (scroll included).
	 */
	public void show(View anchor, Rect rect) {
		mTrack.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int w = mTrack.getMeasuredWidth(), h = mTrack.getMeasuredHeight();
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		int left = loc[0] - anchor.getScrollX(), top = loc[1] - anchor.getScrollY();
		int x = Math.max(0, left + rect.centerX() - w / 2);
		int y = top + rect.top - h;
		if (y < loc[1]) {
			y = top + rect.bottom;
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
