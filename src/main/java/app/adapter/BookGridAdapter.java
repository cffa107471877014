/*
 * Shows a grid of books held as UserProfile items and handles tapping and long-pressing each tile.
 * getView fills a tile with its title, author and thumbnail. It hides the download icon when the
 * book is stored locally or sideloaded, and tap handling later branches on that visibility. A tap
 * opens a local book through BookOpenTask or LocalPDFReader. Otherwise it puts the book's id into
 * AppConfig.searchHistory and starts a DownloadTask, which syncs with StoreService and drives
 * MainActivity's progress views. A long press offers deletion of a local book. The context must be
 * a MainActivity, since several paths cast it.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.helper.AppConfig;
import app.helper.InfoFileStore;
import app.helper.LektzUtils;
import app.model.UserProfile;
import app.reader.task.BookOpenTask;
import app.store.soap.StoreService;

import com.minodex.lektz.activity.LocalPDFReader;
import com.minodex.lektz.activity.MainActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class BookGridAdapter extends BaseAdapter {

	/**
	 * Elements are stored as Object but cast to UserProfile when read. The list belongs to the
	 * caller and is shrunk here when a sideloaded book is deleted.
	 */
	private ArrayList<Object> books;
	private Context context;
	/**
	 * A single dialog is shared by every DownloadTask. Each task shows it only if it is not
	 * already showing, and whichever task finishes first dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * getView overwrites this shared field on every call, so the tap listener reloads it from its
	 * own position before use.
	 */
	private UserProfile currentBook;

	public BookGridAdapter (Context context, ArrayList<Object> books) {
		this.context = context;
		this.books = books;
		progressDialog = new ProgressDialog(context);
	}

	@Override
	public int getCount () {
		return books.size();
	}

	@Override
	public Object getItem (int position) {
		return books.get(position);
	}

	@Override
	public long getItemId (int position) {
		return 0;
	}

	@Override
	public View getView (final int position, View convertView,
			ViewGroup parent) {
		// The child views are looked up only when a tile is first inflated and kept in a holder
		// stored as the view's tag. Recycled tiles reuse that holder.
		final BookViewHolder bookHolder;
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_library_grid_item,
					null, false);
			bookHolder = new BookViewHolder();
			bookHolder.container = (RelativeLayout) rowView
					.findViewById(R.id.rlThumbnailContainer);
			bookHolder.thumbnail = (ImageView) rowView
					.findViewById(R.id.ivThumbnail);
			bookHolder.downloadIcon = (ImageView) rowView
					.findViewById(R.id.ivDownload);
			bookHolder.titleView = (TextView) rowView
					.findViewById(R.id.tvBookTitle);
			bookHolder.authorView = (TextView) rowView
					.findViewById(R.id.tvAuthorName);
			rowView.setTag(bookHolder);
		} else
			bookHolder = (BookViewHolder) rowView.getTag();

		// Each list element must be a UserProfile; anything else throws ClassCastException here.
		currentBook = (UserProfile) books.get(position);

		bookHolder.titleView.setText(currentBook.getEmail());
		try {

			// Picks the thumbnail source. A locale containing "pdf" gets the placeholder drawable.
			// An id containing "sideload" loads getThumbnailUrl() as a local file. Anything else
			// loads that value as a URL encoded by LektzUtils.encodeUrlPath.
			if (currentBook.getLocale().contains("pdf"))
				Picasso.with(context).load(R.drawable.no_book)
						.into(bookHolder.thumbnail);
			else if (currentBook.getPhone().contains("sideload"))
				Picasso.with(context)
						.load(new File(currentBook.getThumbnailUrl()))
						.into(bookHolder.thumbnail);
			else
				Picasso.with(context)
						.load(LektzUtils.encodeUrlPath(currentBook
								.getThumbnailUrl())).into(bookHolder.thumbnail);
		} catch (IllegalArgumentException ex) {
			// If any of the loads above throws IllegalArgumentException, the placeholder drawable
			// is shown instead.
			Picasso.with(context).load(R.drawable.no_book)
					.into(bookHolder.thumbnail);
		}
		bookHolder.authorView.setText(currentBook.getAuthor());

		// A book counts as local when InfoFileStore has an entry for its id or it is sideloaded.
		// Only non-local books keep a visible download icon.
		if ((new InfoFileStore()).hasInfoEntry(context,
				currentBook.getPhone() + "")
				|| currentBook.getPhone().contains("sideload")) {
			bookHolder.downloadIcon.setVisibility(View.INVISIBLE);
		} else
			bookHolder.downloadIcon.setVisibility(View.VISIBLE);

		// Ids in searchHistory belong to books whose download was requested, so their tile shows
		// the downloading icon instead.
		if (AppConfig.searchHistory.contains(currentBook.getPhone()))
			bookHolder.downloadIcon
					.setImageResource(R.drawable.grid_downloading_icon);

		bookHolder.container
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick (View v) {
						InputMethodManager inputManager = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								v.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						InfoFileStore fileStore = new InfoFileStore();
						final UserProfile profile = (UserProfile) books
								.get(position);
						// Deletion is offered only for local books; for any other book the long
						// press does nothing beyond hiding the keyboard.
						if (fileStore.hasInfoEntry(context,
								profile.getPhone())
								|| profile.getPhone().contains("sideload")) {
							try {
								final String title = ((UserProfile) books
										.get(position)).getEmail();
								AlertDialog.Builder alert = new AlertDialog.Builder(
										context);
								alert.setTitle(
										context.getResources().getString(
												R.string.deleteBook))
										.setMessage(
												context.getResources()
														.getString(R.string.doDelete)
														+ " '" + title
														+ "'?")
										.setPositiveButton(
												context.getResources()
														.getString(
																R.string.yes),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick (DialogInterface dialog,
															int which) {
														try {
															// Clears the preference stored under the book's id
															// by writing an empty string.
															LektzUtils.setPrefString(
																	context,
																	profile.getPhone(),
																	"");

															// For a sideloaded book, an extracted folder is
															// removed, but a path containing ".pdf" is left on
															// disk. The book's rows are then cleared from
															// BookDatabase, and the item is removed from the
															// list, so the caller's list shrinks.
															if (profile
																	.getPhone()
																	.contains(
																			"sideload")) {
																BookDatabase bookDatabase = new BookDatabase();
																String bookPath = bookDatabase
																		.getExtractedPath(
																				context,
																				profile.getPhone());
																File currentFile = new File(
																		bookPath);
																if (!bookPath
																		.contains(".pdf")) LektzUtils
																		.deleteRecursively(currentFile);
																bookDatabase.deleteBookData(
																		context,
																		profile.getPhone());
																bookDatabase.deleteBookNotes(
																		context,
																		profile.getPhone());
																bookDatabase.deleteDownloadedBook(
																		context,
																		profile.getPhone(),
																		profile.getEmail());
																books.remove(position);
																((MainActivity) context)
																		.updateEmptyState(books
																				.size());
																notifyDataSetChanged();
															} else {
																// For a downloaded book, the extracted files and its
																// InfoFileStore entry are removed. The tile stays in
																// the grid and, with no info entry, shows the
																// download icon again.
																BookDatabase bookDatabase = new BookDatabase();
																String bookPath = bookDatabase
																		.getExtractedPath(
																				context,
																				profile.getPhone());
																LektzUtils
																		.deleteRecursively(new File(
																				bookPath));
																InfoFileStore
																		.removeFromInfoFile(
																				profile.getPhone()
																						+ "",
																				context);
																bookDatabase.deleteBookData(
																		context,
																		profile.getPhone());
																bookDatabase.deleteBookNotes(
																		context,
																		profile.getPhone());
																bookDatabase.deleteDownloadedBook(
																		context,
																		profile.getPhone(),
																		profile.getEmail());
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
														// This runs whether or not the deletion above threw:
														// a toast, a refresh and a new book count.
														LektzUtils
																.showToast(
																		context,
																		context.getResources()
																				.getString(
																						R.string.bookDelete));
														notifyDataSetChanged();
														((MainActivity) context)
																.updateBookCount();
														// Removes the book's row from the lastredbookDetails
														// table of the "AELLektz" database, version 3. This
														// is outside the try, so an exception here is not
														// caught.
														BookDatabaseHelper db = new BookDatabaseHelper(
																context,
																"AELLektz",
																null,
																3);
														SQLiteDatabase sql = db
																.getWritableDatabase();
														sql.delete(
																"lastredbookDetails",
																"file_id=?",
																new String[] { profile
																		.getPhone() });
													}
												})
										.setNegativeButton(
												context.getResources()
														.getString(R.string.no),
												null).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// The long click is consumed, so the tap that ends it opens or downloads nothing.
						return true;
					}
				});
		bookHolder.container
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						currentBook = (UserProfile) books.get(position);
						// The file is built from getSessionToken() and is used only for the PDF
						// existence check.
						File bookFile = new File(
								currentBook.getSessionToken());
						AlertDialog.Builder builder;
						// a hidden download icon means the book is already available locally
						if (bookHolder.downloadIcon.getVisibility() == View.INVISIBLE) {
							AppConfig.saveRecentlyRead(context,
									currentBook.getEmail(),
									currentBook.getLocale());
							LektzUtils.setPrefString(context, "booktitle",
									currentBook.getEmail());
							// Only books without "sideload" in their id are marked "cloud" and
							// opened by BookOpenTask. Sideloaded ones are opened by locale: "pdf"
							// through LocalPDFReader, "epub" through BookOpenTask, and any other
							// locale opens nothing.
							if (!currentBook.getPhone().contains(
									"sideload")) {
								LektzUtils.setPrefString(context,
										"bookType", "cloud");
								new BookOpenTask(context, currentBook)
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR);
							}

							else {
								LektzUtils.setPrefString(context,
										"bookType", "sideload");
								if (currentBook.getLocale().equals("pdf")) {
									if (bookFile.exists()) {
										// The session token is parsed as a Uri. Its path is passed
										// as localPath, and the Uri itself becomes the intent
										// data.
										Uri uri = Uri.parse(currentBook
												.getSessionToken());
										Intent intent = new Intent(
												context,
												LocalPDFReader.class);
										intent.setAction(Intent.ACTION_VIEW);
										intent.putExtra("bookid",
												currentBook.getPhone());
										intent.putExtra("bookname",
												currentBook.getEmail());
										intent.putExtra("localBook", true);
										intent.putExtra("localPath", uri
												.getPath());
										intent.setData(uri);
										context.startActivity(intent);
									} else {
										String message = context
												.getResources()
												.getString(
														R.string.filenotfound);
										builder = new AlertDialog.Builder(
												context)
												.setMessage(message)
												.setPositiveButton(
														context.getResources()
																.getString(
																		R.string.ok),
														null);
										builder.show();
									}

								} else if (currentBook.getLocale()
										.equals("epub")) {
									new BookOpenTask(context,
											currentBook)
											.executeOnExecutor(
													AsyncTask.THREAD_POOL_EXECUTOR);
								}

							}
						} else {
							NetworkState state = new NetworkState(
									context);
							if (state.isOnline()) {
								// searchHistory guards against duplicates, so a book already
								// queued starts no second task. DownloadTask removes the id again
								// on rejection or an unreadable reply, which lets the book be
								// tapped again.
								if (!AppConfig.searchHistory
										.contains(currentBook.getPhone())) {
									AppConfig.searchHistory
											.add((currentBook.getPhone()));
									new DownloadTask(context,
											currentBook,
											bookHolder.downloadIcon)
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							} else {
								String message = context.getResources()
										.getString(
												R.string.unabletoconnect);
								builder = new AlertDialog.Builder(
										context).setMessage(message)
										.setNeutralButton("ok", null);
								builder.show();
							}
						}

					}
				});

		return rowView;
	}

	private class BookViewHolder {
		private RelativeLayout container;
		private ImageView thumbnail;
		private ImageView downloadIcon;
		private TextView titleView;
		private TextView authorView;
	}

	/**
	 * onPreExecute shows the shared dialog on the UI thread. doInBackground calls
	 * StoreService.userSync off the main thread. onPostExecute parses the reply and updates
	 * MainActivity.
	 */
	class DownloadTask extends AsyncTask<Void, Void, Void> {

		private ImageView thumbnail;
		private UserProfile book;
		private Context context;
		/**
		 * Holds the raw reply from userSync. If it is null or not JSON, the first JSONObject in
		 * onPostExecute throws and the catch path runs.
		 */
		private String result;

		public DownloadTask (Context context, UserProfile book,
				ImageView imageView) {
			this.context = context;
			this.book = book;
			this.thumbnail = imageView;
		}

		@Override
		protected Void doInBackground (Void... arg0) {
			// The device id is the manufacturer and model joined with no separator. The user id
			// comes from the "UserId" preference, defaulting to 0.
			String macAddress = LektzUtils.getMacAddress2(this.context);
			String deviceId = Build.MANUFACTURER + Build.MODEL;

			result = new StoreService(this.context).userSync(
					book.getPhone(),
					LektzUtils.getPrefInt(context, "UserId", 0),
					macAddress, deviceId);
			return null;
		}

		@Override
		protected void onPostExecute (Void v) {
			super.onPostExecute(v);
			try {
				// The reply is nested: "Output" holds a JSON string whose "Result" holds another
				// JSON string with "Status". Each level is parsed in turn.
				String r = new JSONObject(result).getString("Output");
				String s = new JSONObject(r).getString("Result");
				r = new JSONObject(s).getString("Status");

				// A "1" status, compared case-insensitively, accepts the book; any other value is
				// a rejection.
				if (r.equalsIgnoreCase("1")) {
					// itemList holds each accepted book once. Its size is the total shown in the
					// downloading counter.
					if (!AppConfig.itemList.contains(book)) {
						AppConfig.itemList.add(book);
					}
					AppConfig.screenLayout++;
					LektzUtils.showToast(context, "Entered...");
					thumbnail
							.setImageResource(R.drawable.grid_downloading_icon);
					((MainActivity) context).getShowingBooksCount()
							.setVisibility(View.INVISIBLE);
					((MainActivity) context).getInfoButton()
							.setVisibility(View.INVISIBLE);
					((MainActivity) context).getSyncInfo()
							.setVisibility(View.INVISIBLE);
					((MainActivity) context).getDownloadProgress()
							.setVisibility(View.VISIBLE);
					((MainActivity) context).getDownloadCount()
							.setVisibility(View.VISIBLE);
					((MainActivity) context).getDownloadPercent()
							.setVisibility(View.VISIBLE);

					((MainActivity) context)
							.getDownloadCount()
							.setText(
									this.context.getResources().getString(
											R.string.downloading)
											+ " "
											+ AppConfig.orientationMode
											+ " "
											+ this.context.getResources()
													.getString(R.string.of)
											+ " "
											+ AppConfig.itemList.size()
											+ " "
											+ this.context.getResources()
													.getString(R.string.books));

					// Loading starts only when both bookOpen and updating are false. In that case
					// the two toggles set both to true, and orientationMode is raised after the
					// counter text was built. While bookOpen is true, further accepted books only
					// update the counter.
					if (!AppConfig.bookOpen) {
						AppConfig.bookOpen = !AppConfig.bookOpen;
						if (!AppConfig.updating) {
							AppConfig.orientationMode++;
							AppConfig.updating = AppConfig.updating ? false : true;
							((MainActivity) context).startLoading(context,
									BookGridAdapter.this);
						}
					}

					if (progressDialog.isShowing())
						progressDialog.dismiss();
				} else {
					if (progressDialog.isShowing())
						progressDialog.dismiss();

					// On rejection the id leaves searchHistory so the book can be requested again,
					// and the limit message is shown.
					AppConfig.searchHistory.remove(book.getPhone());
					LektzUtils.showMessageDialog(context,
							context.getResources().getString(
									R.string.limit_exceed));
				}

			} catch (Exception e) {
				// No readable reply: the dialog goes and the book may be tapped again.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				AppConfig.searchHistory.remove(book.getPhone());
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute () {
			// Skipped if another task already showed the shared dialog.
			if (!progressDialog.isShowing())
				progressDialog.show();
		}
	}

}
