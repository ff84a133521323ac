/*
 * Popup for the time-lapse interval of an IconListPreference. onFinishInflate finds the switch,
 * the picker and the set button, so initialize must run after inflation. The picker shows entries
 * 1..n-1 at positions 0..n-2, and the switch stands for entry 0. dismissPopup writes the chosen
 * index back, notifies the listener and hides the view.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.solronia.camera.IconListPreference;
import com.solronia.snap.R;

/**
 * The time-lapse interval: a switch turns time lapse on or off (entry 0 is off) and a picker
 * chooses one of the other intervals; the button stores the choice.
 */
public class TimeIntervalPopup extends RevealPopup {
    private IconListPreference preference;
    private OptionSelectListener listener;
    private CompoundButton timeSwitch;
    private NumberPicker picker;

    public TimeIntervalPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timeSwitch = (CompoundButton) findViewById(R.id.time_lapse_switch);
        picker = (NumberPicker) findViewById(R.id.time_interval_picker);
        findViewById(R.id.time_lapse_set).setOnClickListener(new PopupClickListener(this));
    }

    public void initialize(IconListPreference pref) {
        preference = pref;
        titleView.setText(pref.title);
        CharSequence[] entries = pref.entries;
        // Picker positions are the entry index minus one: with 3 entries, shown holds entries 1
        // and 2. At least one slot is kept so that the range 0..length-1 is never empty.
        String[] shown = new String[Math.max(1, entries.length - 1)];
        for (int i = 1; i < entries.length; i++) shown[i - 1] = entries[i].toString();
        if (entries.length < 2) shown[0] = "";
        // The old displayed values are cleared before the range changes, so the range is never
        // checked against the previous array.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);
        // An index of 0 or below leaves the switch off and the picker at position 0; index 3
        // selects position 2.
        int index = pref.findIndexOfValue(pref.getValue());
        picker.setValue(Math.max(0, index - 1));
        timeSwitch.setChecked(index > 0);
        setTimeSelectionEnabled(index > 0);
        // The listener is attached after setChecked, so restoring the saved state does not fire
        // it.
        timeSwitch.setOnCheckedChangeListener(new TimeSelectionListener(this));
    }

    public void setSettingChangedListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    void setTimeSelectionEnabled(boolean enabled) {
        picker.setEnabled(enabled);
    }

    void dismissPopup() {
        // Off stores entry 0. On maps picker position p back to entry p + 1, so position 2 stores
        // index 3.
        preference.setValueIndex(timeSwitch.isChecked() ? picker.getValue() + 1 : 0);
        if (listener != null) listener.onPreferenceChanged(preference);
        setVisibility(View.GONE);
    }
}
