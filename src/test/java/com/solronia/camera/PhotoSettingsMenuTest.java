/*
 * Builds a PhotoSettingsMenu on a PieMenu from a preference group that SettingsTestSupport derives
 * from fake Camera1 parameters, then taps ring items by running their listeners directly and reads
 * the stored values back. setUp saves the custom slot choice before the menu is built, since the
 * menu reads it while building. The switchCamera callback records the id it receives in
 * switchedTo, and find searches the item tree by display name.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solronia.camera.ui2.PieItem;
import com.solronia.camera.ui2.PieMenu;
import com.solronia.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoSettingsMenuTest {
    private CameraActivity activity;
    private PieMenu pie;
    private PhotoSettingsMenu menu;
    private PreferenceGroup group;
    private ParametersWrapper params;
    /**
     * Stays -1 until the menu asks for a camera switch.
     */
    private int switchedTo = -1;

    @Before
    public void setUp() {
        // get() returns the activity without running its lifecycle; it serves only as a context.
        activity = Robolectric.buildActivity(CameraActivity.class).get();
        // The first custom slot shows the fast-mode toggle.
        ModuleSettings.getSharedPreferences(activity).edit()
                .putString("pref_camera_customicon_key", "pref_camera_fastpic_key").commit();
        // The parameters offer sizes such as 4000x3000, which fast mode needs for its size.
        params = SettingsTestSupport.camera1();
        group = SettingsTestSupport.build(activity, params);
        pie = new PieMenu(activity);
        menu = new PhotoSettingsMenu(activity, null, pie);
        menu.setListener(new BasePreferenceMenu.Listener() {
            @Override
            public void switchCamera(int cameraId) {
                switchedTo = cameraId;
            }

            @Override
            public void onSharedPreferenceChanged() {
            }
        });
        // Built once here; a test that changes the group builds the menu again.
        menu.buildMenu(group);
    }

    /**
     * Depth-first search by display name through every submenu; returns the first match, or null.
     */
    private static PieItem find(List<?> items, String name) {
        for (Object o : items) {
            PieItem item = (PieItem) o;
            if (name.equals(item.mName)) return item;
            PieItem child = find(item.items, name);
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Runs the item's listener the way a tap would, then returns the stored value; the assertion
     * message names the missing title.
     */
    private String tap(int titleRes, String key) {
        PieItem item = find(pie.mItems, activity.getString(titleRes));
        assertNotNull(activity.getString(titleRes), item);
        item.listener.execute();
        return group.findPreference(key).getValue();
    }

    @Test
    public void ringTogglesChangeStoredValues() {
        // Each toggle starts off, so one tap gives "on".
        assertEquals("on", tap(R.string.pref_camera_silent_title, "pref_camera_silent_key"));
        assertEquals("on", tap(R.string.pref_camera_grid_title, "pref_camera_grid_key"));
        assertEquals("on", tap(R.string.pref_camera_stable_title, "pref_camera_stable_key"));
        assertEquals("on", tap(R.string.pref_camera_scenemode_entry_hdr, "pref_camera_hdr_key"));
        // The timer cycles: the first tap gives "5", the second returns it to "0".
        assertEquals("5", tap(R.string.pref_camera_timer_title, "pref_camera_timer_key"));
        assertEquals("0", tap(R.string.pref_camera_timer_title, "pref_camera_timer_key"));
        assertEquals("5", tap(R.string.pref_camera_burst_title, "pref_camera_burst_key"));
        // Fast mode leaves "Fast" for a size setPictureSizeFromString can apply.
        group.findPreference("pref_camera_picturesize_key").setValue("Fast");
        // From "Fast", a tap puts in 4000x3000, which the next line proves
        // setPictureSizeFromString accepts; a second tap restores "Fast".
        String size = tap(R.string.pref_camera_fastpic_title, "pref_camera_picturesize_key");
        assertEquals("4000x3000", size);
        assertTrue(CameraSettings.setPictureSizeFromString(size, params.getSupportedPictureSizes(), params));
        assertEquals("Fast", tap(R.string.pref_camera_fastpic_title, "pref_camera_picturesize_key"));
        // Camera 0 is open, so the picker asks for camera 1.
        find(pie.mItems, activity.getString(R.string.accessibility_camera_picker)).listener.execute();
        assertEquals(1, switchedTo);
    }

    @Test
    public void preferenceItemPicksValueFromItsSubmenu() {
        ListPreference flash = group.findPreference("pref_camera_flashmode_key");
        PieItem item = find(pie.mItems, flash.title);
        ((PieItem) item.items.get(2)).listener.execute();
        assertEquals("on", flash.getValue());
    }

    @Test
    public void cameraWithoutHdrBuildsTheMenuWithoutTheHdrToggle() {
        // Dropping the preference and rebuilding shows that the menu leaves out items whose
        // preference is absent.
        group.preferenceMap.remove("pref_camera_hdr_key");
        menu.buildMenu(group);
        assertNull(find(pie.mItems, activity.getString(R.string.pref_camera_scenemode_entry_hdr)));
    }
}
