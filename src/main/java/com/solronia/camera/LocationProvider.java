/*
 * Keeps the newest known position while recordLocation(true) is in effect. Switching on seeds it
 * from the providers' last known readings and subscribes to both providers, updates overwrite it,
 * and switching off unsubscribes and forgets it. getCurrentLocation returns null while off, so
 * callers can ask without checking the setting.
 */
package com.solronia.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Location for geotagging (pref_camera_recordlocation_key): listens to the network and GPS
 * providers while recording is on and hands out the newest fix.
 */
final class LocationProvider implements LocationListener {
    private final LocationManager manager;
    /**
     * Tracks whether updates are requested; it is set back to false when permission is missing.
     */
    private boolean recording;
    private Location last;

    LocationProvider(final Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    final void recordLocation(final boolean record) {
        // A repeated call with the same state does nothing, so the listener is never registered
        // twice.
        if (record == recording || manager == null) {
            return;
        }
        recording = record;
        try {
            if (record) {
                for (String provider : new String[] {LocationManager.NETWORK_PROVIDER,
                        LocationManager.GPS_PROVIDER}) {
                    // Providers the device does not have are skipped.
                    if (manager.getAllProviders().contains(provider)) {
                        // Updates come at most every 1000 ms, with no minimum distance.
                        manager.requestLocationUpdates(provider, 1000, 0f, this);
                        Location known = manager.getLastKnownLocation(provider);
                        // The seed is the newest, by time, of the providers' last known readings.
                        if (known != null && (last == null || known.getTime() > last.getTime())) {
                            last = known;
                        }
                    }
                }
            } else {
                manager.removeUpdates(this);
                last = null;
            }
        } catch (SecurityException ex) {
            Log.w("CAM_Location", "No location permission", ex);
            // Without permission the provider stays off and getCurrentLocation returns null.
            recording = false;
        }
    }

    /** The newest fix, or null when location is off or unknown. */
    final Location getCurrentLocation() {
        return recording ? last : null;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // Any update replaces the last one, whatever its provider or accuracy.
        last = location;
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(final String provider) {
    }

    @Override
    public final void onProviderDisabled(final String provider) {
    }
}
