/*
 * Opens a stored book: onPreExecute shows a loading dialog, doInBackground prepares the book's
 * content, and onPostExecute dismisses the dialog and starts the matching reader activity. The
 * book's format comes from getLocale ("epub" or "pdf"), its path from getSessionToken, its title
 * from getEmail and its id from getPhone, and these are written into preferences before launch.
 * EPUB books open in the fixed-layout or the reflowable reader according to AppConfig.utils once
 * loading has run.
 */
package app.reader.task;

import minodex.UniversitasTerbuka.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.db.BookDatabase;
import app.epub.parse.BookLoader;
import app.epub.parse.BookUnpacker;
import app.crypto.DrmSetup;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.model.UserProfile;

import com.minodex.lektz.activity.EpubReaderActivity;
import com.minodex.lektz.activity.FixedLayoutActivity;
import com.minodex.lektz.activity.PDFReaderActivity;
import com.minodex.lektz.activity.SplashActivity;

public class BookOpenTask extends AsyncTask<Void, Void, Void>
{
	private Context context;
	private UserProfile book;
	private ProgressDialog progressDialog;
	
	public BookOpenTask(Context context, UserProfile book)
	{
		this.context = context;
		this.book = book;
		// Reset here so a type left by an earlier book does not carry over into the reader chosen
		// in onPostExecute.
		AppConfig.utils = AppConfig.BookType.NORMAL_BOOK;
	}
	
	@Override
	protected Void doInBackground( Void... params ) 
	{
		
		// EPUB and PDF go through BookLoader and DrmSetup; any other format first clears the
		// shared path, cache and file-name lists, then runs BookUnpacker with this book's title
		// and path.
		if(  "epub".equalsIgnoreCase( book.getLocale()) || "pdf".equalsIgnoreCase( book.getLocale()))
		{	
			new BookLoader( context, book );
			new DrmSetup(context);
		}
		else
		{	
			AppConfig.pathList.clear();
			AppConfig.cacheMap.clear();
			AppConfig.fileNames.clear();
			
			new BookUnpacker(context, book.getEmail(), book.getSessionToken()); 
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute( Void result )
	{
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
	    // A format other than "epub" or "pdf" starts no reader here.
	    if(book.getLocale().equalsIgnoreCase("epub")){
    	    	
	    	// Store books, whose ids lack "sideload", open only when the value stored with the
	    	// book in the database matches getMacAddress2 for this device.
	    	if(!book.getPhone().contains("sideload"))
	    	{
		        String bookinfo = new BookDatabase().getBookInfo(context, book.getPhone());
	        
		        String macAddressTwo = LektzUtils.getMacAddress2(context);
		        
	    	    if(bookinfo.equalsIgnoreCase(macAddressTwo)){
	    	    	
	    	    	LektzUtils.setPrefString(context, "path", book.getSessionToken());
				    LektzUtils.setPrefString(context, "titlename", book.getEmail());
				    LektzUtils.setPrefString(context, "bookid", book.getPhone());
				    
				    // False for store books; the sideloaded paths below set it to true.
				    LektzUtils.setPrefBoolean(context, "sideoladsync", false);
				    
				    Intent intent;
				    
				    if( AppConfig.utils != AppConfig.BookType.NORMAL_BOOK)
	    			{
	    				// Fixed-layout books clear any activities above an existing
	    				// FixedLayoutActivity in the task.
	    				intent = new Intent( context, FixedLayoutActivity.class );
	    				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	    			}
					else
						intent = new Intent( context, EpubReaderActivity.class );
	    				
	    			context.startActivity( intent );
	    	    	
	    	    }else{
	    	    	// On a mismatch the book's file, named by the last segment of its path, is
	    	    	// handed to renameAndDelete.
	    	    	String bookPath = book.getSessionToken();
	   				LektzUtils.showToast(context, "Book cannot be opened.");
		    		LektzUtils.renameAndDelete( context, bookPath.substring(bookPath.lastIndexOf("/") + 1, bookPath.length()) );
	    	    } 
		        
	    	}else{
	    		
	    		if(LektzUtils.getPrefString(context, "aelid", "").length() > 0){
	    			
	    			if(!book.getPhone().contains("sideload")){
	    				
	    				LektzUtils.setPrefString(context, "path", book.getSessionToken());
					    LektzUtils.setPrefString(context, "titlename", book.getEmail());
					    LektzUtils.setPrefString(context, "bookid", book.getPhone());
					    LektzUtils.setPrefBoolean(context, "sideoladsync", true);
					    
					    Intent intent;
					    
		    			if( AppConfig.utils != AppConfig.BookType.NORMAL_BOOK)
		    				intent = new Intent( context, FixedLayoutActivity.class );
						else
							intent = new Intent( context, EpubReaderActivity.class );
		    				
		    			context.startActivity( intent );
		    			
		    			if( context instanceof SplashActivity)
		    				((SplashActivity) context).finish();
	    			
	    			}else
	    				LektzUtils.showToast(context, "You couldn't open this book!");
	    			
	    		}else{
	    			
	    			// Without an aelid preference a sideloaded book opens; FromSplash tells the
	    			// reader whether the splash screen started it, and the splash is finished so
	    			// Back does not return to it.
	    			if(book.getPhone().contains("sideload")){
	    				
	    				LektzUtils.setPrefString(context, "path", book.getSessionToken());
					    LektzUtils.setPrefString(context, "titlename", book.getEmail());
					    LektzUtils.setPrefString(context, "bookid", book.getPhone());
					    LektzUtils.setPrefBoolean(context, "sideoladsync", true);
					    
					    Intent intent;
					    
		    			if( AppConfig.utils != AppConfig.BookType.NORMAL_BOOK)
		    				intent = new Intent( context, FixedLayoutActivity.class );
						else
							intent = new Intent( context, EpubReaderActivity.class );
		    				
		    			intent.putExtra( "FromSplash", context instanceof SplashActivity );
		    			context.startActivity( intent );
		    			
		    			if( context instanceof SplashActivity)
		    				((SplashActivity) context).finish();
		    			
	    			}else
	    				LektzUtils.showToast(context, "You couldn't open this book!");
	    			
	    		}
	    		
	    	}
	    }
	    else if(book.getLocale().equalsIgnoreCase("pdf"))
		{
			// The file name is the part after the last slash: a path ending in "/books/guide.pdf"
			// gives "guide.pdf".
			String bookName = book.getSessionToken().substring( book.getSessionToken().lastIndexOf( "/" ) + 1 , book.getSessionToken().length());
	
		    
		    LektzUtils.setPrefString(context, "bookname", bookName);
		    LektzUtils.setPrefString(context, "titlename", book.getEmail());
		    LektzUtils.setPrefString(context, "bookid", book.getPhone());
		    LektzUtils.logString(bookName + " X X " + book.getPhone() );
		    // Taken from the UserId preference, 0 when none is stored; title and id are also kept
		    // in AppConfig fields.
		    AppConfig.userId = LektzUtils.getPrefInt(context, "UserId", 0);
		    
		    AppConfig.bookNameKey = book.getEmail();
		    AppConfig.bookIdKey = book.getPhone();
		    
			Intent intent = new Intent(context, PDFReaderActivity.class );
			context.startActivity( intent );
		}
	    
		super.onPostExecute( result );
	}
	
	@Override
	protected void onPreExecute() 
	{ 
		// ProgressDialog.show already displays the dialog; onPostExecute dismisses it if it is
		// still showing.
		progressDialog = ProgressDialog.show( context, "", context.getResources().getString(R.string.loading) );
		progressDialog.show();
		super.onPreExecute();
	}

}
