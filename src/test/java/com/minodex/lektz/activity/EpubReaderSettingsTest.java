/*
 * Exercises the reader's settings drawer, pictures and audio on the reader that each test starts
 * with open(). Drawer rows are built straight from the ExpandableListView's adapter by group and
 * child index. Their toggles, seek bars and choices are fired as a user would fire them, and the
 * tests then check stored preferences, window attributes, backgrounds and the scripts sent to the
 * page. Pictures and audio are driven by calling the page's JavaScript interface methods directly,
 * then inspecting started intents, dialogs and the MediaPlayer. Most tests first report a 2, 3 and
 * 1 page layout and show chapter 1, so that labels such as "2 of 6" hold.
 */
package com.minodex.lektz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.adapter.ReaderMenuAdapter;
import app.helper.AppConfig;
import app.helper.LektzUtils;

import com.minodex.lektz.customviews.CameraPreview;
import com.minodex.lektz.customviews.PinchZoomView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import minodex.UniversitasTerbuka.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 and 7 of the EPUB reader: the settings drawer, pictures and audio. */
public class EpubReaderSettingsTest extends EpubReaderFixture {

	/**
	 * The adapter is cast to ReaderMenuAdapter so that row() can ask it for child views by group
	 * and child index.
	 */
	private ReaderMenuAdapter menu() {
		return (ReaderMenuAdapter) ((ExpandableListView) r.findViewById(R.id.elvERMenu)).getExpandableListAdapter();
	}

	/** The row the drawer shows for a group's child. */
	private View row(int group, int child) {
		// No view is passed for reuse, so the adapter renders the row as it stands now; tests call
		// this again after a change instead of keeping the old row.
		return menu().getChildView(group, child, false, null, (ExpandableListView) r.findViewById(R.id.elvERMenu));
	}

	/**
	 * Plays a whole drag through the bar's listener in the order a finger gives it: start, a
	 * change marked as coming from the user, then stop. It then runs the main looper so that
	 * posted relayouts and preference writes are done before the caller checks.
	 */
	private static void slide(View row, int id, int progress) {
		SeekBar bar = (SeekBar) row.findViewById(id);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		listener.onProgressChanged(bar, progress, true);
		listener.onStopTrackingTouch(bar);
		idle();
	}

	/** Job 6: a new font size lays the book out again and the page count follows; the page is kept. */
	@Test
	public void fontSizeChangeCountsPagesAgain() {
		open();
		count(2, 3, 1);
		shown(2);
		tap(0.8f);
		// The font bar starts at 13 because its progress is the font size less 12, here a size of
		// 25.
		assertEquals(25 - 12, ((SeekBar) row(3, 0).findViewById(R.id.sbFont)).getProgress());
		slide(row(3, 0), R.id.sbFont, 10);
		// Progress 10 stores size 22, the same offset of 12 read the other way.
		assertEquals(22, LektzUtils.getPrefInt(app, "fontSize", 0));
		assertEquals(10, ((SeekBar) row(3, 0).findViewById(R.id.sbFont)).getProgress());
		assertTrue(chapter().contains("font-size:22px"));
		// The progress view shows while the book is laid out again at the new size.
		assertEquals(View.VISIBLE, r.findViewById(R.id.bookProgress).getVisibility());
		// The new layout reports 4, 6 and 2 pages, twice the earlier 2, 3 and 1. Page 2 of 6
		// therefore becomes page 4 of 12, keeping the place in proportion.
		count(4, 6, 2);
		shown(4);
		assertEquals("4 of 12", label());
	}

	/** Job 6: font styles (built-in, bundled, from lektz-fonts), alignment, theme, transition, brightness. */
	@Test
	public void choicesOfTheDrawerApply() throws Exception {
		// A font file in the lektz-fonts folder of external storage adds a choice after the
		// built-in and bundled ones, here child 5 of the font group.
		File fonts = new File(Environment.getExternalStorageDirectory(), "lektz-fonts");
		fonts.mkdirs();
		new File(fonts, "Serif.ttf").createNewFile();
		open();
		count(2, 3, 1);
		shown(2);
		// A font choice lays the book out again, so the chapter must be reported as shown once
		// more before its style script is checked.
		choose(4, 1);
		assertEquals(View.VISIBLE, r.findViewById(R.id.bookProgress).getVisibility());
		shown(2);
		assertNotNull(script("font-family:\"Arial\""));
		// Child 4 is a font bundled in the app's assets, referenced in the chapter's HTML by its
		// asset URL.
		choose(4, 4);
		assertTrue(chapter().contains("file:///android_asset/fonts/OpenDyslexic-Regular.ttf"));
		choose(4, 5);
		assertTrue(chapter().contains(new File(fonts, "Serif.ttf").getPath()));
		// The preload view also lays chapters out with the chosen external font, so its page
		// counts match what is shown.
		count(2);
		assertTrue(shadowOf(r.preloadView).getLastLoadDataWithBaseURL().data.contains(new File(fonts, "Serif.ttf").getPath()));
		// The last font child opens a dialog for adding a font rather than choosing one.
		choose(4, 6);
		assertEquals(r.getString(R.string.add_font_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Group 5 is alignment; child 3 stores "justify" and sends a script that sets the page's
		// text alignment.
		choose(5, 3);
		assertEquals("justify", LektzUtils.getPrefString(app, "alignment", ""));
		assertTrue(script("textAlign").contains("style.textAlign = ' justify'"));
		// Theme child 2 turns the drawer background black and, once the chapter is shown again,
		// sends white text on a black background.
		choose(6, 2);
		assertEquals(Color.BLACK, ((ColorDrawable) r.findViewById(R.id.drawer_layout).getBackground()).getColor());
		shown(2);
		assertNotNull(script("color:#FFFFFF !important;background-color:#000000"));
		// Group 7 child 0 stores transition 0 and marks its own row as the selected one.
		choose(7, 0);
		assertEquals(0, LektzUtils.getPrefInt(app, "TRANSITION", 1));
		assertEquals(View.VISIBLE, row(7, 0).findViewById(R.id.ivSelectIcon).getVisibility());

		// Group 2 holds brightness: bar progress 50 becomes 0.5, both on the window and in the
		// stored preference.
		slide(row(2, 0), R.id.seekBar1, 50);
		assertEquals(0.5f, r.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0.5f, LektzUtils.getPrefFloat(app, "brightness", 0), 0.001f);
	}

	/** Job 6, large screens: the reader style switches between the book page and the full screen. */
	@Test
	@Config(qualifiers = "large")
	public void readerStyleOnLargeScreens() {
		open();
		// Large screens draw the page on a book-like background at first; style child 0 stores
		// READER_STYLE 0 and swaps in the full-screen background.
		View page = r.findViewById(R.id.reader_layout);
		assertEquals(R.drawable.book_effect_bg_en, shadowOf(page.getBackground()).getCreatedFromResId());
		choose(8, 0);
		assertEquals(0, LektzUtils.getPrefInt(app, "READER_STYLE", 1));
		assertEquals(R.drawable.fullscreen_bg_en, shadowOf(page.getBackground()).getCreatedFromResId());
	}

	/** Job 6: the advanced group: right to left, sleep, and the see-through camera mode. */
	@Test
	public void advancedSettings() {
		open();
		count(2, 3, 1);
		shown(2);
		// Row 0 of the advanced group switches to right-to-left reading, after which a tap on the
		// left edge turns forward, from 1 to 2 of 6.
		row(10, 0).findViewById(R.id.rtlToggle).performClick();
		assertTrue(LektzUtils.getPrefBoolean(app, "rtl_settings", false));
		tap(0.1f);
		assertEquals("2 of 6", label());
		// Row 1 is the sleep setting; turning it on sets FLAG_KEEP_SCREEN_ON on the window.
		row(10, 1).findViewById(R.id.rtlToggle).performClick();
		row(10, 2);
		assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// Camera mode needs a back-facing camera and the camera system feature; both are faked
		// before row 2's toggle is pressed.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		row(10, 2).findViewById(R.id.rtlToggle).performClick();
		// The toggle asks for confirmation first, and the positive button starts the preview.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		FrameLayout preview = (FrameLayout) r.findViewById(R.id.camera_preview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
		// The WebView turns transparent so that the camera preview behind it shows through the
		// page.
		assertEquals(Color.TRANSPARENT, shadowOf(r.webView).getBackgroundColor());
		assertTrue(LektzUtils.getPrefBoolean(app, "cameramode", false));
		// Turning camera mode off removes the preview view and clears the stored preference.
		row(10, 2).findViewById(R.id.rtlToggle).performClick();
		assertEquals(0, preview.getChildCount());
		assertFalse(LektzUtils.getPrefBoolean(app, "cameramode", true));
		// the screen still stays on, as the sleep setting asks
		assertTrue((r.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	/** Job 7: a picture opens full screen (and in a popup when tapped); pictures outside the book do not. */
	@Test
	public void picturesOpen() {
		open();
		count(2, 3, 1);
		shown(2);
		// Two forward taps from page 1 of chapter 1 reach chapter 2, which holds the picture.
		tap(0.8f);
		tap(0.8f);
		shown(3);
		// Each img tag gets an onClick that passes its source to the interface's startVideo.
		assertTrue(chapter().contains("<img  onClick=\"window.interface.startVideo(this.src)\" src=\"pic.png\"/>"));
		// A path leading out of the book folder starts no activity. A name inside it opens
		// PinchZoomImageActivity with the absolute path under OEBPS.
		js(r.webView, "interface", "openBookImage", "../../etc/passwd");
		assertNull(shadowOf(r).getNextStartedActivity());
		js(r.webView, "interface", "openBookImage", "pic.png");
		Intent zoom = shadowOf(r).getNextStartedActivity();
		assertEquals(PinchZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
		assertEquals(new File(dir, "OEBPS/pic.png").getPath(), zoom.getStringExtra("imageSRC"));
		// The zoom screen is built from the captured intent to check that it shows a
		// PinchZoomView.
		PinchZoomImageActivity picture = Robolectric.buildActivity(PinchZoomImageActivity.class, zoom).setup().get();
		assertTrue(((ViewGroup) picture.findViewById(android.R.id.content)).getChildAt(0) instanceof PinchZoomView);
		// A tap on the image reaches startVideo with a file URI and shows a dialog holding an OK
		// button.
		js(r.webView, "interface", "startVideo", new File(dir, "OEBPS/pic.png").toURI().toString());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK));
	}

	/** Job 7: the audio element plays and stops; read-aloud plays its clip and ends cleanly. */
	@Test
	public void audioPlaysAndStops() {
		// Every clip the shadow player opens lasts 1000 ms and has no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppConfig.sdkVersion = 18;
		open();
		// Each chapter reports one page here, so two forward taps reach chapter 3, which holds the
		// audio element.
		count(1, 1, 1);
		shown(1);
		tap(0.8f);
		shown(1);
		tap(0.8f);
		// The audio element is rewritten into an icon whose onclick calls playLocalAduio with the
		// file name.
		assertTrue(chapter().contains("<img src=\"file:///android_asset/audio92.png\" onclick=\"window.interface.playLocalAduio('tune.mp3')\" />"));
		js(r.webView, "interface", "playLocalAduio", "tune.mp3");
		// The player is a static field of EpubReaderActivity, read by reflection. A second call
		// with the same file stops it.
		android.media.MediaPlayer element = ReflectionHelpers.getStaticField(EpubReaderActivity.class, "audioPlayer");
		assertTrue(element.isPlaying());
		js(r.webView, "interface", "playLocalAduio", "tune.mp3");
		assertFalse(element.isPlaying());

		shown(1);
		// Showing chapter 3 again loads ael.js, and onready answers with the chapter's SMIL file
		// name.
		assertNotNull(script("android_asset/ael.js"));
		assertEquals("ch3.smil", js(r.webView, "interface", "onready"));
		// setPlayVisible shows the play button, and a click on it sends PlayAudio to the page.
		js(r.webView, "interface", "setPlayVisible", true);
		ImageView play = (ImageView) r.findViewById(R.id.txtplay);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		assertEquals("javascript:(function(){PlayAudio();})()", script("PlayAudio"));
		// mediaPath plays tune.mp3 from 0 to 1.5 seconds. After 1500 ms of looper time the clip
		// has ended and the button's tag is back to "play".
		js(r.webView, "interface", "mediaPath", "tune.mp3", "0", "1.5");
		assertEquals(true, js(r.webView, "interface", "isOverlayPlaying"));
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		assertEquals(false, js(r.webView, "interface", "isOverlayPlaying"));
		assertEquals("play", play.getTag());

		// a clip that cannot be opened plays nothing; the button starts reading again
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(new File(dir, "OEBPS/gone.mp3").getPath())), new IOException());
		// This click restarts reading. gone.mp3 then fails to open on the IOException registered
		// above, so no overlay plays.
		play.performClick();
		js(r.webView, "interface", "mediaPath", "gone.mp3", "0", "1.5");
		assertEquals(false, js(r.webView, "interface", "isOverlayPlaying"));
		// Clearing the script list means the next check can only match a PlayAudio sent by the
		// following click.
		Page.scripts.clear();
		play.performClick();
		assertEquals("javascript:(function(){PlayAudio();})()", script("PlayAudio"));
	}
}
