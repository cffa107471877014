/*
 * Binds a list of bookmark objects to list rows. Each row shows a ReadingPosition's title, with
 * its label joined directly to its timestamp on the second line. Items are held as Object and cast
 * to ReadingPosition in getView, so an element of any other type throws ClassCastException when
 * its row is drawn. Rows are recycled through a view holder stored as the row's tag, so
 * findViewById runs only when a row is first inflated.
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
 * Bookmarks of the open EPUB book (ReadingPosition items): chapter title on the first line,
 * reading percentage and date on the second.
 */
public class BookmarkEpubAdapter extends BaseAdapter {

	/**
	 * This is the caller's list, not a copy. Additions or removals appear only after the adapter
	 * is told that its data changed.
	 */
	private ArrayList<Object> bookmarks;
	private LayoutInflater inflater;

	public BookmarkEpubAdapter(Context context, ArrayList<Object> bookmarks) {
		this.bookmarks = bookmarks;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		BookmarkViewHolder holder;
		if (rowView == null) {
			// The parent is passed so the row gets its layout params, and attachToRoot is false
			// because the list adds the row itself.
			rowView = inflater.inflate(R.layout.row_epub_bookmark, parent, false);
			holder = new BookmarkViewHolder();
			holder.titleView = (TextView) rowView.findViewById(R.id.tvBookmarkTitle);
			holder.detailView = (TextView) rowView.findViewById(R.id.tvBookmarkDetail);
			rowView.setTag(holder);
		} else {
			holder = (BookmarkViewHolder) rowView.getTag();
		}

		ReadingPosition bookmark = (ReadingPosition) bookmarks.get(position);
		holder.titleView.setText(bookmark.getTitle());
		// The label ("33.33% ") already ends with a space.
		holder.detailView.setText(bookmark.getLabel() + bookmark.getTimestamp());
		return rowView;
	}

	private static class BookmarkViewHolder {
		private TextView titleView;
		private TextView detailView;
	}
}
