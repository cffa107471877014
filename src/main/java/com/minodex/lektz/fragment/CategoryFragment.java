/*
 * Lists the store's book categories and, when one is tapped, loads its books and hands them to the
 * host activity. onCreateView starts LoadCategoriesTask, which fills the categories field off the
 * UI thread and then sets a CategoryAdapter on the list. A tap parses the category's book count
 * and, if it is above zero, runs LoadCategoryBooksTask, which fetches that category's books into a
 * Shelf and passes it to the OnCategoryBooksListener captured in onAttach. Both tasks block the
 * screen with their own non-cancelable progress dialog.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.Chapter;
import app.model.FileInfo;
import app.model.Shelf;
import app.store.soap.StoreService;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

    private ListView categoryList;
    private OnCategoryBooksListener listener;
    /**
     * Written by LoadCategoriesTask on its background thread, and read by the adapter and click
     * listener once the adapter is set.
     */
    public ArrayList<FileInfo> categories;

    /**
     * Must be implemented by the host activity, which receives the filled shelf, an empty author
     * and page 1.
     */
    public interface OnCategoryBooksListener
    {
        public void onBooksLoaded(Shelf shelf, String author, int page);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, this cast throws ClassCastException.
        listener = (OnCategoryBooksListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, null);

        bindViews(view);
        setListeners();

        new LoadCategoriesTask().execute();

        return view;
    }

    private void bindViews(View view)
    {
        this.categoryList = (ListView) view.findViewById(R.id.lvCategory);
    }

    private void setListeners()
    {
        // Load books based on selected category type
        this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after the adapter is set, so categories has been filled by then.
                FileInfo category = categories.get(position);
                try {
                    // getBooksCount() holds the book count as text. A non-numeric value throws
                    // NumberFormatException, which is caught below, so the tap does nothing. A
                    // count of zero or less shows a toast.
                    int cntRecords = Integer.parseInt(category.getBooksCount());
                    // For example, "12" starts a load for that category and "0" shows the toast.
                    if (cntRecords > 0) {
                        new LoadCategoryBooksTask(category).execute();
                    }
                    else
                        LektzUtils.showToast(getActivity(), "No books in this category...");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private class LoadCategoriesTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The result of getCategories is stored as it is, and the adapter built in
            // onPostExecute reads it.
            categories = StoreService.getCategories();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // The adapter is set only after the categories are stored, so rows never come before
            // their data.
            if (categoryList != null)
                categoryList.setAdapter(new CategoryAdapter());
        }
    }

    private class LoadCategoryBooksTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog progressDialog;

        private Shelf shelf = new Shelf();
        private String bookCount;
        private ArrayList<Chapter> categoryBooks = new ArrayList<>();

        /**
         * Built on the UI thread from the click listener, so the dialog is created here and only
         * shown in onPreExecute.
         */
        public LoadCategoryBooksTask(FileInfo category)
        {
            // getCategoryId() becomes the shelf id and getCategoryName() its display name. The count
            // text from getBooksCount() is sent as the page size.
            shelf.setShelfId(category.getCategoryId());
            shelf.setName(category.getCategoryName());

            bookCount = category.getBooksCount();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // With a count of "12", page "1" is requested with 12 books, so the whole category
            // arrives at once; the selected store's user id goes with the request when a store is
            // set, otherwise an empty string.
            if (AppConfig.selectedStore!=null)
                categoryBooks = StoreService.getBooksInCategory(shelf.getId(), AppConfig.selectedStore.getUserId(), "1",bookCount);
            else
                categoryBooks = StoreService.getBooksInCategory(shelf.getId(), "", "1", bookCount);

            // The shelf carries the books to the listener together with the id and name set in the
            // constructor.
            shelf.setChapters(categoryBooks);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // Runs on the UI thread after the dialog closes; the listener decides how to show the
            // shelf.
            listener.onBooksLoaded(shelf, "", 1);
        }
    }

    /**
     * Rows map by position into categories; getItem returns null and getItemId returns 0 for every
     * row.
     */
    private class CategoryAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return categories.size();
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
            CategoryViewHolder holder;

            // Recycled rows reuse the holder from the view tag, so views are looked up only for
            // new rows.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.view_category_item, null);

                holder = new CategoryViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tvCategoryTitle);
                holder.countView = (TextView) convertView.findViewById(R.id.tvBookCount);

                convertView.setTag(holder);
            }
            else
                holder = (CategoryViewHolder) convertView.getTag();


            holder.titleView.setText(categories.get(position).getCategoryName());
            // The count is shown as raw text, the same text the click listener parses.
            holder.countView.setText(categories.get(position).getBooksCount());

            return convertView;
        }

        private class CategoryViewHolder
        {
            private TextView titleView;
            private TextView countView;
        }
    }
}
