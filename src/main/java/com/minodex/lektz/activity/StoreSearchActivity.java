package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.minodex.lektz.fragment.HomeCategoryFragment;

/**
 * Hosts the store search. HomeCategoryFragment opens a book's details over itself without a
 * back-stack entry, so Back and Up close those details here and show the search again; from the
 * search itself they close the activity.
 */
public class StoreSearchActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		// After a recreation the fragment manager restores the search itself.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new HomeCategoryFragment(), "search").commit();
	}

	@Override
	public void onBackPressed() {
		FragmentManager manager = getSupportFragmentManager();
		Fragment searchFragment = manager.findFragmentByTag("search");
		if (searchFragment.isHidden()) {
			// The details were added last, so they are the container's current fragment.
			// Showing the search again rebuilds its search bar (onHiddenChanged).
			manager.beginTransaction().remove(manager.findFragmentById(R.id.container))
					.show(searchFragment).commit();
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
