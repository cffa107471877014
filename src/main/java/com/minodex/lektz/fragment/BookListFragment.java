/*
 * Shows one shelf's books in either a grid or a list and opens a detail fragment when a book is
 * tapped. onAttach reads the shelf, a store id and a source flag from the fragment arguments.
 * onCreateView seeds the book list with the shelf's chapters, binds both views, wires the clicks
 * and starts LoadBooksTask. That task reloads the list from StoreService off the main thread, then
 * gives the grid and the list adapters that both read the shared books field. The options menu
 * switches which view is visible, and the grid's column count follows screen size and orientation.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Chapter;
import app.model.Shelf;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.store.soap.StoreService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class BookListFragment extends Fragment {

	private GridView gridView;
	private ListView listView;
	/**
	 * Shelf from the "sliderDetailBean" argument; its id drives the reload and its name becomes
	 * the action bar title.
	 */
	private Shelf group;
	/**
	 * Starts as the shelf's chapters, is replaced by LoadBooksTask, and is read by both adapters
	 * and both click handlers each time they run, so they always see the current list.
	 */
	private ArrayList<Chapter> books;
	private String storeId;
	/**
	 * Chooses the StoreService call in LoadBooksTask: 0 loads the see-all list, 1 loads the
	 * category list, and any other value keeps the shelf's chapters.
	 */
	private int source;

	/**
	 * The grid and the list show the same books in the same order, so one position maps to the
	 * same book in either view.
	 */
	private void setItemListeners() {
		gridView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				openBookDetail(books.get(pos));
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				openBookDetail(books.get(pos));
			}
		});
	}

	/**
	 * Column rule, repeated in onConfigurationChanged and in BookGridAdapter's sizing: a large
	 * screen gets 8 columns in landscape and 5 in portrait, any other screen gets 5 and 3.
	 */
	private void bindViews(View v) {
		gridView = (GridView) v.findViewById(R.id.gvBooks);
		listView = (ListView) v.findViewById(R.id.lvBooks);
		if(AppConfig.isLargeScreen(getActivity()))
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				gridView.setNumColumns(8);
			else
				gridView.setNumColumns(5);
		else
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				gridView.setNumColumns(5);
			else
				gridView.setNumColumns(3);
	}

	/**
	 * The Chapter is passed whole as a serializable argument under "bookDetailBean".
	 */
	private void openBookDetail(Chapter chapter) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("bookDetailBean", chapter);

		BookDetailFragment bookDetailFragment = new BookDetailFragment();
		bookDetailFragment.setArguments(bundle);

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Putting the transaction on the back stack lets Back remove the detail and show this
		// fragment again, which calls onHiddenChanged to restore the shelf title.
		ft.addToBackStack(null);
		// Hiding instead of replacing keeps this fragment's views and loaded books alive under the
		// detail.
		ft.hide(this);
		ft.add(android.support.design.R.id.container, bookDetailFragment).commit();

		// These calls change the framework action bar, not a support one, to show an up arrow and
		// the book title in place of the custom view.
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		getActivity().getActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#114A9B")));
		getActivity().getActionBar().setTitle(chapter.getTitle());

	}

	/**
	 * The arguments must be set before attaching, since all three values are read here and the
	 * shelf is used by onCreateView.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		group = (Shelf) getArguments().getSerializable("sliderDetailBean");
		storeId = getArguments().getString("storeId");
		source = getArguments().getInt("from");
	}
	
	/**
	 * Runs the same column rule again so the grid matches the new orientation without rebuilding
	 * the fragment.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(AppConfig.isLargeScreen(getActivity()))
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				gridView.setNumColumns(8);
			else
				gridView.setNumColumns(5);
		else
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				gridView.setNumColumns(5);
			else
				gridView.setNumColumns(3);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The inflated menu provides the viewType item that onOptionsItemSelected handles.
		getActivity().getMenuInflater().inflate(R.menu.menu_store, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home_category, null);

		// books must be set before the task starts, because doInBackground sends books.size() with
		// its request.
		books = group.getChapters();
		bindViews(v);
		setItemListeners();
		new LoadBooksTask().execute();
		// Without this, the fragment's menu callbacks are never called.
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs when the detail fragment is popped and this one is shown again, undoing the title
		// set in openBookDetail.
		if (!hidden)
			getActivity().getActionBar().setTitle(group.getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.viewType) {
			// AppConfig.selectedIndex is a static shared flag: 0 means the list is showing, so
			// this branch shows the grid, flips the flag to 1 and sets the icon that offers the
			// list next; the else branch does the reverse.
			if (AppConfig.selectedIndex == 0) {
				item.setIcon(R.drawable.list_view);
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
				AppConfig.selectedIndex = 1;
			} else {
				item.setIcon(R.drawable.grid_view);
				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				AppConfig.selectedIndex = 0;
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public interface Callback {
	}

	/**
	 * Grid cells show title, author and a cover sized to one column of the screen width.
	 */
	private class BookGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int pos) {
			// Items are not exposed through the adapter; the click handlers read books by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup g) {
			BookGridHolder holder = null;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.view_grid_book, null);
				holder = new BookGridHolder();
				holder.title = (TextView) v.findViewById(R.id.tvBookName);
				holder.author = (TextView) v.findViewById(R.id.tvAuthor);
				holder.thumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
				v.setTag(holder);
			} else
				holder = (BookGridHolder) v.getTag();

			holder.title.setText(books.get(pos).getTitle());
			// The second line of each cell shows getAuthor().
			holder.author.setText(books.get(pos).getAuthor());


			// Cover width is the screen width divided by the column count and height is a quarter
			// more: a 1080 px wide phone in portrait has 3 columns, so 360 wide and 450 high.
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			float grids = 5;
			if(AppConfig.isLargeScreen(getActivity()))
			{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					grids = 8;
				else
					grids = 5;
			}
			else
			{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					grids = 5;
				else
					grids = 3;
			}
			RelativeLayout.LayoutParams imageParams = 
					(RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();

			imageParams.width = (int) (size.x/grids);
			imageParams.height = imageParams.width + (imageParams.width/4);
			
			holder.thumbnail.setLayoutParams(imageParams);

			// getThumbImage() holds the cover address. Null skips loading entirely, and an empty
			// string shows the no_book placeholder.
			String imgUrl = books.get(pos).getThumbImage();
			if(imgUrl != null)
			{
				RequestBuilder<Drawable> builder = null;
				if(imgUrl.length() > 0)
				{
					builder = 
							Glide.with(getActivity()).load(LektzUtils.encodeUrlPath(imgUrl));
					// Glide decodes the image at 240 by 320 whatever the view's size, which is
					// then scaled into the cell.
					builder.apply(RequestOptions.overrideOf(240,320));
				}
				else
				{
					builder = Glide.with(getActivity()).load(R.drawable.no_book);
				}

				builder.into(holder.thumbnail);
			}

			return v;
		}

		public class BookGridHolder {
			private TextView title;
			private TextView author;
			private ImageView thumbnail;
		}

	}
	
	

	/**
	 * List rows add a price label and a rating image to the title, author and cover shown in the
	 * grid.
	 */
	private class BookListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup g) {
			BookListHolder holder = null;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.view_list_book, null);
				holder = new BookListHolder();
				holder.title = (TextView) v.findViewById(R.id.tvBookName);
				holder.author = (TextView) v.findViewById(R.id.tvAuthor);
				holder.price = (TextView) v.findViewById(R.id.tvPrice);
				holder.thumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
				holder.rating = (ImageView) v.findViewById(R.id.ivRating);
				v.setTag(holder);
			} else
				holder = (BookListHolder) v.getTag();

			holder.title.setText(books.get(pos).getTitle());
			holder.author.setText(books.get(pos).getAuthor());
			
			// A price of "0" or "null", or a price type of "null", reads as Free; otherwise type
			// "R" or "D" picks the symbol put in front of the price, and any other type also reads
			// as Free.
			if(books.get(pos).getPrice().equals("0") || books.get(pos).getPrice().equals("null") || books.get(pos).getPriceType().equalsIgnoreCase("null"))
				holder.price.setText("Free");
			else
			{
				if(books.get(pos).getPriceType().equalsIgnoreCase("R")){
					holder.price.setText("\u20B9 "+books.get(pos).getPrice());
				}else if(books.get(pos).getPriceType().equalsIgnoreCase("D")){
					holder.price.setText("$ "+books.get(pos).getPrice());
				}else{
					holder.price.setText("Free");
				}
			}

			final String imgUrl = books.get(pos).getThumbImage();
			if(imgUrl != null)
			{
				RequestBuilder<Drawable> builder = null;
				if(imgUrl.length() > 0)
				{
					builder = 
							Glide.with(getActivity()).load(LektzUtils.encodeUrlPath(imgUrl));
					builder.apply(RequestOptions.overrideOf(240,320));
				}
				else
				{
					builder = Glide.with(getActivity()).load(R.drawable.no_book);
				}

				builder.into(holder.thumbnail);
			}

			
			
			// Rating strings "null" and "1" to "5" select rt_0 to rt_5; any other string sets no
			// image on this row.
			if(books.get(pos).getRating().equals("null"))
				holder.rating.setImageResource(R.drawable.rt_0);
			else if(books.get(pos).getRating().equals("1"))
				holder.rating.setImageResource(R.drawable.rt_1);
			else if(books.get(pos).getRating().equals("2"))
				holder.rating.setImageResource(R.drawable.rt_2);
			else if(books.get(pos).getRating().equals("3"))
				holder.rating.setImageResource(R.drawable.rt_3);
			else if(books.get(pos).getRating().equals("4"))
				holder.rating.setImageResource(R.drawable.rt_4);
			else if(books.get(pos).getRating().equals("5"))
				holder.rating.setImageResource(R.drawable.rt_5);

			return v;
		}

		public class BookListHolder {
			private TextView title;
			private TextView author;
			private TextView price;
			private ImageView thumbnail;
			private ImageView rating;
		}

	}

	/**
	 * Loads the books with a modal progress dialog and fills both views only once the load is
	 * done.
	 */
	private class LoadBooksTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... param) {
			// The "1" and the current book count are sent as strings; with six chapters in the
			// shelf the last argument is "6".
			if (source == 0)
				books = StoreService.getSeeAllBooks(group.getId(), storeId,
						"1", "" + books.size());
			else if (source == 1){
				// With no store selected the category request carries an empty user id.
				if(AppConfig.selectedStore!=null)
					books=StoreService.getBooksInCategory(group.getId(),
							AppConfig.selectedStore.getUserId(), "1", ""
									+ books.size());
				else
					books=StoreService.getBooksInCategory(group.getId(),
							"", "1", ""
									+ books.size());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// Both adapters are set here, after the load, so the views stay empty until the task
			// finishes.
			gridView.setAdapter(new BookGridAdapter());
			listView.setAdapter(new BookListAdapter());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

}
