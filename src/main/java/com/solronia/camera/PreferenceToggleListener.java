/*
 * Menu action that flips an icon list preference between "on" and "off" and hands it to the owning
 * menu.
 */
package com.solronia.camera;

import com.solronia.camera.ui2.Action;

final class PreferenceToggleListener implements Action {
	final BasePreferenceMenu owner;
	final IconListPreference listPreference;

	PreferenceToggleListener(final BasePreferenceMenu owner,
			final IconListPreference preference) {
		this.owner = owner;
		this.listPreference = preference;
	}

	@Override
	public final void execute() {
		final String value = this.listPreference.getValue();
		// Any non-null value other than "off" counts as on, so both null and "off" become "on"; no
		// icon refresh is requested.
		if (value != null && !"off".equals(value)) {
			this.listPreference.setValue("off");
		} else {
			this.listPreference.setValue("on");
		}
		this.owner.updatePreference(this.listPreference);
	}
}
