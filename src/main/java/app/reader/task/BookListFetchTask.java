package app.reader.task;

import android.content.Context;
import android.os.AsyncTask;

import app.db.BookDatabase;
import app.model.BookInfo;
import app.store.soap.StoreService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mirrors the store's default library into the database: saves every listed book, then removes
 * rows not in the list.
 */
public class BookListFetchTask extends AsyncTask<Void, Void, Void> {
    private Context context;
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
            String output = jsonObject.getString("Output");
            JSONObject outputJson = new JSONObject(output);
            //get the result part from output
            String resultObject = outputJson.getString("Result");
            JSONObject resultJson = new JSONObject(resultObject);
            //get the status from result object
            if (resultJson.getString("Status").equalsIgnoreCase("success")) {
                String bookInfo = outputJson.getString("BookInfo");
                //json array of Books
                JSONArray bookArray = new JSONArray(bookInfo);
                //get book details
                for (int i = 0; i < bookArray.length(); i++) {
                    JSONObject details = bookArray.getJSONObject(i);
                    BookInfo book = new BookInfo();
                    // Uses the same field reuse as cloud books, with language "default" and the
                    // title left unset. Cover and size carry "Public" and "Dateadded".
                    book.setPublisher(details.getString("Id"));
                    book.setLanguage("default");
                    book.setCategory(details.getString("Title"));
                    book.setFormat(details.getString("ThumbnailUrl"));
                    book.setAuthor(details.getString("Author"));
                    book.setDate(details.getString("Description"));
                    book.setPath(details.getString("LaunchDate"));
                    book.setYear(details.getString("Category"));
                    book.setRating(details.getString("Drm"));
                    book.setCover(details.getString("Public"));
                    book.setSize(details.getString("Dateadded"));
                    book.setSummary(details.getString("FileType"));
                    book.setSource(details.getString("FilePath"));
                    BookDatabase.saveBook(context, book);
                    books.add(book);
                }
                // Reached only after every entry parsed. If any entry throws, nothing is removed.
                // A success reply with an empty BookInfo array passes an empty list.
                BookDatabase.removeBooksNotIn(context,books);
            }
        } catch (Exception e) {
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
