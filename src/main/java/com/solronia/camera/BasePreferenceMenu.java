/*
 * Subclasses call buildMenu with the preference group, then addPreferenceItem once per key to
 * place items on the root ring. The root's item list is shared with the PieMenu, so added items
 * appear there. Each built preference is remembered with its item, which lets updateItemIcon and
 * onPreferenceKeysChanged redraw the icon after a change. updatePreference then tells the
 * Listener. Choosing values and switching cameras are left to the subclass.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.PieItem;
import com.solronia.camera.ui2.PieMenu;
import com.solronia.camera.ui2.RevealPopup;
import com.solronia.snap.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the ring (pie) menu items of the preferences and applies a chosen value: a switch
 * preference gives a one-tap toggle item, any other icon preference an item with one child per
 * value.
 */
public abstract class BasePreferenceMenu {
    /** Told when a setting changed or another camera was picked. */
    public interface Listener {
        void switchCamera(int cameraId);

        void onSharedPreferenceChanged();
    }

    /** Refreshes the rows of the popup on screen. */
    final class PopupManager {
        /**
         * Does nothing while getActivePopup returns null, which the base class always does.
         */
        void refresh() {
            RevealPopup popup = getActivePopup();
            if (popup != null) popup.refreshChildren();
        }
    }

    protected final CameraActivity mActivity;
    final PieMenu anchor;
    protected PreferenceGroup mPreferenceGroup;
    protected PieItem mRootItem;
    protected final List<IconListPreference> mIconPreferences = new ArrayList<IconListPreference>();
    /**
     * Maps each built preference to its ring item; a preference without an entry here gets no icon
     * updates.
     */
    final Map<IconListPreference, PieItem> indexMap = new HashMap<IconListPreference, PieItem>();
    protected CameraStateListener mCameraStateHelper;
    Listener listener;
    final PopupManager popupManager = new PopupManager();

    public BasePreferenceMenu(CameraActivity activity, PieMenu pieMenu) {
        mActivity = activity;
        anchor = pieMenu;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCameraStateHelper(CameraStateListener helper) {
        mCameraStateHelper = helper;
    }

    /**
     * Must run before makePreferenceItem, which reads mPreferenceGroup; it also forgets the items
     * from an earlier build.
     */
    public void buildMenu(PreferenceGroup group) {
        mPreferenceGroup = group;
        mIconPreferences.clear();
        indexMap.clear();
        mRootItem = new PieItem(null, null);
        // The pie shares the root item's list, so items added to mRootItem later show on the pie
        // without another assignment.
        anchor.mItems = mRootItem.items;
    }

    protected PieItem makeItem(int drawableRes, String label) {
        // mutate gives this item its own drawable state, so changing one item's icon does not
        // change other users of the same resource.
        return new PieItem(mActivity.getResources().getDrawable(drawableRes).mutate(), label);
    }

    private int iconOf(IconListPreference pref, int index) {
        int id = pref.getIconId(index);
        // A value without an icon falls back to the generic preference icon.
        return id != 0 ? id : R.drawable.ic_pref_generic;
    }

    /**
     * Null when the key is absent or not an icon preference. An "off"/"on" preference toggles on
     * a tap; any other gets one child per value.
     */
    protected PieItem makePreferenceItem(String key) {
        ListPreference found = mPreferenceGroup.findPreference(key);
        if (!(found instanceof IconListPreference)) return null;
        IconListPreference pref = (IconListPreference) found;
        PieItem item = makeItem(iconOf(pref, pref.findIndexOfValue(pref.getValue())), pref.title);
        CharSequence[] values = pref.entryValues;
        // The toggle form needs exactly two values in the order off, on. Values {on, off}, or
        // three values, get one child per value instead.
        if (values.length == 2 && "off".equals(values[0]) && "on".equals(values[1])) {
            item.listener = new PreferenceToggleListener(this, pref);
        } else {
            for (int i = 0; i < values.length; i++) {
                // Child i carries value i's icon and entry label, and its listener is bound to
                // that index.
                PieItem child = makeItem(iconOf(pref, i), pref.entries[i].toString());
                child.listener = new PreferenceIndexListener(this, pref, i);
                item.addItem(child);
            }
        }
        mIconPreferences.add(pref);
        indexMap.put(pref, item);
        return item;
    }

    /** False when no item could be made for key. */
    protected boolean addPreferenceItem(String key, float angle, float sweep) {
        PieItem item = makePreferenceItem(key);
        // Nothing is added to the ring when the key is missing or is not an icon preference.
        if (item == null) return false;
        item.setPosition(angle, sweep);
        mRootItem.addItem(item);
        return true;
    }

    /** Shows the icon of the current value on the preference's ring item. */
    protected void updateItemIcon(IconListPreference pref) {
        PieItem item = indexMap.get(pref);
        if (item != null) {
            item.setImageResource(mActivity, iconOf(pref, pref.findIndexOfValue(pref.getValue())));
        }
    }

    void updatePreference(IconListPreference pref) {
        // The icon changes first and the listener is told second, so the ring already shows the
        // new value when the listener runs.
        updateItemIcon(pref);
        onSettingSelected(pref);
    }

    public void onSettingSelected(ListPreference pref) {
        if (listener != null) listener.onSharedPreferenceChanged();
    }

    public void onPreferenceKeysChanged(String... keys) {
        for (String key : keys) {
            ListPreference pref = mPreferenceGroup.findPreference(key);
            // Keys that are absent or are not icon preferences are skipped.
            if (pref instanceof IconListPreference) updateItemIcon((IconListPreference) pref);
        }
    }

    public void refreshIconPreferences() {
    }

    public RevealPopup getActivePopup() {
        return null;
    }

    protected abstract void setCameraId(int cameraId);

    /** popupMode -1 pins the popup (see onValueSelected). */
    public void showPopup(ListPreference pref, int popupMode) {
        // The base class goes straight to onValueSelected with the same mode.
        onValueSelected(pref, popupMode);
    }

    public abstract void onValueSelected(ListPreference pref, int popupMode);
}
