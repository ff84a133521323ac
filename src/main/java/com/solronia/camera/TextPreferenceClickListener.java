/*
 * Dialog button handler that stores the EditText's current text as the preference value, exactly
 * as typed. It then refreshes the owner's popup manager so the change appears.
 */
package com.solronia.camera;

import android.content.DialogInterface;
import android.widget.EditText;

final class TextPreferenceClickListener implements android.content.DialogInterface.OnClickListener {
    final PhotoSettingsMenu owner;
    final EditText editText;
    final ListPreference preference;
    TextPreferenceClickListener(PhotoSettingsMenu photosettingsmenu, EditText edittext, ListPreference listpreference) {
        super();
        owner = photosettingsmenu;
        editText = edittext;
        preference = listpreference;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        preference.setValue(editText.getText().toString());
        owner.popupManager.refresh();
    }
}
