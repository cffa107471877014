/*
 * Shows one book's details and a horizontal list of related books, loading the full details from
 * StoreService on a background task. onCreateView binds the views, reading the Chapter passed as
 * "bookDetailBean" into the book field, and then starts LoadBookTask with that book's id;
 * bindViews must run first because the task needs book. LoadBookTask shows a blocking progress
 * dialog held in a shared field, fetches the details, and fills the overview, price label, rating
 * image and related list. Tapping a related book makes it the current book, redraws the header
 * through showBook and starts another LoadBookTask, so the screen moves from book to book in the
 * same fragment.
 */
package com.minodex.lektz.fragment;

import minodex.UniversitasTerbuka.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.helper.LektzUtils;
import app.model.Chapter;
import app.store.soap.StoreService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.minodex.lektz.activity.StoreActivity;
import com.minodex.lektz.customviews.HorizontalListView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class BookDetailFragment extends Fragment {

    private HorizontalListView relatedBooksList;
    /**
     * Starts empty so the adapter and click listener always have a list, and is replaced only when
     * a load returns a non-empty related list.
     */
    private ArrayList<Chapter> relatedBooks = new ArrayList<>();
    private ImageView thumbnailView, ratingView;
    private TextView titleView, authorView, priceView, overviewView;
    /**
     * The book on screen: set from the arguments in bindViews, then replaced on each related-book
     * tap.
     */
    private Chapter book;
    /**
     * Shared by every LoadBookTask: each run replaces it with a new dialog, and onPostExecute and
     * onDetach dismiss whichever one it holds.
     */
    private ProgressDialog progressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail, null);

        bindViews(view);
        setListeners();

        new LoadBookTask().execute(book.getId());

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A load still running when the fragment leaves its activity closes its dialog here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void bindViews(View view)
    {
        // Binding views
        this.thumbnailView = (ImageView) view.findViewById(R.id.ivThumbnail);
        this.titleView = (TextView) view.findViewById(R.id.tvTitle);
        this.authorView = (TextView) view.findViewById(R.id.tvAuthor);
        this.ratingView = (ImageView) view.findViewById(R.id.ivRating);
        this.priceView = (TextView) view.findViewById(R.id.tvPrice);
        this.overviewView = (TextView) view.findViewById(R.id.tvOverview);
        this.relatedBooksList = (HorizontalListView) view.findViewById(R.id.gvRelatedBooks);


        // Retrieving passed object
        this.book = (Chapter) getArguments().getSerializable("bookDetailBean");

        // Setting current object data to views
        this.titleView.setText(book.getTitle());
        this.authorView.setText(book.getAuthor());

        // getThumbImage() holds the thumbnail URL here. It must not be null; an empty string falls
        // back to the no_book image.
        String thumbnailUrl = book.getThumbImage();

        if (thumbnailUrl.length() > 0)
        {
            RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity())
                    .load(LektzUtils.encodeUrlPath(thumbnailUrl));
            // Glide resizes the image to 240 by 320 pixels before setting it in the view.
            requestBuilder.apply(RequestOptions.overrideOf(240, 320));
            requestBuilder.into(thumbnailView);
        }
        else
        {
            RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity())
                    .load(R.drawable.no_book);
            requestBuilder.into(thumbnailView);
        }
    }

    private void setListeners()
    {
        // Purchase book on clicking price text
        this.priceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Open Store")
                        .setMessage("Do you want to redirect to readora store?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the store page in whatever app handles ACTION_VIEW for
                                // that URL; "No" just closes the dialog.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.readora.example"));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });

        // Loads clicked object data
        this.relatedBooksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem returns null, so the tapped book is read from relatedBooks
                // by position.
                book = relatedBooks.get(position);

                showBook();
            }
        });
    }

    private void showBook()
    {
        // Assumes the activity has an action bar, and makes its title follow the chosen book.
        getActivity().getActionBar().setTitle(book.getTitle());

        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());

        // Setting thumbnail, if thumbnail url is empty then setting no book image
        String thumbnailUrl = book.getThumbImage();
        // This path loads with Picasso and no resize; an empty URL again falls back to no_book.
        RequestCreator requestCreator = thumbnailUrl.length() > 0 ?
                Picasso.with(getActivity()).load(LektzUtils.encodeUrlPath(thumbnailUrl)) :
                Picasso.with(getActivity()).load(R.drawable.no_book);
        requestCreator.into(thumbnailView);

        // The header fields are set at once from the related-list Chapter, and the new task then
        // fetches the description, price, rating and a new related list.
        new LoadBookTask().execute(book.getId());
    }

    /**
     * Takes the book id as its only parameter and returns the Chapter that StoreService builds
     * with the full details.
     */
    private class LoadBookTask extends AsyncTask<String, Void, Chapter>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            // The dialog is not cancelable, so the user stays on it until onPostExecute or
            // onDetach dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Chapter doInBackground(String... params) {
            // Runs off the UI thread; the second argument is always an empty string.
            return StoreService.getBookDetail(params[0], "");
        }

        @Override
        protected void onPostExecute(Chapter details) {
            super.onPostExecute(details);
            // The fragment may have been detached while the request ran; then nothing is touched,
            // and onDetach has already closed the dialog.
            if (getActivity() == null)
                return;

            // A null title marks a failed load, and OK on the alert opens StoreActivity.
            if (details.getTitle() == null)
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Alert Message")
                        .setMessage("Oops! Something went wrong, Please try again later.")
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(), StoreActivity.class);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
            else {
                // Any exception in here, such as from a null field, is printed and skips the
                // remaining steps of the block, but the related list below is still handled.
                try {
                    // The description holds escapes as literal text: a backslash-r backslash-n
                    // pair becomes a line break, and backslash-quote and backslash-double-quote
                    // lose their backslash, so It\'s becomes It's.
                    overviewView.setText(details.getDescription().replace("\\r\\n", "\n").replace("\\\'", "'").replace("\\\"", "\""));

                    // Both branches give the same label: "Buy" unless getPrice() is the literal
                    // text "null", which gives "Free".
                    if (details.getPriceType().equalsIgnoreCase("R"))
                    {
                        if (!details.getPrice().equals("null"))
                        {
                            priceView.setText("Buy");
                        }
                        else
                        {
                            priceView.setText("Free");
                        }
                    }
                    else
                    {
                        if (!details.getPrice().equals("null"))
                            priceView.setText("Buy");
                        else
                            priceView.setText("Free");
                    }

                    // Rating
                    if (details.getRating().equals("null"))
                        ratingView.setImageResource(R.drawable.rt_0);
                    else if (details.getRating().equals("1.0000"))
                        ratingView.setImageResource(R.drawable.rt_1);
                    else if (details.getRating().equals("2.0000"))
                        ratingView.setImageResource(R.drawable.rt_2);
                    else if (details.getRating().equals("3.0000"))
                        ratingView.setImageResource(R.drawable.rt_3);
                    else if (details.getRating().equals("4.0000"))
                        ratingView.setImageResource(R.drawable.rt_4);
                    else if (details.getRating().equals("5.0000"))
                        ratingView.setImageResource(R.drawable.rt_5);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty related list keeps the previous list and adapter, so the earlier
                // related books stay on screen.
                if (details.getRelatedBooks().size() > 0)
                {
                    relatedBooks = details.getRelatedBooks();
                    relatedBooksList.setAdapter(new RelatedBooksAdapter());
                }
            }

            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Rows map by position straight into relatedBooks; getItem returns null and getItemId returns
     * 0 for every row.
     */
    private class RelatedBooksAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return relatedBooks.size();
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
            BookViewHolder holder;

            // A recycled cell keeps its holder in the view tag, so findViewById runs only when a
            // new cell is inflated.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.view_grid_book, null);

                holder = new BookViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tvBookName);
                holder.authorView = (TextView) convertView.findViewById(R.id.tvAuthor);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.ivThumbnail);

                convertView.setTag(holder);
            }
            else {
                holder = (BookViewHolder) convertView.getTag();
            }

            try {
                holder.titleView.setText(relatedBooks.get(position).getTitle());
                holder.authorView.setText(relatedBooks.get(position).getAuthor());

                String imageUrl = relatedBooks.get(position).getThumbImage();

                // Thumbnails are requested at 240 by 320 pixels, as in bindViews.
                RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity()).load(imageUrl);
                requestBuilder.apply(RequestOptions.overrideOf(240, 320));
                requestBuilder.into(holder.thumbnailView);

            }
            catch (IllegalArgumentException e)
            {
                // If any step above throws IllegalArgumentException, the cell shows no_book
                // instead.
                RequestBuilder<Drawable> requestBuilder = Glide.with(getActivity()).load(R.drawable.no_book);
                requestBuilder.into(holder.thumbnailView);
            }

            return convertView;
        }

        public class BookViewHolder
        {
            private ImageView thumbnailView;
            private TextView titleView, authorView;
        }
    }
}
