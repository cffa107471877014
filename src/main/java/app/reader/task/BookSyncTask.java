/*
 * Uploads the current book's bookmarks and notes to the store service while a progress dialog
 * shows, then closes the calling activity. Both sets are gathered into one JSON object for the
 * book in the "bookid" preference and the user in "UserId", sent as text, and the reply is parsed
 * on the UI thread.
 */
package app.reader.task;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.db.BookDatabase;
import app.store.soap.StoreService;
import app.helper.LektzUtils;

import org.json.JSONObject;

public class BookSyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Reply kept from doInBackground for onPostExecute; stays null if the service returned null.
     */
    private String result;
    private ProgressDialog progressDialog;
    public BookSyncTask(Context context){
        this.context=context;
    }
    @Override
    protected Void doInBackground(Void... args) {
        BookDatabase db = new BookDatabase();
        JSONObject jsonObject = db.getBookmarksJson(context, LektzUtils.getPrefString(context,"bookid",""), LektzUtils.getPrefInt(context, "UserId", 0));
        // Notes are added into the object the bookmark call returned, so this call must follow it.
        db.getNotesJson(context, LektzUtils.getPrefString(context,"bookid",""), jsonObject);
        StoreService service = new StoreService(context);
        result = service.updateDataSync(jsonObject.toString());
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The context must be an Activity, both for this dialog and for the cast in onPostExecute.
        progressDialog=ProgressDialog.show(context,"",context.getResources().getString(R.string.sync));

    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // With a null reply the activity stays open; once the status is read, both branches finish
        // it.
        if(result!=null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String output = jsonObject.getString("output");
                JSONObject outputJson = new JSONObject(output);
                //get the result part from output
                String resultObject = outputJson.getString("Result");
                //get the status from result object
                JSONObject resultJson = new JSONObject(resultObject);
                //check for success
                if ("success".equalsIgnoreCase(resultJson.getString("status"))) {
                    ((Activity) context).finish();
                } else {
                    ((Activity) context).finish();
                }
            } catch (Exception e) {
                // A malformed reply ends up here, and the activity is not finished.
                e.printStackTrace();
            }
        }
    }

}
