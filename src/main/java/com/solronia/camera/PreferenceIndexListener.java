/*
 * Menu action that selects a fixed entry of an icon list preference, then has the owning menu
 * refresh that item's icon and apply the new value, in that order.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class PreferenceIndexListener implements Action {
	final BasePreferenceMenu owner;
	final IconListPreference listPreference;
	final int index;

	PreferenceIndexListener(final BasePreferenceMenu owner,
			final IconListPreference preference, final int index) {
		this.owner = owner;
		this.listPreference = preference;
		this.index = index;
	}

	@Override
	public final void execute() {
		this.listPreference.setValueIndex(this.index);
		this.owner.updateItemIcon(this.listPreference);
		this.owner.updatePreference(this.listPreference);
	}
}
