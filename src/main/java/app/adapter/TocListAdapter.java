/*
 * Lists table-of-contents entries from AppConfig.tocEntries. Each is indented with one dash per
 * depth level and shows a media-overlay icon when its path is in overlayUrls. The language stored
 * in the "bookLang" preference decides which side of the title the dashes go.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.ReadSession;

import java.util.ArrayList;

public class TocListAdapter extends BaseAdapter {
	private ArrayList<String> items;

	private Context context;

	public TocListAdapter (Context c, int textViewResourceId,
			ArrayList<String> objects, ArrayList<String> overlayUrls) {
		this.items = objects;
		this.overlayUrls = overlayUrls;
		context = c;
	}

	/**
	 * This initializer runs before the constructor body, so the list passed in replaces it. If
	 * null is passed, getView throws when it calls contains.
	 */
	private ArrayList<String> overlayUrls = new ArrayList<String>();

	@Override
	public int getCount () {
		return items.size();
	}

	@Override
	public Object getItem (int position) {
		// The item is just its position; callers get the row index, not an entry.
		return position;
	}

	@Override
	public long getItemId (int position) {
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		StringBuilder value=new StringBuilder();
		LayoutInflater inflater = null;
		// A row is inflated only when there is none to reuse, and its views are looked up again on
		// every call.
		if (convertView == null) {
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.view_toc_list_item, null);
		}
		TextView outlineText = (TextView) convertView
				.findViewById(R.id.post);

		ImageView overlayIcon = (ImageView) convertView
				.findViewById(R.id.ivMediaOverlay);
		// Row data comes from AppConfig.tocEntries, while the count comes from items. tocEntries
		// must therefore have at least items.size() entries.
		ReadSession entry = AppConfig.tocEntries
				.get(position);

		// Indents by depth, so a depth of 2 gives "--". For "en" the dashes come before the
		// session id; otherwise they follow it.
		for (int i = 0; i < entry.getDepth(); i++)
			value.append("-");

		// Without a stored language, "en" is used.
		String lang=LektzUtils.getPrefString(this.context, "bookLang", "en");
		if(lang.equals("en")){
			value.append(entry.getTitle());
			
			outlineText.setText(" "+value.toString());
		}else{
			value.insert(0, entry.getTitle());
			outlineText.setText("  "+value.toString());
		}

		// Recycled rows may still show the icon, so it is hidden first and shown only for listed
		// paths.
		overlayIcon.setVisibility(View.GONE);
		if (overlayUrls.contains(entry.getPath()))
			overlayIcon.setVisibility(View.VISIBLE);

		convertView.setBackgroundColor(Color.WHITE);
		return convertView;
	}
}
