/*
 * Downloads incomplete dictionaries one at a time, showing an ongoing notification with a progress
 * bar and a pause/resume button. PAUSE and RESUME start commands drive the service. RESUME calls
 * startNextDownload, which counts installed dictionaries and starts or resumes the first
 * incomplete one through a DownloadQueue. onDownloadFinished moves the finished .part file into
 * place and chains to the next download. When all dictionaries are installed, or a download fails,
 * the notification becomes dismissable and the service stops.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DownloadQueue;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class DownloadService extends Service {

  int total;
  int installed;
  /**
   * The last value pushed to the progress bar; starting at -1 makes sure the first update is
   * posted.
   */
  long lastProgress = -1;

  DownloadQueue queue;
  Notification notification;
  static boolean downloading = false;

  public static boolean isRunning() {
    return downloading;
  }

  PendingIntent createContentIntent() {
    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    return PendingIntent.getActivity(
        this, 0, i, 0);
  }

  /**
   * The bar runs from 0 to total*100: each installed dictionary counts 100 and the current file
   * adds its percentage. With 3 dictionaries, 1 installed and 250 of 1000 bytes done, the max is
   * 300 and the value is 100 + 25 = 125.
   */
  void onDownloadProgress(long progress, long total) {
    long t = this.total * 100;
    long p = this.installed * 100 + progress * 100 / total;

    // Posting only when the value changes avoids re-notifying for chunks that do not move the bar.
    if(lastProgress != p) {
      lastProgress = p;

      notification.contentView.setProgressBar(
          ViewIds.progress, (int)t, (int)p, false);

      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
          .notify(ViewIds.download_database, notification);
    }
  }

  void onDownloadFinished(File partFile) {
    try {
      DictionaryManager manager = DictionaryManager.getInstance(this);
      // The open dictionary is closed before its file may be replaced below.
      manager.closeDictionary();

      queue.removeDownload(partFile);

      // strip the ".part" suffix
      String path = partFile.getCanonicalPath();
      path = path.substring(0, path.length() - 5);

      FileSystemCache.removeOld(path);

      partFile.renameTo(new File(path));

      // Chains to the next incomplete dictionary; an IOException from it is reported as a failure
      // too.
      startNextDownload();
    }
    catch(IOException e) {
      onDownloadFailed(e);
    }
  }

  void onDownloadFailed(Throwable t) {
    String contentTitle = getResources().getString(StringIds.app_name);
    String contentText = getResources().getString(StringIds.notification_download_failed);

    notification.setLatestEventInfo(this, contentTitle, contentText, null);
    notification.contentIntent = createContentIntent();
    // Replacing the flags drops ONGOING_EVENT and NO_CLEAR, so the notification can be swiped
    // away, and AUTO_CANCEL removes it when tapped.
    notification.flags = Notification.FLAG_AUTO_CANCEL;

    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
        .notify(ViewIds.download_database, notification);

    downloading = false;
    stopSelf();
  }

  void startNextDownload() throws IOException {
    DictionaryManager manager = DictionaryManager.getInstance(this);
    DictionaryInfo[] infos = manager.getDictionaries();

    // The counts are recomputed from the catalog on every call.
    total = infos.length;
    installed = 0;

    for(int i = 0; i < infos.length; ++i) {
      if(!manager.isDictionaryIncomplete(infos[i].getPath()))
        ++installed;
    }

    if(installed == total) {
      String contentTitle = getResources().getString(StringIds.app_name);
      String contentText = getResources().getString(StringIds.notification_download_complete);

      notification.setLatestEventInfo(this, contentTitle, contentText, null);
      notification.contentIntent = createContentIntent();
      notification.flags = Notification.FLAG_AUTO_CANCEL;

      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
          .notify(ViewIds.download_database, notification);

      downloading = false;
      stopSelf();
      return;
    }

    downloading = true;

    // Only the first incomplete dictionary is handled here; the break leaves the rest for later
    // calls.
    for(int i = 0; i < infos.length; ++i) {
      String path = infos[i].getPath();

      if(manager.isDictionaryIncomplete(path)) {
        // The queue is created on first need and then reused, so a paused download can be resumed
        // from it.
        if(queue == null) {
          queue = new DownloadQueue(new DownloadCallbacks(this));
        }

        String url = infos[i].getDownloadUrl();
        File f = new File(manager.getCachePath() + "/" + path + ".part");

        // A partial download the queue already knows is resumed; otherwise a new one starts
        // writing to the .part file, e.g. cache "/c" and path "en" give "/c/en.part".
        if(!queue.resumeDownload(f))
          queue.addDownload(new URL(url), f);

        break;
      }
    }
  }

  /**
   * Switches the button to a play icon that sends RESUME, like the PAUSE branch but without
   * pausing the queue.
   */
  void onAlreadyRunning() {
    PendingIntent pi = PendingIntent.getService(this, 0,
        new Intent("com.fenlerel.msdict.RESUME", null,
        this, DownloadService.class), 0);

    notification.contentView.setOnClickPendingIntent(ViewIds.btn_download, pi);
    notification.contentView.setImageViewResource(ViewIds.btn_download,
        android.R.drawable.ic_media_play);

    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
        .notify(ViewIds.download_database, notification);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null because the service is only started, never bound.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification is built once, on the first command, and then updated in place.
    if(notification == null) {
      long when = System.currentTimeMillis();

      String tickerText = getResources().getString(StringIds.notification_download_started);

      notification = new Notification(DrawableIds.ic_launcher, tickerText, when);
      notification.contentView = new RemoteViews(getPackageName(), LayoutIds.download);
      notification.flags = Notification.FLAG_ONGOING_EVENT|
          Notification.FLAG_NO_CLEAR;

      notification.contentIntent = createContentIntent();

      String contentTitle = getResources().getString(StringIds.app_name);
      String contentText = getResources().getString(StringIds.notification_downloading, contentTitle);

      notification.contentView.setTextViewText(ViewIds.description,
          contentText);

      // A max of 1 and a value of 0 show an empty bar until the first progress update sets the
      // real range.
      notification.contentView.setProgressBar(
          ViewIds.progress, 1, 0, false);

      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        notification.contentView.setViewVisibility(ViewIds.btn_download,
            View.GONE);
      }
    }

    // Pausing turns the button into a play icon that sends RESUME; the service itself keeps
    // running.
    if(intent.getAction().equals("com.fenlerel.msdict.PAUSE")) {
      PendingIntent pi = PendingIntent.getService(this, 0,
          new Intent("com.fenlerel.msdict.RESUME", null, this,
          DownloadService.class), 0);

      notification.contentView.setOnClickPendingIntent(ViewIds.btn_download, pi);
      notification.contentView.setImageViewResource(ViewIds.btn_download,
          android.R.drawable.ic_media_play);

      if(queue != null)
        queue.pauseAll();

      downloading = false;
    }
    else if(intent.getAction().equals("com.fenlerel.msdict.RESUME")) {
      try {
        // The button is switched to pause only after startNextDownload returns without throwing.
        startNextDownload();

        PendingIntent pi = PendingIntent.getService(this, 0,
            new Intent("com.fenlerel.msdict.PAUSE", null, this,
            DownloadService.class), 0);

        notification.contentView.setOnClickPendingIntent(ViewIds.btn_download, pi);
        notification.contentView.setImageViewResource(ViewIds.btn_download,
            android.R.drawable.ic_media_pause);
      }
      catch(Exception e) {
        e.printStackTrace();
        onDownloadFailed(e);
      }
    }
    else
      throw new RuntimeException("Unexpected intent:" + intent.toString());

    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
        .notify(ViewIds.download_database, notification);

    return START_NOT_STICKY;
  }
}
