/*
 * Downloads queued books one after another on a background thread, taking each UserProfile from
 * the head of AppConfig.itemList: its session token is the download URL and its phone value the
 * book id. Each file is saved under the user data folder, recorded in the book database and the
 * info file, and unzipped into its cache folder. The finished item is then removed from the queue
 * together with the head of AppConfig.searchHistory, so the two lists must stay in step. A Handler
 * refreshes whichever adapter was passed in, a failure ends the task with "error", and
 * cancellation removes the partly stored book.
 */
package app.reader.task;

import minodex.UniversitasTerbuka.R;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import app.adapter.BookGridAdapter;
import app.adapter.BookListAdapter;
import app.db.BookDatabase;
import app.db.BookDatabaseHelper;
import app.epub.parse.CachePathBuilder;
import app.helper.AppConfig;
import app.helper.InfoFileStore;
import app.helper.LektzUtils;
import app.helper.ZipExtractor;
import app.model.UserProfile;

import com.minodex.lektz.library.CloudLibraryFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

public class BookDownloadTask extends AsyncTask<Object, String, String> 
{
	
	  private Context context;
	  private BookListAdapter listAdapter;
	  private BookGridAdapter gridAdapter;
	  private String bookId;
	  private String localPath;
	  private String errorMessage;
	  private CloudLibraryFragment downloadListener;
	  
	  /**
	   * Created along with the task, so it runs on the looper of the constructing thread;
	   * doInBackground sends messages here so adapter refreshes and dialogs run there, not on the
	   * worker. Message 0 follows each finished book, message 1 a socket failure.
	   */
	  private Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage( Message msg )
			{
				if(msg.what == 0)
				{
					if( !TextUtils.isEmpty( errorMessage ))
					{
						LektzUtils.showMessage( context, errorMessage );
					}
					
					if(listAdapter != null)
						listAdapter.notifyDataSetChanged();
					
					if(gridAdapter != null)
						gridAdapter.notifyDataSetChanged();

				}
				else if(msg.what == 1)
				{
					// A lost connection drops the whole queue and resets the shared reading state
					// before warning the user.
					AppConfig.itemList.clear();
					AppConfig.orientationMode = 0;
					AppConfig.screenLayout = 0;
					AppConfig.bookOpen = false;
					AppConfig.searchHistory.clear();
						
					if(listAdapter != null)
						listAdapter.notifyDataSetChanged();
					
					if(gridAdapter != null)
						gridAdapter.notifyDataSetChanged();
					
					new AlertDialog.Builder( context )
					.setTitle( "Info" )
					.setMessage( "Net connection unavailable" )
					.setPositiveButton( context.getResources().getString(R.string.ok), null ).show();
					
				}
				return false;
			}
		});

	  /**
	   * Only a BookListAdapter or BookGridAdapter is kept; any other adapter leaves both fields
	   * null, so no list is refreshed.
	   */
	  public BookDownloadTask( Context activity, BaseAdapter adapter )
	  {
		  	context = activity;
		  
			if(adapter instanceof BookListAdapter)
				listAdapter = (BookListAdapter)adapter;
			else if(adapter instanceof BookGridAdapter)
				gridAdapter = (BookGridAdapter)adapter;
	  }
	
		@Override
	    protected void onPostExecute(String result) 
		 {
	    	try
	    	{
	    		// An error result puts the static download button of BookListAdapter back to its
	    		// idle label and icon.
	    		if(result!= null && result.equalsIgnoreCase("error")){
	    			
	    			LektzUtils.showTitledDialog( context, "Error Message", "Something went wrong !, Please sync your library or try again later.");
	    			BookListAdapter.statusText.setText(context.getResources().getString(R.string.download));
	    			BookListAdapter.downloadButton.setBackgroundResource(R.drawable.download_icon);
	    		}else{
			    	 // With the queue empty, a normal end resets orientation and layout and flips
			    	 // bookOpen; the updating flag flips on every non-error end.
			    	 if( AppConfig.itemList.size() == 0 )
			         {
			        	 AppConfig.itemList.clear();
			        	 AppConfig.orientationMode = 0;
				         AppConfig.screenLayout = 0;
				         AppConfig.bookOpen = !AppConfig.bookOpen ;
			         }
			         AppConfig.updating = !AppConfig.updating; 
	    		}
	         
        	}catch (Exception e) {
				e.printStackTrace();
			}
	    }
		
		@Override
	    protected void onProgressUpdate(String... progress) 
	    {
	    	// Progress text belongs to the head of the queue, the item being downloaded; it is
	    	// dropped when the queue is empty.
	    	if( AppConfig.itemList.size() > 0 )
	    		AppConfig.itemList.get( 0 ).setProgress( progress[0] );
	          
	    }
		
		@Override
	    protected String doInBackground(Object... params) 
	    {
			
	         while(AppConfig.itemList.size() > 0)
	         {
	        	 try
	        	 {
		        	 // Resets the shown progress before each new book starts.
		        	 publishProgress("0");
		        	 
			         UserProfile userprofile = AppConfig.itemList.get(0);
			         String fileUrl = userprofile.getSessionToken();
			         
			         LektzUtils.logString( "File Path : " + fileUrl);
			         
			         URL url = new URL( userprofile.getSessionToken());
			 		 URLConnection connection = url.openConnection();
			 		 connection.connect();
			 		 int lengthOfFile = connection.getContentLength();
			 		 InputStream input = new BufferedInputStream( url.openStream() );
			 		 
			 		File folder = new File( LektzUtils.getUserDataPath(context) + AppConfig.fileFolder );
			 		if( !folder.exists() )
			 			folder.mkdirs();
			 		
			 		// The local name is the URL's last path segment: a token ending in
			 		// "/b/book.epub" saves as "book.epub".
			 		String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
			 		OutputStream output = new FileOutputStream( LektzUtils.getUserDataPath(context) + AppConfig.fileFolder + fileName );
	
			 		bookId = userprofile.getPhone();
			 		localPath = LektzUtils.getUserDataPath(context) + AppConfig.fileFolder + fileName;
			 		
			 		byte data[] = new byte[1024];
			 		long total = 0;
			 		int count; 
			 		// Reads 1 KB at a time and stops early once cancelled. Progress is in whole
			 		// kilobytes, so 2048 of 10240 bytes reads "2 of 10", and an unknown length of
			 		// -1 shows as 0.
			 		while( !isCancelled() && (count = input.read( data )) != -1 )
			 		{
			 			total += count;
			 			
			 			publishProgress( ( total / 1024 ) + " of " + ( lengthOfFile / 1024 ) );
	                    output.write( data, 0, count ); // write data to filesystem
			 		}
			 		
			 		output.flush();
	                output.close();
	                input.close();
	                // A cancelled book is neither recorded nor unpacked; onCancelled removes its file.
	                if(isCancelled())
	                	return null;
	                
	                // Database and info-file records are written only while no error message is
	                // set.
	                if(TextUtils.isEmpty( errorMessage ))
	                {
	                	// insert book entry to database
	                	new BookDatabase().insertDownloadedBook( context, userprofile, LektzUtils.getMacAddress2( context ));
		                new InfoFileStore().addToInfoFile( context, String.valueOf( userprofile.getPhone()) );
	                }
	                
	                CachePathBuilder path = new CachePathBuilder( context, new File( localPath).getName());
	    	        File cachePath = new File(path.getPath() );
	                FileInputStream fileStream;
	             
	                try 
	                {
	                	fileStream = new FileInputStream( localPath );
	                	 // An existing cache folder counts as already unpacked, so both extraction
	                	 // and the stored extracted path are skipped.
	                	 if(!cachePath.exists())
		                 {
				            	 new ZipExtractor( fileStream, cachePath.toString() );
				            	 new BookDatabase().updateExtractedPath( context,cachePath.getPath(), userprofile.getPhone());
		                 }
					} 
	                catch (FileNotFoundException e) 
	                {
						errorMessage = "Server Error";
						e.printStackTrace();
					}
	    		
	                // Removing the finished head is what moves the outer loop on to the next book.
	                if(AppConfig.itemList.size() > 0)
			         {
				    		AppConfig.itemList.remove(0);	
				    		AppConfig.searchHistory.remove(0);
				    		
				    		if(AppConfig.searchHistory.size() == 0)
				    			AppConfig.searchHistory.clear();
			         }
	    		
			         handler.sendEmptyMessage(0);
		        }
	        	catch (SocketException e) 
	        	{
					// A socket error also empties the queue through message 1; the other failures
					// below end the task and leave the queue as it is.
					errorMessage = "Server Error";
					e.printStackTrace();
					
					handler.sendEmptyMessage(1);
					return "error";
				}
	        	 catch (FileNotFoundException e) 
	        	 {
					errorMessage = "File Not Found";
					e.printStackTrace();
					return "error";
				} 
	        	 catch (IOException e) 
				{
					errorMessage = "Server Error";
					e.printStackTrace();
					return "error";
				
				}  
	        	 catch (Exception e) 
				{
					errorMessage = "Server Error";
					e.printStackTrace();
					return "error";
				}  
	         }
	        
	        	// Reached once the queue is empty, so onPostExecute takes the non-error path.
	        	return null;
		}
		 
			@Override
			protected void onCancelled()
			{
				
				// AsyncTask calls this instead of onPostExecute once the task is cancelled. The
				// database row for the current bookId and the file at localPath are removed, both
				// set for the last book the loop started.
				super.onCancelled();
				
				 try
		         {
				    SQLiteDatabase db = new BookDatabaseHelper( context, "AELLektz", null, 3 ).getWritableDatabase();
				    
					File tempFile;
					// deleting the entry from table
					db.delete("downloadedbook", "book_id=?", new String[] { String.valueOf( bookId ) });
					
					db.close();
					
					// deleting the file from the physical location
					tempFile = new File(localPath);
					
					new InfoFileStore().deleteInfoFile( context );
					
					if(tempFile.exists())
						tempFile.delete();
					
		         }
		         catch(Exception e)
		         {
					e.printStackTrace();
		         }
				 if (downloadListener != null)
					 downloadListener.logout();
			}
}
