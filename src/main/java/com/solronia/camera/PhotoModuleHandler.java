/*
 * Turns integer message codes into actions on a PhotoModule: preview and camera-open results,
 * button and surface visibility, toasts, screen brightness, ringer muting, focus hints and
 * exposure readouts. The handler reaches the module only through a weak reference, so a message
 * that arrives after the module is collected is dropped without effect. Because it uses the
 * no-argument Handler constructor, every case runs on the looper of the thread that created the
 * handler. Code 5 reposts itself to poll the display rotation, and codes 20, 29 and 30 read their
 * value from arg1.
 */
package com.solronia.camera;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.solronia.camera.ui2.RotateToast;
import com.solronia.snap.R;
import com.solronia.snap.common.BuildFlags;

import java.lang.ref.WeakReference;

final class PhotoModuleHandler extends Handler {
	/**
	 * Weak, so queued or delayed messages such as the repeating code 5 do not keep a discarded
	 * module reachable; get() returns null once the module is gone.
	 */
	private final WeakReference moduleRef;

	PhotoModuleHandler(final PhotoModule module) {
		this.moduleRef = new WeakReference(module);
	}

	@Override
	public final void handleMessage(final Message msg) {
		final PhotoModule module = (PhotoModule) this.moduleRef.get();
		if (module != null) {
			switch (msg.what) {
			case 1:
				module.onPreviewReady();
				return;
			case 2:
				PhotoModule.hideHintLabel(module);
				return;
			case 3:
				// Without FLAG_KEEP_SCREEN_ON the screen may time out again after this.
				module.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				return;
			case 4:
				module.scheduleSettingsUpdate(0);
				return;
			case 5:
				// Re-applies the display orientation only when the current rotation differs from
				// the cached displayRotation, and never while recording.
				if (CameraUtil
						.getDisplayRotation(module.activity) != module.displayRotation
						&& !PhotoModule.isRecording) {
					module.updateDisplayOrientation();
				}
				// Keep polling the display rotation for a short while
				if (SystemClock.uptimeMillis() - module.previewStartTime < 5000) {
					// Example: the preview started at 1000 ms; at 5900 ms the difference is 4900,
					// so the check is queued again in 100 ms; at 6000 ms the difference is 5000,
					// so the loop stops.
					module.mHandler.sendEmptyMessageDelayed(5, 100);
					return;
				}
				return;
			case 6:
				module.showFocusHint();
				return;
			case 7:
				module.switchCamera();
				return;
			case 9:
				PhotoModule.onCameraOpened(module);
				return;
			case 10:
				PhotoModule.onOpenThreadDone(module);
				Log.i("CAM_PhotoModule", "Preview First Started:"
						+ (System.currentTimeMillis() - module.openStartTime));
				// Open succeeded. Without a surface holder, only the controls are enabled and the
				// first-preview work is skipped. With a holder and cameraState 0, the display is
				// attached before onPreviewReady. In a stub build, both checks fail, so only the
				// last three calls run.
				if (!BuildFlags.isStubBuild && module.surfaceHolder == null) {
					PhotoModule.enableControls(module);
					return;
				}
				if (!BuildFlags.isStubBuild
						&& module.surfaceHolder != null
						&& module.cameraState == 0) {
					Log.i("CAM_PhotoModule",
							"START_PREVIEW_DONE:settingpreviewdisplay");
					module.cameraProxy.setPreviewDisplay(module.surfaceHolder);
					module.onPreviewReady();
				}
				PhotoModule.onFirstPreview(module);
				module.startFaceDetection();
				PhotoModule.enableControls(module);
				return;
			case 11:
				// Codes 11 and 12 both mark the open thread as done first, then report the failure
				// and show the matching error string.
				PhotoModule.onOpenThreadDone(module);
				PhotoModule.onCameraOpenFailed(module);
				CameraUtil.showErrorMessage(module.activity,
						R.string.cannot_connect_camera);
				return;
			case 12:
				PhotoModule.onOpenThreadDone(module);
				PhotoModule.onCameraDisabled(module);
				CameraUtil.showErrorMessage(module.activity,
						R.string.camera_disabled);
				return;
			case 13:
				module.updateRecordingTime();
				return;
			case 14:
				// GONE, so the surface gives up its layout space.
				module.previewSurface.setVisibility(View.GONE);
				module.applyParameters(-1);
				return;
			case 15:
				module.videoShutterButton.setEnabled(true);
				module.captureButton.setEnabled(true);
				return;
			case 18:
				module.activity.refreshUi();
				return;
			case 20:
				final WindowManager.LayoutParams attr = module.activity
						.getWindow().getAttributes();
				// arg1 is a percentage, so an arg1 of 50 sets screenBrightness to 0.5.
				attr.screenBrightness = msg.arg1 / 100.0f;
				module.activity.getWindow().setAttributes(attr);
				return;
			case 21:
				Log.i("CAM_PhotoModule", "MUTE");
				module.setRingerMuted(true);
				return;
			case 22:
				Log.i("CAM_PhotoModule", "UNMUTE");
				module.setRingerMuted(false);
				return;
			case 23:
				if (module.cameraProxy != null) {
					module.cameraProxy.setErrorCallback(module);
				}
				return;
			case 8:
				// Advance the holder from state 4 to state 5
				final CameraStateHolder state = (CameraStateHolder) module.activity.previewView;
				// The change happens under the holder's lock and only from state 4, so any other
				// state is left as it was.
				synchronized (state.lock) {
					if (state.state == 4) {
						state.state = 5;
					}
					return;
				}
			case 24:
				// A missing preference reads as null and skips the reset; the shutter click is
				// simulated either way.
				if ("on".equals(module.preferences.getString(
						"pref_camera_hdr_refocus_key", null))
						&& module.focusManager != null) {
					module.focusManager.resetFocus();
				}
				module.onShutterButtonClick(module.captureButton);
				return;
			case 25:
				module.toast = new RotateToast(module.activity,
						R.string.HDR_out_of_memory, module.compensationAngle)
						.show();
				return;
			case 26:
				module.videoShutterButton.setVisibility(View.VISIBLE);
				return;
			case 27:
				// INVISIBLE, so the button keeps its layout space.
				module.videoShutterButton.setVisibility(View.INVISIBLE);
				return;
			case 28:
				module.toast = new RotateToast(module.activity,
						R.string.save_failed, module.compensationAngle).show();
				return;
			case 29:
				// arg1 carries the string resource id to show.
				module.toast = new RotateToast(module.activity, msg.arg1,
						module.compensationAngle).show();
				return;
			case 30:
				module.showRestoreDialog(msg.arg1);
				return;
			case 31:
				// Show ISO and exposure time, colored by the reported state
				String shutterValue;
				// Example: 250.3 becomes "1/250" after adding 0.5 and truncating. Below 1.5, the
				// value is shown as seconds rounded to two decimals: 1.2 gives 1/1.2 = 0.833, and
				// 0.833 × 100 rounds to 83, so "0.83".
				if (module.inverseExposureTime >= 1.5) {
					shutterValue = "1/" + (int) (module.inverseExposureTime + 0.5f);
				} else {
					shutterValue = "" + Math.round(1.0f / module.inverseExposureTime * 100.0f) / 100.0f;
				}
				module.exposureStatsText.setText("ISO " + module.exposureIso + "\n"
						+ shutterValue + "s");
				// An aeState outside 0 to 5 leaves the previous text color in place.
				switch (module.aeState) {
				case 0:
					module.exposureStatsText.setTextColor(Color.RED);
					break;
				case 1:
					module.exposureStatsText.setTextColor(Color.WHITE);
					break;
				case 2:
					module.exposureStatsText.setTextColor(Color.GREEN);
					break;
				case 3:
					module.exposureStatsText.setTextColor(Color.CYAN);
					break;
				case 4:
					module.exposureStatsText.setTextColor(Color.YELLOW);
					break;
				case 5:
					module.exposureStatsText.setTextColor(Color.MAGENTA);
					break;
				default:
					break;
				}
				module.switchCamera();
				return;
			case 32:
				module.startFaceDetection();
				return;
			default:
				return;
			}
		}
	}
}
