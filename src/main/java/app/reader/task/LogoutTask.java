/*
 * Logs the user out in the background. It cancels a running book download and, if asked, wipes the
 * user's files, notes and downloads. It then clears in-memory app state and resets the stored user
 * id to 0. doInBackground fixes the order: cancel, load cloud books into items, delete, clear the
 * cache, reset the id. A progress dialog, worded differently when a download is running, covers
 * the work, and afterwards the activity closes and the library opens.
 */
package app.reader.task;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.db.BookDatabase;
import app.model.UserProfile;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.InfoFileStore;

import com.minodex.lektz.library.CloudLibraryFragment;
import com.minodex.lektz.library.MyLibrary;

import java.io.File;
import java.util.ArrayList;

/**
 * Async Task class to work in background
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Filled by getCloudBooks in doInBackground; deleteUserData casts each entry to UserProfile,
     * so any other type would throw ClassCastException.
     */
    public ArrayList<Object> items;
    /**
     * Read once when the task is constructed; a download started later is not seen.
     */
    private BookDownloadTask runningTask = CloudLibraryFragment.loadTask;
    private ProgressDialog progressDialog;
    /**
     * When false, files and database rows are kept, and only memory state and the user id are
     * reset.
     */
    public boolean clearData;
    /**
     * Becomes true only when a running download was asked to cancel.
     */
    public boolean cancelled = false;

    public LogoutTask(Context context, boolean clearData) {
        this.context = context;
        this.clearData = clearData;
        // Replaced by ProgressDialog.show in onPreExecute; this instance only keeps the field
        // non-null until then.
        progressDialog = new ProgressDialog(context);
        items = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A running download is cancelled first; its onCancelled removes the unfinished book.
        cancelRunningTask();
        // Cloud books are loaded before any deletion because deleteUserData walks this list.
        BookDatabase.getCloudBooks(context, items);
        Log.i("tag", "msg" + items);
        if (clearData) {
            deleteUserData();
        }
        clearMemoryCache();
        // Reset last because deleteUserData reads UserId to choose the user row to delete.
        LektzUtils.setPrefInt(context, "UserId", 0);
        return null;
    }

    /**
     * cancel the running
     * task
     */
    public void cancelRunningTask() {
        Log.i("Logout", "E1: ");
        // Only a task in the RUNNING state is cancelled; pending or finished ones are left alone,
        // and cancel(true) also interrupts its thread.
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.i("Logout", "E2: ");
            runningTask.cancel(true);
            cancelled = true;
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        finishAndOpenLibrary();
    }

    /**
     * finish the activity
     * and open the library
     */
    public void finishAndOpenLibrary() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ((Activity) context).finish();
        LektzUtils.startActivitySafely(context, MyLibrary.class);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Uses the same test as cancelRunningTask to pick the message before the cancel happens in
        // the background.
        if (runningTask == null || runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.logout));

        } else {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.logoutCancelLektz));

        }
        progressDialog.show();
    }

    /**
     * clear the memory cache
     */
    private void clearMemoryCache() {
        // Static shared state, reset so the next session starts with an empty list and default
        // flags.
        AppConfig.itemList.clear();
        AppConfig.bookOpen = false;
        AppConfig.updating = false;
        AppConfig.orientationMode = 0;
    }

    /**
     * delete the user data
     * in permanently
     */
    private void deleteUserData() {
        LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(context) + AppConfig.fileFolder));
        LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(context) + AppConfig.filesDir));
        LektzUtils.deleteRecursively(new File(LektzUtils.getUserDataPath(context) + AppConfig.thumbnailFolder));
        BookDatabase database = new BookDatabase();
        for (int i = 0; i < items.size(); i++) {
            // Each entry's notes and downloaded book are removed using the values from getPhone
            // and getEmail.
            UserProfile profile = (UserProfile) items.get(i);
            database.deleteBookNotes(context, profile.getPhone());
            database.deleteDownloadedBook(context, profile.getPhone(), profile.getEmail());
        }
        // Runs before doInBackground sets UserId to 0, so the stored id is still the logged-in
        // user's.
        database.deleteUser(context, LektzUtils.getPrefInt(context, "UserId", 0));
        new InfoFileStore().deleteInfoFile(context);
    }
}
