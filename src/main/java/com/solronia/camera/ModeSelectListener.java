/*
 * Reacts to the mode dial. Highlighting a tab gives a short vibration when the index changes and
 * the vibrate preference is on, and it shows the dial title. A negative index hides both title
 * views. Selecting a tab stores the index as pref_pasm_key and recreates the activity.
 */
package com.solronia.camera;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.solronia.camera.ui2.IndexListener;
import com.solronia.snap.R;

final class ModeSelectListener implements IndexListener {
    final VideoModule controller;
    int lastIndex;
    Vibrator vibrator;
    ModeSelectListener(VideoModule module) {
        super();
        controller = module;
        // Starts at 12, the index onTabSelected ignores, so highlighting any other index first can
        // vibrate.
        lastIndex = 12;
    }

    @Override
    public final void onTabHighlighted(int index) {
        if (index >= 0) {
            // lastIndex moves only when a vibration fires. With the preference off it keeps its
            // old value.
            if (lastIndex != index && controller.settings.isValueOn("pref_pasm_vibrate_key", controller.activity.getString(R.string.pasm_vibrate_default))) {
                if (vibrator == null) {
                    // The vibrator is fetched once and then cached.
                    vibrator = (Vibrator) controller.activity.getSystemService("vibrator");
                }
                // Manufacturers starting with "Sony" get 25 ms; all others get 15 ms.
                if (Build.MANUFACTURER.startsWith("Sony")) {
                    vibrator.vibrate(25L);
                } else {
                    vibrator.vibrate(15L);
                }
                lastIndex = index;
            }
            // Only a size of exactly 0 uses altTitleView. Any other size, including mid-animation
            // values, uses titleView.
            if (controller.modeDial.getSize() == 0.0F) {
                controller.altTitleView.setText(controller.modeDial.getTitle());
                controller.altTitleView.setVisibility(View.VISIBLE);
            } else {
                controller.titleView.setText(controller.modeDial.getTitle());
                controller.titleView.setVisibility(View.VISIBLE);
            }
        } else {
            // The null checks guard only the hide path; the show path assumes both views exist.
            if (controller.titleView != null) {
                controller.titleView.setVisibility(View.GONE);
            }
            if (controller.altTitleView != null) {
                controller.altTitleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTabSelected(int index) {
        // Index 12 is ignored. apply() saves asynchronously, and recreate() then rebuilds the
        // activity.
        if (index != 12) {
            controller.modeDial.setSelected(index);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(controller.activity).edit();
            editor.putString("pref_pasm_key", String.valueOf(index)).apply();
            controller.activity.recreate();
        }
    }
}
