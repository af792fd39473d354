/*
 * Holds app-wide static helpers and state: preference files for history and bookmarks, a lazily
 * loaded symbol font, a dialog theme wrapper for old versions, a once-a-day gate, and the choice
 * of which dictionary to open. onCreate turns assertions off and records whether the screen is
 * larger than normal, which isTablet then reports.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;

import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

import java.io.File;

public class MSDictApp extends Application {

  private static boolean largeScreen;
  /**
   * These gate values live only as long as the process, so a new process starts the daily gate
   * afresh.
   */
  private static boolean dailyStarted = false;
  private static long lastDailyTime = 0;
  protected static Typeface typeface = null;

  public static Context getDialogContext(Activity activity) {
    // Before Honeycomb, dialogs get the Theme_Dialog style by wrapping the activity; later
    // versions use the activity as it is.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
        ? new ContextThemeWrapper(
            activity, android.R.style.Theme_Dialog): activity;
  }

  public static SharedPreferences getHistoryPreferences(Context context) {
    return context.getSharedPreferences(
        "com.fenlerel.msdict.viewer.MSDictApp#history", Context.MODE_PRIVATE);
  }

  public static String getStorageRoot() {
    File f = new File("/mnt/media");
    // Returns the path only if it exists and is a directory, else null.
    return (f.exists() && f.isDirectory()) ? "/mnt/media" : null;
  }

  public static Typeface getTypeface(Context context) {
    // Loaded once and cached for the process; the first caller's context supplies the assets.
    if(typeface == null)
      typeface = Typeface.createFromAsset(
          context.getAssets(),
          "fonts/MSANDRSYM.ttf");

    return typeface;
  }

  /**
   * True on the first call in a process, then at most once per 24 hours. For example, a first call
   * at 09:00 returns true, a call at 20:00 false, and a call at 09:00 the next day true.
   */
  public static boolean canShowPlayServicesDialog() {
    boolean doIt = false;

    if(!dailyStarted) {
      doIt = true;
      dailyStarted = true;
      lastDailyTime = System.currentTimeMillis();
    }
    else if(System.currentTimeMillis() - lastDailyTime >= DateUtils.DAY_IN_MILLIS) {
      doIt = true;
      lastDailyTime = System.currentTimeMillis();
    }

    return doIt;
  }

  public static SharedPreferences getBookmarkPreferences(Context context) {
    return context.getSharedPreferences("com.fenlerel.msdict.viewer.MSDictApp#bookmarks", Context.MODE_PRIVATE);
  }

  public static boolean isTablet() {
    return largeScreen;
  }

  /**
   * Returns the remembered dictionary if it is still in the catalog, otherwise the first one, or
   * null when there are none. A remembered id that has vanished is removed from preferences, and
   * old cache files are cleared.
   */
  public static String getSelectedDictionary(Context context) {
    String lastOpenDict = null;
    DictionaryManager manager = DictionaryManager.getInstance(context);
    DictionaryInfo[] dictionaries = manager.getDictionaries();

    if(dictionaries == null || dictionaries.length == 0)
      return lastOpenDict;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    lastOpenDict = prefs.getString("LastOpenDict", null);

    for(int i = 0; i < dictionaries.length; ++i)
      if(dictionaries[i].getPath().equals(lastOpenDict))
        return lastOpenDict;

    if(lastOpenDict != null) {
      SharedPreferences.Editor edit = prefs.edit();
      edit.remove("LastOpenDict");
      edit.commit();

      String cachePath = manager.getCachePath();
      if(cachePath != null)
        FileSystemCache.removeOld(cachePath);
    }

    return dictionaries[0].getPath();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Assert.setEnabled(false);

    // Only normal and small layouts are excluded, so large, extra-large and undefined sizes all
    // count as large.
    if((getResources().getConfiguration().screenLayout &
       Configuration.SCREENLAYOUT_SIZE_MASK) !=
       Configuration.SCREENLAYOUT_SIZE_NORMAL &&
       (getResources().getConfiguration().screenLayout &
       Configuration.SCREENLAYOUT_SIZE_MASK) !=
       Configuration.SCREENLAYOUT_SIZE_SMALL)
    {
      largeScreen = true;
    }
  }
}
