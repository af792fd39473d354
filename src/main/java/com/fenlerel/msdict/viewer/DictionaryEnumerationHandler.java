/*
 * Answers an ordered enumeration broadcast by appending this app's dictionaries to result extras
 * that every receiver shares. Receivers add to three parallel lists of ids, display names and
 * package names, so entries at the same index describe one dictionary. Each receiver also stores
 * the component of its preview service under a key built from its package name.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.catalog.DictionaryManager;

import java.util.ArrayList;

public class DictionaryEnumerationHandler extends BroadcastReceiver {

  @Override
  public void onReceive(
      Context context, Intent intent) {

    if("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"
                    .equals(intent.getAction())) {

      DictionaryInfo[] dictionaries = DictionaryManager
          .getInstance(context).getDictionaries();

      // With no dictionary list, the result extras are left untouched.
      if(dictionaries != null) {
        String packageName = context.getPackageName();
        ArrayList<String> ids;
        ArrayList<String> names;
        ArrayList<String> packages;

        String appName;
        try {
          PackageManager pm = context.getPackageManager();
          ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
          appName = appInfo.loadLabel(pm).toString();
        } catch (NameNotFoundException e) {
          e.printStackTrace();
          // If the app label cannot be loaded, nothing is added to the results.
          return;
        }

        /* get the extras from the intent received from the client */
        Bundle resultExtras = getResultExtras(true);

        // Earlier receivers may already have filled these lists; extending them in place keeps
        // other apps' entries.
        ids = resultExtras.getStringArrayList(
            "com.fenlerel.msdict.intent.extra.DICT_IDS");
        names = resultExtras.getStringArrayList(
            "com.fenlerel.msdict.intent.extra.DICT_NAMES");
        packages = resultExtras.getStringArrayList(
            "com.fenlerel.msdict.intent.extra.DICT_PACKAGES");

        /* add the required extras to the bundle */
        if(ids == null) {
          ids = new ArrayList<String>(dictionaries.length);
          resultExtras.putStringArrayList(
              "com.fenlerel.msdict.intent.extra.DICT_IDS", ids);
        }
        if(names == null) {
          names = new ArrayList<String>(dictionaries.length);
          resultExtras.putStringArrayList(
              "com.fenlerel.msdict.intent.extra.DICT_NAMES", names);
        }
        if(packages == null) {
          packages = new ArrayList<String>(dictionaries.length);
          resultExtras.putStringArrayList(
              "com.fenlerel.msdict.intent.extra.DICT_PACKAGES", packages);
        }

        resultExtras.putParcelable(packageName +
            ".preview-service", new ComponentName(
            context, ArticlePreviewService.class));

        // A single dictionary is listed under the plain app label; with several, each name becomes
        // "App (Dictionary)" so the entries can be told apart.
        if(dictionaries.length == 1) {
          ids.add(dictionaries[0].getPath());
          names.add(appName);
          packages.add(packageName);
        } else {
          for(DictionaryInfo dict : dictionaries) {
            ids.add(dict.getPath());
            names.add(appName + " (" + dict.getName() + ")");
            packages.add(packageName);
          }
        }
      }
    }
  }
}
