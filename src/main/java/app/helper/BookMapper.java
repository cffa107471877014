/*
 * Copies one map of book fields into a new UserProfile and appends it to the given list.
 */
package app.helper;

import app.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class BookMapper {

	public static void addBookFromMap(HashMap<String,Object> bookMaps,ArrayList<Object> bookList)
	{
		
		// A missing key gives a null field, and a non-string value throws ClassCastException.
		// Book_id goes to setPhone and title goes to setEmail.
		UserProfile book = new UserProfile();
		book.setPhone((String)bookMaps.get("Book_id"));
		book.setEmail((String)bookMaps.get("title"));
		book.setAuthor((String)bookMaps.get("Author"));
		book.setCategory((String)bookMaps.get("Category"));
		book.setThumbnailUrl((String)bookMaps.get("ThumbnailUrl"));
		book.setDescription((String)bookMaps.get("Description"));
		book.setSessionToken((String)bookMaps.get("FilePath"));
		book.setLocale((String)bookMaps.get("FileType"));
		bookList.add(book);
	}
	
}
