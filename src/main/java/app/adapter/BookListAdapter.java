/*
 * Backs a list of books stored as UserProfile objects. Here getEmail is the title, getAuthor the
 * author, getPhone the book id, getLocale the format ("epub" or "pdf"), getThumbnailUrl the cover
 * and getSessionToken the local file path. Each row's button state comes from InfoFileStore and
 * from AppConfig.searchHistory, the shared list of ids whose download has started. Tapping a row
 * or its button either opens the book through BookOpenTask or LocalPDFReader, or, when online,
 * records the id and runs BookDownloadTask, which calls StoreService.userSync and on success marks
 * the row as downloading. A long press deletes a downloaded or sideloaded book's files and
 * database records, and ids containing "sideload" mark books added from the device.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minodex.lektz.activity.LocalPDFReader;
import com.minodex.lektz.library.CloudLibraryFragment;
import com.minodex.lektz.library.LocalBooksFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;

import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.InfoFileStore;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.BookOpenTask;
import app.store.soap.StoreService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * All download tasks share one progressDialog, and currentBook holds whichever row was bound or
 * clicked last, so neither field belongs to a single row.
 */
public class BookListAdapter extends BaseAdapter {
	// Status views of the row whose download was started last
	public static TextView statusText;
	public static Button downloadButton;
	/**
	 * Holds the caller's own list, not a copy, so removing a row in the delete dialog also changes
	 * the caller's list; every element must be a UserProfile because getView and the listeners
	 * cast it.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private Context context;
	private UserProfile currentBook;
	private ProgressDialog progressDialog;
	/**
	 * The dialog is built once here with the loading message and is only shown by
	 * BookDownloadTask.onPreExecute when it is not already visible.
	 */
	public BookListAdapter(Context context, ArrayList<Object> objects) {
		super();
		this.items = objects;
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(R.string.loading));
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every position gets id 0, so rows have no distinct ids.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the previous book's text, visibility, icons and listeners, so every
		// holder field is set again below on each call.
		final ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.view_library_list_item, null, false);
			viewHolder = new ViewHolder();
			viewHolder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.rlBookItem);
			viewHolder.fileNameText = (TextView)convertView.findViewById(R.id.tvFileName);
			viewHolder.fileIcon = (ImageView)convertView.findViewById(R.id.ivFileIcon);
			viewHolder.authorText = (TextView) convertView.findViewById(R.id.txtViewAuthor);
			viewHolder.bookTypeIcon = (ImageView) convertView.findViewById(R.id.imgBookType);
			viewHolder.bookTypeText = (TextView) convertView.findViewById(R.id.txtViewBookType);
			viewHolder.downloadButton = (Button) convertView.findViewById(R.id.download);
			viewHolder.statusText = (TextView) convertView.findViewById(R.id.statustext);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Later getView calls overwrite this field, so the listeners below fetch
		// items.get(position) again instead of trusting it.
		currentBook = (UserProfile) items.get(position);
		viewHolder.fileNameText.setText(currentBook.getEmail());
		viewHolder.authorText.setText(currentBook.getAuthor());
		// The view named for the book type shows the last-read date looked up by the book id.
		viewHolder.bookTypeText.setText(BookDatabase.getLastReadDate(context, currentBook.getPhone()));
		// A format other than "epub" or "pdf" leaves whatever icon a recycled row already had.
		if(currentBook.getLocale().equals("epub")){
			Picasso.with(context).load(R.drawable.booktype_epub).into(viewHolder.bookTypeIcon);
		} else if(currentBook.getLocale().equals("pdf")){
			Picasso.with(context).load(R.drawable.booktype_pdf).into(viewHolder.bookTypeIcon);
		}

try {

	RequestBuilder<Drawable> load;
	// Sideloaded covers are local files, so "%20" is turned back into spaces to get a file path;
	// other covers are built into a full URL by getFullCoverUrl, and both requests are sized to
	// 240x320.
	if (currentBook.getPhone().contains("sideload")) {
		File cover = new File(currentBook.getThumbnailUrl().replaceAll("%20", " "));
		load = Glide.with(context).load(cover);
	} else {
		load = Glide.with(context).load(
				LektzUtils.getFullCoverUrl(currentBook.getThumbnailUrl()));
	}
	load.apply(new RequestOptions().override(240, 320));
	load.into(viewHolder.fileIcon);
} catch (IllegalArgumentException e) {
	Picasso.with(context).load(R.drawable.no_book).into(viewHolder.fileIcon);
}

        InfoFileStore fileStore = new InfoFileStore();

		// An info entry means the book is downloaded, so the button is hidden. Otherwise the
		// status reads "download", but sideloaded books hide both the button and the status while
		// cloud books show them.
		if (fileStore.hasInfoEntry(context, ""+currentBook.getPhone())) {
			viewHolder.statusText.setText("");
			viewHolder.downloadButton.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.statusText.setText(context.getResources().getString(R.string.download));
			if(currentBook.getPhone().contains("sideload")){
				viewHolder.downloadButton.setVisibility(View.INVISIBLE);
				viewHolder.statusText.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.downloadButton.setVisibility(View.VISIBLE);
				viewHolder.statusText.setVisibility(View.VISIBLE);
			}
		}
		// An id in searchHistory means a download is under way: the row reads "downloading" with
		// the downloading icon, and the cloud fragment's info button is hidden.
		if (AppConfig.searchHistory.contains(currentBook.getPhone())) {
			CloudLibraryFragment.infoButton.setVisibility(View.INVISIBLE);
			viewHolder.statusText.setText(context.getResources().getString(R.string.downloading));
			viewHolder.downloadButton.setBackgroundResource(R.drawable.downloading_icon);
		} else {
			viewHolder.downloadButton.setBackgroundResource(R.drawable.download_icon);
		}
		if (viewHolder.downloadButton.getVisibility() == viewHolder.downloadButton.INVISIBLE) {
			viewHolder.statusText.setText(null);
			viewHolder.statusText.setVisibility(View.INVISIBLE);
            if(CloudLibraryFragment.infoButton != null){
                CloudLibraryFragment.infoButton.setVisibility(View.VISIBLE);
            }
		}
		// Hides the soft keyboard, then offers deletion only for downloaded or sideloaded books.
		// Returning true in every case consumes the long press, so no ordinary click follows it.
		viewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				final InfoFileStore fileStore = new InfoFileStore();
				final UserProfile book = (UserProfile) items.get(position);
				if (fileStore.hasInfoEntry(context, book.getPhone()) || book.getPhone().contains("sideload")) {
					try {
						String bookName = ((UserProfile) items.get(position)).getEmail();
						new AlertDialog.Builder(context)
								.setTitle(
										context.getResources().getString(R.string.deleteBook))
								.setMessage(
										context.getResources().getString(R.string.doDelete) + " '" + bookName + "'?")
								.setPositiveButton(
										context.getResources().getString(R.string.yes),
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													// The preference keyed by the book id is cleared
													// before any files or records are removed.
													LektzUtils.setPrefString(context, book.getPhone(), "");
													// For sideloaded books the stored path is deleted
													// recursively unless it contains ".pdf", so a PDF
													// file itself stays on disk. The records are then
													// deleted and the row leaves items. Cloud books lose
													// their extracted folder, info entry and records,
													// but their row stays in the list.
													if (book.getPhone().contains("sideload")) {
														BookDatabase database = new BookDatabase();
														String extractedPath = database.getExtractedPath(context, book.getPhone());
														File extractedFile = new File(extractedPath);
														if(!(extractedPath.contains(".pdf"))){
															LektzUtils.deleteRecursively(extractedFile);
														}
														database.deleteBookData(context, book.getPhone());
														database.deleteBookNotes(context, book.getPhone());
														database.deleteDownloadedBook(context, book.getPhone(), book.getEmail());
														items.remove(position);
														BookListAdapter.this.notifyDataSetChanged();
													} else {
														BookDatabase db = new BookDatabase();
														String path = db.getExtractedPath(context, book.getPhone());
														LektzUtils.deleteRecursively(new File(path));
														InfoFileStore.removeFromInfoFile(""+ book.getPhone(), context);
														db.deleteBookData(context, book.getPhone());
														db.deleteBookNotes(context, book.getPhone());
														db.deleteDownloadedBook(context, book.getPhone(), book.getEmail());
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												// This runs after either branch, even when it threw.
												// It refreshes the local count from
												// LocalBooksFragment.bookList, shows a toast, and
												// deletes the lastredbookDetails row whose file_id
												// matches the book id.
												LocalBooksFragment.bookCountView.setText(""+LocalBooksFragment.bookList.size()+ " Books");
												LektzUtils.showToast(context, context.getResources().getString(R.string.bookDelete));
												BookListAdapter.this.notifyDataSetChanged();
                                                BookDatabaseHelper databaseHelper = new BookDatabaseHelper(context, "AELLektz", null, 3);
                                                SQLiteDatabase liteDatabase = databaseHelper.getWritableDatabase();
                                                liteDatabase.delete("lastredbookDetails", "file_id=?",new String[]{book.getPhone()});
											}
										})
								.setNegativeButton(


										context.getResources().getString(R.string.no), null)
										.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return true;
			}
		});

		// This has the same logic as the row click below: empty status text or a hidden button
		// opens the book; anything else starts a download.
		viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentBook = (UserProfile) items.get(position);
                String bookpath = currentBook.getSessionToken();
                final File file = new File(bookpath);
				if (viewHolder.statusText.getText().toString().equals("") || viewHolder.downloadButton.getVisibility() == viewHolder.downloadButton.INVISIBLE) {

					// Saves the recently read entry, then stores the title and the "cloud" or
					// "sideload" type in preferences before the book is opened.
					AppConfig.saveRecentlyRead(context, currentBook.getEmail(), currentBook.getLocale());
					LektzUtils.setPrefString(context, "booktitle", currentBook.getEmail());
					// Cloud books always open through BookOpenTask on the thread pool. Sideloaded
					// PDFs go straight to LocalPDFReader with the id, name, local flag and path,
					// sideloaded EPUBs use BookOpenTask, and any other format does nothing.
					if (!currentBook.getPhone().contains("sideload")) {
						LektzUtils.setPrefString(context, "bookType", "cloud");
						new BookOpenTask(context, currentBook).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						LektzUtils.setPrefString(context, "bookType", "sideload");
						if (currentBook.getLocale().equals("pdf")) {
							// A sideloaded PDF whose file is gone shows a file-not-found dialog
							// instead of starting the reader.
							if (file.exists()) {
								Uri uri = Uri.parse(bookpath);
								Intent intent = new Intent(context, LocalPDFReader.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.putExtra("bookid", currentBook.getPhone());
								intent.putExtra("bookname", currentBook.getEmail());
								intent.putExtra("localBook", true);
								intent.putExtra("localPath", uri.getPath());
								intent.setData(uri);
								context.startActivity(intent);
							} else {
								new AlertDialog.Builder(context)
										.setMessage(context.getResources().getString(R.string.filenotfound))
										.setPositiveButton(context.getResources().getString(R.string.ok), null).show();
							}
						} else if (currentBook.getLocale().equals("epub")) {
							new BookOpenTask(context, currentBook).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} else {
					// The id is added to searchHistory before the task starts, so a second tap
					// while it is pending does nothing. The task removes the id again on failure,
					// and offline taps only show a dialog.
					if(new NetworkState(context).isOnline()) {
						if (!AppConfig.searchHistory.contains(currentBook.getPhone())) {
							AppConfig.searchHistory.add(currentBook.getPhone());
							new BookDownloadTask(context, currentBook, viewHolder.statusText, viewHolder.downloadButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					} else {
						new AlertDialog.Builder(context).setMessage(R.string.unabletoconnect).setNeutralButton("ok", null).show();
					}
				}
			}
		});
		// Mirrors the download button's click handler step for step, so a tap anywhere on the row
		// behaves the same way.
		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentBook = (UserProfile) items.get(position);
                String bookpath = currentBook.getSessionToken();
                final File file = new File(bookpath);
				if (viewHolder.statusText.getText().toString().equals("") || viewHolder.downloadButton.getVisibility() == viewHolder.downloadButton.INVISIBLE) {

					AppConfig.saveRecentlyRead(context, currentBook.getEmail(), currentBook.getLocale());
					LektzUtils.setPrefString(context, "booktitle", currentBook.getEmail());
					if (!currentBook.getPhone().contains("sideload")) {
						LektzUtils.setPrefString(context, "bookType", "cloud");
						new BookOpenTask(context, currentBook).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						LektzUtils.setPrefString(context, "bookType", "sideload");
						if (currentBook.getLocale().equals("pdf")) {
							if (file.exists()) {
								Uri uri = Uri.parse(bookpath);
								Intent intent = new Intent(context, LocalPDFReader.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.putExtra("bookid", currentBook.getPhone());
								intent.putExtra("bookname", currentBook.getEmail());
								intent.putExtra("localBook", true);
								intent.putExtra("localPath", uri.getPath());
								intent.setData(uri);
								context.startActivity(intent);
							} else {
								new AlertDialog.Builder(context)
										.setMessage(context.getResources().getString(R.string.filenotfound))
										.setPositiveButton(context.getResources().getString(R.string.ok), null).show();
							}
						} else if (currentBook.getLocale().equals("epub")) {
								new BookOpenTask(context, currentBook).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				} else {
                    if(new NetworkState(context).isOnline()) {
                        if (!AppConfig.searchHistory.contains(currentBook.getPhone())) {
                            AppConfig.searchHistory.add(currentBook.getPhone());
                            new BookDownloadTask(context, currentBook, viewHolder.statusText, viewHolder.downloadButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        new AlertDialog.Builder(context).setMessage(R.string.unabletoconnect).setNeutralButton("ok", null).show();
                    }
				}
			}
		});
		AnimationUtils.loadAnimation(context, R.anim.grow_from_right);
		return convertView;
	}

	/**
	 * Caches each row's views, looked up once when the row is inflated and reused through the
	 * view's tag.
	 */
	private class ViewHolder {
		private RelativeLayout itemLayout;
		private TextView fileNameText;
		private TextView authorText;
		private ImageView bookTypeIcon;
		private TextView bookTypeText;
		private TextView statusText;
		private Button downloadButton;
		private ImageView fileIcon;
	}

    /**
     * Registers one book's download with the server. The constructor points the adapter-wide
     * static statusText and downloadButton at this row, so each new task replaces the previous
     * row's views.
     */
    class BookDownloadTask extends AsyncTask<Void, Void, Void> {
        String serverResponse;
        UserProfile book;
        Context context;
        public BookDownloadTask(Context context, UserProfile book, TextView statusText, Button downloadButton) {
            this.book = book;
            this.context = context;
            BookListAdapter.statusText = statusText;
            BookListAdapter.downloadButton = downloadButton;

        }


        @Override
        protected void onPreExecute() {
            // Tasks share one dialog, so it is only shown if no other task has it open.
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the main thread. It sends the book id, the stored UserId (0 if absent), the
            // MAC helper's value and the manufacturer plus model string, and keeps the raw
            // response for onPostExecute.
            String macId = LektzUtils.getMacAddress2(context);
            String deviceId = Build.MANUFACTURER + Build.MODEL;
            int clientId = LektzUtils.getPrefInt(context, "UserId", 0);
            serverResponse = new StoreService(context).userSync(book.getPhone(), clientId, macId, deviceId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            String output = null;
            String response = null;
            String status = null;
            try {
                // Three JSON layers are parsed: Output holds a JSON string, its Result holds
                // another, and Status is read from that. If any parse fails, the dialog goes and
                // the id leaves searchHistory, so the book may be downloaded again.
                JSONObject jsonObject = new JSONObject(serverResponse);
                output = jsonObject.getString("Output");
                JSONObject jsonObject1 = new JSONObject(output);
                response = jsonObject1.getString("Result");
                JSONObject jsonObject2 = new JSONObject(response);
                status = jsonObject2.getString("Status");
                // On a "1" status (any case), the book is added to AppConfig.itemList once and
                // screenLayout goes up by one. The static row views are then marked downloading;
                // these belong to the most recently constructed task, which may be another book's
                // row when downloads overlap.
                if (status.equalsIgnoreCase("1")) {
                    if (!AppConfig.itemList.contains(book)) {
                        AppConfig.itemList.add(book);
                    }
                    AppConfig.screenLayout += 1;
                    LektzUtils.logString("Path : " + book.getSessionToken());
                    statusText.setText(context.getResources().getString(R.string.downloading));
                    downloadButton.setBackgroundResource(R.drawable.downloading_icon);
                    // Each flag is set here only while false, so loadBooks runs only when both
                    // bookOpen and updating are false; orientationMode counts each such reload.
                    if (!AppConfig.bookOpen) {
                        AppConfig.bookOpen = !AppConfig.bookOpen;
                        if (!AppConfig.updating) {
                            AppConfig.orientationMode++;
                            AppConfig.updating = !AppConfig.updating;
                            CloudLibraryFragment.loadBooks(context, BookListAdapter.this);

                        }
                    }
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                } else {
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    AppConfig.searchHistory.remove(book.getPhone());
                    LektzUtils.showMessageDialog(context,context.getResources().getString(R.string.limit_exceed));
                }
            } catch (Exception e) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                AppConfig.searchHistory.remove(book.getPhone());
                e.printStackTrace();
            }
        }
    }
}
