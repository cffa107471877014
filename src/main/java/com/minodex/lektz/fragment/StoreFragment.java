/*
 * Hosts the store home screen: a two-tab pager (Categories and Home) under a custom action bar
 * with a search button and a side drawer. onCreateView wires the views and listeners, then builds
 * the pager only if the network is connected and the server is reachable; otherwise it shows a
 * message dialog and leaves the pager without an adapter. The drawer is locked closed, so only the
 * menu button opens it. Drawer items relaunch the activity with no store, open MyLibrary, or show
 * StoreListFragment over this fragment. AppConfig.selectedStore is the shared state these paths
 * clear and the title reads.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.AuthToken;

import com.minodex.lektz.activity.StoreSearchActivity;
import com.minodex.lektz.customviews.PagerSlidingTabStrip;
import com.minodex.lektz.library.MyLibrary;

import java.util.ArrayList;

public class StoreFragment extends Fragment {

	private RelativeLayout drawerPanel;
	private PagerSlidingTabStrip tabStrip;
	private ImageView searchButton;
	private ImageView menuButton;
	private ViewPager pager;
	private DrawerLayout drawerLayout;
	private ListView menuList;
	public HomePagerAdapter pagerAdapter;
	private TextView titleView;

	private void initViews(View view) {
		tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// Converts 4 dp to pixels for the current density. For example, at a density of 2.0 the
		// margin between pages is 8 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin);

		drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		// Locking closed blocks swipe gestures only. The menu button can still open and close the
		// drawer through code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		menuList = (ListView) view.findViewById(R.id.lvMenu);
		drawerPanel = (RelativeLayout) view.findViewById(R.id.left_drawer);

		// Initialize Action Bar
		LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionBarView = inflator.inflate(R.layout.action_bar, null);
		menuButton = (ImageView) actionBarView.findViewById(R.id.ivMenu);
		searchButton = (ImageView) actionBarView.findViewById(R.id.imageView2);
		searchButton.setVisibility(View.VISIBLE);

		titleView = (TextView) actionBarView.findViewById(R.id.tvTitle);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setCustomView(actionBarView);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		// The title shows the selected store's name followed by " Store", or just "Store" when
		// none is selected.
		if (AppConfig.selectedStore != null)
			titleView.setText(AppConfig.selectedStore.getName() + " Store");
		else
			titleView.setText("Store");
	}

	// Clears the selected store and relaunches the current activity
	private void restartApp() {
		AppConfig.selectedStore = null;
		getActivity().finish();
		// The activity relaunches as its own class so the new instance reads the updated
		// AppConfig.selectedStore.
		startActivity(new Intent(getActivity(), getActivity().getClass()));
	}

	/**
	 * Unlike the detail screen in HomeCategoryFragment, this transaction goes on the back stack,
	 * so Back removes StoreListFragment and shows this fragment again. The action bar switches
	 * from the custom view to a plain titled bar with a solid background.
	 */
	private void openStoreList() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.hide(this);
		transaction.add(android.support.design.R.id.container, new StoreListFragment()).commit();
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		getActivity().getActionBar().setDisplayShowCustomEnabled(false);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2f318b")));
		getActivity().getActionBar().setTitle("Store List");
	}

	private void setupListeners() {
		menuList.setAdapter(new SideMenuAdapter());
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(drawerPanel);
				// Positions follow the label order in SideMenuAdapter: 0 is "Store", 1 is
				// "Library" and 2 is "Publishers". Reordering the labels means changing these
				// cases as well.
				switch (position) {
				case 0:
					restartApp();
					break;
				case 1:
					// The store is cleared before MyLibrary starts, and this activity finishes
					// after it.
					AppConfig.selectedStore = null;
					Intent intent = new Intent(getActivity(), MyLibrary.class);
					startActivity(intent);
					getActivity().finish();
					break;
				case 2:
					openStoreList();
					break;
				default:
					break;
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), StoreSearchActivity.class);
				startActivity(intent);
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(Gravity.START))
					drawerLayout.closeDrawer(drawerPanel);
				else
					drawerLayout.openDrawer(drawerPanel);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_store, null);
		initViews(view);
		setupListeners();
		// The pager is only built when both checks pass. On failure the tab strip is never linked
		// to the pager, and only the dialog is shown.
		if (LektzUtils.isNetworkConnected(getActivity())) {
			if (LektzUtils.isServerReachable()) {
				pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
				pager.setAdapter(pagerAdapter);
				// Item 1 is the Home tab, so the screen opens on Home. A limit of 2 is more than
				// the two pages need, so both page fragments stay alive.
				pager.setCurrentItem(1);
				tabStrip.setViewPager(pager);
				pager.setOffscreenPageLimit(2);
			} else {
				LektzUtils.showMessageDialog(getActivity(), "Server error.");
			}
		} else {
			LektzUtils.showMessageDialog(getActivity(), "Problem in your network connection.");
		}
		return view;
	}

	/**
	 * Public entry that jumps the pager back to the Home tab and returns the action bar to the
	 * custom view used by initViews.
	 */
	public void showStoreTab() {
		pager.setCurrentItem(1);
		getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		getActivity().getActionBar().setDisplayShowTitleEnabled(false);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().setDisplayShowCustomEnabled(true);
		getActivity().getActionBar().setTitle("STORE");
	}

	public class HomePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Supplies only the tab titles and the page count. Each entry's value is the title, while
		 * getItem picks the fragment by position alone.
		 */
		private ArrayList<AuthToken> pages;

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
			pages = new ArrayList<AuthToken>();
			AuthToken menuItem = new AuthToken();
			menuItem.setIndex("0");
			menuItem.setValue("Categories");
			pages.add(menuItem);
			menuItem = new AuthToken();
			menuItem.setIndex("1");
			menuItem.setValue("Home");
			pages.add(menuItem);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new CategoryFragment();
			} else {
				return new HomeFragment();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pages.get(position).getValue();
		}

	}

	private class SideMenuAdapter extends BaseAdapter {

		/**
		 * labels and icons are parallel arrays that must stay the same length, because the count
		 * comes from labels and getView indexes both.
		 */
		private final String[] labels = { "Store", "Library", "Publishers" };
		private final int[] icons = { R.drawable.cart, R.drawable.library, R.drawable.people };

		@Override
		public int getCount() {
			return labels.length;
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
			SideMenuViewHolder holder = null;
			// A new row is inflated and its holder tagged only when there is no recycled view. A
			// recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.view_side_menu_item, null);
				holder = new SideMenuViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.tvMenuTitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivMenuIcon);
				convertView.setTag(holder);
			} else {
				holder = (SideMenuViewHolder) convertView.getTag();
			}

			holder.label.setText(labels[position]);
			holder.icon.setImageResource(icons[position]);
			return convertView;
		}

		private class SideMenuViewHolder {
			private TextView label;
			private ImageView icon;
		}
	}

	public interface MenuCallback {

	}
}
