/*
 * Builds the camera settings preference group from the preferences XML and the camera's reported
 * parameters, and provides static helpers for stored settings. buildPreferenceGroup is the main
 * path: it inflates the group, then narrows or removes each preference using initListPreference,
 * initSliderPreference, initExposureCompensation and initPreferencesFromParams, which all remove a
 * preference by deleting its key from the group's preferenceMap. During that build it also
 * rebuilds the static enabledKeys list and hasNeon flag, and sets defaultLabel, which
 * setDefaultEntry needs. The static helpers migrate stored preferences between versions, reset
 * settings and recreate the activity, pick the largest picture size, and parse exposure and size
 * strings. Each key array must stay index-aligned with its parameter or setting counterpart.
 */
package com.solronia.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;

import com.solronia.snap.R;
import com.solronia.snap.common.BuildFlags;
import com.solronia.snap.ui.RenderCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class CameraSettings {
    /**
     * Index-aligned with featureParams: initPreferencesFromParams reads featureParams[i] and
     * featureParams[i] + "-values" from the camera parameters to fill the preference keyed
     * featureKeys[i], so both arrays need the same length and order.
     */
    public static final String[] featureKeys = new String[] {
            "pref_camera_denoise_key",
            "pref_camera_dis_key",
            "pref_camera_redeye_key",
            "pref_shutter_key",
            "pref_chromaflash_key",
            "pref_mce_key",
            "pref_camera_lensshade_key",
    };
    public static final String[] featureParams = new String[] {
            "denoise",
            "dis",
            "redeye-reduction",
            "shutter",
            "chroma-flash",
            "mce",
            "lensshade",
    };
    /**
     * Index-aligned with videoFeatureParams in the same way as featureKeys and featureParams, so
     * inserting a key here needs its parameter name at the same index there.
     */
    public static final String[] videoFeatureKeys = new String[] {
            "pref_camera_video_hdr_key",
            "pref_camera_video_hfr_key",
            "pref_camera_preview_format_key",
    };
    public static final String[] videoFeatureParams = new String[] {
         "video-hdr",
         "video-hfr",
         "preview-format",
    };
    /**
     * Lines up by position with menuKeys; the first, third and fourth positions hold the same key
     * in both arrays.
     */
    public static final String[] iconKeys = new String[] {
         "pref_show_pasm_key",
         "pref_show_flash_icon_key",
         "pref_camera_showmenuicon_key",
         "pref_show_switch_key",
         "pref_onscreen_metering_area_icon_key",
         "pref_onscreen_focus_area_icon_key",
    };
    public static final String[] menuKeys = new String[] {
         "pref_show_pasm_key",
         "pref_camera_flashmode_key",
         "pref_camera_showmenuicon_key",
         "pref_show_switch_key",
         "pref_onscreen_metering_area_key",
         "pref_onscreen_focus_area_key",
    };
    /**
     * Holds 28 keys, as settingKeys does; a new custom switch needs its setting at the same index
     * in settingKeys.
     */
    public static final String[] customKeys = new String[] {
            "pref_custom_picturesize_key",
            "pref_custom_exposure_key",
            "pref_custom_iso_key",
            "pref_custom_scenemode_key",
            "pref_custom_timer_key",
            "pref_custom_burst_key",
            "pref_custom_focusmode_key",
            "pref_custom_white_balance_key",
            "pref_custom_gps_key",
            "pref_custom_zebra_key",
            "pref_custom_metering_area_key",
            "pref_custom_lowlight_key",
            "pref_custom_autolowlight_key",
            "pref_custom_saturation_key",
            "pref_custom_contrast_key",
            "pref_custom_luma_key",
            "pref_custom_sharpness_key",
            "pref_custom_videoquality_key",
            "pref_custom_silent_key",
            "pref_custom_hdr_key",
            "pref_custom_raw_key",
            "pref_custom_clamp_key",
            "pref_custom_ghost_key",
            "pref_custom_horizon_key",
            "pref_custom_grid_key",
            "pref_custom_stable_key",
            "pref_custom_autoexposure_key",
            "pref_custom_postprocessing_key",
    };
    public static int settingCount = 8;
    /**
     * INDICATOR_KEYS below refers to this same array object, so changing an element here changes
     * what both names return.
     */
    public static final String[] settingKeys = new String[] {
            "pref_camera_picturesize_key",
            "pref_camera_exposure_key",
            "pref_camera_iso_key",
            "pref_camera_scenemode_key",
            "pref_camera_timer_key",
            "pref_camera_burst_key",
            "pref_camera_focusmode_key",
            "pref_camera_whitebalance_key",
            "pref_camera_recordlocation_key",
            "pref_zebra_key",
            "pref_camera_metering_area_key",
            "pref_lowlight_key",
            "pref_autolowlight_key",
            "pref_camera_saturation_key",
            "pref_camera_contrast_key",
            "pref_camera_luma_key",
            "pref_camera_sharpness_key",
            "pref_video_quality_key",
            "pref_camera_silent_key",
            "pref_camera_hdr_key",
            "pref_raw_key",
            "pref_camera_clamp_key",
            "pref_camera_ghost_key",
            "pref_camera_horizon_key",
            "pref_camera_grid_key",
            "pref_camera_stable_key",
            "pref_camera_autoexposure_key",
            "pref_postprocessing_key",
    };
    /**
     * Parallel with PhotoModule.extraIndicators: the on-screen button i shows setting i, the one
     * its custom switch (customKeys[i]) turns on.
     */
    public static final String[] INDICATOR_KEYS = settingKeys;

    private final Context mContext;
    /**
     * Source of every capability query in buildPreferenceGroup; when it is null the build returns
     * the inflated group without narrowing anything.
     */
    private final CameraParameters mParameters;
    private final int mCameraId;
    /**
     * Only its length is read, to decide whether a camera switch is offered.
     */
    private final Camera.CameraInfo cameraInfos[];
    /**
     * Supplies the frame size, bitrates, rates and codec indexes shown in the video and audio
     * default labels; buildPreferenceGroup reads its fields whenever mParameters is non-null, so
     * it must be non-null then.
     */
    private final CamcorderProfile profile;
    /**
     * Set from a string resource at the start of buildPreferenceGroup; setDefaultEntry and the
     * size and frame-rate lists prefix their first label with it, so those steps must run after it
     * is set.
     */
    public String defaultLabel;

    /**
     * Rebuilt on each buildPreferenceGroup with non-null parameters and later passed as the
     * supported list for the custom icon preferences; because it is static, the most recent build
     * replaces what any other instance produced.
     */
    public static List enabledKeys;
    /**
     * Set during buildPreferenceGroup from PhotoModule.nativeHasNEON and stays false until a build
     * with non-null parameters runs.
     */
    public static boolean hasNeon = false;

    /**
     * Only stores references; no preference work happens until buildPreferenceGroup is called.
     */
    public CameraSettings(Activity activity,
    		CameraParameters parameters,
    		int cameraId, Camera.CameraInfo cameraInfos[], CamcorderProfile profile) {
        mContext = activity;
        mParameters = parameters;
        mCameraId = cameraId;
        this.cameraInfos = cameraInfos;
        this.profile = profile;
    }

    /**
     * Parses the stored photo exposure string; a missing key gives "0", so 0, and a non-integer
     * value such as "abc" is logged and also gives 0, while "-2" gives -2.
     */
    public static int getExposureSetting(ModuleSettings settings) {
        String exposure = settings.getString(
                "pref_camera_exposure_key", "0");
        int value = 0;
        try {
        	value = Integer.parseInt(exposure);
        } catch(Exception ex) {
        	Log.e("CameraSettings", "Invalid exposure: " + exposure);
        }
        return value;
    }

    /**
     * Same parsing as getExposureSetting but for the video exposure key, with the same fallback to
     * 0 on a missing or non-integer value.
     */
    public static int getVideoExposureSetting(ModuleSettings settings) {
        String exposure = settings.getString(
                "pref_video_exposure_key", "0");
        int value = 0;
        try {
        	value = Integer.parseInt(exposure);
        } catch(Exception ex) {
        	Log.e("CameraSettings", "Invalid exposure: " + exposure);
        }
        return value;
    }
    
    private static String formatPictureSize(CameraSize size) {
        // Megapixels rounded to the nearest half, without a trailing zero.
        float mp = Math.round(size.height * size.width / 1000000f * 2.0f) / 2.0f;
        // Example: 4160x3120 is 12.98 MP, doubled 25.96, rounded 26, halved 13.0, printed "13";
        // 2560x1440 is 3.69 MP, giving 7 then 3.5, printed "3.5" because it is not whole.
        String s = (mp == (int) mp) ? String.format("%d", (int) mp) : String.format("%s", mp);
        double ratio = size.width / (double) size.height;
        String aspect = "";
        // Checks run in order with a 0.05 tolerance, so overlapping ranges resolve to the first
        // match: a ratio of 1.29 is within reach of both 1.33 and 1.25 and gets " 4:3". Ratios
        // matching none, such as 1:1, get no aspect suffix.
        if (Math.abs(ratio - 1.33) < 0.05) aspect = " 4:3";
        else if (Math.abs(ratio - 1.66) < 0.05) aspect = " 5:3";
        else if (Math.abs(ratio - 1.77) < 0.05) aspect = " 16:9";
        else if (Math.abs(ratio - 1.25) < 0.05) aspect = " 5:4";
        else if (Math.abs(ratio - 1.50) < 0.05) aspect = " 3:2";
        // Sizes under about 0.25 MP round to 0, e.g. 320x240 is 0.15 MP, so an empty string is
        // returned and callers keep the plain "WxH" label.
        return mp > 0 ? s + "M" + aspect : "";
    }

    /**
     * Seeds the picture size in the default preferences with the largest non-square size; nothing
     * is written when there are no parameters or no supported sizes.
     */
    public static void savePictureSizeDefault(Context context, CameraParameters parameters) {
        String defaultLargest = getLargestPictureSize(parameters);
        if (defaultLargest != null) {
            SharedPreferences.Editor editor = ModuleSettings.getDefaultPreferences(context).edit();
            editor.putString("pref_camera_picturesize_key", defaultLargest);
            editor.apply();
        }
    }
    
    public static void resetSettings(Context context, ModuleSettings settings, CameraParameters parameters, boolean full, int localId) {
        // Read before anything is cleared, because the full reset wipes the stored camera id and
        // this value is restored at the end.
        int currentCamera = getCameraId(settings);
        int[] storeIds = new int[] { 0, 1,
        		100, 101, 200, 201,
        		300, 301, 400, 401,
        		1000, 1001 };
        if (full) { // reset global and local settings
            // Each id in storeIds is passed to resetModuleSettings and localPreferences is cleared
            // right after it, once per id rather than once at the end.
            for (int i = 0; i < storeIds.length; i++) {
                settings.resetModuleSettings(context, storeIds[i]);
                settings.localPreferences.edit().clear().apply();
            }
            settings.globalPreferences.edit().clear().apply();
        }
        else { // reset local settings only
            // localId is the module id whose local settings are reset.
            settings.resetModuleSettings(context, localId);
            settings.localPreferences.edit().clear().apply();
        }
        if (full) { // restore the last used local settings and resetup picture size
            // currentCamera is passed as the store id here, then the cleared store is migrated
            // again: with no version key, upgradeSettings runs every step, so JPEG quality becomes
            // "superfine" and record location "off".
            settings.resetModuleSettings(context, currentCamera);
            upgradeSettings(settings.localPreferences);
            // Picture size is reseeded and the camera id written back because the clear above
            // removed both.
            savePictureSizeDefault(context, parameters);
			saveCameraId(settings, currentCamera);
        }
        ((Activity)context).recreate();
    }

    /**
     * Migrates global preferences step by step: each step raises version so the next step also
     * runs, and the result is always stamped version 5, e.g. version 0 is treated as 1 and then
     * passes through steps 1, 2 and 3.
     */
    public static void upgradeSettings(SharedPreferences pref) {
		int version;
		try {
			// A version stored with a non-int type makes getInt throw; the catch treats it as
			// version 0 so every migration step runs.
			version = pref.getInt("pref_version_key", 0);
		} catch (Exception ex) {
			version = 0;
		}
		// Versions 4 and any value outside 0 to 3 skip all steps and are only rewritten as 5.
		if (version != 5) {
			SharedPreferences.Editor editor = pref.edit();
			if (version == 0) {
				version = 1;
			}
			if (version == 1) {
				// Change jpegquality {65,75,85} to {normal,fine,superfine}
				String jpegQuality = pref.getString("pref_camera_jpegquality_key", "85");
				// "65" maps to "normal", "75" to "fine", and anything else, including the default
				// "85", to "superfine".
				if (jpegQuality.equals("65")) {
					jpegQuality = "normal";
				} else if (jpegQuality.equals("75")) {
					jpegQuality = "fine";
				} else {
					jpegQuality = "superfine";
				}
				editor.putString("pref_camera_jpegquality_key", jpegQuality);
				version = 2;
			}
			if (version == 2) {
				// Version 2 stored record location as a boolean; it is rewritten under the same
				// key as the string "on" or "off".
				boolean recordLocation = pref.getBoolean(
						"pref_camera_recordlocation_key", false);
				editor.putString("pref_camera_recordlocation_key",
						recordLocation ? "on"
								: "off");
				version = 3;
			}
			// Last migration step; version is not raised afterwards because nothing below reads it
			// before the version is written as 5.
			if (version == 3) {
				// Get rid of video quality and durations
				editor.remove("pref_camera_videoquality_key");
				editor.remove("pref_camera_video_duration_key");
			}
			editor.putInt("pref_version_key", 5);
			editor.apply();
		}
	    // After migration the stored camera id is checked against the camera count: on a
	    // two-camera device a stored "2" or "-1" is reset to 0, and id 0 skips the CameraHolder
	    // lookup entirely.
	    int cameraId = getCameraId(pref);
	    if (cameraId != 0) {
	        int numberOfCameras = CameraHolder.getInstance().numberOfCameras;
	    	if (cameraId < 0 || cameraId >= numberOfCameras) {
	    		saveCameraId(pref, 0);
	    	}
	    }		
	}

    /**
     * Stored as a decimal string because getCameraId parses it back with Integer.parseInt.
     */
    private static void saveCameraId(SharedPreferences pref, int cameraId) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pref_camera_id_key", Integer.toString(cameraId));
        editor.apply();
    }

    /**
     * A missing key gives camera 0; a non-numeric stored value makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static int getCameraId(SharedPreferences pref) {
        return Integer.parseInt(pref.getString("pref_camera_id_key", "0"));
    }
    
	/**
	 * Unlike upgradeSettings these steps do not chain: only the step for the stored version runs
	 * before the version is set to 5, e.g. version 1 only drops video quality, and version 0 runs
	 * no step at all.
	 */
	public static void upgradeLocalSettings(SharedPreferences prefLocal, SharedPreferences prefGlobal, int cameraId) {
		int version;
		try {
			version = prefLocal.getInt("pref_local_version_key", 0);
		} catch (Exception ex) {
			version = 0;
		}
		if (version != 5) {
			SharedPreferences.Editor editor = prefLocal.edit();
			if (version == 1) {
				editor.remove("pref_video_quality_key");
			}
			// The stored picture size is dropped only when it is exactly "1392x1392"; other sizes
			// survive the upgrade from version 2.
			if (version == 2 && "1392x1392".equals(prefLocal.getString("pref_camera_picturesize_key", null))) {
				editor.remove("pref_camera_picturesize_key");
			}
			if (version == 3) {
				editor.remove("pref_camera_storage_key");
				editor.remove("pref_append_dcim_key");
			}
			// For camera 0 the advanced flag moves from local to global preferences; the global
			// write is applied on its own editor, separately from the local removal.
			if (version == 4 && cameraId == 0) {
				String advanced = prefLocal.getString("pref_show_advanced_key", "false");
				prefGlobal.edit().putString("pref_show_advanced_key", advanced).apply();
				editor.remove("pref_show_advanced_key");
			}
			editor.putInt("pref_local_version_key", 5);
			editor.apply();
		}
	}
	
    /**
     * A stored value that is not among the entries falls back to entry 0. An unset value is left
     * for the caller to seed from the camera.
     */
    private static void selectFirstIfInvalid(ListPreference pref) {
    	// findIndexOfValue gives -1 both for an unknown value and, in the check below, a null
    	// value is excluded so that unset preferences are not forced to entry 0.
    	int index = pref.findIndexOfValue(pref.getValue());
        if (index == -1 && pref.getValue() != null) {
            pref.setValueIndex(0);
        }
    }

    /**
     * Rewrites only the label of entry 0, e.g. with defaultLabel "Default" and display "30fps" it
     * becomes "Default (30fps)"; the entries array is changed in place and passed back to
     * setEntries. A null preference, absent from the XML, is ignored.
     */
    private void setDefaultEntry(ListPreference pref, String defaultDisplay) {
        if (pref != null) {
            String value = defaultLabel + " (" + defaultDisplay + ")";
            pref.entries[0] = value;
            pref.setEntries(pref.entries);
        }
    }
    
    private void initExposureCompensation(
            PreferenceGroup prefGroup, IconListPreference exposure) {
        int max = mParameters.getMaxExposureCompensation();
        int min = mParameters.getMinExposureCompensation();
        // A zero range in both directions means the camera has no exposure compensation, so the
        // preference is removed.
        if (max == 0 && min == 0) {
            removePreference(prefGroup, exposure.key);
            return;
        }
        float step = mParameters.getExposureCompensationStep();

        // Set the exposure range from min to max compensation
        // Add 1 and use min to keep negative sign in entries
        // Skip entries that are not a multiple of the step param
        int stepSkip = 1;
        // Steps of 0.25 EV or less show every second index and steps under 0.11 EV every fifth, so
        // the list stays near a few whole EV values. Example: min -12, max 12, step 1/6 gives
        // stepSkip 2 and 24 / 2 + 1 = 13 entries.
        if (step < 0.26) stepSkip = 2;
        if (step < 0.11) stepSkip = 5;
        // Integer division drops a partial last step: min -3, max 3, stepSkip 2 gives 4 entries
        // with values -3, -1, 1, 3.
        int entries = (max - min) / stepSkip + 1;
        try {
        CharSequence entryCS[] = new CharSequence[entries];
        CharSequence entryValueCS[] = new CharSequence[entries];
        for (int i = 0; i < entries; i++) {
            // Filled from the end, so entry 0 is the highest value; with min -12, step 1/6,
            // stepSkip 2, index value -12 is labelled "-2.0" and 12 is labelled "2.0".
            entryCS[entries - i - 1] = String.format("%1.1f", (stepSkip * i + min) *step);
            entryValueCS[entries - i - 1] = Integer.toString(stepSkip * i + min);
        }
        exposure.dynamicEntries = true;
        
        exposure.setEntries(entryCS);
        exposure.setEntryValues(entryValueCS);
        } catch (Exception ex) {
        	ex.printStackTrace();
            removePreference(prefGroup, exposure.key);
        	return;
        }
    }
    
    private static void initListPreference(
    		PreferenceGroup prefGroup, ListPreference pref, List<String> supported) {
        // A choice needs at least two options: a null or one-element supported list removes the
        // preference.
        if (supported == null || supported.size() <= 1) {
        	removePreference(prefGroup, pref.key);
        	return;
        }
        // filterUnsupported narrows the XML entries against supported; if one or none remain the
        // preference is removed, otherwise an invalid stored value is reset to entry 0.
        pref.filterUnsupported(supported);
        if (pref.entries.length <= 1) {
        	removePreference(prefGroup, pref.key);
        	return;
        }
        selectFirstIfInvalid(pref);
    }
    
    @TargetApi(11)
    private void addHighQualityProfiles(ArrayList<String> profiles) {
      int[] profilesArr = new int[] {
      12,
      13,
      4096,
      CamcorderProfile.QUALITY_1080P,
      CamcorderProfile.QUALITY_720P,
      CamcorderProfile.QUALITY_480P};
      for (int i = 0; i < profilesArr.length; i++) {
        int prof = profilesArr[i];
        try {
          // mCameraId is passed as CamcorderProfile's camera id. A profile id
          // the device rejects is logged and skipped.
          if (CamcorderProfile.hasProfile(mCameraId, prof))
            profiles.add(Integer.toString(prof));
        } catch (Exception ex) {
            Log.i("CameraSettings", "Exception getting quality:"+prof);
        }
      }
    }
    
    /**
     * Called only on SDK 21 and later, after the other profile lists, so these ids are appended
     * last.
     */
    private void addQualityProfiles(ArrayList<String> profiles) {
      int[] profilesArr = new int[] {
      CamcorderProfile.QUALITY_2160P,
      CamcorderProfile.QUALITY_HIGH_SPEED_2160P,
      CamcorderProfile.QUALITY_HIGH_SPEED_1080P,
      CamcorderProfile.QUALITY_HIGH_SPEED_720P,
      CamcorderProfile.QUALITY_HIGH_SPEED_480P};
      for (int i = 0; i < profilesArr.length; i++) {
        int prof = profilesArr[i];
        try {
          if (CamcorderProfile.hasProfile(mCameraId, prof))
            profiles.add(Integer.toString(prof));
        } catch (Exception ex) {
            Log.i("CameraSettings", "Exception getting quality:"+prof);
        }
      }
    }
    
    /**
     * Used when the allow-4K preference is off; checks only the 1080p, 720p and 480p qualities for
     * mCameraId.
     */
    private void addBasicQualities(ArrayList<String> profiles) {
      int[] profilesArr = new int[] {
      CamcorderProfile.QUALITY_1080P,
      CamcorderProfile.QUALITY_720P,
      CamcorderProfile.QUALITY_480P};
      for (int i = 0; i < profilesArr.length; i++) {
        int prof = profilesArr[i];
        try {
          if (CamcorderProfile.hasProfile(mCameraId, prof))
            profiles.add(Integer.toString(prof));
        } catch (Exception ex) {
            Log.i("CameraSettings", "Exception getting quality:"+prof);
        }
      }
    }

    /**
     * Returns the resource integer, or 0 when the resource is not defined.
     */
    public static int getMaxVideoRecordingLength(Context context) {
        int maxVideoRecordingLength = 0;
        try {
            maxVideoRecordingLength = context.getResources().getInteger(R.integer.max_video_recording_length);
        } catch(Resources.NotFoundException ex) {
        }
        return maxVideoRecordingLength;
    }
    
    /**
     * For each key and parameter pair, offers the camera's "<param>-values" list, seeding the
     * stored value from "<param>" when the user never chose one; preferences absent from the XML
     * are skipped.
     */
    private void initPreferencesFromParams(String keys[], String params[], PreferenceGroup prefGroup) {
    	for (int i = 0; i < keys.length; i++) {
    		ListPreference pref = prefGroup.findPreference(keys[i]);
    		if (pref == null) continue;
    		String values = mParameters.get(params[i] + "-values");
    		// A missing or exactly "60,90,120" HFR list is widened to "off,60,90,120" so HFR can
    		// be switched off; a null list is not rewritten and is removed below.
    		if ("video-hfr".equals(params[i]) && 
    				("".equals(values) || "60,90,120".equals(values)))
    			values = "off,60,90,120";
    		String value = mParameters.get(params[i]);
    		// Without both the list and the current value there is nothing to build, so the
    		// preference is removed.
    		if (values == null || value == null) {
    			removePreference(prefGroup, keys[i]);
    			continue;
    		}
    		// initListPreference may also remove the preference when one or no values remain after
    		// filtering.
    		initListPreference(prefGroup, pref, Arrays.asList(values.split(",")));
    		// The camera's current value is used only when no value is stored, so a user's choice
    		// is kept.
    		if (pref.getValue() == null) {
    			pref.setValue(value);
    		}
    	}
    }
    
    @TargetApi(11)
    public static String validateVideoQuality(int cameraId, String quality) {
        int intQuality;
        if (BuildFlags.HAS_CAMCORDER_PROFILE) {
            try {
                intQuality = Integer.valueOf(quality);
                if (CamcorderProfile.hasProfile(cameraId, intQuality))
                	return quality;
            } catch (NumberFormatException ex) {}
        }
        return Integer.toString(CamcorderProfile.QUALITY_HIGH);
    }    

    /**
     * Picks the non-square size with the largest pixel area as "WxH", starting from the first
     * size, or the second when the first is square, e.g. [3120x3120, 4160x3120, 4160x2340] gives
     * "4160x3120". With only square sizes the starting size is returned.
     */
    private static String getLargestPictureSize(CameraParameters parameters) {
        if (parameters == null) {
            return null;
        }
        List<CameraSize> sizes = parameters.getSupportedPictureSizes();
        if (sizes != null) {
	        CameraSize largest = sizes.get(0);
	        if (largest.height == largest.width && sizes.size() > 1)
	        	largest = sizes.get(1);
	        for (int i = 1; i < sizes.size(); i++) {
	            CameraSize size = sizes.get(i);
	            if (size.height == size.width) continue;
	            // Strict comparison keeps the earlier size when two sizes have equal area.
	            if ((largest.height * largest.width) < (size.height * size.width))
	            	largest = size;
	        }
	        return Integer.toString(largest.width) + "x" + Integer.toString(largest.height);
        }
        return null;
    }
    
	/**
	 * Builds a slider-style list from "<name>", "<name>-values", "<name>-max"/"max-<name>",
	 * "<name>-min"/"min-<name>" and "<name>-step". removeOnFailure chooses whether a failure also removes the
	 * preference, so a caller can try a second parameter name before giving up. Returns true only
	 * when entries were set.
	 */
	private boolean initSliderPreference(PreferenceGroup prefGroup, IconListPreference pref, String name,
			boolean removeOnFailure) {
		String value = mParameters.get(name);
		String max = mParameters.get(name + "-max");
		String min = mParameters.get(name + "-min");
		String stp = mParameters.get(name + "-step");
		Log.i("CameraSettings", "BCS:"+name+","+value+","+max+","+min);
		// With no current value, or sliders disabled, no range can be built.
		if (value == null || DeviceQuirks.disableSliders) {
			if (removeOnFailure)
				removePreference(prefGroup, pref.key);
			return false;
		}
		String values = mParameters.get(name+"-values");
		// An explicit value list is used directly as both labels and values, skipping the numeric
		// range below.
		if (values != null) {
			List<String> list = Arrays.asList(values.split(","));
			pref.dynamicEntries = true;
			CharSequence[] entryCS = list.toArray(new CharSequence[list.size()]);
			pref.setEntries(entryCS);
			pref.setEntryValues(entryCS);
			if (pref.getValue() == null) {
				pref.setValue(value);
				Log.i("CameraSettings", "BCS setValue " + name + ":" + value);
			}
			return true;
		}
		// The range path needs an integer current value; anything else fails here.
		try {
			Integer.parseInt(value);
		} catch (Exception ex) {
			if (removeOnFailure) removePreference(prefGroup, pref.key);
			return false;
		}
		// Falls back to the "max-<name>" and "min-<name>" spellings; a missing minimum defaults to
		// 0.
		if (max == null)
			max = mParameters.get("max-" + name);
		if (min == null)
			min = mParameters.get("min-" + name);
		if (min == null)
			min = "0";
		if (max == null) {
			// Only luma-adaptation may go on without a maximum, borrowing max-brightness or else
			// 10.
			if (!"luma-adaptation".equals(name)) {
				if (removeOnFailure) removePreference(prefGroup, pref.key);
				return false;
			}
			max = mParameters.get("max-brightness");
			if (max == null)
				max = "10";
		}
        int step, maxValue, minValue;
        try {
        	// A missing step defaults to 1; any non-integer bound or step fails the whole
        	// preference.
        	if (stp == null) stp = "1";
            maxValue = Integer.parseInt(max);
        	minValue = Integer.parseInt(min);
            step = Integer.parseInt(stp);
        } catch (Exception ex) {
    		if (removeOnFailure) removePreference(prefGroup, pref.key);
    		return false;
        }
        
        // Step 1 ranges are thinned: max 30 gives step 2 (the next rule then no longer applies),
        // max 100 gives 10, max 20 gives 2, and max 10 keeps 1.
        if (step == 1 && maxValue == 30) step = 2;
        if (step == 1 && maxValue > 19) {
        	step = maxValue / 10;
        }
        // A reported step of 0 would divide by zero below, so it fails here.
        if (step == 0) {
        	if (removeOnFailure) removePreference(prefGroup, pref.key);
        	return false;
        }
        // Example: min 0, max 30, step 2 gives 16 entries and half 8; labels run from -8 to 7
        // relative to the middle.
        int entries = (maxValue - minValue) / step + 1;
        int half = entries / 2;
        try {
        CharSequence entryCS[] = new CharSequence[entries];
        CharSequence entryValueCS[] = new CharSequence[entries];
        for (int i = 0; i < entries; i++) {
        	// Filled from the end, so entry 0 is the largest value; the label is the offset from
        	// the middle index, not the raw parameter value.
        	entryCS[entries - i - 1] = String.format("%d", i - half);
        	entryValueCS[entries - i - 1] = Integer.toString(minValue+i*step);
        }
        pref.dynamicEntries = true;
        pref.setEntries(entryCS);
        pref.setEntryValues(entryValueCS);
        CharSequence entry[] = new CharSequence[1];
        // Index entries - half - 1 holds value min + half * step, the one labelled "0": in the 0
        // to 30 example that is 16.
        entry[0] = entryValueCS[entries - half - 1];
        pref.defaultValues = entry;
        // The camera's current value seeds the preference only when unset, and it may not be among
        // the generated values, e.g. 15 when the values step by 2.
        if (pref.getValue() == null) {
            pref.setValue(value);
            Log.i("CameraSettings", "BCS setValue " + name + ":" + value);
        }
        return true;

        } catch (Exception ex) {
        	ex.printStackTrace();
        	if (removeOnFailure) removePreference(prefGroup, pref.key);
            return false;
        }
	}	

    private static boolean removePreference(PreferenceGroup group, String key) {
        // Returns false when the key was already absent, so removing twice is harmless.
        return group.preferenceMap.remove(key) != null;
    }
	
    /**
     * Applies a stored picture size: "Fast", the value buildPreferenceGroup gives the extra first
     * entry on the non-Camera2 path, means the largest non-square size; otherwise "WxH" such as
     * "4160x3120" is set only if it exactly matches a supported size.
     */
    public static boolean setPictureSizeFromString(String s,
            		List<CameraSize> supportedSizes, CameraParameters parameters) {
		if ("Fast".equals(s)) {
			s = getLargestPictureSize(parameters);
			// Without parameters or sizes nothing is set, yet true is returned so callers treat
			// "Fast" as applied.
			if (s == null)
				return true;
		}
		int pos = s.indexOf('x');
		if (pos != -1) {
			// Non-numeric width or height makes parseInt throw NumberFormatException to the
			// caller; a string without 'x' returns false.
			int width = Integer.parseInt(s.substring(0, pos));
			int height = Integer.parseInt(s.substring(pos + 1));
			for (Iterator<CameraSize> j = supportedSizes.iterator(); j.hasNext();) {
				CameraSize size = j.next();
				if (size.width == width && size.height == height) {
					parameters.setPictureSize(width, height);
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Offers "0" to "n-1" as camera ids, matching what getCameraId parses; with fewer than two
     * cameras the switch is removed. Only entry values are set, labels come from the XML.
     */
    private void initCameraIdPreference(PreferenceGroup prefGroup, IconListPreference pref) {
        int numOfCameras = cameraInfos.length;
        if (numOfCameras < 2) {
            removePreference(prefGroup, pref.key);
            return;
        }
        CharSequence[] cameraEntryValues = new CharSequence[numOfCameras];
        for	(int i = 0; i < numOfCameras; i++) {
    		cameraEntryValues[i] = String.valueOf(i);
        }
        pref.setEntryValues(cameraEntryValues);
    }    

    public static String getVersionInfo(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            // An empty PackageInfo keeps the format call working; its null versionName prints as
            // "null".
            packageInfo = new PackageInfo();
        }
        return String.format(context.getResources().getString(R.string.version_format), packageInfo.versionName,
                Build.MANUFACTURER, Build.BOARD, Build.MODEL, Build.PRODUCT) + "\n" + Build.VERSION.RELEASE;
    }

    /**
     * Logs one line per parameter; the TreeSet sorts the ';'-separated entries by text and drops
     * exact duplicates.
     */
    public static void dumpParameters(CameraParameters parameters) {
        if (parameters == null) {
            Log.d("CameraSettings", "Parameters: null");
            return;
        }
        // Log the parameters sorted by name
        Set<String> sorted = new TreeSet<String>();
        sorted.addAll(Arrays.asList(parameters.flatten().split(";")));
        for (String entry : sorted) {
            Log.d("CameraSettings", "Parameters: " + entry);
        }
    }

    /**
     * Produces "WxH" strings in the same order as sizes, the form setPictureSizeFromString parses.
     */
    private static List<String> sizesToStrings(List<CameraSize> sizes) {
        List<String> strings = new ArrayList<String>();
        for (CameraSize size : sizes) {
            strings.add(String.format("%dx%d", size.width, size.height));
        }
        return strings;
    }

    /**
     * Inflates the preferences XML, then, only when parameters are present, removes what the
     * device cannot do and fills lists from the camera; with null parameters the inflated group is
     * returned as is.
     */
    public final PreferenceGroup buildPreferenceGroup() {
    	PreferenceInflater inflater = new PreferenceInflater(mContext);
        PreferenceGroup group = (PreferenceGroup) inflater.inflate(
                inflater.mContext.getResources().getXml(R.xml.camera_preferences));

        if (mParameters != null) {
        	// These lookups return null for keys missing from the XML; some, such as version,
        	// pasm, panoramaSize and hdrShotTime, are used below without a null check, so the XML
        	// must contain them.
        	ListPreference videoQuality = group.findPreference("pref_video_quality_key");
        	ListPreference videoInterval = group.findPreference("pref_video_time_lapse_frame_interval_key");
        	ListPreference pictureSize = group.findPreference("pref_camera_picturesize_key");
        	ListPreference version = group.findPreference("pref_about_key");
            ListPreference whiteBalance = group.findPreference("pref_camera_whitebalance_key");
            IconListPreference sceneMode = (IconListPreference)group.findPreference("pref_camera_scenemode_key");
            ListPreference flashMode = group.findPreference("pref_camera_flashmode_key");
            ListPreference focusMode = group.findPreference("pref_camera_focusmode_key");
            ListPreference videoFocusMode = group.findPreference("pref_camera_video_focusmode_key");
            ListPreference antiBanding = group.findPreference("pref_camera_antibanding_key");
            IconListPreference cameraExposure = (IconListPreference)group.findPreference("pref_camera_exposure_key");
            IconListPreference videoExposure = (IconListPreference)group.findPreference("pref_video_exposure_key");
            IconListPreference cameraId = (IconListPreference)group.findPreference("pref_camera_id_key");
            ListPreference videoFlashMode = group.findPreference("pref_camera_video_flashmode_key");
            IconListPreference sharpness = (IconListPreference)group.findPreference("pref_camera_sharpness_key");
            IconListPreference contrast = (IconListPreference)group.findPreference("pref_camera_contrast_key");
            IconListPreference saturation = (IconListPreference)group.findPreference("pref_camera_saturation_key");
            IconListPreference luma = (IconListPreference)group.findPreference("pref_camera_luma_key");
            ListPreference iso = group.findPreference("pref_camera_iso_key");
            ListPreference colorEffect = group.findPreference("pref_camera_effect_key");
            ListPreference previewFrameRate = group.findPreference("pref_preview_framerate_key");
            ListPreference videoPreviewFrameRate = group.findPreference("pref_video_preview_framerate_key");
            IconListPreference meteringMode = (IconListPreference)group.findPreference("pref_camera_autoexposure_key");
            ListPreference videoSize = group.findPreference("pref_camera_video_size_key");
            ListPreference previewSize = group.findPreference("pref_camera_preview_size_key");
            ListPreference videoPreviewSize = group.findPreference("pref_camera_video_preview_size_key");
            ListPreference videoBitrate = group.findPreference("pref_video_bitrate_key");
            ListPreference videoFramerate = group.findPreference("pref_video_framerate_key");
            ListPreference videoCodec = group.findPreference("pref_video_codec_key");
            ListPreference videoFormat = group.findPreference("pref_video_format_key");
            ListPreference audioChannels = group.findPreference("pref_audio_channels_key");
            ListPreference audioCodec = group.findPreference("pref_audio_codec_key");
            ListPreference audioBitrate = group.findPreference("pref_audio_bitrate_key");
            ListPreference audioSampleRate = group.findPreference("pref_audio_samplerate_key");
            ListPreference hdrContrast = group.findPreference("pref_camera_hdr_contrast_key");
            ListPreference hdrExposure = group.findPreference("pref_camera_hdr_exposure_key");
            ListPreference hdrGlobalContrast = group.findPreference("pref_camera_hdr_globalcontrast_key");
            ListPreference hdrUnderexposure = group.findPreference("pref_camera_hdr_underexposure_key");
            ListPreference hdrSaturation = group.findPreference("pref_camera_hdr_saturation_key");
            ListPreference hdrShotTime = group.findPreference("pref_hdr_shottime_key");
            ListPreference pasm = group.findPreference("pref_pasm_key");
            IconListPreference videoSnapshot = (IconListPreference)group.findPreference("pref_video_snapshot_key");
            IconListPreference sceneDetect = (IconListPreference)group.findPreference("pref_camera_scenedetect_key");
            ListPreference panoramaSize = group.findPreference("pref_panorama_preview_size_key");
            IconListPreference customIcon = (IconListPreference)group.findPreference("pref_camera_customicon_key");
            IconListPreference customicon1 = (IconListPreference)group.findPreference("pref_camera_customicon1_key");

            removePreference(group, "pref_mediastore_key");
            // Preferences that need newer platform APIs are removed by SDK level.
            if (Build.VERSION.SDK_INT < 20)
            	removePreference(group, "pref_saf_key");

        	if (!CameraUtil.isAutoExposureLockSupported(mParameters)) {
        		removePreference(group, "pref_exposurelocking_key");
        	}

            // Set before setDefaultEntry and the size lists, which all read it.
            defaultLabel = mContext.getResources().getString(R.string.pref_default);
            // Started fresh on each build; keys are appended only when their feature survives, and
            // the list is handed to the custom icon preferences near the end.
            enabledKeys = new ArrayList();
            if (!CameraHolder.isCamera2())
            	enabledKeys.add("pref_camera_fastpic_key");
            enabledKeys.add("pref_camera_silent_key");
            enabledKeys.add("pref_camera_burst_key");
            enabledKeys.add("pref_camera_timer_key");
            enabledKeys.add("pref_camera_grid_key");
            enabledKeys.add("pref_camera_stable_key");
            enabledKeys.add("pref_camera_picturesize_key");
            enabledKeys.add("pref_camera_scenemode_key");
            enabledKeys.add("pref_camera_whitebalance_key");
            enabledKeys.add("pref_camera_horizon_key");
            enabledKeys.add("pref_video_quality_key");
            // With a single camera, the switch icon is stored as "off" only if the user never set
            // it, then hidden from the menu.
            if (cameraInfos.length > 1) {
            	enabledKeys.add("pref_camera_id_key");
            } else {
                String value = group.getSharedPreferences().getString("pref_show_switch_key", null);
            	if (value == null)
            		group.findPreference("pref_show_switch_key").setValue("off");
            	removePreference(group, "pref_show_switch_key");
            }
            if (BuildFlags.HAS_PANORAMA) {
                enabledKeys.add("pref_camera_panorama_key");
                enabledKeys.add("pref_camera_ghost_key");
            }
            enabledKeys.add("settings");
            hasNeon = PhotoModule.nativeHasNEON();
            Log.i("CameraSettings", "initPreference:"+hasNeon);
            
            // Keeps the XML's first label and replaces the second with version and device details
            // followed by the debugging prompt; values become "0" and "1".
            version.setEntries(new CharSequence[] { version.entries[0], 
           		getVersionInfo(mContext) + "\n\n" + mContext.getResources().getString(R.string.pref_send_debugging) });
            version.setEntryValues(new CharSequence[] { "0", "1"});

            // Scene detection is removed when the camera lacks the "scene-detect" parameter or a
            // device quirk disables it.
            if ((sceneDetect != null && mParameters.get("scene-detect") == null) || 
            		DeviceQuirks.disableSceneDetect)
            	removePreference(group, "pref_camera_scenedetect_key");
        	if (!CameraHolder.isVideoPauseSupported())
            	removePreference(group, "pref_video_pause_key");
            // The secondary-camera option is removed without a secondary camera or under Camera2;
            // only in that case is ZSL removed, when neither camera-mode nor zsd-mode is reported.
            if (!CameraHolder.getInstance().hasSecondaryCamera || CameraHolder.isCamera2()) {
            	removePreference(group, "pref_seccam_key");
                if (mParameters.get("camera-mode") == null &&
                	mParameters.get("zsd-mode") == null) {
                	removePreference(group, "pref_camera_zsl_key");            	
                }
            }
            // Mode ids offered to pasm: "3" needs manual focus or manual sensor control on
            // Camera2, "5" needs raw support, the rest are always offered.
            List<String> entries = new ArrayList<String>();
            entries.add("0");
            entries.add("1");
            entries.add("2");
            if (PhotoModule.isSupported("manual", mParameters.getSupportedFocusModes()) ||
             		   (CameraHolder.isCamera2() && ((Camera2Parameters)mParameters).isManualSensorSupported()))
            	entries.add("3");
            entries.add("4");
            if (mParameters.isRawSupported())
            	entries.add("5");
            entries.add("6");entries.add("7");entries.add("8");entries.add("9");
            entries.add("10");entries.add("11");entries.add("12");
            pasm.filterUnsupported(entries);
        	if (Build.VERSION.SDK_INT < 21)
            	removePreference(group, "pref_camera2_key");
            // Low light is offered only on Camera2 when not disabled; otherwise all three related
            // preferences are removed.
            if (CameraHolder.isCamera2() && !CameraHolder.getInstance().lowLightDisabled) {
            	enabledKeys.add("pref_lowlight_key");
            } else {
            	removePreference(group, "pref_lowlight_key");
            	removePreference(group, "pref_autolowlight_key");
            	removePreference(group, "pref_lowlight_frames_key");
            }
            String stabilizationSupported = mParameters.get("video-stabilization-supported");
            // Stabilization stays when the camera reports exactly "true" or a quirk forces it.
            if ((stabilizationSupported == null || !"true".equals(stabilizationSupported)) && !DeviceQuirks.forceVideoStabilization)
            	removePreference(group, "pref_video_stabilization_key");
            if (!BuildFlags.HAS_PANORAMA) {
            	removePreference(group, "pref_camera_clamp_key");
            	removePreference(group, "pref_camera_ghost_key");
            	
            }
            // Without metering areas, both the metering setting and its on-screen controls are
            // removed.
            if (mParameters.getMaxNumMeteringAreas() <= 0) {
                removePreference(group, "pref_camera_metering_area_key");
                removePreference(group, "pref_onscreen_metering_area_key");
                removePreference(group, "pref_onscreen_metering_area_icon_key");
            } else {
                enabledKeys.add("pref_camera_metering_area_key");
            }
            // When video snapshot is unsupported and the user never chose, it is stored as "off".
            if (videoSnapshot!= null && !CameraUtil.isVideoSnapshotSupported(mParameters) &&
            		  group.getSharedPreferences().getString("pref_video_snapshot_key",null) == null) {
                videoSnapshot.setValue("off");
            }
            if (videoSize != null && previewSize != null) {
            	List<CameraSize> supportedPreviewSzs = mParameters.getSupportedPreviewSizes();
            	// strings becomes [defaultLabel, "WxH"...], one label per preview size after the
            	// default.
            	List<String> strs = new ArrayList<String>(supportedPreviewSzs.size()+1);
                strs.add(defaultLabel);
                for (CameraSize size: supportedPreviewSzs) {
                	String str = size.width + "x" + size.height;
                    strs.add(str);
                }
                String[] strings = strs.toArray(new String[strs.size()]);
	            strs.add(0, "Video");
	            // strs is one element longer than strings at this point, so toArray cannot fit
	            // into strings and returns a new array, leaving strings unchanged. videoPreviewSizes is
	            // ["Video", default label, sizes...] and strings is [default label, sizes...].
	            String[] videoPreviewSizes = strs.toArray(strings);
                videoSize.setEntries(strings);previewSize.setEntries(strings);panoramaSize.setEntries(strings);                
                // The clone keeps the label array intact: values get "Default" at index 0 while
                // labels keep the localized defaultLabel.
                strings = strings.clone();
                strings[0] = "Default";
                videoSize.setEntryValues(strings);previewSize.setEntryValues(strings);panoramaSize.setEntryValues(strings);
	            // The video preview values are ["Video", defaultLabel, sizes...], so its second
	            // value is the localized label rather than "Default".
	            videoPreviewSize.setEntryValues(videoPreviewSizes);
	            videoPreviewSizes = videoPreviewSizes.clone();
	            // Shows the profile's frame size in the first label, e.g. "Video (1920x1080)"; the
	            // second label shows a preferred size when the camera reports one, e.g.
	            // defaultLabel + " (1280x720)".
	            videoPreviewSizes[0] = "Video (" + profile.videoFrameWidth + "x" + profile.videoFrameHeight + ")";
			    String preferredPreviewSizeSetting = mParameters.get("preferred-preview-size-for-video");
			    if (preferredPreviewSizeSetting != null) {
			        videoPreviewSizes[1] = defaultLabel + " (" + preferredPreviewSizeSetting + ")";
			    }
                videoPreviewSize.setEntries(videoPreviewSizes);

                // When the camera reports video sizes, video size values are rebuilt from them,
                // with "3840x2160" appended when the allow-4K preference is "on", and the first
                // label shows the profile frame size.
                supportedPreviewSzs = mParameters.getSupportedVideoSizes();
                if (supportedPreviewSzs != null) {
                	strs.clear();
                    strs.add("Default");
                    for (CameraSize size: supportedPreviewSzs) {
                    	String str = size.width + "x" + size.height;
                        strs.add(str);
                    }
        			if ("on".equals(group.findPreference("pref_camera_allow4k").getValue()))
        				strs.add("3840x2160");
                    strings = strs.toArray(new String[strs.size()]);
                    videoSize.setEntryValues(strings);
                    strings = strings.clone();
                    strings[0] = defaultLabel+" ("+profile.videoFrameWidth+"x"+profile.videoFrameHeight+")";
                    videoSize.setEntries(strings);
                }
            }
            // Defaults shown from the profile use integer division: 17,500,000 bps shows "17Mbps",
            // and a 44100 Hz sample rate shows "44KHz".
            setDefaultEntry(videoBitrate, (profile.videoBitRate / 1000000) + "Mbps");
            setDefaultEntry(videoFramerate, profile.videoFrameRate +"fps");
            setDefaultEntry(hdrExposure, mContext.getString(R.string.pref_camera_hdr_exposure_default));
            setDefaultEntry(hdrContrast, mContext.getString(R.string.pref_camera_hdr_contrast_default_entry));
            setDefaultEntry(hdrGlobalContrast, mContext.getString(R.string.pref_camera_hdr_globalcontrast_default_entry));
            setDefaultEntry(hdrSaturation, mContext.getString(R.string.pref_camera_hdr_saturation_default_entry));
            setDefaultEntry(hdrUnderexposure, mContext.getString(R.string.pref_camera_hdr_underexposure_default));
            setDefaultEntry(audioChannels, ""+profile.audioChannels);
        	// On one product with SDK above 20, HDR shot time is preset to "0" when the user never
        	// set it.
        	if (Build.PRODUCT.equals("hammerhead") && Build.VERSION.SDK_INT > 20 &&
      		  group.getSharedPreferences().getString("pref_hdr_shottime_key",null) == null) {
        		hdrShotTime.setValue("0");
        	}
            // Codec and format names are indexed by the profile's integer code; a code past the
            // end of a table leaves the XML's first label unchanged.
            String[] audioCodecs = {"?","AMR-NB","AMR-WB","AAC","HE-AAC","AAC-ELD"};
            if (profile.audioCodec < audioCodecs.length) {
            	setDefaultEntry(audioCodec, audioCodecs[profile.audioCodec]);
            }
            setDefaultEntry(audioBitrate, profile.audioBitRate+"bps");
            setDefaultEntry(audioSampleRate, (profile.audioSampleRate/1000)+"KHz");
            String[] videoCodecs = {"?","H263","H264","MPEG4"};
            if (profile.videoCodec < videoCodecs.length) {
            	setDefaultEntry(videoCodec, videoCodecs[profile.videoCodec]);
            }            
            String[] fileFormat = {"?","3GPP","MPEG4","AMR_NB","AMR_WB","??","AAC_ADTS"};
            if (profile.fileFormat < fileFormat.length) {
            	setDefaultEntry(videoFormat, fileFormat[profile.fileFormat]);
            }            
                
            // Effects come straight from the camera; on one board two effects are removed from the
            // returned list, and the current effect seeds the preference when unset.
            if (colorEffect != null) {
	    		List<String> supportedEffects = mParameters.getSupportedColorEffects();
	            String value = mParameters.getColorEffect();
	            if (supportedEffects != null) {
	            	if ("MAKO".equals(Build.BOARD)) {
	            		supportedEffects.remove("blackboard");
	            		supportedEffects.remove("whiteboard");
	            	}
		    		String[] effects = supportedEffects.toArray(new String[supportedEffects.size()]);
		    		colorEffect.setEntries(effects);colorEffect.setEntryValues(effects);
	                if (colorEffect.getValue() == null) {
	                	colorEffect.setValue(value);
	                }
	            } else {
	            	removePreference(group, "pref_camera_effect_key");
	            }
            }
            // OIS is offered only on Camera2 or one device family, which uses a fixed mode list
            // instead of "ois-values".
            if (CameraHolder.isCamera2() || DeviceQuirks.isLgeG2Family()) {
                ListPreference ois = group.findPreference("pref_camera_ois_key");
                if (ois != null) {
        			String ois_values = DeviceQuirks.isLgeG2Family() ? 
        					"preview-capture,capture,video,centering-only,centering-off" :
        						mParameters.get("ois-values");
        			List<String> oisModes = Arrays.asList(ois_values.split(","));
        			initListPreference(group, ois, oisModes);			
                } else {
                	removePreference(group, "pref_camera_ois_key");
                }
            } else {
            	removePreference(group, "pref_camera_ois_key");
            }
            if (DeviceQuirks.disableVideoHfr) {
            	removePreference(group, "pref_camera_video_hfr_key");
            }
            // Frame-rate ranges are in thousandths of fps; a lone 7000-120330 range is replaced by
            // fixed ranges followed by that original range.
            if (previewFrameRate != null && videoPreviewFrameRate != null) {
	            List<int[]> fpsRanges = mParameters.getSupportedPreviewFpsRange();
	            if (fpsRanges.size() == 1 && 
	            		fpsRanges.get(0)[0] == 7000 && fpsRanges.get(0)[1] == 120330) {
	            	fpsRanges = new ArrayList<int[]>();
	            	fpsRanges.add(new int[] {15000,15000});
	            	fpsRanges.add(new int[] {15000,30000});
	            	fpsRanges.add(new int[] {30000,30000});
	            	fpsRanges.add(new int[] {60000,60000});
	            	fpsRanges.add(new int[] {120000,120000});
	            	fpsRanges.add(new int[] {7000,120330});
	            }
	            if (Build.PRODUCT.startsWith("jflte")) {
	            	fpsRanges.add(new int[] {15000,15000});
	            	fpsRanges.add(new int[] {15000,30000});
	            	fpsRanges.add(new int[] {30000,30000});
	            	fpsRanges.add(new int[] {60000,60000});
	            	fpsRanges.add(new int[] {120000,120000});
	            }
	            // Index 0 is the default (label defaultLabel, value "Default"); each range adds a
	            // label such as "30" for 30000-30000 or "15-30" for 15000-30000, and a value such
	            // as "15000,30000".
	            String rates = defaultLabel;
	            String ranges = "Default";
	            // Fewer than two ranges leave nothing to choose, so both frame-rate preferences
	            // are removed.
	            if (fpsRanges != null && fpsRanges.size() > 1) {
	            	for (int[] range: fpsRanges) {
	            		if (range[0] == range[1])
	            			rates += ";" + (range[0]/1000);
	            		else
	            			rates += ";"+(range[0]/1000)+"-"+(range[1]/1000);
	            		ranges += ";" + range[0] + "," + range[1];
	            	}
	            	previewFrameRate.setEntries(rates.split(";"));
	            	videoPreviewFrameRate.setEntries(rates.split(";"));
	            	previewFrameRate.setEntryValues(ranges.split(";"));
	            	videoPreviewFrameRate.setEntryValues(ranges.split(";"));
		            if (CameraHolder.isCamera2()) {
		                // Camera2 high-speed ranges are appended to the already built strings, so
		                // the video list holds the normal ranges followed by the high-speed ones
		                // while the photo list keeps only the normal ones.
		                fpsRanges = ((Camera2Parameters)mParameters).getSupportedHighSpeedVideoFpsRanges();
		                for (int[] range: fpsRanges) {
		                	if (range[0] == range[1])
		                		rates += ";" + (range[0]/1000);
		                	else
		                		rates += ";"+(range[0]/1000)+"-"+(range[1]/1000);
		                	ranges += ";" + range[0] + "," + range[1];
		                }
		            	videoPreviewFrameRate.setEntries(rates.split(";"));
		            	videoPreviewFrameRate.setEntryValues(ranges.split(";"));
		            }
	            } else {
	            	removePreference(group, "pref_preview_framerate_key");
	            	removePreference(group, "pref_video_preview_framerate_key");
	            }
            }
            String meter = "auto-exposure-values";
            String meterV = "auto-exposure";
            // Metering values are looked up under three parameter names in turn; the current value
            // comes from the matching name or falls back to "metering".
            if (meteringMode != null) {
	            String values = mParameters.get(meter);
	            String value = mParameters.get(meterV);
	            if (values == null) {
	            	values = mParameters.get(meter = "sony-metering-mode-values");
	            	value = mParameters.get(meterV = "sony-metering-mode");
	            }
	            if (values == null) {
	            	values = mParameters.get(meter = "metering-values");
	            }
	            if (value == null) {
	            	value = mParameters.get("metering");
	            }
	            if (values != null && value != null) {
	            	Log.i("CameraSettings", values);
	            	String[] ss = values.split(",");
                    CharSequence[] meteringEntries = new CharSequence[ss.length];
                    int i = 0;
                    for (String s: ss) {
                    	// Labels replace hyphens with spaces and capitalize the first letter, e.g.
                    	// "center-weighted" becomes "Center weighted"; values stay raw.
                    	s = s.toString().replace("-", " ");
                        meteringEntries[i++] = s.substring(0, 1).toUpperCase() + s.substring(1);
                    }
                    meteringMode.setEntries(meteringEntries);meteringMode.setEntryValues(ss);meteringMode.refreshEntries();
                    if (meteringMode.getValue() == null)
                    	meteringMode.setValue(value);
	            	enabledKeys.add("pref_camera_autoexposure_key");
	            } else {
	            	removePreference(group, "pref_camera_autoexposure_key");
	            }
            }
		    if (mParameters.getMaxNumDetectedFaces() == 0) {
                removePreference(group, "pref_facedetection_key");
            }
		    if (mParameters.get("fast-fps-mode") == null) {
		    	removePreference(group, "pref_video_frameskip_key");
		    }
		    if (!RenderCapabilities.advancedRendering) {
		    	removePreference(group, "pref_zebra_key");
		    	removePreference(group, "pref_camera_zebra_value_key");
		    }
		    if (mParameters.get("lge-camera") == null) {
		    	removePreference(group, "pref_camera_lgcam_key");
		    }
		    
		    // Must follow the removals above that share keys with these arrays, since it only
		    // fills preferences still present.
		    initPreferencesFromParams(featureKeys, featureParams, group);
		    initPreferencesFromParams(videoFeatureKeys, videoFeatureParams, group);
			
            if (iso != null) {
	            String values = mParameters.get("iso-values");
	            if (values == null)
	            	values = mParameters.get("iso-speed-values");
	            if (values != null && !"".equals(values)) {
	                String[] ss = values.split(",");
	                iso.setEntryValues(ss); 
	                CharSequence[] isoEntries = new CharSequence[ss.length];
	                for (int i = 0; i < ss.length; i++) {
	                	String s = ss[i].toString();
	                	// Labels drop "ISO" and "_", so "ISO_100" shows "100"; "auto" shows the
	                	// localized resource string, while values stay as reported. An unset
	                	// choice selects entry 0.
	                	s = s.replace("ISO", "");
	                	s = s.replace("_", "");
	                  if ("auto".equals(s)) {
	                		isoEntries[i] = mContext.getResources().getString(R.string.auto);
	                  } else {
	                		isoEntries[i] = s;
	                  }
	                }
	                iso.setEntries(isoEntries);iso.refreshEntries();
	                if (iso.getValue() == null) {
	                	iso.setValueIndex(0);
	                }
	                enabledKeys.add("pref_camera_iso_key");
	            } else if ("auto".equals(mParameters.get("iso"))) {
	                String values2 = "auto,100,200,400,800";
	                String[] ss = values2.split(",");
	                iso.setEntryValues(ss);iso.setEntries(ss);
	                enabledKeys.add("pref_camera_iso_key");
	            } else {
	            	removePreference(group, "pref_camera_iso_key");
	            }
            }
            if (Build.VERSION.SDK_INT < 19)
                removePreference(group, "pref_camera_allow4k");
            if (videoQuality != null) {
			  IconListPreference allow4kPref = (IconListPreference)group.findPreference("pref_camera_allow4k");
		      // allow4K is false when findPreference returns null or the stored value is not "on".
		      boolean allow4K = allow4kPref != null && "on".equals(allow4kPref.getValue());
            	ArrayList<String> profiles = new ArrayList<String>();
              if (BuildFlags.HAS_CAMCORDER_PROFILE) {
                if (allow4K)
                  addHighQualityProfiles(profiles);
                else
                	addBasicQualities(profiles);
                // Device-specific profile ids are added only for camera 0 on matching products, in
                // this order.
                if ((Build.PRODUCT.startsWith("hlte") || Build.PRODUCT.startsWith("klte"))
                	  && mCameraId == 0) {
                  profiles.add(Integer.toString(10801));
                  profiles.add(Integer.toString(10803));
                  profiles.add(Integer.toString(10802));
                  profiles.add(Integer.toString(10805));
                }
                boolean hfr2x = Build.PRODUCT.equals("hammerhead") || Build.PRODUCT.equals("volantis");
                hfr2x = hfr2x && Build.VERSION.SDK_INT >= 21 && RenderCapabilities.advancedRendering
                        && mCameraId == 0 && CameraHolder.isCamera2();
                if (hfr2x) {
                  profiles.add(Integer.toString(10808));
                  profiles.add(Integer.toString(10809));
                  profiles.add(Integer.toString(10810));
                }
                if (Build.PRODUCT.startsWith("jflte") && mCameraId == 0) {
                	if ("on".equals(mParameters.get("zsl"))) {
                    profiles.add(Integer.toString(10804));
                	}
                }
                if (DeviceQuirks.isLgeG2Family() && mCameraId == 0) {
                	profiles.add(Integer.toString(10806));
                	profiles.add(Integer.toString(10807));
                }
                if (Build.VERSION.SDK_INT >= 21) {
                  addQualityProfiles(profiles);
                }
                // Under Camera2, 1080p and 720p profile ids are dropped when the camera's video
                // sizes lack 1920x1080 or 1280x720; 10802 goes with the 1080p id.
                if (CameraHolder.isCamera2()) {
	                List<CameraSize> videoSizes = mParameters.getSupportedVideoSizes();
	                CameraSize size1080P = new CameraSize(1920, 1080);
	                CameraSize size720P = new CameraSize(1280, 720);
	                if (!videoSizes.contains(size1080P)) {
	                    profiles.remove(Integer.toString(CamcorderProfile.QUALITY_1080P));
	                    profiles.remove(Integer.toString(10802));
	                }
	                if (!videoSizes.contains(size720P)) {
	                    profiles.remove(Integer.toString(CamcorderProfile.QUALITY_720P));
	                }
                }
              } else {
                // Without camcorder profile support, QUALITY_LOW is added only if it has strictly
                // fewer pixels than QUALITY_HIGH; with equal sizes one option remains and
                // initListPreference removes the preference.
                profiles.add(Integer.toString(CamcorderProfile.QUALITY_HIGH));
                CamcorderProfile highProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH);
                CamcorderProfile lowProfile = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_LOW);
                if ((highProfile.videoFrameHeight*highProfile.videoFrameWidth) > (lowProfile.videoFrameHeight*lowProfile.videoFrameWidth))
                  profiles.add(Integer.toString(CamcorderProfile.QUALITY_LOW));
              }
      		  initListPreference(group, videoQuality, profiles);
            }
            if (antiBanding != null) {
            	List<String> modes = mParameters.getSupportedAntibanding();
            	initListPreference(group, antiBanding, modes);
            }
            // Raw is removed when unsupported, or on the older API when ZSL is "on".
            if (!mParameters.isRawSupported() || (!CameraHolder.isCamera2() && 
            		"on".equals(group.findPreference("pref_camera_zsl_key").getValue())))
            	removePreference(group, "pref_raw_key");            	
            
            CharSequence[] strs;
            if (pictureSize != null) {
            	List<CameraSize> sizes = mParameters.getSupportedPictureSizes();
            	List<String> sizeStrs = sizesToStrings(sizes);
            	CharSequence[] strings = sizeStrs.toArray(new CharSequence[sizeStrs.size()]);
            	// Camera2 labels become "<MP>M <aspect> (WxH)", e.g. "13M 4:3 (4160x3120)", with
            	// "WxH" values.
            	if (CameraHolder.isCamera2()) {
            		strs = strings.clone();
                    for (int i = 0; i < strs.length; i++) {
                        CameraSize size = sizes.get(i);
                        String pic = formatPictureSize(size);
                        if (!"".equals(pic)) {
                        	strs[i] = pic + " (" +strs[i]+")";
                        }
            		}
	        	} else {
	            	// The older API gets an extra first entry: values ["Fast", sizes...] and
	            	// labels [fast-picture title, formatted sizes...]. The clone lets labels be
	            	// rewritten without changing the values.
	            	strs = new CharSequence[strings.length+1];
	                for (int i = 1; i < strs.length; i++) {
	                	strs[i] = strings[i-1];
	                }
	                strings = strs.clone();
	                strings[0] = "Fast";
	                for (int i = 1; i < strs.length; i++) {
	                    CameraSize size = sizes.get(i-1);
	                    String pic = formatPictureSize(size);
	                    if (!"".equals(pic)) {
	                    	strs[i] = pic + " (" +strs[i]+")";
	                    }
	        		}
	                strs[0] = mContext.getResources().getString(R.string.pref_camera_fastpic_title);
	        	}
                pictureSize.setEntries(strs);pictureSize.setEntryValues(strings);pictureSize.refreshEntries();
                // Removed with one or no entries; on the older API even one size gives two
                // entries, so it stays.
                if (pictureSize.entries.length <= 1)
                	removePreference(group, pictureSize.key);
                else
                	selectFirstIfInvalid(pictureSize);
            }
            // The locale override is removed when the default language is English.
            if ("en".equals(Locale.getDefault().getLanguage())) {
            	removePreference(group, "pref_locale_override_key");
            }
            if (whiteBalance != null) {
            	List<String> whiteBalances = mParameters.getSupportedWhiteBalance();
            	initListPreference(group, whiteBalance, whiteBalances);
            }
            if (sceneMode != null) {
            	List<String> sceneModes = mParameters.getSupportedSceneModes();
                initListPreference(group, sceneMode, sceneModes);
            }
            if (flashMode != null) {
	            List<String> flashModes = mParameters.getSupportedFlashModes();
            	initListPreference(group, flashMode, flashModes);
		        // With no flash choice, the flash charging sound option is removed too.
		        if (flashModes == null || flashModes.size() <= 1) {
		            removePreference(group, "pref_flash_charging_sound_key");
		        }
            }
            if (videoFlashMode != null ) {
	            List<String> flashModes = mParameters.getSupportedFlashModes();
            	initListPreference(group, videoFlashMode, flashModes);
            }
            if (focusMode != null) {
            	List<String> focusModes = mParameters.getSupportedFocusModes();
            	initListPreference(group, focusMode, focusModes);
		        // Focus areas are checked only when there is more than one focus mode, so with a
		        // single mode the on-screen focus area options stay.
		        if (focusModes != null && focusModes.size() > 1) {
		            enabledKeys.add("pref_camera_focusmode_key");
		            if (mParameters.getMaxNumFocusAreas() == 0) {
		                removePreference(group, "pref_onscreen_focus_area_key");
		                removePreference(group, "pref_onscreen_focus_area_icon_key");
		            }
		        }
            }
            if (videoFocusMode != null) {
            	List<String> focusModes = mParameters.getSupportedFocusModes();
            	initListPreference(group, videoFocusMode, focusModes);
            }
            if (cameraExposure != null) {
            	initExposureCompensation(group, cameraExposure);
            }
            if (videoExposure != null) {
            	initExposureCompensation(group, videoExposure);
            }
            // keep is reassigned per slider; sharpness first tries "sharpness" without removal,
            // then "edge", which removes on failure.
            boolean keep = false;
            if (sharpness != null) {
            	keep = initSliderPreference(group, sharpness, "sharpness", false);
            	if (!keep)
            		keep = initSliderPreference(group, sharpness, "edge", true);
            }
            if (keep) {
            	enabledKeys.add("pref_camera_sharpness_key");
            }
            if (contrast != null) {
            	keep = initSliderPreference(group, contrast, "contrast", true);
            	if (keep) {
                	enabledKeys.add("pref_camera_contrast_key");
            	}
            }
            if (saturation != null && !DeviceQuirks.disableSaturation) {
            	keep = initSliderPreference(group, saturation, "saturation", true);
            	if (keep) {
                	enabledKeys.add("pref_camera_saturation_key");
            	}
            } else {
            	removePreference(group, "pref_camera_saturation_key");
            }
            // Luma tries "luma-adaptation" first without removal, then "brightness", which removes
            // on failure; a quirk or missing preference removes it outright.
            if (luma != null && !DeviceQuirks.disableLuma) {
            	keep = initSliderPreference(group, luma, "luma-adaptation", false);
    		    if (!keep) {
    	        	keep = initSliderPreference(group, luma, "brightness", true);
    		    }
            	if (keep) {
                	enabledKeys.add("pref_camera_luma_key");
            	}
            } else {
            	removePreference(group, "pref_camera_luma_key");
            }
            // Must come after every enabledKeys.add above, since the list is read here as the
            // supported values for both custom icons.
            initListPreference(group, customIcon, enabledKeys);
            initListPreference(group, customicon1, enabledKeys);
            if (cameraId != null) initCameraIdPreference(group, cameraId);
            
            // Time-lapse interval is kept, with an invalid stored value reset to entry 0, only
            // when the build supports time lapse.
            if (videoInterval != null) {
                if (BuildFlags.HAS_TIME_LAPSE) {
                	selectFirstIfInvalid(videoInterval);
                } else {
                	removePreference(group, videoInterval.key);            	
                }
            }
        }
        return group;
    }
    
}
