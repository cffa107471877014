/*
 * Shows a list of stores fetched in the background and lets the user pick one. onCreateView wires
 * the list and starts LoadStoresTask, which shows a non-cancelable progress dialog, fetches stores
 * through StoreService.getTopStores, and binds a StoreAdapter. The StoreAdapter constructor writes
 * the list into the stores field that the click listener reads, so clicks resolve against the most
 * recently bound list. Picking a store whose book count is the string "0" shows a toast; any other
 * store is saved in AppConfig.selectedStore and the activity is relaunched.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Account;
import app.store.soap.StoreService;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoreListFragment extends Fragment {

	private ListView storeList;
	/**
	 * Set only by StoreAdapter's constructor, so it stays null until LoadStoresTask binds its
	 * result.
	 */
	private ArrayList<Account> stores;

	private void setupListeners() {
		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The test is an exact string comparison, so only the text "0" counts as empty; a
				// value such as "00" would open the store.
				if (stores.get(position).getBooksCount().equals("0"))	
					LektzUtils.showToast(getActivity(), "No books in store.");
				else
					openStore(stores.get(position));
			}
		});
	}

	private void initViews(View view) {
		storeList = (ListView) view.findViewById(R.id.lvStoreList);
	}

	
	// Remembers the selected store and relaunches the current activity
	private void openStore(Account account){
		// The relaunched activity reads this store from AppConfig.selectedStore.
		AppConfig.selectedStore = account;
		getActivity().finish();
		startActivity(new Intent(getActivity(), getActivity().getClass()));
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_list, null);
		initViews(view);
		setupListeners();
		new LoadStoresTask().execute();
		return view;
	}

	private class StoreAdapter extends BaseAdapter {

		public StoreAdapter(ArrayList<Account> stores) {
			// Passing the list in also publishes it to the fragment, so getCount, getView and the
			// click handler all share one list.
			StoreListFragment.this.stores = stores;
		}

		@Override
		public int getCount() {
			return stores.size();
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
			StoreViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.view_store_item, null);
				holder = new StoreViewHolder();
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.ivThumbnail);
				holder.nameView = (TextView) convertView.findViewById(R.id.tvStoreName);
				holder.countView = (TextView) convertView.findViewById(R.id.tvBookCount);
				convertView.setTag(holder);
			} else {
				holder = (StoreViewHolder) convertView.getTag();
			}
			final Account store = stores.get(position);
			try {
				// The catch turns an IllegalArgumentException from the logo load into the no_book
				// placeholder. One example is Picasso rejecting an empty path.
				Picasso.with(getActivity()).load(LektzUtils.encodeUrlPath(store.getStoreLogo())).into(holder.thumbnail);
			} catch (IllegalArgumentException exception) {
				Picasso.with(getActivity()).load(R.drawable.no_book).into(holder.thumbnail);
			}
			holder.nameView.setText(store.getName());
			holder.countView.setText("No of Books : " + store.getBooksCount());
			// The count text is filled in but then hidden, so rows show only the logo and name.
			holder.countView.setVisibility(View.INVISIBLE);
			return convertView;
		}

		private class StoreViewHolder {
			private ImageView thumbnail;
			private TextView nameView;
			private TextView countView;
		}
	}

	private class LoadStoresTask extends AsyncTask<Void, Void, ArrayList<Account>> {

		private ProgressDialog progressDialog;

		@Override
		protected ArrayList<Account> doInBackground(Void... params) {
			return StoreService.getTopStores("1", "100");
		}

		@Override
		protected void onPostExecute(ArrayList<Account> result) {
			super.onPostExecute(result);
			// The dialog was made non-cancelable in onPreExecute, so it stays up until this point.
			// It is dismissed before the list is bound.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			storeList.setAdapter(new StoreAdapter(result));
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
}
