/*
 * Builds the reader's grouped settings menu as an expandable list. The constructor fills
 * childItems with one child list per group, and getGroupView and getChildView draw each header and
 * row. The number and order of groups depend on two conditions: a large screen adds a reader-style
 * group, and a "bookType" of "cloud" adds a sync group. That gives four layouts of 10 to 12
 * groups, and their indices must agree across the constructor, the four key arrays,
 * updateValueIndicator, getChildView and getGroupView. Rows read and write settings through
 * LektzUtils, the brightness and font-size groups draw sliders that change the activity's window
 * and static pagination state, and the advanced group's toggles switch RTL, keep-screen-on and
 * camera mode.
 */
package app.adapter;

import minodex.UniversitasTerbuka.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.db.BookDatabase;
import app.helper.AppConfig;
import app.helper.LektzUtils;

import com.minodex.lektz.activity.EpubReaderActivity;

import java.util.ArrayList;

/**
 * Adapter state lives partly in its own fields (brightness, cameraFound) and partly in static
 * fields of EpubReaderActivity and AppConfig, which the font slider writes directly.
 */
public class ReaderMenuAdapter extends BaseExpandableListAdapter {

    /**
     * Set by casting the constructor's Context, so the adapter can only be built with an
     * EpubReaderActivity; it supplies resources, the window, the settings context, the camera
     * calls and resetViews.
     */
    private EpubReaderActivity readerActivity;
    /**
     * Settings key per group index for the large-screen cloud layout, 12 groups. The order must
     * match the order in which the constructor adds child lists, because updateValueIndicator
     * looks keys up by group position.
     */
    private static final String[] menuKeysWithSync = {
            "SEARCH", "TOC", "BRIGHTNESS", "FONT_SIZE",
            "FONT_STYLE", "ALIGNMENT", "THEMES",
            "TRANSITION", "READER_STYLE", "SYNC_ANNOTATION",
            "SHARE", "ADVANCED_SETTING"
    };
    /**
     * Key list for a large screen when bookType is not cloud: the sync group is dropped, so share
     * and advanced move to 9 and 10.
     */
    private static final String[] menuKeysNoSync = {
            "SEARCH", "TOC", "BRIGHTNESS", "FONT_SIZE",
            "FONT_STYLE", "ALIGNMENT", "THEMES",
            "TRANSITION", "READER_STYLE",
            "SHARE", "ADVANCED_SETTING"
    };
    /**
     * Key list for a small screen with a cloud book: reader style is dropped and sync stays, so
     * share and advanced are again at 9 and 10.
     */
    private static final String[] menuKeysNoReaderStyle = {
            "SEARCH", "TOC", "BRIGHTNESS", "FONT_SIZE",
            "FONT_STYLE", "ALIGNMENT", "THEMES",
            "TRANSITION", "SYNC_ANNOTATION",
            "SHARE", "ADVANCED_SETTING"
    };
    /**
     * Key list for a small screen without a cloud book: 10 groups, with share at 8 and advanced at
     * 9.
     */
    private static final String[] menuKeysMinimal = {
            "SEARCH", "TOC", "BRIGHTNESS", "FONT_SIZE",
            "FONT_STYLE", "ALIGNMENT", "THEMES",
            "TRANSITION",
            "SHARE", "ADVANCED_SETTING"
    };

    /**
     * getGroupCount returns this array's length, while children and child counts come from
     * childItems at the same index, so the titles placed here must not outnumber the groups in
     * childItems.
     */
    public String[] groupTitles = new String[7];
    /**
     * One child list per group, in the same order as the key array of the active layout.
     */
    public final ArrayList<ArrayList<String>> childItems = new ArrayList<>();
    /**
     * Last brightness picked on the slider, as a fraction of full; it is kept at 0.1 or more and
     * saved when the thumb is released.
     */
    private float brightness = 0.3F;
    /**
     * Result of the latest rear-camera probe, made each time camera mode is switched on.
     */
    private boolean cameraFound;

    // constructor
    public ReaderMenuAdapter(Context context) {
        ArrayList<String> children;
        this.readerActivity = (EpubReaderActivity) context;

        // The first four groups (search, TOC, brightness, font size) all get this one list holding
        // a single empty string, so each has exactly one child. getChildView draws the brightness
        // and font sliders in place of that child, and since the list is shared, changing it
        // changes all four groups.
        children = new ArrayList<>();
        children.add("");
        childItems.add(children);
        childItems.add(children);
        childItems.add(children);
        childItems.add(children);
        children = new ArrayList<>();
        children.add(readerActivity.getResources().getString(R.string.childPublisherDefault));
        children.add("Arial");
        children.add("Courier New");
        children.add("Times New Roman");
        children.add("Open Dyslexic");
        // Fonts are loaded first so AppConfig.fontFiles holds the extra fonts. They sit between
        // the built-in names and the add-font entry, so add-font is always the last child, and a
        // font's child index is what updateValueIndicator compares with FONT_STYLE.
        LektzUtils.loadFontList();
        for (String s : AppConfig.fontFiles)
            children.add(s);
        children.add(readerActivity.getResources().getString(R.string.add_font));
        childItems.add(children);
        children = new ArrayList<>();
        children.add(readerActivity.getResources().getString(R.string.childPublisherDefault));
        children.add(readerActivity.getResources().getString(R.string.childLeft));
        children.add(readerActivity.getResources().getString(R.string.childRight));
        children.add(readerActivity.getResources().getString(R.string.childJustify));
        childItems.add(children);
        children = new ArrayList<>();
        children.add(readerActivity.getResources().getString(R.string.childPublisherDefault));
        children.add(readerActivity.getResources().getString(R.string.childSepia));
        children.add(readerActivity.getResources().getString(R.string.childNight));
        childItems.add(children);
        // From here the variable holds the transition list (none, page fade); every branch below
        // adds it, so transition is always group 7.
        children = new ArrayList<>();
        children.add(readerActivity.getResources().getString(R.string.childNone));
        children.add(readerActivity.getResources().getString(R.string.childPageFade));
        ArrayList<String> readerStyleChildren = new ArrayList<>();
        readerStyleChildren.add(readerActivity.getResources().getString(R.string.childNormal));
        readerStyleChildren.add(readerActivity.getResources().getString(R.string.childBook));
        ArrayList<String> syncChildren = new ArrayList<>();
        syncChildren.add(readerActivity.getResources().getString(R.string.childAuto));
        syncChildren.add(readerActivity.getResources().getString(R.string.childManual));
        syncChildren.add(readerActivity.getResources().getString(R.string.childNever));
        ArrayList<String> shareChildren = new ArrayList<>();
        shareChildren.add("Facebook");
        shareChildren.add("Twitter");
        ArrayList<String> advancedChildren = new ArrayList<>();
        advancedChildren.add(readerActivity.getResources().getString(R.string.childRTL));
        advancedChildren.add(readerActivity.getResources().getString(R.string.childSleep));
        advancedChildren.add(readerActivity.getResources().getString(R.string.camera_mode));
        // After transition come reader style (large screen only), then sync (cloud book only),
        // then share and advanced. For example, a small screen with a cloud book gives transition
        // 7, sync 8, share 9 and advanced 10.
        if (AppConfig.isLargeScreen(readerActivity)) {
            // bookType defaults to "cloud", so a missing setting produces a layout with the sync
            // group.
            if (LektzUtils.readStringSetting(readerActivity, "bookType", "cloud").equals("cloud")) {
                childItems.add(children);
                childItems.add(readerStyleChildren);
                childItems.add(syncChildren);
            } else {
                childItems.add(children);
                childItems.add(readerStyleChildren);
            }
        } else {
            if (LektzUtils.readStringSetting(readerActivity, "bookType", "cloud").equals("cloud")) {
                childItems.add(children);
                childItems.add(syncChildren);
            } else {
                childItems.add(children);
            }
        }

        childItems.add(shareChildren);
        childItems.add(advancedChildren);
    }

    // Shows the tick icon on the child matching the stored setting; hidden for share and advanced settings groups.
    private void updateValueIndicator(int groupPos, int chilPos, ImageView icon) {
        // Each branch uses the key array of the current layout, so groupPos must be below that
        // array's length. TRANSITION defaults to 1 (page fade) and every other key to 0, the first
        // child. For example, on a small screen without a cloud book, group 5 reads ALIGNMENT and,
        // with nothing stored, ticks the publisher-default row.
        if (AppConfig.isLargeScreen(readerActivity)) {
            if (LektzUtils.getPrefString(readerActivity, "bookType", "cloud").equals("cloud")) {
                int value;
                if (menuKeysWithSync[groupPos].equals("TRANSITION")) {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysWithSync[groupPos], 1);
                } else {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysWithSync[groupPos], 0);
                }
                if (value == chilPos) {
                    icon.setVisibility(View.VISIBLE);
                }
                // The last two groups, share and advanced settings, end with the tick hidden even
                // when a stored value matches the child index.
                if (groupPos == 10 || groupPos == 11) {
                    icon.setVisibility(View.INVISIBLE);
                }
            } else {
                int value;
                if (menuKeysNoSync[groupPos].equals("TRANSITION")) {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysNoSync[groupPos], 1);
                } else {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysNoSync[groupPos], 0);
                }
                if (value == chilPos) {
                    icon.setVisibility(View.VISIBLE);
                }
                if (groupPos == 9 || groupPos == 10) {
                    icon.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (LektzUtils.getPrefString(readerActivity, "bookType", "cloud").equals("cloud")) {
                int value;
                if (menuKeysNoReaderStyle[groupPos].equals("TRANSITION")) {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysNoReaderStyle[groupPos], 1);
                } else {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysNoReaderStyle[groupPos], 0);
                }
                if (value == chilPos) {
                    icon.setVisibility(View.VISIBLE);
                }
                if (groupPos == 9 || groupPos == 10) {
                    icon.setVisibility(View.INVISIBLE);
                }
            } else {
                int value;
                if (menuKeysMinimal[groupPos].equals("TRANSITION")) {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysMinimal[groupPos], 1);
                } else {
                    value = LektzUtils.getPrefInt(readerActivity, menuKeysMinimal[groupPos], 0);
                }
                if (value == chilPos) {
                    icon.setVisibility(View.VISIBLE);
                }
                if (groupPos == 8 || groupPos == 9) {
                    icon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Binds the row's ToggleButton to rtl_settings. The click handler flips the stored value
     * rather than reading the button's own state, then sets the button to match, so the button
     * shows the saved setting after each click.
     */
    private void setupRtlToggle(View v) {
        final ToggleButton toggle = (ToggleButton) v.findViewById(R.id.rtlToggle);
        if (LektzUtils.getPrefBoolean(readerActivity, "rtl_settings", false)) {
            toggle.setChecked(true);
        } else {
            toggle.setChecked(false);
        }
        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (LektzUtils.getPrefBoolean(readerActivity, "rtl_settings", false)) {
                    toggle.setChecked(false);
                    LektzUtils.setPrefBoolean(readerActivity, "rtl_settings", false);
                    LektzUtils.showToast(readerActivity, "RTL Disabled");
                } else {
                    toggle.setChecked(true);
                    LektzUtils.setPrefBoolean(readerActivity, "rtl_settings", true);
                    LektzUtils.showToast(readerActivity, "RTL Enabled");
                }
            }
        });
    }

    /**
     * Same pattern for the sleep setting, which also drives FLAG_KEEP_SCREEN_ON on the activity
     * window. True keeps the screen on, which is why turning it true reports sleep as disabled.
     * Drawing the row already applies the flag, not only clicking it.
     */
    private void setupSleepToggle(View v) {
        final ToggleButton toggle = (ToggleButton) v.findViewById(R.id.rtlToggle);
        if (LektzUtils.getPrefBoolean(readerActivity, "sleep", false)) {
            toggle.setChecked(true);
            readerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            toggle.setChecked(false);
            readerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (LektzUtils.getPrefBoolean(readerActivity, "sleep", false)) {
                    toggle.setChecked(false);
                    LektzUtils.setPrefBoolean(readerActivity, "sleep", false);
                    readerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    LektzUtils.showToast(readerActivity, "Sleep Enabled");
                } else {
                    toggle.setChecked(true);
                    LektzUtils.setPrefBoolean(readerActivity, "sleep", true);
                    readerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    LektzUtils.showToast(readerActivity, "Sleep Disabled.");
                }
            }
        });
    }

    /**
     * Walks camera ids from 0 and stops at the first back-facing one; with no cameras the loop
     * never runs and the result is false.
     */
    private boolean hasRearCamera() {
        boolean result = false;
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Log.d("Ael", "Camera found");
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Camera mode drives the same FLAG_KEEP_SCREEN_ON as the sleep row; it sets it from its own
     * preference when bound and clears it only while the sleep setting is off.
     */
    private void setupCameraToggle(View v) {
        final ToggleButton toggle = (ToggleButton) v.findViewById(R.id.rtlToggle);
        if (LektzUtils.getPrefBoolean(readerActivity, "cameramode", false)) {
            toggle.setChecked(true);
            readerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            toggle.setChecked(false);
            if (!LektzUtils.getPrefBoolean(readerActivity, "sleep", false))
                readerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching off keeps the screen-on flag when sleep is set. The activity then
                // resets its views and frees the camera, and notifyDataSetChanged redraws the
                // headers so themes and transition show again.
                if (LektzUtils.getPrefBoolean(readerActivity, "cameramode", false)) {
                    toggle.setChecked(false);
                    LektzUtils.setPrefBoolean(readerActivity, "cameramode", false);
                    if (!LektzUtils.getPrefBoolean(readerActivity, "sleep", false))
                        readerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    readerActivity.resetViews();
                    readerActivity.releaseCamera();
                    notifyDataSetChanged();
                } else {
                    // Switching on needs both the system camera feature and a back-facing camera;
                    // otherwise the toggle is forced back off with a toast.
                    if (hasCameraFeature()) {
                        cameraFound = hasRearCamera();
                        if (cameraFound) {
                            // The setting and the screen-on flag are set before the user answers
                            // the disclaimer, and the dialog cannot be dismissed without pressing
                            // one of its two buttons.
                            LektzUtils.setPrefBoolean(readerActivity, "cameramode", true);
                            readerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            LayoutInflater inflater = (LayoutInflater) readerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.view_disclaimer, null);
                            new AlertDialog.Builder(readerActivity)
                                    .setView(view)
                                    .setCancelable(false)
                                    .setPositiveButton(readerActivity.getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Agreeing sets the transition to 0 (none) before the
                                            // camera starts, and the redraw hides the themes and
                                            // transition headers through getGroupView.
                                            toggle.setChecked(true);
                                            LektzUtils.setPrefBoolean(readerActivity, "cameramode", true);
                                            LektzUtils.setPrefInt(readerActivity, "TRANSITION", 0);
                                            readerActivity.enableCamera();
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton(readerActivity.getResources().getString(R.string.bCancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel reverts the toggle and the cameramode
                                            // setting.
                                            toggle.setChecked(false);
                                            LektzUtils.setPrefBoolean(readerActivity, "cameramode", false);
                                        }
                                    }).show();
                        } else {
                            toggle.setChecked(false);
                            LektzUtils.showToast(readerActivity, "Rear camera not available");
                        }
                    } else {
                        toggle.setChecked(false);
                        LektzUtils.showToast(readerActivity, "Rear camera not available");
                    }
                }
            }
        });
    }

    private boolean hasCameraFeature() {
        // FEATURE_CAMERA is the platform feature for a camera facing away from the screen; the
        // caller also checks the camera list with hasRearCamera.
        if (readerActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<ArrayList<String>> getChildItems() {
        return childItems;
    }

    // methods
    @Override
    public Object getChild(int groupPos, int chilPos) {
        // Both positions must be in range for childItems; groups 0 to 3 all return the same empty
        // string.
        return childItems.get(groupPos).get(chilPos);
    }

    @Override
    public long getChildId(int groupPos, int chilPos) {
        // Child ids are only unique within a group, which fits hasStableIds returning false.
        return chilPos;
    }

    @Override
    public View getChildView(final int groupPos, final int chilPos,
            boolean isLastChild, View view, ViewGroup parent) {
        TextView tvChildName;
        ImageView ivSelectIcon;
        ToggleButton toggle;

        View NewView;
        // A new row is inflated on every call and the recycled view is ignored, so the listeners
        // and the window-flag changes in the toggle setup methods run each time a row is drawn.
        LayoutInflater inflater = (LayoutInflater) readerActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Group 2 is brightness and group 3 is font size in all four layouts, so these checks need
        // no layout branch.
        if (groupPos == 2) {
            NewView = inflater.inflate(R.layout.dialog_brightness, null);
            final SeekBar seekBar = NewView.findViewById(R.id.seekBar1);
            seekBar.setMax(100);
            final WindowManager.LayoutParams layout = readerActivity.getWindow().getAttributes();
            // The saved brightness is a fraction scaled to 0–100, e.g. 0.45 gives 45; with nothing
            // saved it falls back to the window's current value.
            seekBar.setProgress((int) (LektzUtils.getPrefFloat(readerActivity, "brightness", layout.screenBrightness) * 100));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The floor is applied again before saving, so the value written here is at
                    // least 0.1.
                    if (brightness < 0.1F) {
                        brightness = 0.1F;
                    }
                    LektzUtils.setPrefFloat(readerActivity, "brightness", brightness);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    if (progress >= 15) {
                        seekBar.setProgress(progress);
                    }
                    // Progress maps straight to brightness and is raised to 0.1 at the low end:
                    // progress 5 gives 0.05, applied as 0.1, and progress 60 gives 0.6. The window
                    // changes while dragging, but only onStopTrackingTouch saves the value.
                    brightness = (float) progress / 100;

                    WindowManager.LayoutParams layout = readerActivity.getWindow().getAttributes();
                    if (brightness < 0.1F)
                        brightness = 0.1F;
                    layout.screenBrightness = brightness;
                    readerActivity.getWindow().setAttributes(layout);
                }
            });
        } else if (groupPos == 3) {

            NewView = inflater.inflate(R.layout.dialog_font_setting, null);
            final SeekBar seekBar = NewView.findViewById(R.id.sbFont);
            seekBar.setProgress(EpubReaderActivity.fontSize - 23);
            // The slider range grows with screen density in whole steps of 120 dpi. Density 2.0
            // gives 320 dpi, and 320/120 truncates to 2, so the maximum is 72 on a large screen
            // and 52 on a small one. A density below 0.75 truncates to 0, which gives a maximum of
            // 0.
            int densityDpi = (int) (readerActivity.getResources()
                    .getDisplayMetrics().density * 160);
            if (AppConfig.isLargeScreen(readerActivity)) {
                seekBar.setMax((int) ((double) densityDpi / 120) * 36);
                // The starting position is the saved font size minus the offset that the drag
                // handler adds back, e.g. size 22 on a large screen starts at 6.
                seekBar.setProgress(EpubReaderActivity.fontSize - 16);
            } else {
                seekBar.setMax((int) ((double) densityDpi / 120) * 26);
                seekBar.setProgress(EpubReaderActivity.fontSize - 12);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Progress maps back to font size with the offsets the slider was set with
                    // (16 large, 12 small) after treating 0 as 1: on a small screen progress 10
                    // gives 22. Only the static fontSize changes while dragging; nothing is saved
                    // until the thumb is released.
                    if (progress == 0)
                        progress = 1;
                    if (AppConfig.isLargeScreen(readerActivity))
                        progress = progress + 16;
                    else
                        progress = progress + 12;
                    EpubReaderActivity.fontSize = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A font size change invalidates pagination, so release resets it. The current
                    // page is saved into pageSpan and the page count into previousChapterPageCount.
                    // Then chapter ranges and page counts are cleared, the new size is stored, the
                    // cached totalpagecount table is emptied and resetViews redraws. pageSpan must
                    // be captured before currentPage is reset.
                    readerActivity.setPageRescalePending(true);
                    AppConfig.previousChapterPageCount = readerActivity.getChapterPageCount();
                    readerActivity.setChapterPageCount(0);
                    EpubReaderActivity.pageSpan = EpubReaderActivity.currentPage;
                    readerActivity.preloadIndex = 0;
                    EpubReaderActivity.chapterRanges.clear();
                    readerActivity.bookPageCount = 0;
                    EpubReaderActivity.currentPage = 1;
                    LektzUtils.setPrefInt(readerActivity, "fontSize", EpubReaderActivity.fontSize);
                    new BookDatabase().deleteAllFromTable(readerActivity,
                            "totalpagecount");
                    readerActivity.resetViews();
                }
            });
        } else {
            // Every other group uses a plain text row with a tick icon and a toggle, and this
            // branch decides which of the two is shown.
            NewView = inflater.inflate(R.layout.view_child_row, null);
            tvChildName = NewView.findViewById(R.id.tvChildName);
            ivSelectIcon = NewView.findViewById(R.id.ivSelectIcon);
            toggle = NewView.findViewById(R.id.rtlToggle);
            tvChildName.setClickable(false);

            // The tick starts hidden, and updateValueIndicator shows it only on the stored choice;
            // the toggle starts visible and is hidden outside the advanced group.
            ivSelectIcon.setVisibility(View.INVISIBLE);
            toggle.setVisibility(View.VISIBLE);

            if (AppConfig.isLargeScreen(readerActivity)) {
                if (LektzUtils.getPrefString(readerActivity, "bookType", "cloud").equals("cloud")) {
                    // Only the advanced settings group shows the toggle. It is the last group: 11
                    // here, 10 in the two 11-group layouts and 9 in the smallest. Child 0 is RTL,
                    // 1 is sleep and any other index is camera mode, matching the order
                    // advancedChildren was filled.
                    if (groupPos != 11) {
                        toggle.setVisibility(View.INVISIBLE);
                    } else {
                        ivSelectIcon.setVisibility(View.INVISIBLE);
                        if (chilPos == 0) {
                            setupRtlToggle(NewView);
                        } else if (chilPos == 1) {
                            setupSleepToggle(NewView);
                        } else {
                            setupCameraToggle(NewView);
                        }
                    }
                } else {
                    if (groupPos != 10) {
                        toggle.setVisibility(View.INVISIBLE);
                    } else {
                        ivSelectIcon.setVisibility(View.INVISIBLE);
                        if (chilPos == 0) {
                            setupRtlToggle(NewView);
                        } else if (chilPos == 1) {
                            setupSleepToggle(NewView);
                        } else {
                            setupCameraToggle(NewView);
                        }
                    }
                }
            } else {
                if (LektzUtils.getPrefString(readerActivity, "bookType", "cloud").equals("cloud")) {
                    if (groupPos != 10) {
                        toggle.setVisibility(View.INVISIBLE);
                    } else {
                        ivSelectIcon.setVisibility(View.INVISIBLE);
                        if (chilPos == 0) {
                            setupRtlToggle(NewView);
                        } else if (chilPos == 1) {
                            setupSleepToggle(NewView);
                        } else {
                            setupCameraToggle(NewView);
                        }
                    }
                } else {
                    if (groupPos != 9) {
                        toggle.setVisibility(View.INVISIBLE);
                    } else {
                        ivSelectIcon.setVisibility(View.INVISIBLE);
                        if (chilPos == 0) {
                            setupRtlToggle(NewView);
                        } else if (chilPos == 1) {
                            setupSleepToggle(NewView);
                        } else {
                            setupCameraToggle(NewView);
                        }
                    }
                }
            }

            // Runs after the toggle setup, so in the advanced group, as the last group, the tick
            // stays hidden next to the toggles.
            updateValueIndicator(groupPos, chilPos, ivSelectIcon);

            // The row text is the child string itself; for search and TOC this is the shared empty
            // string.
            tvChildName.setText(childItems.get(groupPos).get(chilPos));
        }

        return NewView;
    }

    @Override
    public int getChildrenCount(int groupPos) {
        // Groups 0 to 3 report one child each; font style reports the built-in fonts plus the
        // loaded fonts plus the add-font entry.
        return childItems.get(groupPos).size();
    }

    @Override
    public Object getGroup(int groupPos) {
        // The group object is just its position; titles are taken from groupTitles in
        // getGroupView.
        return groupPos;
    }

    @Override
    public int getGroupCount() {
        // This count is not derived from childItems, so it depends on what has been stored in
        // groupTitles.
        return groupTitles.length;
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View view,
            ViewGroup parent) {
        ImageView icon;
        ImageView groupIndictor;
        LayoutInflater inflater = (LayoutInflater) readerActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Like child rows, each header is freshly inflated and the passed view is not reused.
        view = inflater.inflate(R.layout.view_group_row, null);
        if (isExpanded) {
            // Expanded headers get a dark background, while collapsed ones keep the layout's own.
            view.setBackgroundColor(Color.parseColor("#252525"));
        }

        ((TextView) view.findViewById(R.id.tvGroupName))
                .setText(groupTitles[groupPos]);
        icon = view.findViewById(R.id.ivGroupIcon);
        groupIndictor = view.findViewById(R.id.ivGroupArrow);
        // The arrow starts hidden, and in every layout the switch below shows it for all groups
        // except search and TOC.
        groupIndictor.setVisibility(View.INVISIBLE);
        // Icons follow the same four layouts as the constructor. Positions 0 to 7 are identical,
        // while the tail differs: for example, 8 is reader style on a large screen but sync on a
        // small screen with a cloud book.
        if (AppConfig.isLargeScreen(readerActivity)) {
            if (LektzUtils.readStringSetting(readerActivity, "bookType", "cloud").equals("cloud")) {
                switch (groupPos) {
                    case 0: // search
                        icon.setImageResource(R.drawable.ic_search);
                        break;
                    case 1: // toc
                        icon.setImageResource(R.drawable.ic_toc);
                        break;
                    case 2: // brightness
                        icon.setImageResource(R.drawable.ic_brightness);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 3: // font
                        icon.setImageResource(R.drawable.ic_font);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 4: // font style
                        icon.setImageResource(R.drawable.ic_font_style);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 5: // Alignment
                        icon.setImageResource(R.drawable.ic_alignment);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 6: // Themes
                        icon.setImageResource(R.drawable.ic_themes);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 7: // Transition
                        icon.setImageResource(R.drawable.ic_transition);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 8: // reader style
                        icon.setImageResource(R.drawable.ic_book_icon);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 9: // sync_annotation
                        icon.setImageResource(R.drawable.ic_sync);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 10: // share
                        icon.setImageResource(R.drawable.ic_share);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 11: // Adanced Settings
                        icon.setImageResource(R.drawable.ic_settings);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                switch (groupPos) {
                    case 0: // search
                        icon.setImageResource(R.drawable.ic_search);
                        break;
                    case 1: // toc
                        icon.setImageResource(R.drawable.ic_toc);
                        break;
                    case 2: // brightness
                        icon.setImageResource(R.drawable.ic_brightness);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 3: // font
                        icon.setImageResource(R.drawable.ic_font);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 4: // font style
                        icon.setImageResource(R.drawable.ic_font_style);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 5: // Alignment
                        icon.setImageResource(R.drawable.ic_alignment);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 6: // Themes
                        icon.setImageResource(R.drawable.ic_themes);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 7: // Transition
                        icon.setImageResource(R.drawable.ic_transition);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 8: // reader style
                        icon.setImageResource(R.drawable.ic_book_icon);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 9: // share
                        icon.setImageResource(R.drawable.ic_share);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 10: // Adanced Settings
                        icon.setImageResource(R.drawable.ic_settings);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                }
            }
        } else {
            if (LektzUtils.readStringSetting(readerActivity, "bookType", "cloud").equals("cloud")) {
                switch (groupPos) {
                    case 0: // search
                        icon.setImageResource(R.drawable.ic_search);
                        break;
                    case 1: // toc
                        icon.setImageResource(R.drawable.ic_toc);
                        break;
                    case 2: // brightness
                        icon.setImageResource(R.drawable.ic_brightness);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 3: // font
                        icon.setImageResource(R.drawable.ic_font);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 4: // font style
                        icon.setImageResource(R.drawable.ic_font_style);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 5: //Alignment
                        icon.setImageResource(R.drawable.ic_alignment);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 6: // Themes
                        icon.setImageResource(R.drawable.ic_themes);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 7: // Transition
                        icon.setImageResource(R.drawable.ic_transition);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 8: // sync_annotation
                        icon.setImageResource(R.drawable.ic_sync);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 9: // share
                        icon.setImageResource(R.drawable.ic_share);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 10: // Adanced Settings
                        icon.setImageResource(R.drawable.ic_settings);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                switch (groupPos) {
                    case 0: // search
                        icon.setImageResource(R.drawable.ic_search);
                        break;
                    case 1: // toc
                        icon.setImageResource(R.drawable.ic_toc);
                        break;
                    case 2: // brightness
                        icon.setImageResource(R.drawable.ic_brightness);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 3: // font
                        icon.setImageResource(R.drawable.ic_font);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 4: // font style
                        icon.setImageResource(R.drawable.ic_font_style);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 5: // Alignment
                        icon.setImageResource(R.drawable.ic_alignment);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 6: // Themes
                        icon.setImageResource(R.drawable.ic_themes);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 7: // Transition
                        icon.setImageResource(R.drawable.ic_transition);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 8: // share
                        icon.setImageResource(R.drawable.ic_share);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                    case 9: // Adanced Settings
                        icon.setImageResource(R.drawable.ic_settings);
                        groupIndictor.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        // The arrow points down while expanded and right while collapsed; the image is set even
        // when the arrow is hidden.
        groupIndictor.setImageResource(isExpanded ? R.drawable.ic_arrow_down
                : R.drawable.ic_arrow_right);

        // Themes and transition groups are hidden while camera mode is on
        if (LektzUtils.getPrefBoolean(readerActivity, "cameramode", false) &&
                (groupPos == 6 || groupPos == 7))
            view = inflater.inflate(R.layout.blank_layout, null);

        // Positions 6 and 7 are themes and transition in every layout, so camera mode can swap
        // those headers for a blank layout without a layout check. Turning camera mode off and
        // redrawing brings them back.
        return view;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int chilPos) {
        // Every child reports as selectable, including slider and toggle rows.
        return true;
    }

}
