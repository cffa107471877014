/*
 * Lists the default books from BookDatabase.getDefaultBooks over the splash image, reusing the
 * cloud library layout. The list, its adapter and the count text are built once per view creation,
 * and nothing here reloads them.
 */
package com.minodex.lektz.library;

import minodex.UniversitasTerbuka.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.BookListAdapter;
import app.db.BookDatabase;

import java.util.ArrayList;

public class LibraryBackgroundFragment extends Fragment {

	public static ArrayList<Object> bookList;
	private static BookListAdapter bookAdapter;

	static ListView bookListView;
	private TextView bookCountView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// A new list on each view creation, so books are not duplicated when the view is rebuilt;
		// the static field then points to the newest list.
		bookList = new ArrayList<Object>();
		BookDatabase.getDefaultBooks(getActivity(), bookList);

		View view = inflater.inflate(R.layout.view_library_cloud_layout, container, false);

		view.setBackground(getResources().getDrawable(R.drawable.splash_image));

		bookListView = (ListView) view.findViewById(R.id.lvCloudBookList);
		bookCountView = (TextView) view.findViewById(R.id.tvShowingBooksCount);
		// The count reflects the list as loaded just above, e.g. three default books give "3
		// Books".
		bookCountView.setText(bookList.size() + " " + "Books");
		bookAdapter = new BookListAdapter(getActivity(), bookList);
		bookListView.setAdapter(bookAdapter);

		return view;
	}
}
