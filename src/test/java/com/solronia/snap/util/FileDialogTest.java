/*
 * Starts FileDialog through Robolectric on a temporary folder holding two subfolders and a file,
 * and checks the names it lists. It then selects one folder, confirms, and reads the path returned
 * in the result intent.
 */
package com.solronia.snap.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsFoldersOnlyAndReturnsTheOneEntered() throws Exception {
        File start = tmp.newFolder("start");
        new File(start, "b").mkdir();
        new File(start, "a").mkdir();
        new File(start, "file.jpg").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialog.class)
                .putExtra(FileDialog.START_PATH, start.getPath());
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
        // ".." comes first and the folders follow by name, a before b even though b was made
        // first, while file.jpg is left out.
        assertEquals(java.util.Arrays.asList("..", "a", "b"), dialog.names);

        // Position 2 is b in the list above; onClick with no view then finishes the dialog with
        // RESULT_OK and b's path.
        dialog.onItemClick(null, null, 2, 0);
        dialog.onClick(null);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new File(start, "b").getPath(),
                shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
    }
}
