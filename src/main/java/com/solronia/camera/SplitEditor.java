/*
 * Presents the global and optional local preference editors as one editor. Each put goes to a
 * single editor, while remove, clear, apply and commit act on the primary editor and then on the
 * secondary one when it exists. String sets cannot be written through it.
 */
package com.solronia.camera;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * This contains a pair of Editors which split the preference, according to
 * the isPrimaryKey() function. Fields which are not primary go into the
 * secondary editor.
 */
final class SplitEditor implements SharedPreferences.Editor {
  /**
   * Edits settings.globalPreferences and receives every key ModuleSettings.isPrimaryKey accepts.
   */
  private android.content.SharedPreferences.Editor primaryEditor;
  private android.content.SharedPreferences.Editor secondaryEditor;

  /**
   * The primary editor always exists; the secondary one is created only when settings has
   * localPreferences, and stays null otherwise.
   */
  SplitEditor(ModuleSettings settings) {
    // Kept so the editor stays tied to the settings whose stores it edits.
    owner = settings;
    primaryEditor = settings.globalPreferences.edit();
    if (settings.localPreferences != null) {
      secondaryEditor = settings.localPreferences.edit();
    }
  }

  @Override
  public final void apply() {
    // Primary changes are applied first; Android's apply writes to disk asynchronously and reports
    // no result.
    primaryEditor.apply();
    if (secondaryEditor != null) {
      secondaryEditor.apply();
    }
  }

  @Override
  public final android.content.SharedPreferences.Editor clear() {
    // Both stores are cleared; per SharedPreferences.Editor, a clear is carried out before any
    // puts in the same edit, whatever the call order.
    primaryEditor.clear();
    if (secondaryEditor != null) {
      secondaryEditor.clear();
    }
    return this;
  }

  @Override
  public final boolean commit() {
    // Both commits run before the results are combined, so a failed primary commit still lets the
    // secondary commit; primary false and secondary true return false.
    boolean primaryOk = primaryEditor.commit();
    boolean secondaryOk;
    if (secondaryEditor != null) {
      secondaryOk = secondaryEditor.commit();
    } else {
      secondaryOk = true;
    }
    return primaryOk && secondaryOk;
  }

  @Override
  public final android.content.SharedPreferences.Editor putBoolean(
      String key, boolean value) {
    // Each key is written to exactly one editor, chosen by ModuleSettings.isPrimaryKey.
    if (ModuleSettings.isPrimaryKey(key)) {
      primaryEditor.putBoolean(key, value);
    } else {
      // Keys that isPrimaryKey rejects are written to the local preferences editor.
      secondaryEditor.putBoolean(key, value);
    }
    return this;
  }

  @Override
  public final android.content.SharedPreferences.Editor putFloat(String key,
      float value) {
    if (ModuleSettings.isPrimaryKey(key)) {
      primaryEditor.putFloat(key, value);
    } else {
      secondaryEditor.putFloat(key, value);
    }
    return this;
  }

  @Override
  public final android.content.SharedPreferences.Editor putInt(String key,
      int val) {
    if (ModuleSettings.isPrimaryKey(key)) {
      primaryEditor.putInt(key, val);
    } else {
      secondaryEditor.putInt(key, val);
    }
    return this;
  }

  @Override
  public final android.content.SharedPreferences.Editor putLong(String key,
      long val) {
    if (ModuleSettings.isPrimaryKey(key)) {
      primaryEditor.putLong(key, val);
    } else {
      secondaryEditor.putLong(key, val);
    }
    return this;
  }

  @Override
  public final android.content.SharedPreferences.Editor putString(String key,
      String val) {
    if (ModuleSettings.isPrimaryKey(key)) {
      primaryEditor.putString(key, val);
    } else {
      secondaryEditor.putString(key, val);
    }
    return this;
  }

  @Override
  public final android.content.SharedPreferences.Editor putStringSet(String key, Set set) {
    // Always throws, so callers cannot store string sets through this editor.
    throw new UnsupportedOperationException();
  }

  @Override
  public final android.content.SharedPreferences.Editor remove(String key) {
    // The key is removed from both stores, without consulting isPrimaryKey.
    primaryEditor.remove(key);
    if (secondaryEditor != null) {
      secondaryEditor.remove(key);
    }
    return this;
  }

  /**
   * The settings object whose preference stores this editor was built from.
   */
  final ModuleSettings owner;
}
