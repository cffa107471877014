/*
 * Runs the library screen: a TabHost with three tabs (Sample, Cloud, Local) is kept in step with a
 * ViewPager of three fragments, and a custom action bar holds a menu button, a search field and a
 * back button. Typing in the search field reloads the current tab's books and keeps those whose
 * getEmail() text contains the query. It then pushes a fresh BookListAdapter into that fragment's
 * static list view through setTabAdapter. The side drawer, opened only by the menu button,
 * switches tabs, opens the store or logs out. The static items list carries each load and filter
 * result between these steps, and storage permission is requested at the end of onCreate.
 */
package com.minodex.lektz.library;

import minodex.UniversitasTerbuka.R;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.BookListAdapter;
import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.LogoutTask;

import com.minodex.lektz.activity.StoreActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Main library screen with the sample, cloud and local book tabs and a side menu.
 */
public class MyLibrary extends FragmentActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Static, so it is shared through the class rather than held per instance; its current index
	 * (0 Sample, 1 Cloud, 2 Local) selects which filter the search field runs.
	 */
	public static TabHost tabHost;
	public static ActionBar actionBar;

	private BookListAdapter adapter;

	/**
	 * Shared working list: each load replaces it with a tab's full book list, each filter then
	 * replaces it with the matches, and setTabAdapter hands it to the new adapter.
	 */
	public static ArrayList<Object> items;

	private ViewPager mViewPager;
	private DrawerLayout mDrawerLayout;
	private ListView mMenuList;
	private RelativeLayout leftRl;
	private Context appContext;
	/**
	 * Set just before each LogoutTask starts from the logout dialog: true for the button that also
	 * deletes, false for plain logout.
	 */
	private boolean deleteOnLogout;

	private ImageView menuButton;
	private ImageView searchButton;

	private RelativeLayout mainRl;
	private RelativeLayout searchRl;

	private EditText searchET;
	private ImageView backButton;

	private FragmentListAdapter fragmentListAdapter;

	/**
	 * Both are requested together under code 100, though checkStoragePermission tests only the
	 * read permission before asking.
	 */
	private final String[] PERMISSIONS = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_library);

		tabHost = (TabHost) findViewById(R.id.tabhost);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// The activity itself receives page changes, so onPageSelected can move the tab host when
		// the user swipes.
		mViewPager.setOnPageChangeListener(getSelf());

		// setup() must run before any addTab call, because this TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		appContext = this;

		actionBar = getActionBar();

		// --- Set the action bar properties ---
		actionBar.setDisplayShowTitleEnabled(true);
		// Custom display must be enabled, or the view set below is not shown.
		actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

		// Hides the logo image
		actionBar.setIcon(new ColorDrawable(getResources().getColor(
				android.R.color.transparent)));

		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflator.inflate(
				R.layout.actionbar_main, null);
		actionBar.setCustomView(customActionBarView);

		menuButton = (ImageView) customActionBarView.findViewById(R.id.ivMenu);
		searchButton = (ImageView) customActionBarView.findViewById(R.id.ivSearch);
		searchRl = (RelativeLayout) customActionBarView.findViewById(R.id.rlSearch);
		mainRl = (RelativeLayout) customActionBarView.findViewById(R.id.rlMain);
		searchET = (EditText) customActionBarView.findViewById(R.id.etSearch);
		backButton = (ImageView) customActionBarView.findViewById(R.id.ivBack);

		items = new ArrayList<Object>();

		// --- Initiate the drawer ---
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Locked closed, so a swipe cannot open the drawer; the menu button opens and closes it
		// programmatically, which the lock still allows.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mMenuList = (ListView) findViewById(R.id.lvMenu);
		leftRl = (RelativeLayout) findViewById(R.id.left_drawer);
		mMenuList.setAdapter(new SideMenuAdapter());
		// --- Initiate the drawer ends here ---

		final List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, LibraryBackgroundFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, CloudLibraryFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, LocalBooksFragment.class.getName()));

		// Fragment order must match tab order, because both listeners map pager page i to tab i.
		fragmentListAdapter = new FragmentListAdapter(super.getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(fragmentListAdapter);
		// All three tabs stay created: a delete in any tab writes the Local tab's book count.
		mViewPager.setOffscreenPageLimit(2);
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Tab taps move the pager to the same index; onPageSelected does the reverse for
				// swipes.
				mViewPager.setCurrentItem(tabHost.getCurrentTab());
			}
		};

		tabHost.setOnTabChangedListener(tabChangeListener);

		TabHost.TabSpec firstTab = tabHost.newTabSpec("Sample");
		firstTab.setIndicator("Sample");
		firstTab.setContent(new EmptyTabContentFactory(getBaseContext()));
		tabHost.addTab(firstTab);

		TabHost.TabSpec secondTab = tabHost.newTabSpec("Cloud");
		secondTab.setIndicator("Cloud");
		secondTab.setContent(new EmptyTabContentFactory(getBaseContext()));
		tabHost.addTab(secondTab);

		TabHost.TabSpec thirdTab = tabHost.newTabSpec("Local");
		thirdTab.setIndicator("Local");
		thirdTab.setContent(new EmptyTabContentFactory(getBaseContext()));
		tabHost.addTab(thirdTab);

		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View tabView = tabWidget.getChildAt(i);
			TextView titleView = (TextView) tabView.findViewById(android.R.id.title);
			// Tabs whose indicator has no standard title view keep their default background.
			if (titleView == null) {
				continue;
			}
			tabView.setBackgroundResource(R.drawable.tab_indicator);
		}

		mMenuList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mDrawerLayout.closeDrawer(leftRl);
				// Positions follow SideMenuAdapter.titles: 0 (User) jumps to the Cloud tab, 1 (My
				// Library) only closes the drawer, 2 opens the store, and 3 exists only while
				// logged in.
				switch (position) {
					case 0:
						tabHost.setCurrentTab(1);
						break;
					case 1:
						break;
					case 2:
						// The selected store is dropped before leaving for the store, and
						// finish() removes this screen from the back stack.
						AppConfig.selectedStore = null;
						Intent i = new Intent(MyLibrary.this, StoreActivity.class);
						startActivity(i);
						finish();
						break;
					case 3:
						// Three choices: the positive button logs out and keeps books, the neutral
						// one logs out with deletion, and the negative one only dismisses. Both
						// logout buttons clear the login flag right after starting the task, so
						// the menu's getCount then reports three entries.
						new AlertDialog.Builder(MyLibrary.this)
								.setTitle(getResources().getString(R.string.universitasterbuka))
								.setMessage(getResources().getString(R.string.deletelogoutuniversitasterbuka))
								.setPositiveButton(R.string.justlogout, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										deleteOnLogout = false;
										new LogoutTask(MyLibrary.this, deleteOnLogout).execute();
										LektzUtils.setPrefBoolean(MyLibrary.this, "login", false);
									}
								})
								.setNeutralButton(R.string.deletelogout, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										deleteOnLogout = true;
										new LogoutTask(MyLibrary.this, deleteOnLogout).execute();
										LektzUtils.setPrefBoolean(MyLibrary.this, "login", false);
									}
								})
								.setNegativeButton(getResources().getString(R.string.no), null)
								.show();
					default :
						break;
				}
			}
		});

		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Dispatches on the current tab index: 1 filters Cloud, 0 Sample, and anything
				// else (tab 2) Local. Every keystroke reloads the tab's full list first, so
				// deleting characters widens the results again: typing "ab" and then erasing back
				// to "a" re-filters the whole list for "a".
				if (tabHost.getCurrentTab() == 1) {
					filterSecondTab();
				} else if (tabHost.getCurrentTab() == 0) {
					filterFirstTab();
				} else {
					filterThirdTab();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
					mDrawerLayout.closeDrawer(leftRl);
				else
					mDrawerLayout.openDrawer(leftRl);
			}
		});

		// Displays the search EditText and hides the main action bar views
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// INVISIBLE rather than GONE keeps the space of both bars in the custom layout.
				searchRl.setVisibility(View.VISIBLE);
				mainRl.setVisibility(View.INVISIBLE);
				searchET.requestFocus();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchRl.setVisibility(View.INVISIBLE);
				mainRl.setVisibility(View.VISIBLE);
				// Clearing the text fires onTextChanged, which re-filters the current tab with an
				// empty query; every getEmail() value contains "", so the full list comes back.
				searchET.setText("");
				LektzUtils.hideKeyboard(getSelf());
			}
		});

		// Runs last, after all views and listeners are set. Its boolean result is ignored here;
		// when a request is made, the answer arrives in onRequestPermissionsResult.
		checkStoragePermission();

	}

	/**
	 * Gives anonymous listeners, such as the back button's, a reference to the activity.
	 */
	private MyLibrary getSelf() {
		return this;
	}

	private void loadSecondTabData() {
		// A new list is filled, so the list another tab's adapter holds (after a search there) stays.
		items = new ArrayList<Object>();
		// The new list is passed to BookDatabase to be filled with the cloud books that
		// filterSecondTab then scans.
		BookDatabase.getCloudBooks(MyLibrary.this, items);
	}

	/**
	 * Same pattern as loadSecondTabData, but with the default books shown in the Sample tab.
	 */
	private void loadFirstTabData() {
		items = new ArrayList<Object>();
		BookDatabase.getDefaultBooks(MyLibrary.this, items);
	}

	private void loadThirdTabData() {
		// Points at the Local fragment's own list instead of copying it. For that reason
		// filterThirdTab never clears items, which would empty that fragment's list.
		items = LocalBooksFragment.bookList;
	}

	/**
	 * Reloads the Cloud books, keeps the entries whose getEmail() contains the search text
	 * ignoring case, and shows them in tab 1. For the query "Bio" and entries "biology" and
	 * "math", only "biology" is kept. If a cast or lookup throws, the loop stops and the matches
	 * found so far are shown.
	 */
	private void filterSecondTab() {
		int i;

		ArrayList<Object> returnList = new ArrayList<Object>();

		loadSecondTabData();

		try {
			String searchText = searchET.getText().toString();

			UserProfile book;

			for (i = 0; i < items.size(); i++) {
				book = (UserProfile) items.get(i);
				if (book.getEmail().toLowerCase().contains(searchText.toLowerCase())) {
					returnList.add(book);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The freshly loaded list is used only here and was never given to an adapter, so clearing
		// it before swapping in the matches leaves every displayed list untouched.
		items.clear();
		items = returnList;
		setTabAdapter(1);
	}

	/**
	 * Same filter for the Sample books, shown in tab 0.
	 */
	private void filterFirstTab() {
		int i;

		ArrayList<Object> returnList = new ArrayList<Object>();

		loadFirstTabData();

		try {
			String searchText = searchET.getText().toString();

			UserProfile book;

			for (i = 0; i < items.size(); i++) {
				book = (UserProfile) items.get(i);

				if (book.getEmail().toLowerCase().contains(searchText.toLowerCase())) {
					returnList.add(book);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		items.clear();
		items = returnList;
		setTabAdapter(0);
	}

	/**
	 * Same filter over the Local fragment's own list, shown in tab 2.
	 */
	private void filterThirdTab() {
		int i;
		ArrayList<Object> returnList = new ArrayList<Object>();

		loadThirdTabData();

		try {
			String searchText = searchET.getText().toString();

			UserProfile book;

			Log.i("Size", "size is" + LocalBooksFragment.bookList.size());

			for (i = 0; i < items.size(); i++) {
				book = (UserProfile) items.get(i);
				if (book.getEmail().toLowerCase().contains(searchText.toLowerCase())) {
					returnList.add(book);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		items = returnList;
		setTabAdapter(2);
	}

	/**
	 * Wraps the current items in a new adapter and sets it on the chosen fragment's static list
	 * view, so that fragment's view must already exist. An index outside 0 to 2 creates the
	 * adapter but attaches it nowhere.
	 */
	public void setTabAdapter(int currentTab) {
		adapter = new BookListAdapter(this, items);

		switch (currentTab) {
			case 0 :
				LibraryBackgroundFragment.bookListView.setAdapter(adapter);
				break;
			case 1 :
				CloudLibraryFragment.bookListView.setAdapter(adapter);
				break;
			case 2 :
				LocalBooksFragment.bookListView.setAdapter(adapter);
				break;
		}

	}

	/**
	 * Creates a slider menu adapter Class to carry items to be shown in the
	 * slider
	 */
	private class SideMenuAdapter extends BaseAdapter {

		/**
		 * Indexes match the click switch in onCreate, and the icons array runs parallel to titles.
		 */
		private final String[] titles = {"User", "My Library", "Store", "Logout"};

		private final int[] icons = {R.drawable.login_user_icon, R.drawable.library, R.drawable.cart, R.drawable.logout};

		@Override
		public int getCount() {
			// Logout is last, so dropping one entry hides it when logged out: 4 rows when the
			// login flag is true, 3 otherwise.
			if (LektzUtils.getPrefBoolean(MyLibrary.this, "login", false))
				return titles.length;
			else
				return titles.length - 1;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;

			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) appContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.view_side_menu_item, null);

				holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.tvMenuTitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivMenuIcon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(titles[i]);

			holder.icon.setImageResource(icons[i]);

			if (i == 0) // shows the user name, or a login prompt when not logged in
			{
				if (LektzUtils.getPrefBoolean(MyLibrary.this, "login", false)) {
					String name = LektzUtils.getPrefString(MyLibrary.this, "Username", "");
					holder.title.setText(name);
					// Row 0 gets a 100 by 100 pixel icon in both login states.
					holder.icon.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
				} else {
					holder.title.setText("Click Here to Login");
					holder.icon.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));
				}
			}
			if (i == 3 && !LektzUtils.getPrefBoolean(MyLibrary.this, "login", false)) {
				holder.title.setVisibility(View.INVISIBLE);
				holder.icon.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		// Holder class for the Side Menu
		private class ViewHolder {
			private TextView title;
			private ImageView icon;
		}
	}

	/**
	 * Reads the system brightness setting and stores it under "Originalbrightness"; if the setting
	 * cannot be read, the value stored before stays.
	 */
	private void saveOriginalBrightness() {
		try {
			int currentBrightness = android.provider.Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
			LektzUtils.setPrefInt(this, "Originalbrightness", currentBrightness);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the stored value follows changes made while the screen was in
		// the background.
		saveOriginalBrightness();
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Pager swipes move the tab host to the same index.
		tabHost.setCurrentTab(position);
	}

	/**
	 * Returns the pre-built fragments by position instead of creating new ones for each page.
	 */
	class FragmentListAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public FragmentListAdapter(FragmentManager fm,
								   List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	public boolean checkStoragePermission() {
		// Runtime permissions exist from API 23; below that they are granted at install time, so
		// true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			//check for permissions
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Log.v("", "Permission is granted");
				return true;
			} else {
				Log.v("", "Permission is revoked");
				// Returns false right after the request; the user's answer arrives in
				// onRequestPermissionsResult with code 100.
				ActivityCompat.requestPermissions(this, PERMISSIONS, 100);
				return false;
			}
		} else {
			Log.v("", "Permission is granted");
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		// Yes kills the whole process, not just this activity, so all static state here and in the
		// fragments is lost; No only dismisses the dialog.
		new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.quituniversitasterbuka))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton(getResources().getString(R.string.no), null)
				.show();
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100) {
			// Only the first result, the read permission, decides the outcome.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), "We got the storage permission ", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Unable to get storage permission ", Toast.LENGTH_SHORT).show();
				// Not cancelable, so the user must press Ok, which opens this app's details page
				// in system settings through a "package:" URI.
				new AlertDialog.Builder(this).setTitle("Permission").setMessage("This Application need storage permission to read books, Please grant permissions").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				}).show();
			}
		} else {
			// Other request codes show the same prompt, but this one can be dismissed.
			new AlertDialog.Builder(this).setTitle("Permission").setMessage("This Application need storage permission to read books, Please grant permissions").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}
			}).show();
		}
	}
}
