/*
 * Downloads the signed-in user's cloud books behind a progress dialog. Each book is stored as a
 * "cloud" row tagged with the user id and appended to a caller-supplied list through BookMapper.
 * The reply layers JSON as text: "Output" holds a string with "Result" (carrying "Status") and
 * "BookInfo" (an array string). Afterwards the calling activity is finished and the library screen
 * is started. With no stored user id the service is never called, but the dialog still closes and
 * the library still opens.
 */
package app.reader.task;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.db.BookDatabase;
import app.model.BookInfo;
import app.store.soap.StoreService;
import app.helper.LektzUtils;
import app.helper.BookMapper;

import com.minodex.lektz.library.MyLibrary;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudBookSyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String response;
    /**
     * Owned by the caller and filled in place from the background thread; the task never clears
     * it, so new entries join whatever it already holds.
     */
    private ArrayList<Object> books;
    private ProgressDialog progressDialog;
    public CloudBookSyncTask(Context context,ArrayList<Object> books){
        this.context=context;
        this.books=books;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        int userId = LektzUtils.getPrefInt(context, "UserId", 0);
        // 0 is the default when no user id is stored; no request is made in that case.
        if (userId != 0) {
            StoreService service = new StoreService(context);
            response = service.getUserBooks(userId);
            try {
                JSONObject jsonObject = new JSONObject(response);
                String output = jsonObject.getString("Output");
                JSONObject outputJson = new JSONObject(output);
                //get the result part from output
                String resultObject = outputJson.getString("Result");
                JSONObject resultJson = new JSONObject(resultObject);
                //get the status from result object
                LektzUtils.setPrefBoolean(context, "login", true);
                if (resultJson.getString("Status").equalsIgnoreCase("success")) {
                    String bookInfo = outputJson.getString("BookInfo");
                    //json array of Books
                    LektzUtils.setPrefBoolean(context, "login", true);

                    JSONArray bookArray = new JSONArray(bookInfo);
                    //get book details
                    for(int i=0;i<bookArray.length();i++) {
                        // A missing field throws and ends the loop; books saved and mapped before
                        // it remain.
                        JSONObject details = bookArray.getJSONObject(i);
                        BookInfo book = new BookInfo();
                        // The row is saved with the user's id and the type "cloud".
                        book.setUserId(Integer.toString(userId));//Set User Id while saving in Db
                        book.setBookId(details.getString("Id"));
                        book.setBookType("cloud");
                        book.setTitle(details.getString("Title"));
                        book.setThumbnailUrl(details.getString("ThumbnailUrl"));
                        book.setAuthor(details.getString("Author"));
                        book.setDescription(details.getString("Description"));
                        book.setLaunchDate(details.getString("LaunchDate"));
                        book.setCategory(details.getString("Category"));
                        book.setDrm(details.getString("Drm"));
                        book.setFileType(details.getString("FileType"));
                        book.setFilePath(details.getString("FilePath"));
                        BookDatabase.saveBook(context, book);
                        // The map repeats the fetched fields under the key names used for list
                        // entries; "title" is lowercase while the other keys are capitalised.
                        HashMap<String,Object> map = new HashMap<>();
                        map.put("Book_id", details.getString("Id"));//Book id
                        map.put("Author", details.getString("Author"));//Book author
                        map.put("Category", details.getString("Category"));//Book category
                        map.put("title", details.getString("Title"));//Book title
                        map.put("Description", details.getString("Description"));//Book description
                        map.put("ThumbnailUrl", details.getString("ThumbnailUrl"));//Book ThumbnailUrl
                        map.put("FilePath", details.getString("FilePath"));//Book FilePath
                        map.put("FileType", details.getString("FileType"));//Book FileType
                        map.put("SideLoad", false);//Set side load as false for cloud books
                        BookMapper.addBookFromMap(map,books);
                    }
                }
            } catch (Exception e) {
                // Failures are only printed; onPostExecute still dismisses the dialog and opens
                // the library.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread and dismissed in onPostExecute, so the context must be an
        // Activity for the cast there.
        progressDialog=ProgressDialog.show(context,"",context.getResources().getString(R.string.fetch));
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The empty loop after this block keeps the UI thread busy until isShowing returns false.
        if(progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        // wait until the dialog is no longer showing
        do {

        } while (progressDialog.isShowing());
        ((Activity) context).finish();
        // Started from the same context after finish, so the library replaces the current screen.
        Intent intent=new Intent(context,MyLibrary.class);
        context.startActivity(intent);
    }
}
