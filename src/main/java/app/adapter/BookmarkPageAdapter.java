/*
 * Shows PDF page bookmarks as one-line rows reading "Page n/total". Items are stored as Object and
 * cast to ReadingPosition when each row is drawn. A recycled row is reused as it is, but its
 * TextView is looked up again on every call because no view holder is kept.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.ReadingPosition;

import java.util.ArrayList;

/**
 * The bookmark list of the PDF reader. Each item is a ReadingPosition holding the zero-based page
 * and the page count; a row reads e.g. "Page 5/12".
 */
public class BookmarkPageAdapter extends BaseAdapter {

	private Context context;
	/**
	 * This is the caller's list, not a copy, so the count and order of rows follow it.
	 */
	private ArrayList<Object> items;

	public BookmarkPageAdapter (Context context, ArrayList<Object> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount () {
		return items.size();
	}

	@Override
	public Object getItem (int position) {
		return items.get(position);
	}

	@Override
	public long getItemId (int position) {
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_pdf_bookmark, parent, false);
		}
		TextView pageText = (TextView) convertView
				.findViewById(R.id.tvPdfBookmarkPage);
		ReadingPosition bookmark = (ReadingPosition) items.get(position);
		// getPage is zero-based, so 1 is added before display: page 4 of a 12-page book shows as
		// "Page 5/12". The total is shown unchanged.
		pageText.setText("Page " + (bookmark.getPage() + 1) + "/"
				+ bookmark.getTotalPages());
		return convertView;
	}
}
