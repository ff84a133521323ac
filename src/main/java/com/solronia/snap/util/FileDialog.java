/*
 * A folder picker built in code, with no layout file: a path label, a Select button and a list.
 * onCreate finds the nearest existing directory to the start path, and show() refills the shared
 * names list and tells the adapter about it. A tap on ".." or on a folder calls show() again,
 * which moves current. Select returns whatever current is at that moment, even if the user never
 * moved.
 */
package com.solronia.snap.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solronia.snap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the folders below START_PATH ("..", then sub-folders by name); a tap enters a folder and
 * Select returns the current one as RESULT_PATH with RESULT_OK.
 */
public class FileDialog extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra key that carries the folder to open at; when it is missing, the dialog starts
     * at "/".
     */
    public static final String START_PATH = "START_PATH";
    /**
     * Result extra key that carries the chosen folder path.
     */
    public static final String RESULT_PATH = "RESULT_PATH";

    /**
     * The folder being shown; onItemClick and onClick both read it.
     */
    File current;
    /**
     * The adapter reads this list directly, so show() must change it in place and then notify.
     */
    final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start = getIntent().getStringExtra(START_PATH);
        current = new File(start == null ? "/" : start);
        // Climbs from a missing path or a plain file to its nearest directory ancestor. For
        // example, "/sdcard/a.jpg" becomes "/sdcard". The loop stops at the top of the path even
        // if that is not a directory.
        while (!current.isDirectory() && current.getParentFile() != null) {
            current = current.getParentFile();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        Button select = new Button(this);
        select.setText(R.string.file_dialog_select);
        select.setOnClickListener(this);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        layout.addView(pathView);
        layout.addView(select);
        layout.addView(list);
        setContentView(layout);
        show(current);
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        names.clear();
        ArrayList<String> folders = new ArrayList<>();
        // listFiles() returns null for a folder that cannot be read, and such a folder shows only
        // "..".
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Hidden folders, such as names starting with a dot, are left out.
                if (f.isDirectory() && !f.isHidden()) {
                    folders.add(f.getName());
                }
            }
        }
        // Uses plain String order, so "Zoo" sorts before "alpha".
        Collections.sort(folders);
        // The root has no parent, so it gets no ".." entry. The list position then maps straight
        // to the folders.
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        names.addAll(folders);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes names, which includes ".." at 0 when a parent exists.
        String name = names.get(position);
        show("..".equals(name) ? current.getParentFile() : new File(current, name));
    }

    @Override
    public void onClick(View v) {
        // Returns the shown folder as it stands, without any check that it can be written.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, current.getPath()));
        finish();
    }
}
