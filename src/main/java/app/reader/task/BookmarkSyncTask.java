/*
 * Downloads the server's bookmarks and notes for the book in the "bookid" preference and replaces
 * that book's local notes with them. The reply nests JSON as text: "output" holds a string with a
 * "Result" string carrying "status", plus "bookmarkInfo" and "noteInfo" arrays. Entries are told
 * apart by the "status" key: only entries without it are inserted. Nothing runs after the
 * background work, so results appear only in the database.
 */
package app.reader.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.db.BookDatabase;
import app.crypto.BookmarkStore;
import app.crypto.NoteStore;
import app.store.soap.StoreService;
import app.helper.LektzUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Raw reply; stored in a field but only read within doInBackground.
     */
    private String response;
    public BookmarkSyncTask(Context context){
        this.context=context;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        final SharedPreferences prefs= LektzUtils.getPrefs(context);
        StoreService service=new StoreService(context);
        // An unset UserId is sent as 0 and an unset bookid as "".
        response=service.getDataSync(prefs.getInt("UserId", 0), prefs.getString("bookid", ""));
        try {
            JSONObject jsonObject=new JSONObject(response);
            String output=jsonObject.getString("output");
            JSONObject outputJson=new JSONObject(output);
            //get the result part from output
            String resultObject=outputJson.getString("Result");
            //get the status from result object
            JSONObject resultJson=new JSONObject(resultObject);
            //check for success
            if("success".equalsIgnoreCase(resultJson.getString("status"))){
                //delete the old entries of this book
                new BookDatabase().deleteBookNotes(context,prefs.getString("bookid",""));
                //now add the new bookmarks to database
                JSONArray bookmarks=outputJson.getJSONArray("bookmarkInfo");
                // The old entries were deleted just before this loop, so a failure partway leaves
                // only the entries inserted so far.
                for(int i=0;i<bookmarks.length();i++) {
                    JSONObject bookmark=bookmarks.getJSONObject(i);
                    //if status no value for status is thrown then it is bookmark
                    try {
                        // Only probes for the key; an entry that has "status" is skipped.
                        bookmark.getString("status");
                    }catch (JSONException e){
                        // The insert runs only when the message equals this text, ignoring case.
                        // Any other JSONException message skips the entry. Example:
                        // {"Current_Page":5,"Chapter_Id":2,"Total_Page":120} has no status, so it
                        // is stored as page 5 of chapter 2 out of 120.
                        if("No value for status".equalsIgnoreCase(e.getMessage())){
                            //insert into bookmark
                            new BookmarkStore(context).addBookmark(bookmark.getInt("Current_Page"), bookmark.getInt("Chapter_Id"),
                                    "", "", bookmark.getInt("Total_Page"), "", prefs.getString("bookid", ""));
                        }
                    }
                }
                //get the noteInfo part from output
                JSONArray notes=outputJson.getJSONArray("noteInfo");
                for(int i=0;i<notes.length();i++){
                    //add notes to db
                    JSONObject note=notes.getJSONObject(i);
                    try{
                        note.getString("status");
                    }catch (JSONException e){
                        // Same rule as for bookmarks. The first argument to insertNote is
                        // getNoteCount, read again before each insert, so it grows by one with
                        // each stored note.
                        if("No value for status".equalsIgnoreCase(e.getMessage())){
                            //insert data into notes
                            new NoteStore(context).insertNote(new BookDatabase().getNoteCount(context), note.getInt("Current_Page"), note.getInt("Chapter_Id"),
                                    "", "", note.getInt("Total_Page"), "", note.getString("Notes_Values"), prefs.getString("bookid", ""));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A bad reply or a missing bookmarkInfo or noteInfo array stops processing here; notes
            // deleted earlier are not restored.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
