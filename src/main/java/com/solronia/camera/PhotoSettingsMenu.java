/*
 * Builds and drives the photo-mode settings UI: a pie menu of quick toggles and preference items,
 * a paged more-settings popup, and single-setting popups opened from it. buildMenu lays out the
 * ring around two user-chosen custom slots and fills the four page key lists that
 * inflateMoreSettings later hands to the more-settings popup, so buildMenu must run before any
 * popup is inflated. A chosen setting arrives in onValueSelected, which opens a dialog, picker or
 * popup. A changed value flows through onPreferenceChanged into onSettingSelected, which may stop
 * the preview, recreate the activity or toggle app components before the base class handles it.
 * revealMenu and showMenuAt animate popups with circular reveals and share activePopup,
 * currentMenu, revealPending and popupPinned as state.
 */
package com.solronia.camera;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solronia.camera.ui2.ListPrefSettingPopup;
import com.solronia.camera.ui2.ListPreferenceListener;
import com.solronia.camera.ui2.MoreSettingPopup;
import com.solronia.camera.ui2.MultiListPrefSettingPopup;
import com.solronia.camera.ui2.MultiSettingListener;
import com.solronia.camera.ui2.OptionSelectListener;
import com.solronia.camera.ui2.PreferenceChangedListener;
import com.solronia.camera.ui2.RevealAnimators;
import com.solronia.camera.ui2.TimeIntervalPopup;
import com.solronia.camera.ui2.RevealPopup;
import com.solronia.snap.R;
import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.filtershow.data.FilterStackDatabase;
import com.solronia.snap.util.FileDialog;

import java.util.Collections;
import java.util.List;

/**
 * Ties the pie menu to the photo module and receives all four popup callbacks; an instance holds
 * at most one active single-setting popup and one cached more-settings popup at a time.
 */
public final class PhotoSettingsMenu extends BasePreferenceMenu implements
        ListPreferenceListener, OptionSelectListener,
        MultiSettingListener, PreferenceChangedListener {
    /**
     * A quarter turn in radians; every ring position in buildMenu is a multiple of it or of half
     * of it (s2, an eighth turn).
     */
    private static float HALF_PI = 3.1415927f / 2;
    /**
     * Toggle buttons kept as fields so updateButtonIcons can repaint them after their preferences
     * change; they stay null until buildMenu first runs, which the null checks in
     * updateButtonIcons depend on.
     */
    private com.solronia.camera.ui2.PieItem silentButton;
    private com.solronia.camera.ui2.PieItem fastModeButton;
    private com.solronia.camera.ui2.PieItem hdrButton;
    private com.solronia.camera.ui2.PieItem stableButton;

    /**
     * Paged popup built lazily by inflateMoreSettings and reset to null by buildMenu, so the next
     * use inflates it again from the new key lists.
     */
    MoreSettingPopup moreSettingPopup;
    private MultiListPrefSettingPopup customSettingPopup;
    private final String offValue;
    PhotoModule photoModule;

    /**
     * Key lists for the four pages of the more-settings popup, in page order camera, video, HDR,
     * general; they are assigned only in buildMenu.
     */
    private String[] cameraPrefKeys;
    private String[] videoPrefKeys;
    private String[] hdrPrefKeys;
    private String[] generalPrefKeys;
    /**
     * Parallel arrays for the custom-settings popup: index i pairs a preference key with the key
     * it is offered for, with the icon keys first and the custom keys after them.
     */
    private String[] customKeys;
    private String[] customValues;

    /**
     * activePopup is the open single-setting popup and currentMenu is the more-settings popup that
     * reveal gestures drive; getActivePopup prefers activePopup when both are set.
     */
    RevealPopup activePopup;
    RevealPopup currentMenu;

    /**
     * revealPending is set whenever a popup has been shown or expanded, and showMenuAt reads it to
     * choose the collapsing animation over a fresh reveal. popupPinned is true only when a popup
     * was opened with popupMode -1, which keeps it up under a dismiss timer instead of hiding the
     * controls on each change.
     */
    boolean revealPending;
    boolean popupPinned;
    /**
     * Guards onValueSelected against re-entry while it is still building a popup; it is cleared in
     * that method's finally block, so early returns and exceptions also release it.
     */
    private boolean handlingSetting;

    /**
     * Posted on the active popup by resetDismissTimer.
     */
    Runnable dismissRunnable = new DelayedHideTask(this);

    int menuState = 0;


    /**
     * The activity and pie menu go to the base class; the module is kept for showing popups,
     * changing control visibility and applying parameters.
     */
    public PhotoSettingsMenu(CameraActivity activity,
            PhotoModule photoModule, com.solronia.camera.ui2.PieMenu pieMenu) {
        super(activity, pieMenu);
        this.photoModule = photoModule;
        offValue = activity.getString(R.string.setting_off_value);
    }

    /**
     * Restarts a five-second auto-dismiss countdown on the active popup. Removing the pending
     * callback first means repeated calls push the timeout back rather than stacking several runs.
     * Does nothing when no popup is open.
     */
    private void resetDismissTimer() {
        if (activePopup != null) {
            activePopup.removeCallbacks(dismissRunnable);
            activePopup.postDelayed(dismissRunnable, 5000L);
        }
    }

    // SettingsPopup inflate
    private void inflateMoreSettings() {
        // Reads pref_show_advanced_key, so that preference must exist in the group; the key arrays
        // must already be set by buildMenu or the pages receive null lists.
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean showAdvanced = "on".equals(mPreferenceGroup.findPreference(
                "pref_show_advanced_key").getValue());
        // Page order matters: showMoreSettingsPage accepts indices 0 to 3 into this array, and
        // page 3 is the general page that holds pref_show_advanced_key.
        String[][] pageprefs = new String[][] { cameraPrefKeys,
                videoPrefKeys, hdrPrefKeys, generalPrefKeys };
        // The popup frame is given only for layout parameters and attachToRoot is false, so
        // placing the popup on screen is left to photoModule.showPopupView.
        moreSettingPopup = (MoreSettingPopup) inflater.inflate(
                R.layout.more_setting_popup,
                (ViewGroup) photoModule.rootView.findViewById(R.id.popup_frame), false);
        moreSettingPopup.setSettingChangedListener(this);
        moreSettingPopup.initialize(mPreferenceGroup, pageprefs, showAdvanced);
        currentMenu = moreSettingPopup;
    }

    // Squared distance between two points.
    static int distanceSquared(int x0, int y0, int x1, int y1) {
        return (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
    }

    /**
     * state 0 shows the menu with a zero radius. state 2 follows the drag, with the reveal radius
     * set to radius and clamped at 0. state 3 is the release. Other states are ignored.
     */
    public final void revealMenu(float x, float y, float radius, int state) {
        // The popup is inflated on first use, so a drag gesture can begin before any menu was ever
        // opened.
        if (moreSettingPopup == null) {
            inflateMoreSettings();
            currentMenu = moreSettingPopup;
        }
        // The touch point is converted to the popup's own coordinates for the reveal center.
        // Example: a touch at x 500 on a popup whose left edge is 200 gives a center x of 300.
        float xpos = x - currentMenu.getLeft();
        float ypos = y - currentMenu.getTop();
        if (state == 0) {
            photoModule.showPopupView(currentMenu, true);
            // Below API 17 the view uses a software layer while the radius is set by hand during
            // the drag, and switches to a hardware layer only once an animation runs.
            if (Build.VERSION.SDK_INT < 17) {
                currentMenu.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }
            currentMenu.setRevealCenter(xpos,ypos);
            currentMenu.setRevealRadius(0);
            currentMenu.setClipOutlines(true);
        } else if (state == 2) {
            if (radius < 0) radius = 0;
            currentMenu.setRevealCenter(xpos,ypos);
            currentMenu.setRevealRadius(radius);
        } else if (state == 3) {
            // The release threshold is a third of the width with integer division: for a popup 900
            // pixels wide it is 300, so a release at radius 350 opens fully while one at 250
            // shrinks back to 0.
            if (radius > (currentMenu.getWidth()/3)) {
                // The final radius is the longer side, for example 1200 for a 900 by 1200 popup.
                int end = Math.max(currentMenu.getWidth(), currentMenu.getHeight());
                if (Build.VERSION.SDK_INT < 17) {
                    currentMenu.setLayerType(View.LAYER_TYPE_HARDWARE,null);
                }
                RevealAnimators.createCircularReveal(
                        currentMenu,(int)xpos,(int)ypos,radius,end).start();
                // Marks the menu as open so the next showMenuAt collapses it.
                revealPending = true;
            } else {
                if (Build.VERSION.SDK_INT < 17) {
                    currentMenu.setLayerType(View.LAYER_TYPE_HARDWARE,null);
                }
                Animator ani = RevealAnimators.createCircularReveal(
                        currentMenu,(int)xpos,(int)ypos,radius,0);
                // The collapse reports its end to ModeAnimationEndListener.
                ani.addListener(new ModeAnimationEndListener(this));
                ani.start();
            }
        }
    }


    @Override
    public final synchronized void onValueSelected(ListPreference preference, int popupMode) {
        // A selection is ignored while another single-setting popup is open or while an earlier
        // call is still running; the method is also synchronized on this menu.
        if (activePopup != null || handlingSetting) return;
        handlingSetting = true;
        try {
            final LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String key = preference.key;
            if ("pref_restore_key".equals(key)) {
                photoModule.setControlsVisible(false, true);
                // Restore and restore-current differ only in the code passed to showRestoreDialog;
                // both hide the controls first and return before any popup handling below.
                photoModule.showRestoreDialog(1);
                return;
            } else if ("pref_restore_current_key".equals(key)) {
                photoModule.setControlsVisible(false, true);
                photoModule.showRestoreDialog(6);
                return;
            } else if ("pref_save_settings_key".equals(key)) {
                // Saving needs no UI, so it returns at once.
                ModuleSettings.saveSettings(photoModule.activity.getApplicationContext());
                return;
            } else if ("pref_load_settings_key".equals(key)) {
                // After loading, the menu is rebuilt, icons refreshed and parameters re-applied
                // with -1, in that order, so the ring shows the loaded values before they are
                // applied.
                ModuleSettings.loadSettings(photoModule.activity.getApplicationContext());
                photoModule.buildSettingsMenu();
                photoModule.settingsMenu.refreshIconPreferences();
                photoModule.applyParameters(-1);
                photoModule.setControlsVisible(false, true);
                return;
            } else if ("pref_custom_settings_key".equals(key)) {
                photoModule.setControlsVisible(true, true);
                customSettingPopup = (MultiListPrefSettingPopup) inflater.inflate(
                        R.layout.multi_setting_popup, null, false);
                // Both arrays hold the icon keys followed by the custom keys. Example: with 2 icon
                // keys and 3 custom keys, indices 0 and 1 pair iconKeys with menuKeys and indices
                // 2 to 4 pair customKeys with settingKeys; menuKeys and settingKeys must be at
                // least as long as their partners.
                customKeys = new String[PreferenceKeys.customKeys.length + PreferenceKeys.iconKeys.length];
                customValues = new String[PreferenceKeys.customKeys.length + PreferenceKeys.iconKeys.length];

                for (int i = 0; i < PreferenceKeys.iconKeys.length; i++) {
                    customKeys[i] = PreferenceKeys.iconKeys[i];
                    customValues[i] = PreferenceKeys.menuKeys[i];
                }

                for (int i = 0; i < PreferenceKeys.customKeys.length; i++) {
                    customKeys[i + PreferenceKeys.iconKeys.length] = PreferenceKeys.customKeys[i];
                    customValues[i + PreferenceKeys.iconKeys.length] = PreferenceKeys.settingKeys[i];
                }
                customSettingPopup.setupPreferences(mPreferenceGroup, customKeys, customValues);
                customSettingPopup.setTitle(R.string.pref_custom_settings_title);
                customSettingPopup.setListener(this);
                // Shown and recorded as the active popup, then the method returns, skipping the
                // shared pinning and layout code below while revealPending stays set.
                photoModule.showPopupView(customSettingPopup, false);
                revealPending = true;
                activePopup = customSettingPopup;
                return;
            } else if ("pref_camera_extra_params_key".equals(key)
                    || "pref_video_extra_params_key".equals(key)) {
                // Extra-parameter keys are edited as free text in a dialog; the OK listener
                // receives the edit box and the preference, and cancel is handed
                // NoOpClickListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(preference.title);
                EditText edit = new EditText(mActivity);
                edit.setText(preference.getValue());
                builder.setView(edit);
                builder.setPositiveButton(android.R.string.ok,
                        new TextPreferenceClickListener(this, edit, preference));
                builder.setNegativeButton(android.R.string.cancel, new NoOpClickListener(this));
                builder.show();
            } else if ("pref_video_time_lapse_frame_interval_key".equals(key)) {
                // The time-lapse interval has its own popup type, which needs the preference to be
                // an IconListPreference; the cast throws otherwise.
                TimeIntervalPopup timeInterval = (TimeIntervalPopup) inflater.inflate(
                        R.layout.time_interval_popup, null, false);
                timeInterval.initialize((IconListPreference) preference);
                timeInterval.setSettingChangedListener(this);
                photoModule.setControlsVisible(true, true);
                activePopup = timeInterval;
            }  else if ("pref_camera_panorama_key".equals(key)) {
                // Panorama is handled as a module switch rather than a list of values.
                mActivity.switchToModule();
                photoModule.setControlsVisible(true, true);
            } else if ("pref_camera_storage_key".equals(key)) {
                // On API levels above 19 with pref_saf_key on, every persisted read-write URI
                // grant is released before the folder-tree picker opens, so no earlier grant
                // survives; otherwise the built-in FileDialog is started. The two request codes
                // are passed as given.
                if (Build.VERSION.SDK_INT > 19
                        && "on".equals(mPreferenceGroup.findPreference("pref_saf_key").getValue())) {
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    List<UriPermission> permissions = mActivity.getContentResolver().getPersistedUriPermissions();
                    for (int i = 0; i < permissions.size(); i++) {
                        mActivity.getContentResolver().releasePersistableUriPermission(permissions.get(i).getUri(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    mActivity.startActivityForResult(intent, 1003);
                } else {
                    final Intent intent = new Intent(mActivity, FileDialog.class);
                    String selected = preference.getValue();
                    // A stored value of Default is mapped to the parent of the public DCIM
                    // directory as the dialog's starting path.
                    if ("Default".equals(selected))
                        selected = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM).getParent().toString();
                    intent.putExtra("START_PATH", selected);
                    mActivity.startActivityForResult(intent, 1002);
                }
                photoModule.setControlsVisible(true, true);
            }  else {
                ListPrefSettingPopup basic = (ListPrefSettingPopup)
                        inflater.inflate(R.layout.list_pref_setting_popup,null,false);
                // Post-processing choices are the fixed resource entries followed by one entry per
                // row of the filterstack table: the label comes from stack_id and the value is the
                // stack blob turned into a String with the platform charset, or an empty String
                // for a null blob. Example: 3 fixed labels and 2 rows give 5 entries, with the
                // stored stacks at indices 3 and 4.
                if ("pref_postprocessing_key".equals(key)) {
                    String[] labels = mActivity.getResources().getStringArray(R.array.pref_postprocessing_entries);
                    // values must be at least as long as labels, because it is read with the
                    // labels' indices.
                    String[] values = mActivity.getResources().getStringArray(R.array.pref_postprocessing_entryvalues);

                    FilterStackDatabase helper = new FilterStackDatabase(mActivity);
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Cursor cursor = null;
                    // The read runs inside a transaction marked successful only if the query and
                    // copy finish; the finally block closes the cursor and ends the transaction
                    // even when they throw.
                    db.beginTransaction();
                    try {
                        cursor = db.query(
                                "filterstack",
                                new String[] {"_id",
                                    "stack_id",
                                    "stack"},
                                    null, null, null, null, null, null);
                        // With a null cursor the preference keeps the entries it already had.
                        if (cursor != null) {
                            boolean hasitems = cursor.moveToFirst();
                            int count = cursor.getCount();
                            CharSequence[] entries = new CharSequence[labels.length+count];
                            CharSequence[] entryValues = new CharSequence[count+labels.length];
                            int index = 0;
                            for (index = 0; index < labels.length; index++) {
                                entries[index] = labels[index];
                                entryValues[index] = values[index];
                            }
                            // index carries on from the last fixed entry, so the stored stacks are
                            // appended after the fixed ones.
                            while (hasitems) {
                                cursor.getInt(0);
                                String stackName = cursor.isNull(1) ? null : cursor.getString(1);
                                byte[] stackBlob = cursor.isNull(2) ? new byte[0] : cursor.getBlob(2);
                                String stackToStringValue = new String(stackBlob);
                                entries[index] = stackName;
                                entryValues[index] = stackToStringValue;
                                hasitems = cursor.moveToNext();
                                index++;
                            }
                            for (CharSequence s : entryValues)
                                Log.i("CAM_photocontrol","Filter:" + s);
                            preference.setEntries(entries);
                            preference.setEntryValues(entryValues);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        if (cursor != null) cursor.close();
                        db.endTransaction();
                    }
                    helper.close();
                }
                // Every other key opens the generic list popup for that preference.
                basic.initialize(preference);
                basic.setSettingChangedListener(this);
                photoModule.setControlsVisible(true, true);
                activePopup = basic;
            }
            // popupMode -1 pins the popup; any other value leaves it unpinned.
            if (popupMode == -1) popupPinned = true;
            else popupPinned = false;
            // Reached by the dialog, time-lapse, panorama, storage and list branches; the restore,
            // save, load and custom-settings branches have already returned.
            photoModule.showPopupView(activePopup, false);
            if (popupMode == -1) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) activePopup
                    .getLayoutParams();
                // A pinned popup is anchored top-left, its inner list is narrowed to three
                // quarters of its set width with integer math (400 becomes 300), and the
                // five-second dismiss timer starts.
                flp.gravity = Gravity.TOP | Gravity.LEFT;
                activePopup.setLayoutParams(flp);
                View view = activePopup.findViewById(R.id.listpreflayout);
                ViewGroup.LayoutParams lpp = view.getLayoutParams();
                final int rotation = mActivity.orientationManager.getDisplayRotation();
                Log.i("CAM_photocontrol","Popup:" + lpp.width + "," + lpp.height + "," + rotation);
                lpp.width = lpp.width * 3 / 4;
                view.setLayoutParams(lpp);
                resetDismissTimer();
            }
            // Set on every path that gets here, so showMenuAt later treats the popup as open.
            revealPending = true;
        } finally {
            handlingSetting = false;
        }
    }

    @Override
    public final void buildMenu(PreferenceGroup preferences) {
        // The base class builds the root item first; the popups cached from the previous build are
        // dropped so they get inflated again against the new preferences.
        super.buildMenu(preferences);
        moreSettingPopup = null;
        activePopup = null;
        // s2 is an eighth turn (pi/4), used both as the sweep of every ring item and as the offset
        // between neighbouring slots.
        float s2 = HALF_PI / 2;

        com.solronia.camera.ui2.PieItem more = makeItem(R.drawable.btn_menu_white_normal,
                mActivity.getString(R.string.pref_camera_more_settings));
        com.solronia.camera.ui2.PieItem cameraSwitchButton = makeItem(R.drawable.ic_switch_photo_facing_holo_light,
                mActivity.getString(R.string.accessibility_camera_picker));
        com.solronia.camera.ui2.PieItem panoramaButton = makeItem(R.drawable.ic_switch_pan,
                mActivity.getString(R.string.accessibility_switch_to_panorama));
        silentButton = makeItem(R.drawable.ic_settings_sound,
                mActivity.getString(R.string.pref_camera_silent_title));
        com.solronia.camera.ui2.PieItem burstButton = makeItem(R.drawable.ic_burst,
                mActivity.getString(R.string.pref_camera_burst_title));
        com.solronia.camera.ui2.PieItem selfTimerButton = makeItem(R.drawable.ic_self_timer,
                mActivity.getString(R.string.pref_camera_timer_title));
        com.solronia.camera.ui2.PieItem gridButton = makeItem(R.drawable.ic_settings_grid,
                mActivity.getString(R.string.pref_camera_grid_title));
        fastModeButton = makeItem(R.drawable.ic_fastmode_off,
                mActivity.getString(R.string.pref_camera_fastpic_title));
        stableButton = makeItem(R.drawable.ic_stable,
                mActivity.getString(R.string.pref_camera_stable_title));
        hdrButton = makeItem(R.drawable.ic_hdr,
                mActivity.getString(R.string.pref_camera_scenemode_entry_hdr));
        com.solronia.camera.ui2.PieItem horizonButton = makePreferenceItem("pref_camera_horizon_key");
        com.solronia.camera.ui2.PieItem cameraButton = makeItem(R.drawable.camsettings,
                mActivity.getString(R.string.pref_camera_settings_category));
        // Flagged as the settings item; its action is assigned further down.
        cameraButton.isSettings = true;
        // Submenu that collects the advanced preference items when the pie is enabled.
        com.solronia.camera.ui2.PieItem advancedButton = makeItem(R.drawable.ic_cam_settings,
                mActivity.getString(R.string.pref_camera_settings_category));

        // Fixed ring slots: flash at pi/4 and exposure at 5pi/4 (3pi/2 minus pi/4); the more item
        // then goes at 3pi/4.
        addPreferenceItem("pref_camera_flashmode_key", HALF_PI - s2, s2);
        addPreferenceItem("pref_camera_exposure_key", HALF_PI * 3 - s2, s2);
        // Called at this point because the toggle buttons it repaints have just been created.
        updateButtonIcons();
        more.setPosition(HALF_PI + s2, s2);
        // The two custom-icon preferences decide what fills the ring slots at angle 0 and angle
        // pi.
        @SuppressWarnings("SuspiciousMethodCalls")
        ListPreference button1 = mPreferenceGroup
                .findPreference("pref_camera_customicon_key");
        @SuppressWarnings("SuspiciousMethodCalls")
        ListPreference button2 = mPreferenceGroup
                .findPreference("pref_camera_customicon1_key");

        float angle = 0;
        String val = button1.getValue();

        // Runs once per custom slot: the first pass places button1's value at angle 0, then angle
        // advances by pi and val switches to button2's value. A value matching none of the named
        // toggles is treated as a preference key and added as a preference item.
        for (int i = 0; i < 2; i++) {
            if ("pref_camera_fastpic_key".equals(val)) {
                fastModeButton.setPosition(angle, s2);
                mRootItem.addItem(fastModeButton);
            } else if ("pref_camera_silent_key".equals(val)) {
                silentButton.setPosition(angle, s2);
                mRootItem.addItem(silentButton);
            } else if ("pref_camera_burst_key".equals(val)) {
                burstButton.setPosition(angle, s2);
                mRootItem.addItem(burstButton);
            } else if ("pref_camera_timer_key".equals(val)) {
                selfTimerButton.setPosition(angle, s2);
                mRootItem.addItem(selfTimerButton);
            } else if ("pref_camera_grid_key".equals(val)) {
                gridButton.setPosition(angle, s2);
                mRootItem.addItem(gridButton);
            } else if ("pref_camera_stable_key".equals(val)) {
                stableButton.setPosition(angle, s2);
                mRootItem.addItem(stableButton);
            } else if ("pref_camera_id_key".equals(val)) {
                cameraSwitchButton.setPosition(angle, s2);
                mRootItem.addItem(cameraSwitchButton);
            } else if ("pref_camera_panorama_key".equals(val)) {
                panoramaButton.setPosition(angle, s2);
                mRootItem.addItem(panoramaButton);
            } else if ("settings".equals(val)) {
                cameraButton.setPosition(angle, s2);
                mRootItem.addItem(cameraButton);
            } else {
                addPreferenceItem(val, angle, s2);
            }
            angle += HALF_PI * 2;
            val = button2.getValue();
        }

        // val is reset to the first slot's value because the loop left it holding the second one;
        // the checks below treat an item shown in either slot as already placed.
        val = button1.getValue();
        // Unless a custom slot already shows it, picture size goes into the more item without the
        // pie, or into the advanced submenu with it.
        if (!"pref_camera_picturesize_key".equals(val) && !"pref_camera_picturesize_key".equals(button2.getValue())) {
            com.solronia.camera.ui2.PieItem pictureSizeItem = makePreferenceItem("pref_camera_picturesize_key");
            if (!com.solronia.camera.ui2.PieMenu.isPieEnabled()) more.addItem(pictureSizeItem);
            else advancedButton.addItem(pictureSizeItem);
        }

        // Without the pie, white balance takes the slot at 7pi/4; with it, that slot holds the
        // advanced submenu containing the twelve listed tools minus any that a custom slot already
        // shows.
        if (!com.solronia.camera.ui2.PieMenu.isPieEnabled())
            addPreferenceItem("pref_camera_whitebalance_key", HALF_PI * 3 + s2, s2);
        else {
            String[] advanced = new String[]{
                    "pref_camera_focusmode_key",
                    "pref_camera_iso_key",
                    "pref_raw_key",
                    "pref_camera_saturation_key",
                    "pref_camera_contrast_key",
                    "pref_camera_metering_area_key",
                    "pref_camera_luma_key",
                    "pref_camera_sharpness_key",
                    "pref_zebra_key",
                    "pref_camera_clamp_key",
                    "pref_camera_scenemode_key",
                    "pref_camera_whitebalance_key"};
            for (String onetool : advanced) {
                if (!onetool.equals(val) && !onetool.equals(button2.getValue())) {
                    com.solronia.camera.ui2.PieItem toolItem = makePreferenceItem(onetool);
                    advancedButton.addItem(toolItem);
                }
            }
            advancedButton.setPosition(HALF_PI * 3 + s2, s2);
            mRootItem.addItem(advancedButton);
        }
        // Buttons whose sweep is still 0 were not given a ring position above and go into the more
        // item instead.
        if (burstButton.sweep == 0)
            more.addItem(burstButton);
        if (silentButton.sweep == 0)
            more.addItem(silentButton);
        // The camera switch is offered only when a camera-id preference exists.
        if (preferences.findPreference("pref_camera_id_key") != null &&
                cameraSwitchButton.sweep == 0) {
            more.addItem(cameraSwitchButton);
        }

        cameraButton.listener = new FocusCenterAction(this);
        if (stableButton.sweep == 0)
            more.addItem(stableButton);

        // An unplaced settings button takes the ring slot at 3pi/2 when the pie is disabled, and
        // goes into the more item when it is enabled.
        if (cameraButton.sweep == 0) {
            cameraButton.setPosition(HALF_PI * 3, s2);
            if (!com.solronia.camera.ui2.PieMenu.isPieEnabled())
                mRootItem.addItem(cameraButton);
            else
                more.addItem(cameraButton);
        }
        // The panorama button is listed only in builds with HAS_PANORAMA.
        if (BuildFlags.HAS_PANORAMA &&
                panoramaButton.sweep == 0)
            more.addItem(panoramaButton);
        if (selfTimerButton.sweep == 0) {
            more.addItem(selfTimerButton);
        }

        // Each button gets its action after placement, each action built around this menu.
        fastModeButton.listener = new FastModeToggleAction(this);
        gridButton.listener = new GridToggleAction(this);
        stableButton.listener = new StableToggleAction(this);
        selfTimerButton.listener = new TimerToggleAction(this);
        burstButton.listener = new BurstToggleAction(this);
        cameraSwitchButton.listener = new CameraIdSwitchAction(this);
        silentButton.listener = new SilentToggleAction(this);
        panoramaButton.listener = new SettingsOpenAction(this);
        // The horizon item joins the more item unless a custom slot already shows it.
        if (!"pref_camera_horizon_key".equals(val) && !"pref_camera_horizon_key".equals(button2.getValue())) {
            more.addItem(horizonButton);
        }

        // With an HDR preference the HDR toggle takes the pi/2 slot; otherwise sharpness is tried
        // there, and if addPreferenceItem returns false the grid button takes that slot instead.
        if (preferences.findPreference("pref_camera_hdr_key") != null) {
            hdrButton.setPosition(HALF_PI, s2);
            hdrButton.listener = new HdrToggleAction(this);
            mRootItem.addItem(hdrButton);
            if (gridButton.sweep == 0)
                more.addItem(gridButton);
        } else {
            if (!addPreferenceItem("pref_camera_sharpness_key", HALF_PI, s2)) {
                gridButton.setPosition(HALF_PI, s2);
                mRootItem.addItem(gridButton);
            } else {
                more.addItem(gridButton);
            }
        }
        // The more item is added to the ring last, after all its children are attached.
        mRootItem.addItem(more);

        // Page key lists for the more-settings popup, read the next time inflateMoreSettings runs;
        // each page ends with pref_about_key.
        cameraPrefKeys = new String[]{
                "pref_camera_picturesize_key",
                "pref_crop16x9_key",
                "pref_camera_scenemode_key",
                "pref_camera_timer_key",
                "pref_camera_burst_key",
                "pref_camera_focusmode_key",
                "pref_camera_flashmode_key", "pref_chromaflash_key",
                "pref_camera_exposure_key",
                "pref_camera_bracketing_key", "pref_exposurelocking_key",
                "pref_camera_whitebalance_key",
                "pref_camera_focustime_key", "pref_camera_touchsnap_key",
                "pref_camera_recordlocation_key", "pref_camera_jpegquality_key",
                "pref_raw_key", "pref_camera_effect_key",
                "pref_postprocessing_key",
                "pref_zebra_key", "pref_camera_zebra_value_key",
                "pref_camera_autoexposure_key",
                "pref_camera_metering_area_key",
                "pref_camera_iso_key", "pref_shutter_key",
                "pref_lowlight_key", "pref_lowlight_frames_key",
                "pref_autolowlight_key",
                "pref_camera_antibanding_key",
                "pref_camera_scenedetect_key", "pref_preview_framerate_key",
                "pref_camera_preview_size_key",
                "pref_seccam_key", "pref_camera_lgcam_key",
                "pref_camera_zsl_key",
                "pref_camera_denoise_key", "pref_mce_key", "pref_camera_ois_key",
                "pref_camera_lensshade_key", "pref_camera_redeye_key",
                "pref_camera_luma_key", "pref_camera_contrast_key",
                "pref_camera_saturation_key", "pref_camera_sharpness_key",
                "pref_facedetection_key", "pref_camera_extra_params_key",
                "pref_about_key"
        };
        hdrPrefKeys = new String[]{
                "pref_camera_hdr_contrast_key",
                "pref_camera_hdr_globalcontrast_key",
                "pref_camera_hdr_exposure_key",
                "pref_camera_hdr_underexposure_key",
                "pref_camera_hdr_saturation_key",
                "pref_camera_hdr_editor_key",
                "pref_camera_hdr_intermediates_key",
                "pref_camera_hdr_refocus_key",
                "pref_hdr_shottime_key",
                "pref_about_key"
        };
        videoPrefKeys = new String[]{
                "pref_video_quality_key", "pref_camera_video_focusmode_key",
                "pref_camera_video_flashmode_key",
                "pref_video_exposure_key", "pref_video_pause_key",
                "pref_video_snapshot_key", "pref_camera_full_snapshot_key",
                "pref_video_preview_framerate_key", "pref_video_stabilization_key",
                "pref_video_time_lapse_frame_interval_key",
                "pref_video_framerate_key", "pref_video_audio_source_key",
                "pref_audio_channels_key",
                "pref_audio_codec_key", "pref_audio_bitrate_key", "pref_audio_samplerate_key",
                "pref_video_bitrate_key",
                "pref_video_codec_key", "pref_video_format_key",
                "pref_camera_video_size_key", "pref_camera_video_preview_size_key", "pref_camera_preview_format_key",
                "pref_video_frameskip_key",
                "pref_camera_allow4k", "pref_maxvideosize_key", "pref_splitvideo_key",
                "pref_camera_video_hfr_key", "pref_video_fr_override_key", "pref_video_slowmo_speed_key", "pref_video_full_brightness_key",
                "pref_video_extra_params_key", "pref_about_key"
        };
        generalPrefKeys = new String[]{
                "pref_pasm_key",
                "pref_theme",
                "pref_show_advanced_key",
                "pref_camera_storage_key",
                "pref_append_dcim_key",
                "pref_mediastore_key",
                "pref_saf_key",
                "pref_camera_silent_key",
                "pref_flash_charging_sound_key",
                "pref_camera_volbtns_key",
                "pref_camera_clamp_key",
                "pref_camera_ghost_key",
                "pref_camera_full_brightness_key",
                "pref_disable_long_press_key",
                "pref_camera_newui_key",
                "pref_focus_animation_key",
                "pref_camera_horizon_key",
                "pref_camera_horizon_adjust_key",
                "pref_camera_grid_key",
                "pref_camera_stable_key",
                "pref_camera_stable_sensitivity",
                "pref_focus_assist_key",
                "pref_onscreen_metering_area_key",
                "pref_onscreen_focus_area_key",
                "pref_camera_old_icon_key",
                "pref_disable_gallery_key",
                "pref_gles20_key",
                "pref_camera2_key",
                "pref_camera_customicon_key",
                "pref_camera_customicon1_key",
                "pref_rotation_policy_key",
                "pref_capture_animation_key",
                "pref_iconanimation_key",
                "pref_locale_override_key",
                "pref_custom_settings_key",
                "pref_altname_key",
                "pref_pasm_vibrate_key",
                "pref_timestamp",
                "pref_save_settings_key",
                "pref_load_settings_key",
                "pref_restore_key",
                "pref_restore_current_key",
                "pref_about_key"
        };

        // Root items are sorted with their own ordering, so the order they were added in above is
        // not the final order.
        Collections.sort(mRootItem.items);
    }

    @Override
    public final void onPreferenceKeysChanged(String... keys) {
        // Only defers to the base class.
        super.onPreferenceKeysChanged(keys);
    }
    @Override
    protected final void setCameraId(int cameraId) {
        // Stores the id as its decimal string, so 1 becomes "1"; the camera-id preference must
        // exist.
        final ListPreference pref = mPreferenceGroup
                .findPreference("pref_camera_id_key");
        pref.setValue("" + cameraId);
    }

    public final void showMoreSettingsPage(int page) {
        // Pages are 0 camera, 1 video, 2 HDR and 3 general, matching the order set in
        // inflateMoreSettings; any other value is ignored.
        if (page < 0 || page > 3) return;
        if (moreSettingPopup == null) {
            inflateMoreSettings();
        }
        MoreSettingPopup pop = moreSettingPopup;
        // The popup is shown, turned to the page, and recorded as current with revealPending set
        // so showMenuAt can animate it.
        photoModule.showPopupView(pop,true);
        pop.setCurrentItem(page);
        revealPending = true;
        currentMenu = pop;
    }

    @Override
    public final void onPreferenceChanged(ListPreference preference) {
        // For pref_about_key, 0 opens the app's store page through the market scheme and falls
        // back to the store's web page when no activity handles it, with both failures swallowed;
        // 1 and every other value send debug info.
        if ("pref_about_key".equals(preference.key)) {
            String value = preference.getValue();
            if ("1".equals(value))
                photoModule.sendDebugInfo();
            else if ("0".equals(value)) {
                Uri marketUri = Uri.parse("market://details?id="
                        + mActivity.getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        marketUri);
                try {
                    mActivity.startActivity(marketIntent);
                } catch (ActivityNotFoundException ignored) {
                    try {
                        Intent gplayIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.solronia.snap"));
                        mActivity.startActivity(gplayIntent);
                    } catch (ActivityNotFoundException ignoredAgain) { }
                }
            } else
                photoModule.sendDebugInfo();
        }
        // When either popup exists, an unpinned one brings the controls back while a pinned one
        // only has its dismiss timer restarted.
        if (moreSettingPopup != null || activePopup != null) {
            if (!popupPinned)
                photoModule.setControlsVisible(true,true);
            else resetDismissTimer();
        }
        // Every change then goes through onSettingSelected.
        onSettingSelected(preference);
    }

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public final void onSettingSelected(ListPreference preference) {
        String key = preference.key;
        // Handle any changes that need to occur when the preference changes.
        Log.i("CAM_photocontrol","onSettingChanged:" + key);
        // Changing one of these keys reports the preview as stopped, unless the popup is pinned.
        String[] refreshKeys = new String[] { "pref_camera_customicon1_key", "pref_camera_customicon_key",
                "pref_video_quality_key", "pref_camera_scenemode_key", "pref_camera_focusmode_key"
        };
        for (String refreshKey : refreshKeys)
            if (refreshKey.equals(key) && !popupPinned)
                mCameraStateHelper.onPreviewStopped();
        // Only icon preferences with more than two values get their ring icon refreshed here.
        if (preference instanceof IconListPreference
                && preference.entryValues.length > 2) {
            IconListPreference curr = (IconListPreference) preference;
            updateItemIcon(curr);
        }
        // A non-zero timer value is copied to the default-timer preference; 0 is not copied, so
        // the last non-zero choice is kept.
        if ("pref_camera_timer_key".equals(key)) {
            String timerValue = preference.getValue();
            if (!"0".equals(timerValue))
                mPreferenceGroup
                        .findPreference("pref_camera_timer_default_key")
                        .setValue(timerValue);
        }
        // pref_camera2_key is also in the recreate list below, so its reset flag is cleared before
        // the activity restarts.
        if ("pref_camera2_key".equals(key)) PhotoModule.clearSNeedsReset();

        // Any of these keys recreates the activity and returns at once, skipping the remaining
        // branches and super.onSettingSelected.
        refreshKeys = new String[] { "pref_seccam_key", "pref_gles20_key", "pref_camera_allow4k",
        "pref_rotation_policy_key", "pref_camera_newui_key", "pref_camera_zsl_key", "pref_theme",
        "pref_locale_override_key", "pref_camera2_key", "pref_pasm_key"
        };

        for (String refreshKey : refreshKeys)
            if (refreshKey.equals(key)) {
                mActivity.recreate();
                return;
            }

        if ("pref_altname_key".equals(key)) {
            CameraUtil.updateAppName(mActivity.getApplication());
        }

        // The popup is inflated again so its pages reflect the new advanced setting, then opened
        // at page 3, the general page where this key lives.
        if ("pref_show_advanced_key".equals(key)) {
            photoModule.setControlsVisible(true,true);
            inflateMoreSettings();
            photoModule.showPopupView(moreSettingPopup, true);
            moreSettingPopup.setCurrentItem(3);
            revealPending = true;
            currentMenu = moreSettingPopup;
        }

        // on disables the gallery component and any other value enables it; DONT_KILL_APP keeps
        // the running app alive through the change.
        if ("pref_disable_gallery_key".equals(key)) {
            boolean enable = "on".equals(preference.getValue());
            PackageManager pm  = mActivity.getPackageManager();
            ComponentName componentName = new ComponentName(mActivity, "com.solronia.snap.app.Gallery");
            if (enable)
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            else
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        // The value is an index into the five launcher components: exactly that one is enabled and
        // the rest disabled, so 2 leaves only CameraLauncher43 enabled. A non-numeric value throws
        // NumberFormatException, and an index outside 0 to 4 disables all five. Unlike the keys
        // above, the activity is recreated without returning, so super.onSettingSelected still
        // runs.
        if ("pref_camera_old_icon_key".equals(key)) {
            int toset = Integer.parseInt(preference.getValue());
            PackageManager pm = mActivity.getPackageManager();
            String[] names = new String[] {
            "com.solronia.camera.CameraLauncher",
            "com.solronia.camera.CameraLauncher40",
            "com.solronia.camera.CameraLauncher43",
            "com.solronia.camera.CameraLauncher44",
            "com.solronia.camera.CameraLauncherOld" };
            for (int index = 0; index < names.length; index++) {
                ComponentName componentName = new ComponentName(mActivity, names[index]);
                if (index == toset)
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                else
                    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
            mActivity.recreate();
        }

        // The base class handles the change last.
        super.onSettingSelected(preference);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    public final void updateButtonIcons() {
        // Each block checks the group and its button because the buttons exist only after
        // buildMenu; silent mode on shows the muted icon.
        if (mPreferenceGroup != null && silentButton != null) {
            if ("on".equals(mPreferenceGroup.findPreference("pref_camera_silent_key")
                    .getValue()))
                silentButton.setImageResource(mActivity,
                        R.drawable.ic_settings_sound_off);
            else
                silentButton.setImageResource(mActivity,
                        R.drawable.ic_settings_sound);
        }
        if (mPreferenceGroup != null && fastModeButton != null) {
            // Fast mode counts as on when the picture-size preference holds Fast.
            if ("Fast".equals(mPreferenceGroup.findPreference("pref_camera_picturesize_key").getValue()))
                fastModeButton.setImageResource(mActivity, R.drawable.ic_fastmode_on);
            else
                fastModeButton.setImageResource(mActivity, R.drawable.ic_fastmode_off);
        }
        // A camera without HDR has no HDR preference, and buildMenu leaves its toggle out.
        if (mPreferenceGroup != null && hdrButton != null
                && mPreferenceGroup.findPreference("pref_camera_hdr_key") != null) {
            if ("on".equals(mPreferenceGroup.findPreference("pref_camera_hdr_key").getValue()))
                hdrButton.setImageResource(mActivity,R.drawable.ic_hdr);
            else
                hdrButton.setImageResource(mActivity, R.drawable.ic_hdr_off);
        }
        // The stable preference must exist once the group is set, since it is read without a null
        // check.
        if (mPreferenceGroup != null && stableButton != null) {
            if ("on".equals(mPreferenceGroup.findPreference("pref_camera_stable_key").getValue()))
                stableButton.setImageResource(mActivity, R.drawable.ic_stable);
            else
                stableButton.setImageResource(mActivity, R.drawable.ic_nostable);
        }
    }

    @Override
    public final void refreshIconPreferences() {
        // After the base class refresh, each icon preference's ring icon is updated to match its
        // current value.
        super.refreshIconPreferences();
        for (IconListPreference pref : mIconPreferences) {
            updateItemIcon(pref);
        }
    }

    public final RevealPopup getActivePopup() {
        // Falls back to the more-settings popup when no single-setting popup is open, and is null
        // when neither exists.
        return (activePopup != null) ? activePopup : currentMenu;
    }

    /**
     * Hides or reveals the open popup with a circular animation whose center depends on the touch
     * point (x, y).
     */
    public final synchronized void showMenuAt(int x, int y) {
        final Display display =
                mActivity.getWindowManager().getDefaultDisplay();
        final int rotation = mActivity.orientationManager.getDisplayRotation();
        final float scale = mActivity.getResources()
                .getDisplayMetrics().density;
        int top = 0, left = 0;
        // w starts as the display width and stays the radius when the popup has no width yet.
        int w = display.getWidth();
        if (moreSettingPopup == null) {
            inflateMoreSettings();
            currentMenu = moreSettingPopup;
        }
        // Proceeds only if a popup is already open or showPopupView returns true for the
        // more-settings popup; when revealPending is set, showPopupView is not called at all.
        if (revealPending || photoModule.showPopupView(currentMenu, true)) {
            RevealPopup toanimate = getActivePopup();
            Log.i("CAM_photocontrol","showMenu0:" + toanimate.getLeft() + "," + toanimate.getRight() + "," + toanimate.getTop() + "," + toanimate.getBottom() + "," + rotation + "," + x + "," + y);
            if (toanimate.getWidth() != 0) {
                // The popup corner nearest the touch picks the left and top offsets below, with
                // strict comparisons so ties fall to the later branches; the radius becomes the
                // diagonal, so 300 by 400 gives 500.
                int[] distances = new int[] {
                        distanceSquared(toanimate.getLeft(),toanimate.getTop(),x,y),
                        distanceSquared(toanimate.getLeft(),toanimate.getBottom(),x,y),
                        distanceSquared(toanimate.getRight(),toanimate.getTop(),x,y),
                        distanceSquared(toanimate.getRight(),toanimate.getBottom(),x,y)
                };
                if (distances[0] < distances[1] && distances[0] < distances[2] &&
                        distances[0] < distances[3]) {
                    if (rotation == 0) left = toanimate.getWidth();
                } else if (distances[1] < distances[2] && distances[1] < distances[3]) {
                    top = toanimate.getHeight();
                } else if (distances[2] < distances[3]) {
                    left = toanimate.getWidth();
                } else {
                    left = toanimate.getWidth();
                    top = toanimate.getHeight();
                }
                w = (int) Math.hypot(toanimate.getWidth(), toanimate.getHeight());
            }
            else {
                // An unmeasured popup uses the touch point itself as the center.
                top = y; left = x;
            }
            // An open popup shrinks with radii w and 0 and SettingsAnimationEndListener attached;
            // otherwise the popup is made invisible and a CircularRevealTask is posted to run
            // later on the view's message queue.
            if (revealPending) {
                Animator ani = RevealAnimators.createCircularReveal(toanimate, left, top, w, 0);
                ani.addListener(new SettingsAnimationEndListener(this));
                ani.start();
            } else {
                Log.i("CAM_photocontrol","showMenu1:" + left + "," + top + "," + rotation);
                toanimate.setVisibility(View.INVISIBLE);
                toanimate.post(new CircularRevealTask(this,x,y,display,toanimate,rotation));
            }
        }
    }
}
