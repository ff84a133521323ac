/*
 * Keeps a row's switch in step with its preference index. updateView sets the switch from the
 * index with the check listener detached, so no change is written back, and then refreshes the
 * row's spoken description. Taps go through SwitchCheckListener, which is created once the layout
 * is inflated.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.solronia.snap.R;

/**
 * A settings row with a switch: checked is entry 1 ("on"), unchecked entry 0 ("off").
 */
public class InLineSettingSwitch extends SettingItemView {
    private CompoundButton switchView;
    private SwitchCheckListener checkListener;

    public InLineSettingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // updateView and toggle use switchView with no null check, so they depend on inflation
        // having found setting_switch.
        switchView = (CompoundButton) findViewById(R.id.setting_switch);
        checkListener = new SwitchCheckListener(this);
        switchView.setOnCheckedChangeListener(checkListener);
    }

    @Override
    protected void updateView() {
        // Showing the stored value must not write it back.
        switchView.setOnCheckedChangeListener(null);
        // Any index other than 1, including a negative one, shows the switch as off.
        switchView.setChecked(index == 1);
        switchView.setOnCheckedChangeListener(checkListener);
        // This is called directly because the listener was detached during setChecked, and the
        // description must still match the new state.
        notifyCheckedChanged(this);
    }

    public void toggle() {
        switchView.toggle();
    }

    /** Reads the row out as its title and state. */
    static void notifyCheckedChanged(InLineSettingSwitch row) {
        // The description is the title text, a space and the localized on or off string. It
        // follows isChecked, not index.
        row.setContentDescription(row.titleView.getText() + " "
                + (row.switchView.isChecked() ? row.getContext().getString(R.string.setting_on)
                : row.getContext().getString(R.string.setting_off)));
    }
}
