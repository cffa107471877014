/*
 * Gathers static helpers used across the reader: typed access to one private SharedPreferences
 * file, screen and network queries, dialogs and toasts, file and folder removal, view lookup by
 * tag, thumbnail loading and debug logging. Its largest job, loadHtmlContent, reads a page file
 * and decrypts it when an aelid preference is set. It then rewrites images, video, audio on older
 * platforms and the head element, so the page calls back into a JavaScript object named interface
 * and loads any scripts it needs. AppConfig supplies the shared flags and folder names these
 * helpers read.
 */
package app.helper;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.crypto.AesDecryptor;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LektzUtils {

	private static boolean debugEnabled;
	
	/**
	 * Every getter and setter here, along with readStringSetting and readIntSetting, goes through
	 * this one file, so a key written by one is visible to all.
	 */
	public static SharedPreferences getPrefs(Context ctx)
	{
		return ctx.getSharedPreferences("lektz", Context.MODE_PRIVATE);
	}
	
	public static String getPrefString(Context ctx,String key,String defValue)
	{
		SharedPreferences pref = getPrefs(ctx);
		String value = pref.getString(key, defValue);
		
		return value;
	}
	
	public static float getPrefFloat(Context ctx,String key,float defValue)
	{
		SharedPreferences pref = getPrefs(ctx);
		float value = pref.getFloat(key, defValue);
		
		return value;
	}
	
	public static boolean getPrefBoolean(Context ctx,String key,boolean defValue)
	{
		SharedPreferences pref = getPrefs(ctx);
		boolean value = pref.getBoolean(key, defValue);
		
		return value;
	}
	
	public static int getPrefInt(Context ctx,String key,int defValue)
	{
		SharedPreferences pref = getPrefs(ctx);
		int value = pref.getInt(key, defValue);
		
		return value;
	}
	
	public static String readStringSetting(Context ctx,String key,String defValue)
	{
		return ctx.getSharedPreferences("lektz", Context.MODE_PRIVATE).getString(key, defValue);
	}
	
	public static int readIntSetting(Context ctx,String key,int defValue)
	{
		return ctx.getSharedPreferences("lektz", Context.MODE_PRIVATE).getInt(key, defValue);
	}
	
	/**
	 * Builds the files directory, a separator, AppConfig.userRootDir, the saved username and a
	 * slash. If no username is saved, the path ends in a double slash.
	 */
	public static String getUserDataPath(Context ctx)
	{
		String path = ctx.getFilesDir().getAbsolutePath()+File.separator+AppConfig.userRootDir+getPrefs(ctx).getString("Username", "")+"/";
		Log.d("", "pathhhh New "+path);
		return path;
	}
	
	/**
	 * commit writes to disk before returning, so each setter blocks its calling thread, and the
	 * success result is ignored.
	 */
	public static void setPrefString(Context ctx,String key,String value)
	{
		SharedPreferences pref = getPrefs(ctx);
		pref.edit().putString(key, value).commit();
		
	
	}
	public static void setPrefBoolean(Context ctx,String key,boolean value)
	{
		SharedPreferences pref = getPrefs(ctx);
		pref.edit().putBoolean(key, value).commit();
		
	
	}
	public static void setPrefFloat(Context ctx,String key,float value)
	{
		SharedPreferences pref = getPrefs(ctx);
		pref.edit().putFloat(key, value).commit();
		
	
	}
	
	public static void setPrefInt(Context ctx,String key,int value)
	{
		SharedPreferences pref = getPrefs(ctx);
		pref.edit().putInt(key, value).commit();
		
	
	}
	/**
	 * ctx must be an Activity, or the cast throws ClassCastException. The result is the default
	 * display's size in pixels.
	 */
	public static int getScreenWidth(Context ctx)
	{
		// Get Screen size
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
		return metrics.widthPixels;
	}
	
	public static int getScreenHeight(Context ctx)
	{
		// Get Screen size
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return metrics.heightPixels;
		
		
	}
	
	// Converts dp to pixels using the horizontal screen density
	public static int dpToPixels(Context ctx,int dp)
	{
		// For example, xdpi 320 and dp 10 give round(10 * 2.0) = 20 pixels. xdpi is the measured
		// physical density and can differ from the density bucket used for dp resources.
		return Math.round(dp * (ctx.getResources().getDisplayMetrics().xdpi / 160.0F));
	}
	
	// 0 for portrait, 1 otherwise
	public static int getOrientationCode( Context context )
	{
		// A null context also yields 1.
		if( context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			return 0;
		}
		return 1;
	}
	
	/**
	 * Unlike AppConfig.isNetworkConnecting, this checks for null itself and counts only a finished
	 * connection, not one still being made.
	 */
	public static boolean isNetworkConnected(Context ctx) {
	    ConnectivityManager cm =
	        (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    return networkInfo != null && networkInfo.isConnected();
	}
	

	
	public static void showTitledDialog(Context ctx,String title,String text)
	{
		AlertDialog.Builder  builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).
		setMessage(text)
		.setPositiveButton(ctx.getResources().getString(R.string.ok), null)
		.show();
		
		
	}
	
	public static void showMessageDialog(Context ctx,String text)
	{
		AlertDialog.Builder  builder = new AlertDialog.Builder(ctx);
		
		builder.
		setMessage(text)
		.setPositiveButton(ctx.getResources().getString(R.string.ok), null)
		.show();
		
		
	}
	
	public static void showMessage(Context ctx,String text)
	{
		showMessageDialog(ctx, text);
	}
	
	public static void showToast(Context ctx,String text)
	{
		Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Reads the HtmlPrefs.js asset as UTF-8 text. A missing asset is printed and an empty string
	 * is returned.
	 */
	public static String loadHtmlPrefs(Context ctx)
	{
		String html="";
		
		TextFileReader reader = new TextFileReader();
	
			try {
				html = reader.readStream(ctx.getResources().getAssets().open("HtmlPrefs.js"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		return html;
	
	}
	
	/**
	 * If reading or decryption throws, this returns whatever html held at that point, which is
	 * empty when the failure came before the first assignment.
	 */
	public static String loadHtmlContent(Context ctx,File index)
	{
		String html="";
		
		StringBuilder text = new StringBuilder();
		String line= new String();
		String videoTag=new String();
		String videoTagReplaced=new String();
		
		try {
			
			

			// A non-empty aelid preference means page files are encrypted, and they are decrypted
			// with a password built from that id and a fixed suffix. Otherwise the file is read
			// line by line in the platform charset, with a newline after each line.
			if(LektzUtils.getPrefString(ctx, "aelid", "").length()>0)
			{
				
				AesDecryptor p = new AesDecryptor();
				String password = LektzUtils.getPrefString(ctx, "aelid", "")+"SECRET_SUFFIX_PLACEHOLDER";
				
				
				 text.append(p.decrypt(ctx, new FileInputStream(index), password));
				 
			}
			else
			{
			
				
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(index)));
				
				
				
				
			    while ((line = br.readLine()) != null) {
			        text.append(line + "\n");
			        
			    }
			    br.close();
				
			}
			
			html = text.toString();
			
			// Only tags written as <img followed by a space get the click handler, which passes
			// the image's src to the interface object.
			html = html.replaceAll("<img ", "<img  onClick=\"window.interface.showImageDialog(this.src)\" ");
			
			
			
			// Replace video tags with their poster image, which starts the video player on click
			  Pattern videoPattern = Pattern.compile("(<video.*?</video>)|(<video.*? [^/]+/>)",Pattern.DOTALL);
			
			  // Matching runs on the text as read, before the image rewrite. Each found tag is
			  // then replaced literally in html.
			  Matcher videoMatcher = videoPattern.matcher(text.toString());
				
				 // For example, <video poster="p.jpg" controls="controls"><source
				 // src="v.ogg"/></video> becomes <img
				 // onclick="window.interface.startAELVideoPlayer('v.mp4')" src="p.jpg"  />. The
				 // opening tag becomes a poster image, and each source adds a click that starts
				 // the player, with .ogg swapped for .mp4.
				 while (videoMatcher.find()) {
					 videoTag = videoMatcher.group();
					 
					 
					 
					 Matcher postermatcher = Pattern.compile("(<video.*?>)").matcher(
							 videoTag);
								while (postermatcher.find()) {
									videoTagReplaced = postermatcher.group();
									videoTagReplaced = videoTagReplaced.replaceAll("<video", "<img");
									videoTagReplaced = videoTagReplaced.replaceAll("poster=", "src=");
									videoTagReplaced = videoTagReplaced.replaceAll(">", " />");
									videoTagReplaced = videoTagReplaced.replaceAll("controls=\"controls\"", "");
								
								} 
								
								 Matcher sourcematcher = Pattern.compile("(<source.*?>)").matcher(videoTag);
								 while (sourcematcher.find()) {
									 String srcLink = sourcematcher.group();
									 
									
										Matcher srcMatcher = Pattern.compile("src=\"(.*?)\"").matcher(srcLink);
										
										while (srcMatcher.find()) {
											String src=srcMatcher.group();
											src = src.replaceAll("src=\"", "");
											src = src.replaceAll("\"", "");
											src=src.replace(".ogg", ".mp4");
											
											// Each source rewrites <img again, so a video with two
											// sources ends up with two onclick attributes, the
											// later source's first.
											videoTagReplaced = videoTagReplaced.replaceAll("<img",
													"<img onclick=\"window.interface.startAELVideoPlayer('"
															+ src + "')\"");
											
											
										}
										
									 
									 
								 }
								
								
								 
					 
				 html = html.replace(videoTag, videoTagReplaced);
					 }
			
				 
				
				 // Below API 19, an audio element with a .mp3 source typed audio/mp3 or audio/mpeg
				 // is swapped for the bundled audio92.png image, whose click calls playLocalAduio
				 // with that path. Other audio elements stay as they are. A failure here is
				 // printed, and the replacements already made are kept.
				 if(AppConfig.sdkVersion <19)
				 {
					 
					 try {
							
							String audioTag;
					
							 Pattern audioPattern = Pattern.compile("(<audio.*?</audio>)|(<audio.*? [^/]+/>)",Pattern.DOTALL);
							 Matcher audioMatcher = audioPattern.matcher(html);
							 while (audioMatcher.find()) {
							 
								 audioTag = audioMatcher.group(); 
							 
							if(audioTag.contains("<source")){
									

									Pattern pt = Pattern
											.compile("<source\\s+src=\"([^\"]*\\.mp3)\"\\s+type=\"audio/(?:mp3|mpeg)\"\\s*/>");
									Matcher m = pt.matcher(audioTag);
									while (m.find()) {
										html = html
												.replaceAll(
														audioTag,
														"<img src=\"file:///android_asset/audio92.png\" onclick=\"window.interface.playLocalAduio('"
																+ m.group(1) + "')\" />");
										

									
									}
								}
						
							
							
						}
							
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
					
					 
					
				 }
			
			
			
			  
			 String newHeadOpen  = new String();
			 
			
			 
			 
			 // Below API 19, the head also gets a viewport fixed at scale 0.1 with zooming off.
			 if(AppConfig.sdkVersion<19)
				 
			 {
				newHeadOpen = "<head><meta content=\"width=device-width;  initial-scale=0.1; maximum-scale=0.1; minimum-scale=0.1; user-scalable=no;\" name=\"viewport\" />";
			 }
			 else
			 {
				newHeadOpen = "<head>";
			 }
			 
			
			 
				if (AppConfig.hasMediaOverlays) {
					newHeadOpen = newHeadOpen
							+ "<script src=\"file:///android_asset/jquery-3.2.1.min.js\"></script> <script src=\"file:///android_asset/fixlayael.js\"></script>";
				}
				
				// A closing math tag, a $$ or any backtick counts as math, so the MathJax loader
				// is added.
				if(html.contains("</math>") || html.contains("$$") || html.contains("`"))
				{
					
					newHeadOpen = newHeadOpen+ AppConfig.mathJaxScript;
				}
			    
				// Only a bare <head> tag is rewritten; a head tag with attributes gets none of
				// these scripts.
				html=html.replaceAll("<head>", newHeadOpen);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		
		
		
		
		return html;
	
	}
	
	/**
	 * Percent-encodes only the path of an absolute URL. For a path of /a b/c.jpg, URLEncoder gives
	 * %2Fa+b%2Fc.jpg, and restoring the slashes and turning + into %20 leaves /a%20b/c.jpg. A
	 * literal plus was already encoded as %2B, so it survives. A malformed URL is returned
	 * unchanged.
	 */
	public static String encodeUrlPath(String url)
	{
		String encodeTxt=url;
		
		
		URL u;
		try {
			u = new URL(url);
		
		
		encodeTxt = url.replace(u.getPath(), "") + URLEncoder.encode(u.getPath(),"UTF-8");
		encodeTxt = encodeTxt.replace("%2F", "/").replace("+", "%20");
		
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodeTxt;
	}
	
	// Cover URLs come from the server whole; only their path needs encoding
	public static String getFullCoverUrl(String url)
	{
		return encodeUrlPath(url);
	}
	
	/**
	 * Performs blocking network I/O on the calling thread. Any failure, including a refused
	 * connection or a bad URL, returns false.
	 */
	public static boolean isServerReachable() {
	    try {
	        // System property "app.store.url" points the check at the store's server, as for its SOAP calls
	        new URL(System.getProperty("app.store.url", "http://store.example/store_v1/index.php")).openConnection().connect();
	        return true;
	    } catch (Exception e) {
	    	
	        return false;
	    }

	}
	
	public static String getMacAddress2(Context ctx)
	{
		String macaddr = new String();
		
		WifiManager wifiMan = (WifiManager) ctx.getSystemService(
                Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		macaddr = wifiInf.getMacAddress();
		
		return macaddr;
		
	}
	

	
	
	/**
	 * Replaces AppConfig.fontFiles with the names of the plain files directly inside the fonts
	 * folder on external storage, creating the folder if it is absent. Subfolders are skipped and
	 * not searched. If listing fails, the exception is printed and the list stays empty.
	 */
	public static void loadFontList()
	{
		File folder;
		try{
			AppConfig.fontFiles = new ArrayList<String>();
			 folder = new File(Environment
                     .getExternalStorageDirectory()+File.separator+"lektz-fonts");
			
			if(!folder.exists())
			{
				folder.mkdirs();
			}	
			
			File[] listOfFiles = folder.listFiles();
	
			for (int i = 0; i < listOfFiles.length; i++) {
				if(listOfFiles[i].isDirectory()==false)
				{
					AppConfig.fontFiles.add(listOfFiles[i].getName());
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * path must contain a dot, because the text before its last dot names the book folder;
	 * books/x.epub maps to external storage, AppConfig.filesDir, then books/x. The folder is first
	 * renamed with the current milliseconds appended, which frees the original name at once, and
	 * then deleted. If the rename fails, the new path does not exist and nothing is removed.
	 */
	public static void renameAndDelete(Context ctx,String path)
	{
		String sdcardPath = getExternalStoragePath();
		
		
		File bookdirectory = new File(sdcardPath+ "/" + AppConfig.filesDir+path.substring(0, path.lastIndexOf(".")));
		File newbookdirectory = new File(sdcardPath + "/" + AppConfig.filesDir+path.substring(0, path.lastIndexOf("."))+System.currentTimeMillis());
		bookdirectory.renameTo(newbookdirectory);
		
		deleteTree(newbookdirectory);
	}
	
	/**
	 * Children are deleted before their parent, because File.delete removes only empty
	 * directories.
	 */
	private static void deleteTree(File dirToDelete){
		 
		    if (dirToDelete.isDirectory()) {
		        for (File child : dirToDelete.listFiles())
		        	deleteTree(child);
		    }
		    dirToDelete.delete();
		}
	
	/**
	 * First tries to delete the directory outright, which succeeds only when it is empty;
	 * otherwise it deletes every child and tries once more. A path that is neither a file nor a
	 * directory, or a directory that cannot be listed, is left alone.
	 */
	public static void deleteRecursively(File dir) {

		if(dir.isFile())
		{
			dir.delete();
			return;
		}
		else if(dir.isDirectory()) {

			if(dir.delete()==false)
			{
				File[] subFile = dir.listFiles();

				if(subFile==null)
					return;


				for (int i = 0; i < subFile.length; i++) {
					deleteRecursively(subFile[i]);
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			return;
		}
		dir.delete();


	}
	
	/**
	 * Any failure to start, such as an unregistered activity, is printed instead of thrown.
	 */
	public static void startActivitySafely(Context ctx,Class cls)
	{
		 try {
			 ctx.startActivity(new Intent(ctx, cls));
		    } catch (Exception e) {
		    e.printStackTrace();
		   
		   
		    }
	}
	
	public static void hideKeyboard(Activity ac)
	{
		InputMethodManager imm = (InputMethodManager) ac.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//find the current focus in the activity
		View focus = ac.getCurrentFocus(); 
		//check whether there is any focus
		if(focus != null) 
		{
		    //there is a focus
		    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
	
	/**
	 * Shows the tick only in the tagged row at index childPosition. Rows are counted across all
	 * attached tagged rows in tree order, and each tagged row must contain ivSelectIcon.
	 */
	public static void setSelectedTick(ExpandableListView exlv,int groupPosition,int childPosition)
	{
		ArrayList<View> listRows = findViewsByTag(exlv,"tick");
		
		for(int i=0;i<listRows.size();i++)
		{
			ImageView  tick = (ImageView) listRows.get(i).findViewById(R.id.ivSelectIcon);
			
			if(i==childPosition)
			{
				tick.setVisibility(View.VISIBLE);
			}
			else
			{
				tick.setVisibility(View.INVISIBLE);
			}
			
			
			
		}
		
	}

	
	
	 /**
	  * Walks the tree depth first, adding a child's matching descendants before the child itself;
	  * root itself is never tested.
	  */
	 private static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
	        ArrayList<View> views = new ArrayList<View>();
	        final int childCount = root.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            final View child = root.getChildAt(i);
	            if (child instanceof ViewGroup) {
	                views.addAll(findViewsByTag((ViewGroup) child, tag));
	            }

	            final Object tagObj = child.getTag();
	            if (tagObj != null && tagObj.equals(tag)) {
	                views.add(child);
	            }

	        }
	        return views;
	    }
	
	 
	 /**
	  * Loads the file AppConfig.thumbnailDirectory + page + .png, so page 3 under /x/thumbs/ gives
	  * /x/thumbs/3.png. The progress bar hides once the image arrives and stays visible if loading
	  * fails.
	  */
	 public static void loadThumbnail(final Context ctx,int page,ImageView imgView,final ProgressBar progressBar)
	 {
		 Picasso.with(ctx).load(new File(AppConfig.thumbnailDirectory + page + ".png")).into(imgView, new Callback() {
				
				@Override
				public void onSuccess() {
				
					progressBar.setVisibility(View.INVISIBLE);
				}
				
				@Override
				public void onError() {
				
					progressBar.setVisibility(View.VISIBLE);
				}
			});
	 }
	 
	 
	 /**
	  * Logs under the tag AELOG only while debugEnabled is true.
	  */
	 public static void logString(String msg)
		{
			if(debugEnabled)
				Log.i("AELOG", msg);
		}
		
		public static void logInt(int msg)
		{
			if(debugEnabled)
				Log.i("AELOG", msg+"");
		}
		
		public static String getExternalStoragePath()
		{
					File storage = Environment.getExternalStorageDirectory();
					
					return storage.toString();
					
					
		}
		
		 /**
		  * Closes on back, on a touch outside, or on a tap on the supplied content view.
		  */
		 public static class DismissOnTouchDialog extends AlertDialog {
		        public DismissOnTouchDialog(Context context,View view) {
		            super(context);
		            setView(view);
		            setCancelable(true);
		            setCanceledOnTouchOutside(true);
		            view.setOnClickListener(new View.OnClickListener() {
		                @Override public void onClick(View view) {
		                    dismiss();
		                }
		            });
		        }
		       
		    }
}
