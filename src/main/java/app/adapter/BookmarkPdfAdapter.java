/*
 * Shows PDF notes as rows with a page line above the note text. Each item is cast to SyncState
 * when its row is drawn. Recycled rows are kept, but both TextViews are found again on each call.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.SyncState;

import java.util.ArrayList;

/**
 * The note list of the PDF reader. Each item is a SyncState holding the zero-based page and the
 * note text; a row shows "Page 5" over the note.
 */
public class BookmarkPdfAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Object> items;

	public BookmarkPdfAdapter (Context context, ArrayList<Object> items) {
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
		// The position is used as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_pdf_note, parent, false);
		}
		TextView pageText = (TextView) convertView.findViewById(R.id.tvPdfNotePage);
		TextView noteText = (TextView) convertView.findViewById(R.id.tvPdfNoteText);
		SyncState note = (SyncState) items.get(position);
		// The stored page is zero-based, so page 0 shows as "Page 1". Unlike the bookmark rows, no
		// page count is shown here.
		pageText.setText("Page " + (note.getPage() + 1));
		noteText.setText(note.getNoteText());
		return convertView;
	}
}
