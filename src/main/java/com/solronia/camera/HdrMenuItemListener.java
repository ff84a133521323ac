/*
 * Handles a choice in the HDR controls popup. It stores the chosen item id in the activity, shows
 * the item's title on the swap button and moves primarySeekBar to that control's current value as
 * a 0-100 percentage. Threshold and scale use -1 to mean switched off; for those two, the checkbox
 * shows whether the value is on, and the seek bar is disabled while it is off.
 */
package com.solronia.camera;

import android.view.MenuItem;
import android.view.View;

import com.solronia.snap.R;

final class HdrMenuItemListener
 implements android.widget.PopupMenu.OnMenuItemClickListener {

    final HDRActivity activity;

    HdrMenuItemListener(HDRActivity activity) {
        this.activity = activity;
    }

    public final boolean onMenuItemClick(MenuItem menuItem) {
        activity.selectedControl = menuItem.getItemId();
        activity.swapButton.setText(menuItem.getTitle());
        // Only threshold and scale show the checkbox again.
        activity.scaleCheckBox.setVisibility(View.GONE);
        activity.primarySeekBar.setEnabled(true);
        if (activity.selectedControl == R.id.hdr_contrast) {
            // Integer division truncates; a contrast of 200 maps to 50 and 400 to 100.
            activity.primarySeekBar.setProgress(((activity.contrast + 0) * 100) / 400);
        }
        if (activity.selectedControl == R.id.hdr_globalcontrast) {
            activity.primarySeekBar.setProgress(((activity.globalContrast + 0) * 100) / 100);
        }
        if (activity.selectedControl == R.id.hdr_saturation) {
            activity.primarySeekBar.setProgress(((activity.saturation + 0) * 100) / 768);
        }
        if (activity.selectedControl == R.id.hdr_threshold) {
            activity.scaleCheckBox.setVisibility(View.VISIBLE);
            activity.scaleCheckBox.setChecked(activity.threshold != -1);
            activity.primarySeekBar.setEnabled(activity.threshold !=  -1);
            if (activity.threshold != -1) {
                activity.primarySeekBar.setProgress(((activity.threshold + 0) * 100) / 255);
            } else
            {
                activity.primarySeekBar.setProgress(0);
            }
        }
        if (activity.selectedControl == R.id.hdr_antighosting) {
            // The range is inverted: an antiGhosting of 150 gives 0, and 1 gives (-149 * 100) /
            // -149 = 100.
            activity.primarySeekBar.setProgress(((activity.antiGhosting - 150) * 100) / -149);
        }
        if (activity.selectedControl == R.id.hdr_size) {
            // A filterSize of 2 gives 0 and 200 gives 100.
            activity.primarySeekBar.setProgress(((activity.filterSize - 2) * 100) / 198);
        }
        if (activity.selectedControl == R.id.hdr_scale) {
            activity.scaleCheckBox.setVisibility(View.VISIBLE);
            activity.scaleCheckBox.setChecked(activity.scaling != -1);
            activity.primarySeekBar.setEnabled(activity.scaling != -1);
            if (activity.scaling != -1) {
                // A scaling of 1 gives 0 and 256 gives 100.
                activity.primarySeekBar.setProgress(((activity.scaling - 1) * 100) / 255);
            } else {
                activity.primarySeekBar.setProgress(0);
            }
        }
        return true;
    }
}
