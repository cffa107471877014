/*
 * Runs at launch, or when the app is asked to open a file. When online, it starts a book-list
 * fetch at once. After a five-second delay it copies a legacy .lektz_root folder into the app's
 * external data directory if that copy is not there yet, then routes by the intent's data. Without
 * data it opens the store when connected and the library otherwise. An epub or pdf file is
 * registered as a sideload row in downloadedbook and handed to importBook. The epub is then opened
 * through BookOpenTask and the pdf in LocalPDFReader, both reading the shared bookInfo field that
 * ImportBookTask fills.
 */
package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.epub.parse.BookMetadata;
import app.epub.parse.BookPaths;
import app.epub.parse.CachePathBuilder;
import app.helper.LektzUtils;
import app.helper.ZipExtractor;
import app.model.ReaderPreferences;
import app.model.UserProfile;
import app.reader.task.BookListFetchTask;
import app.reader.task.BookOpenTask;

import com.minodex.lektz.library.MyLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SplashActivity extends Activity {

    private BookDatabaseHelper dbHelper;
    private UserProfile bookInfo;
    private ArrayList<ReaderPreferences> books;
    private static String filePath;

    /**
     * Copies a single file, or a whole tree, from srcDir to dest, creating missing directories on
     * the way and copying file bytes in 1 KB chunks. A directory that cannot be created stops the
     * copy with an IOException.
     */
    public void copyRecursively(File srcDir, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        if (srcDir.isDirectory()) {
            if (!dest.exists()) {
                if (!dest.mkdirs()) {
                    throw new IOException("Cannot create dir " + dest.getAbsolutePath());
                }
            }
            String[] children = srcDir.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursively(new File(srcDir, children[i]), new File(dest, children[i]));
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null) {
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }
            in = new FileInputStream(srcDir);
            out = new FileOutputStream(dest);

            int len;
            byte[] buf = new byte[1024];
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Unpacks the book into a cache directory derived from the file name, then records the
     * extracted and cover paths on the book's row. If that directory already exists, nothing is
     * extracted or updated, so a later import of the same file name reuses the first extraction.
     */
    public void importBook(String bookPath, String bookID) {
        File bookCacheFile = new File(bookPath);
        CachePathBuilder pathBuilder = new CachePathBuilder(this, bookCacheFile.getName());
        File cacheDir = new File(pathBuilder.getPath());
        try {
            FileInputStream fin = new FileInputStream(bookPath);
            if (!cacheDir.exists()) {
                new ZipExtractor(fin, cacheDir.toString());
                // META-INF/container.xml is the EPUB file that names the package document. Its
                // path, with backslashes turned into slashes, is what BookMetadata reads for the
                // cover path stored below.
                BookPaths bookPaths = new BookPaths(cacheDir.toString(), cacheDir + "/META-INF/container.xml");
                String fullPath = bookPaths.getFullPath().replace("\\", "/");
                BookMetadata bookMetaData = new BookMetadata(fullPath);
                BookDatabase db = new BookDatabase();
                db.updateExtractedPath(this, cacheDir.getPath(), bookID);
                db.updateThumbnailPath(this, bookMetaData.getCoverPath().replace("\\", "/"), bookID);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the opened file as a file-manager row, with the path set as the row's name and the file
     * name as its path, the reverse of the file manager's own rows.
     */
    public void addBookEntry(String book_path, String fileName, String type) {
        ReaderPreferences book = new ReaderPreferences();
        book = new ReaderPreferences();
        book.setName(book_path);
        book.setPath(fileName);
        book.setType(type);
        books.add(book);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashxml);

        LektzUtils.loadFontList();
        books = new ArrayList<>();
        dbHelper = new BookDatabaseHelper(SplashActivity.this, "AELLektz", null, 3);

        // The copy and all the routing run on the main thread when this fires, five seconds after
        // onCreate.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    File src = new File(Environment.getExternalStorageDirectory().toString() + "/.lektz_root/");
                    File dest = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/minodex.UniversitasTerbuka/.lektz_root/");
                    // The copy runs only while the destination is absent, so once it exists this
                    // step is skipped on every later launch.
                    if (src.exists() && (!dest.exists())) {
                        copyRecursively(src, dest);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (getIntent().getData() != null) {
                    // A lektz link returns here without finishing, so the splash screen stays
                    // open.
                    if ("lektz".equalsIgnoreCase(getIntent().getData().getScheme())) {
                        return;
                    } else {
                        filePath = getIntent().getData().getPath();
                        String type = getIntent().getType();
                        File f = new File(filePath);
                        String fileName = f.getName();
                        // The type is the text after the last dot: Notes.EPUB gives EPUB, which is
                        // matched below ignoring case. A name with no dot gives the whole name,
                        // which reaches the final branch and returns.
                        String filetype = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

                        System.out.println(" from splash testpath== " + filePath + " type== " + type + " fileName== " + fileName
                                + " filetype== " + filetype);
                        BookDatabase db = new BookDatabase();
                        ArrayList<String> bookList = db.getSideloadFileNames(SplashActivity.this);
                        System.out.println("bookList==" + bookList);
                        LektzUtils.setPrefBoolean(SplashActivity.this, "load_flag", false);
                        if (filetype.equalsIgnoreCase("epub")) {
                            addBookEntry(filePath, fileName, "epub");
                            // The epub branch returns without finishing, because ImportBookTask
                            // opens the book from onPostExecute once its row exists.
                            new ImportBookTask(filePath).execute();
                            return;
                        } else if (filetype.equalsIgnoreCase("pdf")) {
                            addBookEntry(filePath, fileName, "pdf");
                            // Calling doInBackground directly runs the import on this thread and
                            // skips onPreExecute and onPostExecute. As a result, bookInfo already
                            // holds the book id when the reader intent is built.
                            new ImportBookTask(filePath).doInBackground();
                            Uri uri = Uri.parse(filePath);
                            Intent lectern = new Intent(SplashActivity.this, LocalPDFReader.class);
                            lectern.setAction(Intent.ACTION_VIEW);
                            lectern.putExtra("bookid", bookInfo.getPhone());
                            lectern.putExtra("bookname", fileName);
                            lectern.putExtra("localBook", true);
                            lectern.putExtra("localPath", uri.getPath());
                            lectern.setData(uri);
                            SplashActivity.this.startActivity(lectern);
                        } else {
                            return;
                        }
                    }
                } else {
                    Intent intent;
                    if (LektzUtils.isNetworkConnected(SplashActivity.this))
                        intent = new Intent(SplashActivity.this, StoreActivity.class);
                    else
                        intent = new Intent(SplashActivity.this, MyLibrary.class);// started app from launcher
                    SplashActivity.this.startActivity(intent);
                }
                SplashActivity.this.finish();
            }
        }, 5000L);

        // The fetch starts independently of the delayed routing, so it may still be running when
        // the splash screen finishes.
        if (new NetworkState(this).isOnline()){
            new BookListFetchTask(this).execute();
        }
    }

    /**
     * Registers one sideloaded file in downloadedbook and records its id, name, path and type in
     * the outer bookInfo. The constructor replaces bookInfo with a fresh UserProfile.
     */
    public class ImportBookTask extends AsyncTask<String, Void, Void> {
        String bookPath;

        public ImportBookTask(String bookPath) {
            this.bookPath = bookPath;
            bookInfo = new UserProfile();
        }

        /**
         * Epub and pdf follow the same steps. A file name already in the sideload list reuses that
         * row's id, path and type; a new name gets a new row and is passed to importBook. Any
         * other type sets nothing.
         */
        protected Void doInBackground(String... params) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            BookDatabase bookDb = new BookDatabase();
            ArrayList<String> bookList = bookDb.getSideloadFileNames(SplashActivity.this);
            String filetype = this.bookPath.substring(this.bookPath.lastIndexOf(".") + 1,
                    this.bookPath.length());
            // fileName is the text after the last slash, which is the value that the sideload list
            // and the book_name lookup compare against.
            String fileName = this.bookPath.substring(this.bookPath.lastIndexOf("/") + 1,
                    this.bookPath.length());
            String type = filetype;
            if ("epub".equalsIgnoreCase(filetype)) {
                try {

                    if (bookList.contains(fileName)) {
                        try {
                            // Matching is by file name only, so a file with the same name opened
                            // from another folder reuses the existing row and its stored path.
                            Cursor cur = db.rawQuery("SELECT * FROM downloadedbook WHERE book_name = ?", new String[]{fileName});
                            cur.moveToFirst();
                            // The bookInfo setters are used as they stand: setPhone takes the book
                            // id, setEmail the file name, setSessionToken the path and setLocale
                            // the type.
                            bookInfo.setPhone(cur.getString(cur.getColumnIndex("book_id")));
                            bookInfo.setEmail(fileName);
                            bookInfo.setSessionToken(cur.getString(cur.getColumnIndex("book_path")));
                            bookInfo.setLocale(cur.getString(cur.getColumnIndex("book_type")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        ContentValues values = new ContentValues();
                        // The new id is "sideload_" plus one above the highest number in use;
                        // for example, entries 0, 1 and 2 give "sideload_3".
                        int id = bookDb.getNextSideloadNumber(SplashActivity.this);
                        values.put("book_id", "sideload_" + id);
                        bookInfo.setPhone("sideload_" + id);
                        values.put("book_name", fileName);
                        bookInfo.setEmail(fileName);
                        values.put("book_path", this.bookPath);
                        bookInfo.setSessionToken(bookPath);
                        values.put("book_author", "");
                        bookInfo.setLocale(type);
                        values.put("book_thumbnail_path", "");
                        values.put("book_info", "");
                        values.put("book_type", type);
                        db.insert("downloadedbook", null, values);
                        db.close();
                        // importBook runs after the insert because it updates this new row's
                        // extracted and thumbnail paths by its id.
                        importBook(this.bookPath, "sideload_" + id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if ("pdf".equalsIgnoreCase(filetype)) {
                    try {
                        if (bookList.contains(fileName)) {
                            try {
                                Cursor cur = db.rawQuery("SELECT * FROM downloadedbook WHERE book_name = ?", new String[]{fileName});
                                cur.moveToFirst();
                                bookInfo.setPhone(cur.getString(cur.getColumnIndex("book_id")));
                                bookInfo.setEmail(fileName);
                                bookInfo.setSessionToken(cur.getString(cur.getColumnIndex("book_path")));
                                bookInfo.setLocale(cur.getString(cur.getColumnIndex("book_type")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            ContentValues values = new ContentValues();
                            int id = bookDb.getNextSideloadNumber(SplashActivity.this);
                            values.put("book_id", "sideload_" + id);
                            bookInfo.setPhone("sideload_" + id);
                            values.put("book_name", fileName);
                            bookInfo.setEmail(fileName);
                            values.put("book_path", this.bookPath);
                            bookInfo.setSessionToken(bookPath);
                            values.put("book_author", "");
                            values.put("book_thumbnail_path", "");
                            values.put("book_info", "");
                            values.put("book_type", type);
                            bookInfo.setLocale(type);
                            db.insert("downloadedbook", null, values);
                            db.close();
                            importBook(this.bookPath, "sideload_" + id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            db.close();
            return null;
        }

        /**
         * Only an epub is opened here. A pdf is opened by the delayed runnable after its in-line
         * import.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (bookInfo.getLocale().equalsIgnoreCase("epub")) {
                new BookOpenTask(SplashActivity.this, bookInfo).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // load_flag is set to false here as well as in the delayed runnable before the task is
            // created.
            LektzUtils.setPrefBoolean(SplashActivity.this, "load_flag", false);
        }
    }
}
