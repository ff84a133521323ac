/*
 * Checks the crash path: an error handed to the default handler that CrashHandler installs starts
 * CrashActivity with the error text as an extra and goes on exactly once to the handler in place
 * before it, and the screen built from that intent wires its three buttons.
 */
package com.solronia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solronia.snap.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {
    /**
     * Captured when the test instance is built, before any test replaces it, so restoreHandler can
     * put the runner's handler back and the recording handler does not leak into later tests.
     */
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreen() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Throwable> handedOn = new ArrayList<>();
        // Stands in for the platform handler: it records what CrashHandler passes on instead of
        // ending the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler.install(app);
        // Installing twice must not wrap CrashHandler around itself; the count of one asserted
        // below would be two if it did.
        CrashHandler.install(app);

        IllegalStateException error = new IllegalStateException("preview died");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), started.getComponent().getClassName());
        String text = started.getStringExtra("com.solronia.snap.error");
        assertTrue(text.startsWith("java.lang.IllegalStateException: preview died"));
        // Installed once: the platform's handler (which ends the process) gets it next, once.
        assertEquals(1, handedOn.size());

        // Building from the started intent gives the screen the same error extra the handler put
        // in.
        CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, started).setup().get();
        assertTrue(screen.findViewById(R.id.quit).hasOnClickListeners());
        assertTrue(screen.findViewById(R.id.reset).hasOnClickListeners());
        assertTrue(screen.findViewById(R.id.email).hasOnClickListeners());
    }

    /**
     * Reset ends in System.exit, so it is not clicked here: this checks that the files it clears
     * (global file, "<package>_preferences_0" and "_1") are the ones the settings write.
     */
    @Test
    public void resetClearsTheFilesTheSettingsUse() {
        Context app = RuntimeEnvironment.getApplication();
        ModuleSettings settings = new ModuleSettings(app);
        // Written before any resetModuleSettings call; the assertion below shows it lands in the
        // default shared preferences file.
        settings.edit().putString("pref_camera_id_key", "1").apply();
        // From here edits go to the module 1 file, so 80 is stored in "_preferences_1"; switching
        // to module 0 afterwards leaves that value and the global camera id in place.
        settings.resetModuleSettings(app, 1);
        settings.edit().putString("pref_camera_jpegquality_key", "80").apply();
        settings.resetModuleSettings(app, 0);
        settings.edit().putString("pref_camera_jpegquality_key", "90").apply();

        SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(app);
        String pkg = app.getPackageName();
        assertEquals("1", global.getString("pref_camera_id_key", null));
        assertEquals("80", app.getSharedPreferences(pkg + "_preferences_1", Context.MODE_PRIVATE)
                .getString("pref_camera_jpegquality_key", null));
        assertEquals("90", app.getSharedPreferences(pkg + "_preferences_0", Context.MODE_PRIVATE)
                .getString("pref_camera_jpegquality_key", null));
    }
}
