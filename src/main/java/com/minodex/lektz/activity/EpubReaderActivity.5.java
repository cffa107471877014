package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.crypto.BookmarkButtonHelper;
import app.crypto.NetworkState;
import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;
import app.helper.TextFileReader;
import app.model.Annotation;
import app.store.soap.FacebookShare;
import com.minodex.lektz.customviews.CameraPreview;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.londatiga.android.Twitter;

public class EpubReaderActivity extends Activity {

	private FrameLayout cameraContainer;

	private ProgressBar loadingBar,loadingBar2;
	private View controlsLayout;
	private boolean drawerOpen, hasAudio;
	public WebView webView,preloadView;

	public static String htmlPrefix = "";
	public static int currentPage = 1, fontSize;
	public int chapterIndex = 0,preloadIndex=0, pageCount2 = 0;

	public int chapterPageCount;

	private String bookId;
	public static String[] chapterPaths;
	public static ArrayList<HashMap<String, Integer>> chapterRanges = new ArrayList<HashMap<String, Integer>>();
	private HashMap<String, String> htmlParams;
	private boolean hasSelection, isDragging,initialLoadDone,cameraActive,isNightTheme;
	public String bookDir;
	private int lastPage, fontStyle, selectedIndex = -1, pendingChapter = -1,
			autoFlipDelay = 1000;
	private SeekBar pageSeekBar;
	private TextView pageIndicator;
	private ImageView playButton;
	private BookmarkButtonHelper bookLoader;
	private ArrayList<Annotation> bookmarks;
	private CameraPreview cameraPreview;
	private Camera camera;
	private MediaPlayer audioPlayer2;
	private GestureDetector gestureDetector;
	private static boolean exitAllowed;
	private int currentPage2=1;
	
	public class ContextHolder {

	    ContextHolder(Context aContext) {
	    }
	}

	
	
	public void applyTextAlign(String align) {
		// The value "default" (any case) leaves the chapter's own alignment untouched and injects
		// nothing.
		if (!align.equalsIgnoreCase("default")) {
			String applyAlignment = new String();
			// Below SDK 19, body, p, h1, h3 and h5 get " !important" appended to the value. Other
			// tags, and every tag on newer versions, get the plain value.
			if (AppConfig.sdkVersion < 19)
				applyAlignment = "document.getElementsByTagName('body')[0].style.textAlign = ' "
						+ align
						+ " !important';"
						+ "for( var i=0, ps=document.getElementsByTagName('p'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('div'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h1'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h2'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h3'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h4'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h5'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ " !important';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h6'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align + "';}";
			else
				applyAlignment = "document.getElementsByTagName('body')[0].style.textAlign = ' "
						+ align
						+ "';"
						+ "for( var i=0, ps=document.getElementsByTagName('p'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('div'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h1'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h2'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h3'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h4'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h5'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align
						+ "';}"
						+ "for( var i=0, ps=document.getElementsByTagName('h6'), len=ps.length; i < len; i++){ps[i].style.textAlign = ' "
						+ align + "';}";

			// The script runs inside the page through a javascript: URL, so it only affects the
			// document currently loaded in webView.
			webView.loadUrl("javascript:(function(){" + applyAlignment + "})()");
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		try {
			// The view hierarchy sees the event before the gesture detector does. Any exception is
			// logged and swallowed, so a touch never crashes the reader.
			super.dispatchTouchEvent(e);
			// Also feed the event to the gesture detector, when one is set
			if (gestureDetector != null)
				gestureDetector.onTouchEvent(e);
			e.getAction();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	public int getCurrentPage()
	{
		return chapterPageCount;
	}
	
	@SuppressWarnings("deprecation")
	public void share(final String text) {
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View dialogView = layoutInflaterAndroid.inflate(
				R.layout.dialog_share, null);
		AlertDialog alertDialogBuilderUserInput = new AlertDialog.Builder(
				this).create();
		alertDialogBuilderUserInput.setTitle(R.string.share);
		alertDialogBuilderUserInput.setView(dialogView);
		alertDialogBuilderUserInput.setCancelable(true);

		// The selection is quoted and followed by the stored book title with ".epub" and ".pdf"
		// removed. For example, "book.epub" becomes "book".
		final String shareText = "\""
				+ text
				+ "\" from "
				+ LektzUtils.getPrefs(getActivity()).getString("booktitle", "")
						.replace(".epub", "").replace(".pdf", "")
				+ " with Acme eBook Viewer ";
		final AlertDialog dialog = alertDialogBuilderUserInput;
		Button facebookShare = (Button) dialogView
				.findViewById(R.id.bFacebook);
		Button twitterShare = (Button) dialogView.findViewById(R.id.bTwitter);

		facebookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (new NetworkState(getActivity()).isOnline())
					new FacebookShare(getActivity(), shareText, "");

				else {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.unabletoconnect)
							.setNeutralButton("ok", null).show();
				}
				dialog.dismiss();
			}
		});

		twitterShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check is on the full composed text, including quotes and the title suffix.
				// Text of 140 characters or more only shows a toast.
				if (shareText.length() < 140) {

					if (new NetworkState(getActivity()).isOnline())
						new net.londatiga.android.Twitter(
								getActivity(), shareText, "");

					else {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.unabletoconnect)
								.setNeutralButton("ok", null).show();
					}

				} else
				{
					LektzUtils.showToast(getActivity(), "Tweet Exceeds Character Limit!");
					
				}
				// The dialog is dismissed in every case: shared, offline or too long.
				dialog.dismiss();
			}
		});

		// Showing Alert Message
		dialog.show();

	}

	public String decodeUrl2(String url) {
		String s = "";
		try {

			// URLDecoder also turns '+' into a space. If decoding fails, an empty string is
			// returned.
			s = URLDecoder.decode(url.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}


	public void resetViews() {
		try {
			
			webView.clearCache(true);
			webView.clearHistory();
			
			webView.getSettings().setDefaultFontSize(fontSize);
			
			// The preload view is stopped before it is cleared, so a load still in progress does
			// not land after the font size changes.
			preloadView.stopLoading();
			preloadView.clearCache(true);
        preloadView.clearHistory();
        		preloadView.getSettings().setDefaultFontSize(fontSize);
			
			// The page position is recomputed only when a different chapter is pending. The result
			// is the chapter's first global page plus the in-chapter offset. For example, with
			// from = 11 and currentPage = 3, currentPage2 becomes 13.
			if ((pendingChapter != -1) && (pendingChapter != chapterIndex)) {
				for (int i = 0; i < chapterRanges.size(); i++) {
					HashMap<String, Integer> chapterRange = chapterRanges.get(i);
					int from = chapterRange.get("from");

					if (i == chapterIndex)
						currentPage2 = from + (currentPage - 1);
				}

				
				
			}

			loadChapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void stopAudio2() {
		// Afterwards the field is set to null so loadChapter's null check skips reset. Calling
		// this with no player set throws.
		audioPlayer2.reset();
		audioPlayer2.release();
		audioPlayer2 = null;

		playButton.setTag("play");
		playButton.setImageResource(R.drawable.play_icon);
	}

	public void releaseCamera() {
		// The flag is cleared even when no camera is held. The views are torn down only when a
		// camera exists.
		cameraActive = false;
		Log.i("Rat", "release");
		if (camera != null) {
			camera.release();
			cameraContainer.removeView(cameraPreview);
			webView.setBackgroundColor(Color.WHITE);
			controlsLayout.setVisibility(View.INVISIBLE);
			camera = null;
		}
	}

	public void loadChapter() {
		hasAudio = false;
		if (audioPlayer2 != null)
			audioPlayer2.reset();

		webView.setVisibility(View.INVISIBLE);
		loadingBar2.setVisibility(View.VISIBLE);
		
		// Style 4 uses the bundled asset font, styles up to 4 use the book's fonts, and 5 and up
		// index AppConfig.fontFiles from 0. For example, style 6 loads fontFiles.get(1).
		int fontStyle = LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0);

		if(fontStyle == 4)
		{
			htmlPrefix = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"+
					"img, video { max-width: 100%; max-height: 100%;}"+
					"body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important;  padding: 0px !important;}"+
					"@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\")}"+	
					"body,pre,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section {       font-family: MyFont !important;}"+
					" ol {list-style-position: inside !important;}"+
					".kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}p { text-indent: 0px !important; }</style>";
						
		}
		else if(LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0) <= 4)
			{
			
			htmlPrefix = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"+
					"body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important;}" +
				    "body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {margin: 0px !important; padding: 0px !important;}" +
					"ol {list-style-position: inside !important;}" +
					".gallery532 {width: 450px !important; height: 350px !important; text-align:center !important;} .gallery898 {width: 450px !important; text-align:center !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}p { text-indent: 0px !important; }</style>";
				
					System.out.println("3339");
			}
		else
		{
			// Custom font files are stored in the "lektz-fonts" folder; styles 5 and up index that list
			htmlPrefix = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"+
					"img, video { max-width: 100%; max-height: 100%;}"+
					"body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { margin-top: 15px; margin-bottom: 15px; line-height: 1.5em !important; padding: 0px !important;}"+
					"@font-face { font-family: MyFont; src: url(\""+"file://" + Environment.getExternalStorageDirectory() + File.separator + "lektz-fonts" + File.separator  + AppConfig.fontFiles.get(LektzUtils.getPrefInt(getActivity(), "FONT_STYLE", 0)-5) + "\") }"
					+ "body,pre,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section { font-family: MyFont !important;}" +
					"ol {list-style-position: inside !important;}.kInteractive gallery gallery532 {style=\"width: 350px; height: 200px;\" !important;} .kInteractive.questions .ques .answer {text-indent: 0 !important;}p { text-indent: 0px !important; } </style>";
		}
		
			
		LektzUtils.setPrefInt(getActivity(), "chapter_index", chapterIndex);

		bookmarks = new BookDatabase()
				.getHighlightsForChapter(getActivity(), bookId, chapterIndex);

		bookLoader = new BookmarkButtonHelper(getActivity(),
				LektzUtils.getPrefString(getActivity(), "bookid", ""),
				chapterIndex);
		// A non-empty "aelid" hands loading to BookLoadTask. In that case none of the local file
		// reading below runs.
		if (LektzUtils.getPrefString(getActivity(), "aelid", "").length() > 0)
			new BookLoadTask().execute();
		else {
			try {

				// A negative index is clamped to the first chapter before chapterPaths is indexed.
				if (chapterIndex < 0)
					chapterIndex = 0;

				if (new File(chapterPaths[chapterIndex].replace("\\", "/"))
						.length() > 524288) // 512KB
					autoFlipDelay = 1000;

				// Only this File uses the decoded path, for the base directory and the anchor file
				// name. The reader below gets the raw path.
				File mHtmlFile = new File(decodeUrl2(chapterPaths[chapterIndex]
						.replace("\\", "/")));
				bookDir = mHtmlFile.getParent();
				String data = new TextFileReader().readFile(chapterPaths[chapterIndex]
						.replace("\\", "/"));

				// In-page anchors are prefixed with the chapter file name so they resolve against
				// the base URL rather than the loaded data. Only a bare "<body>" tag gets the font
				// size and horizontal writing mode.
				data = data.replace("href=\"#", "href=\"" + mHtmlFile.getName() + "#").replaceAll("hangingIndent", "")
						    .replaceAll("<body>", "<body style=\"font-size:" + fontSize + "px; -webkit-writing-mode: horizontal-tb; -epub-writing-mode: horizontal-tb\">");
					
				// The style block goes in front of the chapter, so chapter CSS that comes later
				// can still override rules not marked !important.
				data = htmlPrefix + data;

				LektzUtils.logString("Contains Audio : " + AppConfig.debugMode);

				if (AppConfig.debugMode && AppConfig.sdkVersion < 19)
					data = replaceAudioTags(data);
        	data = data.replaceAll("<img ", "<img  onClick=\"window.interface.startVideo(this.src)\" ");
			   
				// The base URL ends with "/" so relative images and stylesheets resolve inside the
				// chapter's folder.
				webView.loadDataWithBaseURL("file://" + mHtmlFile.getParent() + "/", data, "text/html", "UTF-8",
						null);
				
				if (!initialLoadDone) {
					// Empty chapterRanges means no page ranges exist yet. Chapter 0 is then loaded
					// into the hidden preload view, and the progress bar counts chapters.
					if(chapterRanges.size()==0){
					LektzUtils.showToast(getActivity(), getResources().getString(R.string.lockorientation));
					
					isDragging = false;
					initialLoadDone=true;
					preloadIndex=0;
					chapterPageCount= 0;
					loadingBar.setVisibility(View.VISIBLE);
					pageSeekBar.setVisibility(View.INVISIBLE);
					loadingBar.setMax(chapterPaths.length);
					
				
					
					pageIndicator.setVisibility(View.INVISIBLE);
					
					
			            File mHtmlFilep = new File(decodeUrl2(chapterPaths[preloadIndex].replace("\\", "/")));
					        String data2 = new TextFileReader().readFile(chapterPaths[preloadIndex].replace("\\", "/"));

								data2 = data2.replace("href=\"#", "href=\"" + mHtmlFilep.getName() + "#");
										
								data2 = htmlPrefix + data2;

								if (AppConfig.sdkVersion < 19)
									data2 = replaceAudioTags(data2);
				            	data2 = data2.replaceAll("<img ", "<img  onClick=\"window.JSInterface.startVideo(this.src)\" ");
				            	preloadView.loadDataWithBaseURL("file://" + mHtmlFilep.getParent() + "/", data2, "text/html", "UTF-8",
										null);
										
										// The index is advanced only after the load call, so it
										// names the next chapter to preload.
										preloadIndex++;							 
					LektzUtils.logString("Backgournd : "+ preloadIndex);
					}
					else
					{
						// With ranges already known, the "X of Y" indicator is shown only once the
						// preload progress bar is hidden.
						isDragging = true;
					if(loadingBar.getVisibility()==View.INVISIBLE)
					{
						pageIndicator.setVisibility(View.VISIBLE);
						pageIndicator.setText(currentPage2+" "+getResources().getString(R.string.of)+" "+pageCount2);
					}
				}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// This opens the options menu once, after the first chapter load only.
		if (!hasSelection) {
			hasSelection = true;
			openOptionsMenu();
		}
	}

	public void showNoteDialog() {
		LayoutInflater layoutInflaterAndroid = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		View dialogView = layoutInflaterAndroid.inflate(
				R.layout.dialog_new_note, null);
		final TextView selectNote = (TextView) dialogView
				.findViewById(R.id.selectNote);
		final EditText etNote = (EditText) dialogView.findViewById(R.id.etNote);
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilderUserInput.setTitle(getResources().getString(
				R.string.addnote));
		alertDialogBuilderUserInput.setView(dialogView);
		alertDialogBuilderUserInput.setCancelable(true);
		alertDialogBuilderUserInput.setPositiveButton(
				getResources().getString(R.string.noteSave),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						String note = etNote.getText().toString();
						String selection = selectNote.getText().toString();
						// An empty note saves nothing and leaves the controls and exit flag
						// unchanged.
						if (note.length() > 0) {
							saveNote(note, selection);
							drawerOpen = false;
							setControlsVisibility(View.INVISIBLE);
							exitAllowed = true;
						}
					}
				});

		// The fields are filled from prefs before the prefs are cleared below. Reversing the order
		// would show empty fields.
		selectNote.setText(LektzUtils.getPrefString(getActivity(),
				"selectedaddnotedetails", ""));
		etNote.setText(LektzUtils.getPrefString(getActivity(), "addnotedetails", ""));
		etNote.setSelection(etNote.getText().length());

		DialogInterface.OnClickListener clickListener = null;
		String btnTitle = "";
		// A high_id above -1 means an existing highlight is being edited. The id is consumed: it
		// is copied to "updatehigh_id" and reset to -1, so reopening the dialog starts a new note.
		if (LektzUtils.getPrefInt(getActivity(), "high_id", -1) > -1) {
			final int highId = LektzUtils.getPrefInt(getActivity(),
					"high_id", -1);
			
			LektzUtils.setPrefString(getActivity(),
					"addnotedetails", "");
			LektzUtils.setPrefString(getActivity(),
					"selectedaddnotedetails", "");
			LektzUtils.setPrefInt(getActivity(), "updatehigh_id",
					highId);
			LektzUtils.setPrefInt(getActivity(), "high_id", -1);
			btnTitle = getResources().getString(R.string.noteDelete);
			
			clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The row is deleted first, then the page highlight is repainted over the
					// stored start and end positions. The night-theme variant is used when THEMES
					// is 2.
					new BookDatabase().deleteHighlight(
							getActivity(), highId);

					String label = (LektzUtils.getPrefInt(getActivity(), "THEMES",
							0)==2  ? Annotation.HighlightStyle.REMOVENIGHT
							: Annotation.HighlightStyle.REMOVE).getLabel();
					
					webView.loadUrl("javascript:(function(){setselectionrange(document.body,"
							+ LektzUtils.getPrefInt(getActivity(), "addnotestartpos",
									-1)
							+ ","
							+ LektzUtils.getPrefInt(getActivity(), "addnoteendpos", -1)
							+ ",'" + label + "');})()");
					LektzUtils.showToast(getActivity(), getResources()
							.getString(R.string.noteDeleted));
					exitAllowed = true;
				}
			};
		} else {
			btnTitle = getResources().getString(R.string.noteCancel);
			clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
		}

		alertDialogBuilderUserInput.setNegativeButton(btnTitle, clickListener);
		alertDialogBuilderUserInput.show();
	}


	

}
