/*
 * Fills a setting row's value text from its preference entries whenever the row is updated.
 * Layouts without a current_setting view leave the row as title only.
 */
package com.solronia.camera.ui2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solronia.snap.R;

/**
 * A settings row that opens the value list (in_line_setting_menu, showing the current entry) or
 * runs an action (in_line_setting_restore, title only).
 */
public class InLineSettingMenu extends SettingItemView {
    private TextView valueView;

    public InLineSettingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        valueView = (TextView) findViewById(R.id.current_setting);
    }

    @Override
    protected void updateView() {
        // This is null when the layout has no current_setting view, and the row then has no value
        // to show.
        if (valueView == null) return;
        CharSequence[] entries = preference.entries;
        // A negative index, or one past the last entry, shows empty text instead of throwing.
        valueView.setText(index >= 0 && index < entries.length ? entries[index] : "");
    }
}
