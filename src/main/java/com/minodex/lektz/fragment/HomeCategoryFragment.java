/*
 * Shows a store search screen whose search field sits in a custom action bar, and lists the
 * matching books below it. onCreateView calls initViews to install that action bar and size the
 * grid, then setupListeners to wire item clicks. Each text change starts a SearchBooksTask, which
 * reads the field into query on the UI thread, calls StoreService.searchBooks in the background,
 * and then replaces books and rebinds the list or shows the empty view. Tapping a row opens
 * BookDetailFragment over this fragment, which is hidden rather than removed. When it is shown
 * again, onHiddenChanged rebuilds the search bar and restores query.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Chapter;
import app.store.soap.StoreService;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class HomeCategoryFragment extends Fragment{
	private GridView bookGrid;
	private ListView bookList;
	/**
	 * Written by SearchBooksTask.onPreExecute from the search field. onHiddenChanged writes it
	 * back into the newly inflated field, so it carries the last search across the detail screen.
	 */
	public String query;
	private EditText searchInput;
	private RelativeLayout searchBar;
	private RelativeLayout mainLayout;
 
	/**
	 * Replaced as a whole by each finished search, never appended to. BookAdapter and the list
	 * click handler both index into whichever list is current.
	 */
	private ArrayList<Chapter> books = new ArrayList<Chapter>();
	private View menuButton, backButton;
	private TextView titleView,emptyView;
	/**
	 * Passed to BookDetailFragment under the keys "subcat" and "from" in openBookDetail.
	 */
	private String subCategory;
	private int sourceId;
	
	private void setupListeners(){
		bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
			
		});
		
		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes books directly. This matches because the bound BookAdapter
				// takes its count and rows from the same field.
				openBookDetail(books.get(position));
			}
			
		});
	}
	
	private void initViews(View view){
		bookGrid = (GridView)view.findViewById(R.id.gvBooks);
		bookList=    (ListView)  view.findViewById(R.id.lvBooks);
		emptyView=   (TextView) view.findViewById(R.id.emptyView);
		// The search field is not in the fragment layout. It lives in a separately inflated
		// action-bar view that is installed as the activity's custom action bar, while the
		// fragment layout supplies only the grid, list and empty view.
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = inflator.inflate(R.layout.actionbar_main, null);
		backButton =       (ImageView) actionBarView.findViewById(R.id.ivBack);
		backButton.setVisibility(View.GONE);
		menuButton =       (ImageView) actionBarView.findViewById(R.id.ivMenu);
		menuButton.setVisibility(View.INVISIBLE);
		titleView =        (TextView)  actionBarView.findViewById(R.id.tvTitle);
		searchInput =      (EditText)  actionBarView.findViewById(R.id.etSearch);
		searchInput.setFocusable(true);
		searchInput.setFocusableInTouchMode(true);
		bookGrid.setVisibility(View.INVISIBLE);
		// Every keystroke starts another SearchBooksTask without cancelling earlier ones.
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				new SearchBooksTask().execute();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
 
		ImageView searchIcon =     (ImageView) actionBarView.findViewById(R.id.ivSearch);
		searchBar =        (RelativeLayout)    actionBarView.findViewById(R.id.rlSearch);
		mainLayout =       (RelativeLayout)    actionBarView.findViewById(R.id.rlMain);
		// Home-as-up is switched off here and switched back on once the custom view is in place,
		// so the bar ends with the up affordance enabled.
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setCustomView(actionBarView);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setHomeButtonEnabled(true);
		titleView.setText("Store Search");
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		// Both layouts are in the same action-bar view: the search layout is shown and the title
		// layout is hidden.
		searchBar.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.INVISIBLE);
		// Sets columns by screen size and orientation: large landscape gets 8, large portrait 5,
		// other landscape 5, other portrait 3. onConfigurationChanged repeats this table, so
		// change both together.
		if(AppConfig.isLargeScreen(getActivity())){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			bookGrid.setNumColumns(8);
			}
			else{
			bookGrid.setNumColumns(5);	
			}
			}
			else{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			bookGrid.setNumColumns(5);
			}
			else{
			bookGrid.setNumColumns(3);	
			}
			}
		}
 
	
	/**
	 * Adds the detail fragment on top and hides this one instead of replacing it, so these views
	 * and books survive and onHiddenChanged(false) fires when this fragment is shown again. The
	 * transaction is not added to the back stack.
	 */
	private void openBookDetail(Chapter bookDetail) {
		Bundle args = new Bundle();
		args.putSerializable("bookDetailBean", bookDetail);
		args.putString("subcat",subCategory);
		args.putInt("from", sourceId);
		Log.i("openBook",""+sourceId);
		Fragment fragment = new BookDetailFragment();
		fragment.setArguments(args);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		transaction.hide(this);
		transaction.add(android.support.design.R.id.container, fragment)
				.commit();
		 getActivity().getActionBar().setTitle(bookDetail.getTitle());
			LayoutInflater inflator = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Swaps the search action bar for the plain action_bar layout, so onHiddenChanged must
			// rebuild the search bar on return.
			View actionBarView = inflator.inflate(R.layout.action_bar, null);
		menuButton = (ImageView) actionBarView.findViewById(R.id.ivMenu);
		menuButton.setVisibility(View.INVISIBLE);
		titleView = (TextView) actionBarView.findViewById(R.id.tvTitle);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setCustomView(actionBarView);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		
		// A selected store's name takes priority over the book title in the custom title.
		if (AppConfig.selectedStore != null)
			titleView.setText(AppConfig.selectedStore.getName() + " Store");
		else
			titleView.setText(bookDetail.getTitle());	
	}
 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Runs when the host activity handles the configuration change itself instead of being
	 * recreated. It reapplies the column table from initViews using the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(AppConfig.isLargeScreen(getActivity())){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				bookGrid.setNumColumns(8);
			}
			else{
				bookGrid.setNumColumns(5);
			}
		}
		else{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				bookGrid.setNumColumns(5);
			}
			else{
				bookGrid.setNumColumns(3);	
			}
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_home_category,null);
		
 		// initViews must run first because setupListeners attaches to bookGrid and bookList, which
 		// initViews looks up.
 		initViews(view);
		setupListeners();
 		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.i("onHiddenChanged",""+sourceId+" "+hidden);
		// Nothing is done on hiding. openBookDetail already swaps the action bar at that point.
		if(hidden){
		}else{
			LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View actionBarView = inflator.inflate(R.layout.actionbar_main, null);
 			backButton =       (ImageView) actionBarView.findViewById(R.id.ivBack);
			backButton.setVisibility(View.GONE);
			menuButton =       (ImageView) actionBarView.findViewById(R.id.ivMenu);
			menuButton.setVisibility(View.INVISIBLE);
			titleView =        (TextView)  actionBarView.findViewById(R.id.tvTitle);
			searchInput =      (EditText)  actionBarView.findViewById(R.id.etSearch);
			// Restores the last searched text. This new field has no TextWatcher, so setting the
			// text starts no search, and from now on searches run only on the keyboard's done
			// action.
			searchInput.setText(query);
			
			searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						new SearchBooksTask().execute();
					}
					// Returning false leaves the event unconsumed, so the editor's default done
					// handling still runs after the search starts.
					return false;
				}
			});
			
			ImageView searchIcon =     (ImageView) actionBarView.findViewById(R.id.ivSearch);
			searchBar =        (RelativeLayout)    actionBarView.findViewById(R.id.rlSearch);
			mainLayout =       (RelativeLayout)    actionBarView.findViewById(R.id.rlMain);
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
			getActivity().getActionBar().setDisplayShowHomeEnabled(false);
			getActivity().getActionBar().setDisplayShowTitleEnabled(false);
			getActivity().getActionBar().setCustomView(actionBarView);
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
			
			getActivity().getActionBar().setHomeButtonEnabled(true);
			titleView.setText("Store Search");
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			searchBar.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.INVISIBLE);
		}
	}
 
	
	
 
	/**
	 * Holds no copy of the data. Each call reads the enclosing fragment's current books field, and
	 * a new instance is bound after every search.
	 */
	private class BookAdapter extends BaseAdapter {
 
		@Override
		public int getCount() {
			return books.size();
		}
 
		@Override
		public Object getItem(int position) {
			return null;
		}
 
		@Override
		public long getItemId(int position) {
			return 0;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Chapter book = books.get(position);
			LayoutInflater inflator=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row view is inflated for every position, and convertView is not reused.
			View view=inflator.inflate(R.layout.view_list_book, null);
			BookViewHolder holder=new BookViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.tvBookName);
			holder.priceView = (TextView) view.findViewById(R.id.tvPrice);
			holder.authorView = (TextView) view.findViewById(R.id.tvAuthor);
			holder.thumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
			
				view.setTag(holder);
				
			holder.nameView.setText(book.getTitle());
			holder.authorView.setText(book.getAuthor());
			String bookcover = book.getThumbImage();
			// A non-empty cover path is URL-encoded and loaded at 50×50. An empty string shows the
			// no_book drawable. A null path loads nothing, so the thumbnail keeps whatever the row
			// layout gives it.
			if(bookcover!=null){
				if(bookcover.length()>0){
				Picasso.with(getActivity()).load(LektzUtils.encodeUrlPath(bookcover)).resize(50, 50).into(holder.thumbnail);
			}else{
				Picasso.with(getActivity()).load(R.drawable.no_book).into(holder.thumbnail);
			}
			}
			return view;
		}
 
		public class BookViewHolder {
			private ImageView thumbnail;
			private TextView nameView, priceView, authorView;
		}

 	}
	
	/**
	 * Runs in three steps. onPreExecute copies the field text into query on the UI thread,
	 * doInBackground sends that query to the service, and onPostExecute publishes the result.
	 */
	private class SearchBooksTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<Chapter> found;

		@Override
		protected Void doInBackground(Void... params) {

			// The service result for the current query replaces the whole list on the UI thread.
			found = StoreService.searchBooks(query, "", "");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The result replaces books outright, so the next adapter bound reads only this
			// search's rows.
			books = found;
			Log.i("HomeCategoryAsync", "" + books.size());
			// A non-empty result shows the list and hides the empty view. An empty result still
			// binds an empty adapter, so the previous rows disappear before the empty view
			// replaces the list.
			if (books.size() > 0) {
				emptyView.setVisibility(View.INVISIBLE);
				bookList.setVisibility(View.VISIBLE);
				bookList.setAdapter(new BookAdapter());
				new BookAdapter().notifyDataSetChanged();
				bookList.invalidate();
				bookGrid.invalidate();
			} else {
				bookList.setAdapter(new BookAdapter());
				new BookAdapter().notifyDataSetChanged();
				emptyView.setVisibility(View.VISIBLE);
				bookList.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			query = searchInput.getText().toString();
		}
	}
 
}
