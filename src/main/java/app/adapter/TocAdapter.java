/*
 * Builds the page list of a fixed-layout book from the static AppConfig.fixedLayoutPages, one row
 * per two-page spread. Each row shows a page label and a bookmark mark when
 * FixedLayoutActivity.bookmarkedPages holds its position. Nothing is kept beyond the context.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;

import com.minodex.lektz.activity.FixedLayoutActivity;

public class TocAdapter extends BaseAdapter {

	private Context context;

	public TocAdapter (Context context, String tocFilter) {
		this.context = context;
	}

	/**
	 * With 5 pages this gives 5/2+1 = 3 rows, and with 6 pages it gives 4.
	 */
	@Override
	public int getCount () {
		// One row per spread, as FixedLayoutActivity's pager counts them and as its row click and
		// the bookmark marks read the position.
		return AppConfig.fixedLayoutPages.size()/2+1;
	}

	@Override
	public Object getItem (int position) {
		return null;
	}

	@Override
	public long getItemId (int position) {
		return 0;
	}

	@Override
	public View getView (int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A fresh row is inflated on every call, and the given view is never reused.
		View row = inflater.inflate(R.layout.view_fixedlayout_toc_item, null);
		TextView outlineText = (TextView) row
				.findViewById(R.id.tvFixedlayoutTOCItem);
		ImageView ivBookmarked = (ImageView) row
				.findViewById(R.id.ivBookmarked);
		// The int position is boxed to an Integer for the lookup, so the set must hold spread
		// positions.
		if (FixedLayoutActivity.bookmarkedPages.contains(position)) {
			ivBookmarked.setVisibility(View.VISIBLE);
		}

		if (position == 0) {
			// The first row reads page 0, so the page list must not be empty.
			String key = AppConfig.fixedLayoutPages.get(0).getKey();
			if (key == null)
				outlineText.setText("Page 1");
			else
				outlineText.setText("1. " + key);
		} else {
			// Row p covers page indexes 2p-1 and 2p. Row 2, for example, reads indexes 3 and 4,
			// and the second label overwrites the first when both exist.
			int left = 2 * position;
			if (left - 1 < AppConfig.fixedLayoutPages.size()) {
				int pageno=left - 1;
				LektzUtils.logString("KEY : "
						+ AppConfig.fixedLayoutPages.get(left - 1).getKey()
						+ " X Value : "
						+ (AppConfig.fixedLayoutPages.get(left - 1).getXValue()));
				String key = AppConfig.fixedLayoutPages.get(left - 1).getKey();
				if (key == null)
					outlineText.setText("Page " + pageno);
				else
					outlineText
							.setText(  pageno + ". " + key);
			}
			if (left < AppConfig.fixedLayoutPages.size()) {
				String key = AppConfig.fixedLayoutPages.get(left).getKey();
				if (key != null) {
					outlineText.setText(left + ". " + key);
				} else {
					outlineText.setText("Page " + left);
				}
			}
		}
		
		// the plain page label replaces any outline text set above
		outlineText.setText("Page "+(position+1));
		return row;
	}
}
