package com.minodex.lektz.search;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the search hits, one row each: the text around the hit, then its chapter and page.
 */
public class SearchResultAdapter extends BaseAdapter {

	private ArrayList<SearchResult> results;
	private LayoutInflater inflater;

	public SearchResultAdapter(Context context, ArrayList<SearchResult> results) {
		this.results = results;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) rowView.findViewById(android.R.id.text1)).setText(results.get(position).getSnippet());
		// "chapter-page": the chapter is counted from 0, the page across the whole book.
		String[] where = results.get(position).getLocation().split("-");
		((TextView) rowView.findViewById(android.R.id.text2)).setText(rowView.getContext().getString(R.string.chapter)
				+ (Integer.parseInt(where[0]) + 1) + " - " + where[1]);
		return rowView;
	}
}
