/*
 * Builds the home screen: a list of shelves, each a titled row of book covers with a see-all link,
 * topped by a paging banner when banners exist. onCreateView inflates the list and a separate
 * banner view, then starts LoadHomeTask, which asks StoreService for the store page or the home
 * page. On completion the task fills the banner pager, adds the banner as a list header, and sets
 * the shelf adapter; each shelf row gets its own BookRowAdapter. Taps are passed to the hosting
 * activity through HomeListener.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.BookCollection;
import app.model.Chapter;
import app.model.Shelf;
import app.model.TextValue;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.store.soap.StoreService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

	private ListView groupList;
	private ArrayList<Shelf> groups;
	private ArrayList<TextValue> banners;
	private ViewPager bannerPager;
	private CirclePageIndicator bannerIndicator;
	private View bannerView;
	/**
	 * The hosting activity, cast in onAttach; it receives book taps and see-all requests.
	 */
	private HomeListener listener;
	/**
	 * Kept as a field so onDetach can dismiss a dialog that a running load left open.
	 */
	private ProgressDialog progressDialog;
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement HomeListener, or this cast throws
		// ClassCastException.
		listener = (HomeListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A load still running when the fragment leaves its activity closes its dialog here.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home, null);
		groupList = (ListView) v.findViewById(R.id.lvGroupList);
		// Inflated without a parent; it joins the list only as a header once loaded banners prove
		// non-empty.
		bannerView = inflater.inflate(R.layout.view_book_banner, null);
		bannerPager = (ViewPager) bannerView.findViewById(R.id.vpPager);
		bannerIndicator = (CirclePageIndicator) bannerView.findViewById(R.id.indicator);
		new LoadHomeTask().execute(new String[0]);
		return v;
	}
	
	private class LoadHomeTask extends AsyncTask<String, Void, BookCollection>
	{

		@Override
		protected BookCollection doInBackground(String... params) 
		{
			// A selected store, meaning non-null selectedStore, loads the store page. Everyone
			// else gets the home page.
			if(AppConfig.selectedStore != null)
				return StoreService.getStorePage();
			else
				return StoreService.getHomePage();
		}

		@Override
		protected void onPostExecute(BookCollection result) {
			// Stops here if the fragment left its activity during the load, since the code below
			// needs it.
			if (getActivity() == null)
				return;
			banners = result.getBanners();
			// Null banners leave the pager without an adapter. An empty list still gets the
			// adapter but no header, so the banner never shows.
			if(banners != null)
			{
				bannerPager.setAdapter(new BannerPagerAdapter(getActivity().getSupportFragmentManager()));
				bannerIndicator.setViewPager(bannerPager);
				// The header is added before setAdapter below, the order that older ListView
				// versions require.
				if(banners.size() > 0)
					groupList.addHeaderView(bannerView);
			}
			groups = result.getShelves();
			groupList.setAdapter(new GroupAdapter());

			if(progressDialog != null)
			{
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
	}
	
	/**
	 * Pages come from the activity's fragment manager, one BannerFragment per banner, counted from
	 * the banners field.
	 */
	private class BannerPagerAdapter extends FragmentPagerAdapter
	{

		public BannerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return banners.size();
		}

		@Override
		public Fragment getItem(int pos) {
			BannerFragment fragment = new BannerFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", pos);
			// Each banner page receives its index and the banner's getUrl() as "url".
			bundle.putString("url", banners.get(pos).getUrl());
			fragment.setArguments(bundle);
			return fragment;
		}
		
	}

	/**
	 * One row per shelf, each with its title, a see-all link and a grid of that shelf's books.
	 */
	private class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groups.size();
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
			GroupHolder holder = null;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.view_book_group, null);
				holder = new GroupHolder();
				holder.title = (TextView) v.findViewById(R.id.tvGroupTitle);
				holder.seeAll = (TextView) v.findViewById(R.id.tvSeeAll);
				holder.bookGrid = (GridView) v.findViewById(R.id.gvBookList);
				v.setTag(holder);
			} else
				holder = (GroupHolder) v.getTag();
			
			holder.title.setText(groups.get(pos).getName());
			// The listener is set on each bind so a recycled row reports the shelf at its current
			// position; the source is always 0.
			holder.seeAll.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(AppConfig.selectedStore != null)
						listener.onGroupSeeAll(groups.get(pos), AppConfig.selectedStore.getUserId(), 0);
					else
						listener.onGroupSeeAll(groups.get(pos), "", 0);
				}
			});
			// Reset first because a recycled row may have been hidden for an earlier shelf.
			holder.seeAll.setVisibility(View.VISIBLE);
			//Set number of columns
			if(AppConfig.isLargeScreen(getActivity()))
			{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					holder.bookGrid.setNumColumns(8);
					if(groups.get(pos).getChapters().size() < 8)
						holder.seeAll.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.bookGrid.setNumColumns(5);
					if(groups.get(pos).getChapters().size() < 5)
						holder.seeAll.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					holder.bookGrid.setNumColumns(5);
					if(groups.get(pos).getChapters().size() < 5)
						holder.seeAll.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.bookGrid.setNumColumns(3);
					if(groups.get(pos).getChapters().size() < 3)
						holder.seeAll.setVisibility(View.INVISIBLE);
				}
			}
			
			// Each bind creates a new adapter over that shelf's chapters.
			holder.bookGrid.setAdapter(new BookRowAdapter(groups.get(pos).getChapters()));
			return v;
		}

		private class GroupHolder {
			private TextView title;
			private TextView seeAll;
			private GridView bookGrid;
		}
	}
	
	/**
	 * Fills one shelf row with covers sized the same way as in BookListFragment's grid; a 1080 px
	 * wide phone in portrait gets 360 by 450.
	 */
	private class BookRowAdapter extends BaseAdapter
	{
		private ArrayList<Chapter> books;
		
		public BookRowAdapter(ArrayList<Chapter> books)
		{
			this.books = books;
		}
		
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
			BookRowHolder holder = null;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.view_grid_book, null);
				holder = new BookRowHolder();
				holder.title = (TextView) v.findViewById(R.id.tvBookName);
				holder.author = (TextView) v.findViewById(R.id.tvAuthor);
				holder.thumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
				v.setTag(holder);
			} else
				holder = (BookRowHolder) v.getTag();
			holder.title.setText(books.get(pos).getTitle());
			holder.author.setText(books.get(pos).getAuthor());
			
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
			
			String imgUrl = books.get(pos).getThumbImage();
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

			// Set on the whole cell each bind, so a tap reports the book at this position to the
			// activity.
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onBookSelected(books.get(pos));
				}
			});
			
			return v;
		}
		
		public class BookRowHolder
		{
			private TextView title;
			private TextView author;
			private ImageView thumbnail;
		}
	}
	

	/**
	 * Implemented by the hosting activity: one call for a tapped book, one for a shelf's see-all
	 * with a store user id (empty with no store selected) and a source flag.
	 */
	public interface HomeListener {
		public void onBookSelected(Chapter book);
		public void onGroupSeeAll(Shelf group, String storeId, int source);
	}
}
