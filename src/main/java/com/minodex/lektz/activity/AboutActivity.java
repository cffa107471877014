/*
 * Shows an about screen whose back button or back key returns to the main screen and whose five
 * tappable text lines each open a web address. A single listener class picks the address from the
 * id of the tapped view and hands it to the system with a view intent.
 */
package com.minodex.lektz.activity;

import minodex.UniversitasTerbuka.R;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private Button backButton;
	
	private TextView aboutLine2View;
	private TextView aboutLine3View;
	private TextView aboutLine4View;
	private TextView aboutLine5View;
	private TextView aboutLine6View;
	
	/**
	 * Static, so the address last chosen is shared by every listener instance and kept between
	 * taps.
	 */
	private static String targetUrl = "";

	/**
	 * The default handling closes this screen first, then a fresh main screen is started, so
	 * leaving by the back key or the button ends the same way.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		goToMain();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lektz_about);

		backButton 		= (Button)findViewById(R.id.bBack);
		aboutLine2View 	= (TextView)findViewById(R.id.aboutLine_2);
		aboutLine3View 	= (TextView)findViewById(R.id.aboutLine_3);
		aboutLine4View 	= (TextView)findViewById(R.id.aboutLine_4);
		aboutLine5View 	= (TextView)findViewById(R.id.aboutLine_5);
		aboutLine6View 	= (TextView)findViewById(R.id.aboutLine_6);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMain();
			}
		});

		// Each line gets its own listener instance, but all behave alike because the address is
		// chosen from the view id at tap time.
		aboutLine2View.setOnClickListener(new AboutLineClickListener());
		aboutLine3View.setOnClickListener(new AboutLineClickListener());
		aboutLine4View.setOnClickListener(new AboutLineClickListener());
		aboutLine5View.setOnClickListener(new AboutLineClickListener());
		aboutLine6View.setOnClickListener(new AboutLineClickListener());
		
	}
	
	// opens the web page that belongs to the tapped about line
	public class AboutLineClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId()==R.id.aboutLine_2 || v.getId()==R.id.aboutLine_3)
				targetUrl = "https://play.google.com/store/apps/details?id=com.example.reader";
			else
				if (v.getId()==R.id.aboutLine_4)
					targetUrl = "https://twitter.com/ExampleReaderApp";
				else
					if (v.getId()==R.id.aboutLine_5)
						targetUrl = "http://www.ebookvendor.example/homes/terms_of_use";
					else
						if (v.getId()==R.id.aboutLine_6)
							targetUrl = "http://www.ebookvendor.example/homes/privacy_policy";
			
			// A view intent with a web URI lets the system pick an app able to show the page.
			Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
			startActivity(openIntent);
			
		}

	}

	/**
	 * Calling finish after starting the main screen removes this screen, so it is not left behind
	 * the main screen on the back stack.
	 */
	private void goToMain() {
		AboutActivity activity = getSelf();
		Intent main = new Intent(activity, MainActivity.class);
		startActivity(main);
		finish();
	}
	
	private AboutActivity getSelf() {
		return this;
	}
	
}
