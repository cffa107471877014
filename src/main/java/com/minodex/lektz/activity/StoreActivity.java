package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import app.model.Chapter;
import app.model.Shelf;

import com.minodex.lektz.fragment.BookDetailFragment;
import com.minodex.lektz.fragment.BookListFragment;
import com.minodex.lektz.fragment.CategoryFragment;
import com.minodex.lektz.fragment.HomeFragment;
import com.minodex.lektz.fragment.StoreFragment;

/**
 * Hosts the store: StoreFragment, and over it the book lists and book details its pages ask for.
 * Back and Up go back one screen; back on the store page the store bar is restored.
 */
public class StoreActivity extends FragmentActivity implements HomeFragment.HomeListener,
		CategoryFragment.OnCategoryBooksListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		// After a recreation the fragment manager restores the store itself.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new StoreFragment(), "store").commit();
	}

	@Override
	public void onBookSelected(Chapter book) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("bookDetailBean", book);
		BookDetailFragment bookDetailFragment = new BookDetailFragment();
		bookDetailFragment.setArguments(bundle);
		openOverStore(bookDetailFragment, book.getTitle());
	}

	@Override
	public void onGroupSeeAll(Shelf group, String storeId, int source) {
		openBookList(group, storeId, source);
	}

	@Override
	public void onBooksLoaded(Shelf shelf, String author, int page) {
		// 1 makes BookListFragment load the shelf as a category.
		openBookList(shelf, "", 1);
	}

	private void openBookList(Shelf shelf, String storeId, int from) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("sliderDetailBean", shelf);
		bundle.putString("storeId", storeId);
		bundle.putInt("from", from);
		BookListFragment bookListFragment = new BookListFragment();
		bookListFragment.setArguments(bundle);
		openOverStore(bookListFragment, shelf.getName());
	}

	// Hides the store, shows the fragment on the back stack, and switches the bar to a title with Up
	private void openOverStore(Fragment fragment, String title) {
		FragmentManager manager = getSupportFragmentManager();
		manager.beginTransaction().addToBackStack(null)
				.hide(manager.findFragmentByTag("store"))
				.add(R.id.container, fragment).commit();
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayShowCustomEnabled(false);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(title);
	}

	@Override
	public void onBackPressed() {
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStackImmediate();
			if (manager.getBackStackEntryCount() == 0)
				((StoreFragment) manager.findFragmentByTag("store")).showStoreTab();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
