/*
 * Fetches the default library's book list from the store service in the background. It saves each
 * book locally, then drops local books missing from the fetched list. The reply nests JSON as
 * text: "Output" holds a string with a "Result" string (carrying "Status") and a "BookInfo" array
 * string, and each layer is parsed on its own. The pre- and post-execute hooks only call the
 * superclass, so the result reaches the app through the database alone.
 */
package app.reader.task;

import android.content.Context;
import android.os.AsyncTask;

import app.db.BookDatabase;
import app.model.BookInfo;
import app.store.soap.StoreService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookListFetchTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Collects each book saved in this run; handed to removeBooksNotIn after the loop so local
     * rows match the fetched list.
     */
    private ArrayList<BookInfo> books;
    public BookListFetchTask(Context context){
        this.context=context;
        books=new ArrayList<>();
    }
    @Override
    protected Void doInBackground(Void... voids) {
        try {
            StoreService service = new StoreService(context);
            String response = service.getDefaultLibraryBooks();
            JSONObject jsonObject = new JSONObject(response);
            // "Output" is JSON text rather than a nested object, so it is parsed again on the next
            // line.
            String output = jsonObject.getString("Output");
            JSONObject outputJson = new JSONObject(output);
            //get the result part from output
            String resultObject = outputJson.getString("Result");
            JSONObject resultJson = new JSONObject(resultObject);
            //get the status from result object
            if (resultJson.getString("Status").equalsIgnoreCase("success")) {
                // BookInfo is read as a string and reparsed into an array below.
                String bookInfo = outputJson.getString("BookInfo");
                //json array of Books
                JSONArray bookArray = new JSONArray(bookInfo);
                //get book details
                for (int i = 0; i < bookArray.length(); i++) {
                    // A missing field makes getString throw and ends the loop; books saved before
                    // that stay saved, but pruning is skipped.
                    JSONObject details = bookArray.getJSONObject(i);
                    BookInfo book = new BookInfo();
                    // Saved like a cloud book, with the type "default" and no user id.
                    book.setBookId(details.getString("Id"));
                    book.setBookType("default");
                    book.setTitle(details.getString("Title"));
                    book.setThumbnailUrl(details.getString("ThumbnailUrl"));
                    book.setAuthor(details.getString("Author"));
                    book.setDescription(details.getString("Description"));
                    book.setLaunchDate(details.getString("LaunchDate"));
                    book.setCategory(details.getString("Category"));
                    book.setDrm(details.getString("Drm"));
                    book.setPublicFlag(details.getString("Public"));
                    book.setDateAdded(details.getString("Dateadded"));
                    book.setFileType(details.getString("FileType"));
                    book.setFilePath(details.getString("FilePath"));
                    BookDatabase.saveBook(context, book);
                    books.add(book);
                }
                // Reached only after every entry was saved, so a failure midway never prunes the
                // database.
                BookDatabase.removeBooksNotIn(context,books);
            }
        } catch (Exception e) {
            // Service or parse failures are only printed; the task then ends with nothing pruned.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
