/*
 * Crash screen with three buttons: quit the process, wipe stored preferences and quit, or send the
 * crash text plus a dump of the device log through an email app chooser. The error text comes from
 * an extra on the launching intent, kept in onCreate and read when the email button is clicked.
 * Every button path ends with System.exit.
 */
package com.solronia.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solronia.snap.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CrashActivity extends Activity implements View.OnClickListener {
    /**
     * Kept from onCreate so the email branch can read the error extra later; onClick relies on
     * onCreate having run first.
     */
    private Intent crashIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Crash", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crash);

        crashIntent = getIntent();

        findViewById(R.id.quit).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
    }

    /**
     * Collects every logcat line, joined with the platform line separator; any IOException falls
     * through to a fixed fallback message instead.
     */
    private static String readLogcat() {
        Process process = null;
        try {
            StringBuilder log = new StringBuilder();
            String line;
            String separator = System.getProperty("line.separator");
            // The -d flag makes logcat dump its buffer and exit, so readLine reaches end of stream
            // instead of blocking; "-v time" adds timestamps.
            process = Runtime.getRuntime().exec(new String[]{ "logcat", "-d", "-v", "time"});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
            return log.toString();
        } catch (IOException ex) {

        } finally {
            // Ends logcat if it still runs and closes its streams.
            if (process != null) process.destroy();
        }
        return "Error getting Log";
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.quit) {
            // Ends the process at once, so the checks below are never reached.
            System.exit(0);
        }

        // Clears the default preferences plus two per-camera files named package + "_preferences_"
        // + facing constant, e.g. back facing 0 gives "<package>_preferences_0".
        if (id == R.id.reset) {
            String packageName = getPackageName();
            SharedPreferences prefGlobal = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences prefBack = getSharedPreferences(packageName + "_preferences_" + CameraInfo.CAMERA_FACING_BACK, Context.MODE_PRIVATE);
            SharedPreferences prefFront = getSharedPreferences(packageName + "_preferences_" + CameraInfo.CAMERA_FACING_FRONT, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefGlobal.edit();
            editor.clear();
            // commit writes synchronously, so each clear is finished before System.exit stops the
            // process.
            editor.commit();

            if (prefBack != null) {
                SharedPreferences.Editor editorBack = prefBack.edit();
                editorBack.clear();
                editorBack.commit();
            }

            if (prefFront != null) {
                SharedPreferences.Editor editorFront = prefFront.edit();
                editorFront.clear();
                editorFront.commit();
            }

            System.exit(0);
        }

        if (id == R.id.email) {
            String error = crashIntent.getStringExtra("com.solronia.snap.error");
            String log = readLogcat();
            String errorMessage;

            // With no error extra, string concatenation yields a "null" prefix before the log.
            errorMessage = error + log;
            Intent i = new Intent(Intent.ACTION_SEND);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {"bugs@camera-app.example"});
            i.putExtra(Intent.EXTRA_TEXT, errorMessage);
            i.putExtra(Intent.EXTRA_SUBJECT, "Snap Camera Bug Report");
            i.setType("message/rfc822");

            startActivity(Intent.createChooser(i, "Email:"));

            System.exit(0);
        }
    }
}
