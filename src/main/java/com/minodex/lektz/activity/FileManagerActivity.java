/*
 * Lets the user browse storage folders, tick EPUB and PDF files, and import them into the local
 * book table. browseDirectory appends folder and matching-file rows to contentList and rebinds the
 * list. ItemClickListener either opens a folder or toggles a file in paths. The upload button
 * saves the current folder as a preference and starts BookLoadTask, which walks paths in the
 * background. For each new EPUB, the task calls extractBook, which fills the shared fields
 * bookTitle, bookAuthor, bookExtractedPath and bookThumbnailPath that the task reads right
 * afterwards to build the row. Progress text reaches the dialog through messageHandler, using
 * counter.
 */
package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.adapter.FileListAdapter;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.epub.parse.BookMetadata;
import app.epub.parse.BookPaths;
import app.epub.parse.CachePathBuilder;
import app.epub.parse.OpfMetadata;
import app.epub.parse.ViewHolder;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.ZipExtractor;
import app.model.ReaderPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This activity facilitates side-loading of books from storage
 */

@SuppressLint("DefaultLocale")
public class FileManagerActivity extends Activity {

	private ListView fileListView;
	private Button backButton;
	/**
	 * Root of external storage. It is the default starting folder, and pressing the back button
	 * while in it closes the activity instead of going up.
	 */
	public static final String externalRoot = Environment
			.getExternalStorageDirectory().toString();

	private ProgressDialog pd;
	private Button uploadButton;
	/**
	 * Full paths of ticked files in tick order. The click handler checks contains before adding,
	 * so a path appears at most once. The list is cleared after loading.
	 */
	private ArrayList<String> paths;

	/**
	 * Folder (or, when restored from a preference, file) currently shown. It is also the value
	 * saved as "file_explorer_path" on upload.
	 */
	private String path;
	private File currentDir;
	private File[] files;

	/**
	 * Read from the "arabic" preference. It decides whether the count comes before or after the
	 * label in the progress text.
	 */
	private boolean arabicMode;
	/**
	 * Rows backing the adapter. browseDirectory only appends, so every caller except onCreate
	 * clears it first.
	 */
	private ArrayList<ReaderPreferences> contentList;
	private FileListAdapter file_adapter;
	private String selectedExtension;
	private BookDatabaseHelper bookDatabaseHelper;
	/**
	 * Written by extractBook and read by doInBackground immediately after each call. They hold the
	 * values of the last book that was actually extracted.
	 */
	private String bookAuthor, bookTitle, bookExtractedPath, bookThumbnailPath;
	/**
	 * Count of single-file paths handled so far, shown as counter/paths.size(). It is never reset
	 * while the activity lives.
	 */
	private int counter = 0;
	/**
	 * Set false by the dialog's cancel button. doInBackground then clears paths, which ends its
	 * loop.
	 */
	private boolean keeploading = true;
    /**
     * Picks the toast text. It is set when a matching file is met, including files skipped because
     * they are already in the library.
     */
    private boolean anyBooksAdded = false;

	// Handler for messages from BookLoadTask to update the progress dialog text
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@SuppressLint("DefaultLocale")
		@Override
		public boolean handleMessage(Message msg) {
			// Only what 0 changes the text. For example, with counter 2 and 5 paths, Arabic mode
			// shows "2/5   " plus the label; otherwise it shows the label followed by "2/5".
			if (msg.what == 0) {

				if (arabicMode) {
					pd.setMessage(counter + "/" + paths.size() + "   "
							+ getResources().getString(R.string.loadingbooktolibrary));
				} else {
					pd.setMessage(getResources().getString(R.string.loadingbooktolibrary) + counter
							+ "/" + paths.size());
				}

			}
			// Returning false leaves the message marked unhandled, so Handler also runs its own
			// empty handleMessage.
			return false;
		}
	});

	// To add the File items to the list(contentList)
	private void addFileItem(String filePath, String fileName, String fileExtn) {
		// Type is "folder", "epub" or "pdf", as passed by browseDirectory.
		ReaderPreferences item = new ReaderPreferences();
		item.setPath(filePath);
		item.setName(fileName);
		item.setType(fileExtn);

		contentList.add(item);
	}

	/**
	 * Lets anonymous and inner classes reach the activity instance by a short call.
	 */
	private FileManagerActivity getActivity() {
		return this;
	}
    /**
     * Reused by each pass of browseDirectory's file loop.
     */
    private String fileExtension ;
	/**
	 * Always records dirPath in path. Only for a folder does it list, sort and append rows, then
	 * build a fresh adapter over contentList. For a file nothing else happens.
	 */
	private void browseDirectory(String dirPath) {
        // True when a saved preference path points at a file rather than a folder.
        boolean openBook = new File(dirPath).isFile();
		path = dirPath;
		if(!openBook) {
			currentDir = new File(path);
			files = currentDir.listFiles();
			if (files == null) // a folder that cannot be listed shows as empty
				files = new File[0];
			// Folders come first, then files, each group ordered by lower-cased name. For example,
			// folder "Books", "a.pdf" and "B.epub" sort as Books, a.pdf, B.epub.
			Comparator<? super File> filecomparator = new Comparator<File>() {
				public int compare(File file1, File file2) {
					if (file1.isDirectory()) {
						// Directory before file
						if (file2.isDirectory()) {
							// Compare two directory names
							return file1.getName().toLowerCase()
									.compareTo(file2.getName().toLowerCase());
						} else {
							// Directory before file
							return -1;
						}
					} else {
						if (file2.isDirectory()) {
							// File after directory
							return 1;
						} else {
							// Compare two file names
							return file1.getName().toLowerCase()
									.compareTo(file2.getName().toLowerCase());
						}
					}
				}
			};
			// Sorting happens before filtering, so the appended rows keep this order.
			Arrays.sort(files, filecomparator);
			for (File file : files) {
				if (file.isDirectory()) {
					// Folders whose name starts with a dot are left out.
					if (!file.getName().startsWith(".")) { // don't show .<system>
															// files
						addFileItem(file.getPath(), file.getName(), "folder");
					}
				} else {
					// Takes the text after the last dot: "x.tar.epub" gives "epub", and "README"
					// gives "README" because lastIndexOf returns -1. The match below is
					// case-sensitive, so "BOOK.EPUB" is not listed.
					fileExtension = file.getName().substring(
							file.getName().lastIndexOf(".") + 1);
					if (fileExtension.equals("epub") || fileExtension.equals("pdf")) {
						addFileItem(file.getPath(), file.getName(), fileExtension);
					}
				}
			}

			// Re-reads the preference on each browse.
			arabicMode = LektzUtils.getPrefBoolean(getActivity(), "arabic", false);
			// A new adapter over the same contentList is set on every browse.
			file_adapter = new FileListAdapter(getActivity(), contentList,
					R.layout.view_file_row);
			fileListView.setItemsCanFocus(false);
			// Multiple choice lets several rows show as checked at once.
			fileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			fileListView.setAdapter(file_adapter);
		}
	}

    /**
     * Sets the global AppConfig.utils from the OPF file at OPF_path. Any meta with property
     * rendition:layout or rendition:spread gives FIXEDLAYOUT_SVG. Failing that, one XHTML manifest
     * page is parsed, and a meta named viewport gives FIXEDLAYOUT_HTML. Any exception is printed
     * and leaves utils as it was. Only bindViews sets it back to NORMAL_BOOK.
     */
    private void detectFixedLayout(String OPF_path) {
        try {
            // Manifest hrefs are relative to the folder holding the OPF.
            String OPF_parent = new File(OPF_path).getParent();
            DocumentBuilderFactory docbuilderfactory = DocumentBuilderFactory.newInstance();

            DocumentBuilder docbuilder = docbuilderfactory.newDocumentBuilder();
            // URL-escaped spaces in the path are turned back into real spaces before the file is
            // opened.
            File file = new File(OPF_path.replace("%20", " "));
            Document doc = docbuilder.parse(file);
            doc.getDocumentElement().normalize();
            NodeList list = doc.getElementsByTagName("meta");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                String layout = element.getAttribute("property");

                if (layout.equalsIgnoreCase("rendition:layout")
                        || layout.equalsIgnoreCase("rendition:spread")) {
                    AppConfig.utils = AppConfig.BookType.FIXEDLAYOUT_SVG;
                }

            }
            // The page check runs only when no rendition meta was found.
            if (AppConfig.utils == AppConfig.BookType.NORMAL_BOOK) {
                NodeList documentNode = doc.getElementsByTagName("item");
                // Ends as the href of the last XHTML item in manifest order, or "" if there is
                // none.
                String pagePath = "";
                for (int i = 0; i < documentNode.getLength(); i++) {
                    Element element = (Element) documentNode.item(i);
                    if (element.getAttribute("media-type").equalsIgnoreCase(
                            "application/xhtml+xml"))
                        pagePath = element.getAttribute("href");
                    if (!pagePath.contains("")) {
                        break;
                    }
                }
                // Example: OPF /c/OEBPS/content.opf with href text/p1.xhtml resolves to
                // /c/OEBPS/text/p1.xhtml. With an empty href it names the folder itself, parsing
                // throws, and the catch leaves the type unchanged.
                File pageFile = new File((OPF_parent + File.separator + pagePath)
                        .replace("%20", " "));
                Document pageDoc = docbuilder.parse(
                        pageFile);
                pageDoc.getDocumentElement().normalize();
                NodeList pageMetaList = pageDoc.getElementsByTagName("meta");
                for (int i = 0; i < pageMetaList.getLength(); i++) {
                    Element element = (Element) pageMetaList.item(i);
                    String viewPort = element.getAttribute("name");

                    if (viewPort.equalsIgnoreCase("viewport")) {
                        AppConfig.utils = AppConfig.BookType.FIXEDLAYOUT_HTML;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// To initialize the required instances of the activity
	private void initState() {
		// Opens the helper for database "AELLektz" at version 3. The database is only opened later
		// in doInBackground.
		bookDatabaseHelper = new BookDatabaseHelper(this, "AELLektz", null, 3);
		arabicMode = LektzUtils.getPrefBoolean(getActivity(), "arabic", false);
		contentList = new ArrayList<ReaderPreferences>();
		paths = new ArrayList<String>();

	}

	private void bindViews() {
		// Resets the global media flags and book type before any book is processed.
		AppConfig.hasVideo = false;
		AppConfig.hasAudio = false;
		AppConfig.utils = AppConfig.BookType.NORMAL_BOOK;

		fileListView = (ListView) findViewById(R.id.lvFMFileList);
		fileListView.setOnItemClickListener(new ItemClickListener());
		backButton = (Button) findViewById(R.id.bFMBack);
		uploadButton = (Button) findViewById(R.id.bFMUpload);

	}

	public class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ReaderPreferences item = file_adapter.getItem(position);
			// currentDir is overwritten here, but the back button rebuilds it from path, so this
			// does not affect navigation.
			currentDir = new File(item.getPath());
			file_adapter.setNotifyOnChange(true);
			if (currentDir.isDirectory()) {
				// An unreadable folder only raises an alert, and the listing stays as it was.
				if (currentDir.canRead()) {
					// Cleared because browseDirectory appends.
					contentList.clear();
					browseDirectory(item.getPath());
				} else {
					new AlertDialog.Builder(getActivity())
							.setIcon(R.drawable.app_icon)
							.setTitle(
									"[" + currentDir.getName() + "] "
											+ getResources().getString(R.string.foldercannotread))
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			} else {
				// Don't proceed further if file extension is other than "epub" or "pdf".
				selectedExtension = item.getPath();
				// The check is case-sensitive. With no dot in the path, the whole path is compared
				// and rejected.
				selectedExtension = selectedExtension.substring(selectedExtension.lastIndexOf(".") + 1);
				if(!selectedExtension.equals("epub") && !selectedExtension.equals("pdf"))
					return;
				// Refresh contents
				item.toggleChecked();
				// The row's checkbox is reached through the ViewHolder stored as the view's tag
				// and set to mirror the item's toggled state.
				ViewHolder oListRow = (ViewHolder) view.getTag();
				oListRow.getCheckBox().setChecked(item.isChecked());
				// Keeps paths in step with the checkbox: added once when ticked, removed when
				// unticked.
				if (oListRow.getCheckBox().isChecked()) {
					if (paths.contains(item.getPath())) {
					} else {
						paths.add(item.getPath());
					}
				} else {
					if (paths.contains(item.getPath())) {
						paths.remove(item.getPath());
					} else {
					}
				}
			}
		}
	}

	/**
	 * Unzips the EPUB into a cache folder named by CachePathBuilder from the file name. It then
	 * locates the OPF through META-INF/container.xml and stores the title, author, folder and
	 * cover path in the shared fields. Any failure is rethrown as RuntimeException.
	 */
	public void extractBook(String extractPath , String book_id) {
		String fileName = new File(extractPath).getName();
		CachePathBuilder cachePathBuilder = new CachePathBuilder(getActivity(), fileName);
		String parentPath = cachePathBuilder.getPath();
		File destFolder = new File(parentPath);
		try {
			FileInputStream fis = new FileInputStream(extractPath);
			// If the cache folder already exists, nothing is extracted and the shared fields are
			// not updated.
			if (!destFolder.exists()) {
				new ZipExtractor(fis,
						destFolder.toString());
				String cacheUrl = destFolder.toString();
				String container = destFolder + "/META-INF/container.xml";
                String OPFurl;
				// Backslashes become forward slashes so the paths work as file paths.
				OPFurl = new BookPaths(cacheUrl, container).getFullPath()
						.replace("\\", "/");
				BookMetadata metaDataExtractor = new BookMetadata(OPFurl);
				new OpfMetadata(OPFurl);
                // An empty author becomes "Unknown Author". An empty title falls back to the file
                // name minus ".epub", so "my.book.epub" gives "my.book".
                bookAuthor = metaDataExtractor.getAuthor().length() == 0 ? "Unknown Author"
                        : metaDataExtractor.getAuthor();
                bookTitle = metaDataExtractor.getTitle().length() == 0 ? new File(extractPath)
                        .getName().replace(".epub", "") : metaDataExtractor.getTitle();
                bookExtractedPath = destFolder.getPath();
                bookThumbnailPath = metaDataExtractor.getCoverPath().replace("\\", "/");
                // Runs last. It changes only AppConfig.utils, not the fields read by the caller.
                detectFixedLayout(OPFurl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The caller adds no row for a book whose details could not be read.
			throw new RuntimeException(e);
		}
	}

	public void setListeners() {
		// To handle back button functionality
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// At externalRoot the activity closes. Otherwise it moves to the parent folder:
				// /storage/x/Books goes to /storage/x, and "/" stays "/" because its parent is
				// null.
				currentDir = new File(path);
				if (currentDir.getAbsolutePath().equals(externalRoot)) {
					finish();
				} else {
					contentList.clear();
					browseDirectory("/".equalsIgnoreCase(path) ? "/" : currentDir.getParent());
				}
			}
		});

		/*
		 * Collects the selected files for upload and upload them by
		 * BookLoadTask() method
		 */
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// "side" is set true on every press, even when nothing is selected.
				LektzUtils.setPrefBoolean(getActivity(), "side", true);
				if (paths.size() > 0) {
					// A file path is stored as its folder: "/a/b/c.epub" is saved as "/a/b".
					if(new File(path).isFile()) {
						LektzUtils.setPrefString(getActivity(), "file_explorer_path",
								path.substring(0, path.lastIndexOf("/")));
					} else {
						LektzUtils.setPrefString(getActivity(), "file_explorer_path", path);
					}
					LektzUtils.logString("F - 1");
                    // The task reads the shared paths list, not the list passed here.
                    new BookLoadTask(contentList).execute();
				} else {

					// An empty selection only shows an alert, and no task starts.
					new AlertDialog.Builder(getActivity())
							.setTitle(getResources().getString(R.string.alert))
							.setMessage(getResources().getString(R.string.atleastonebook))
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
				}
			}

		});
	}

	// back function of the activity to go to the previous Activity
	@Override
	public void onBackPressed() {
		// The back key closes the activity directly instead of moving up a folder.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);
		String defaultPath = externalRoot;
		initState();
		bindViews();
		String lastBrowsedPath = LektzUtils.getPrefString(getActivity(), "file_explorer_path", "");
		// Falls back to externalRoot when the saved path is empty or no longer exists.
		defaultPath = (lastBrowsedPath.length() <= 0 || !new File(lastBrowsedPath).exists()) ? defaultPath : lastBrowsedPath;
		// contentList is still empty here, so no clear is needed.
		browseDirectory(defaultPath);
		setListeners();
	}

	/*
	 * Extract the selected books in background and read the book details
	 * (unique book id, bookname, author, title & thumbnail path) from the
	 * extracted folder to update the local cache
	 */
	class BookLoadTask extends AsyncTask<String, Void, Void> {

		/**
		 * Resets anyBooksAdded so the toast reflects only this run.
		 */
		public BookLoadTask(ArrayList<ReaderPreferences> contentList) {
            anyBooksAdded = false;
		}

		/*
		 * To dismiss progressdialog
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Guarded because pd may already be gone.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// "load_flag" is false while the task runs and true once it ends.
			LektzUtils.setPrefBoolean(getActivity(), "load_flag", true);
			paths.clear();          // Clearing stored paths for next selection.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast.makeText(getActivity(), anyBooksAdded?getResources().getString(R.string.booksAdded):getResources().getString(R.string.noBooksFound) , Toast.LENGTH_SHORT).show();
			// The activity closes after every run, including a cancelled one.
			finish();
		}

		/*
		 * Shows the load progress dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// The dialog cannot be dismissed by back or outside taps. Its Cancel button is the
				// only way to stop loading.
				pd = ProgressDialog.show(getActivity(), "", getResources()
						.getString(R.string.loadingbooktolibrary));
				pd.setCancelable(false);
				pd.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// The current book finishes. keeploading is checked only at the top of
							// the next iteration.
							public void onClick(DialogInterface dialog, int which) {
								messageHandler.sendEmptyMessage(1);
								keeploading = false;
								LektzUtils.logString("F - 4");
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
			LektzUtils.setPrefBoolean(getActivity(), "load_flag", false);
		}

		@Override
		protected Void doInBackground(String... params) {
			/*
			 * To add the files to the local cache (unique book id, bookname,
			 * author, title & thumbnail path) and to display the details in the
			 * library view
			 */
			BookDatabase bookDB;
			String extension = "";
			int bookCount = 0;
			ContentValues values;
			SQLiteDatabase database;
			// paths.size() is re-read each pass, so clearing the list on cancel ends the loop.
			for (int i = 0; i < paths.size(); i++) {
				if (!keeploading) {
					paths.clear();
				} else {
					// A writable database is taken for each path. bookDB supplies existing file
					// names and the next sideload number.
					database = bookDatabaseHelper.getWritableDatabase();
					bookDB = new BookDatabase();
					// For a folder, only its direct children are examined, not its subfolders.
					if (new File(paths.get(i)).isDirectory()) {
						try {
							File[] directories = new File(paths.get(i))
									.listFiles();
							for (int j = 0; j < directories.length; j++) {
								// Re-fetched for each child, so a book inserted for an earlier
								// child counts as existing.
								ArrayList<String> sideloadFileNames = bookDB
										.getSideloadFileNames(getActivity());
								extension = directories[j]
										.getPath()
										.substring(
												directories[j].getPath()
														.lastIndexOf(".") + 1,
												directories[j].getPath()
														.length());

								// Duplicates are detected by file name only, so the same name in
								// two folders is added once.
								if ("epub".equalsIgnoreCase(extension)) {
                                    anyBooksAdded = true;
									if (!sideloadFileNames
											.contains(directories[j].getName())) {
										try {
                                            // The number is taken before extraction. For example,
                                            // 7 yields the book_id "sideload_7".
                                            bookCount = bookDB.getNextSideloadNumber(getActivity());
                                            LektzUtils.logString("Book COunt : "+bookCount);
                                            // If extraction throws, the catch below skips the
                                            // insert, so that file gets no row.
                                            extractBook(paths.get(i) + "/" + directories[j].getName(), "sideload_" + bookCount);
                                            values = new ContentValues();
                                            values.put("book_id", "sideload_" + bookCount);
                                            values.put("book_name", bookTitle);
                                            values.put("book_path", paths.get(i) + "/" + directories[j].getName());
                                            values.put("book_author", bookAuthor);
                                            values.put("book_thumbnail_path", bookThumbnailPath);
                                            values.put("book_info", "");
                                            values.put("book_type", extension);
                                            values.put("extracted_path", bookExtractedPath);
											database.insert("downloadedbook", null, values);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
                                }
								else if ("pdf".equalsIgnoreCase(extension)){
                                    anyBooksAdded = true;
                                    // "drm" is set false whenever a PDF is found in a folder.
                                    LektzUtils.setPrefBoolean(getActivity(), "drm", false);
                                    if (!sideloadFileNames
                                            .contains(directories[j].getName())) {
                                        values = new ContentValues();
                                        values.put("book_id", "sideload_"
                                                + bookDB.getNextSideloadNumber(getActivity()));
                                        values.put("book_name",
                                                directories[j].getName());
                                        values.put("book_path", paths.get(i)
                                                + "/" + directories[j].getName());
                                        values.put("book_author", "");
                                        values.put("book_thumbnail_path", "");
                                        values.put("book_info", "");
                                        values.put("book_type", extension);
                                        values.put("extracted_path",
                                                paths.get(i) + "/"
                                                        + directories[j].getName());
                                        try {
                                            database.insert("downloadedbook", null, values);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					/*
					 * This is not a directory. so this is a file
					 */
					else {
						// Single-file branch: each path is treated as one book file.
						ArrayList<String> sideloadFileNames = bookDB
								.getSideloadFileNames(getActivity());
						extension = paths
								.get(i)
								.substring(paths.get(i).lastIndexOf(".") + 1,
										paths.get(i).length());
						// Text after the last "/": "/sdcard/Books/a.epub" gives "a.epub", which is
						// then matched against stored names.
						String fileName = paths.get(i).substring(paths.get(i).lastIndexOf("/") + 1,paths.get(i).length());
                        if ("epub".equalsIgnoreCase(extension)) {
                            try {
                                if (!sideloadFileNames.contains(fileName)) {
                                    values = new ContentValues();
                                    bookCount = bookDB.getNextSideloadNumber(getActivity());
                                    // Extraction must come first, because the shared fields read
                                    // below are set by it.
                                    extractBook(paths.get(i), "sideload_" + bookCount);
                                    values.put("book_id", "sideload_" + bookCount);
                                    values.put("book_name", bookTitle);
                                    values.put("book_path", paths.get(i));
                                    values.put("book_author", bookAuthor);
                                    values.put("book_thumbnail_path", bookThumbnailPath);
                                    values.put("book_info", "");
                                    values.put("book_type", extension);
                                    values.put("extracted_path", bookExtractedPath);
                                    database.insert("downloadedbook", null, values);
                                    database.close();
                                }
                                anyBooksAdded = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
						else if ("pdf".equalsIgnoreCase(extension)){
							try{
                                anyBooksAdded = true;
                                if (!sideloadFileNames.contains(fileName)) {
                                    values = new ContentValues();
                                    bookCount = bookDB.getNextSideloadNumber(getActivity());
                                    values.put("book_id", "sideload_" + bookCount);
                                    values.put("book_name", fileName);
                                    values.put("book_path", paths.get(i));
                                    values.put("book_author", "");
                                    values.put("book_thumbnail_path", "");
                                    values.put("book_info", "");
                                    values.put("book_type", extension);
                                    values.put("extracted_path", paths.get(i));
                                    database.insert("downloadedbook", null, values);
                                    database.close();
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

						}
						// Progress and counter advance only for single-file paths, not for folder
						// paths.
						messageHandler.sendEmptyMessage(0);

						counter++;
					}
					database.close();
				}
			}
			return null;
		}

	}

	/**
	 * Returns the live list the task works on, not a copy.
	 */
	public ArrayList<String> getSelectedPaths() {
		return paths;
	}
}
