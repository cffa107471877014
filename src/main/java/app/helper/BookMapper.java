package app.helper;

import app.model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class BookMapper {

	public static void addBookFromMap(HashMap<String,Object> bookMaps,ArrayList<Object> bookList)
	{
		
		UserProfile book = new UserProfile();
		book.setPhone((String)bookMaps.get("Book_id"));
		book.setEmail((String)bookMaps.get("title"));
		book.setDisplayName((String)bookMaps.get("Author"));
		book.onPhoneChanged((String)bookMaps.get("Category"));
		book.setAvatarUrl((String)bookMaps.get("ThumbnailUrl"));
		book.onSessionTokenChanged((String)bookMaps.get("Description"));
		book.setSessionToken((String)bookMaps.get("FilePath"));
		book.setLocale((String)bookMaps.get("FileType"));
		bookList.add(book);
	}
	
}
