/*
 * Renders dictionary articles into bitmaps for the featured-words widget and for search previews
 * requested through start intents. Each start command is matched by action and turned into a task
 * enqueued on the DictionaryManager, carrying the start id. reportFailure ends a command by
 * showing an error text on every widget instance and calling stopSelf for that id. Bound clients
 * reach the service through one Messenger backed by PreviewHandler. Preview sizes start in dp and
 * are converted to pixels once, in onCreate.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.layout.Node;
import com.fenlerel.layout.Point;
import com.fenlerel.layout.Rectangle;
import com.fenlerel.layout.TextEditor;
import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.views.PageRenderer;

import java.util.Random;

public class ArticlePreviewService extends Service {

  Messenger messenger;

  static boolean previewEnabled = true;
  /**
   * Starts in dp; onCreate overwrites this and previewHeight with pixel values, so after that they
   * are no longer dp.
   */
  int previewWidth = 320;
  int previewHeight = 120;
  int textSize = 100; // percent of the article's text size
  /**
   * Set equal to the pixel preview width in onCreate.
   */
  int imageWidth;

  private void showWordOfTheDay(int startId) {
    DictionaryManager manager = DictionaryManager.getInstance(this);
    DictionaryInfo[] dictionaries = manager.getDictionaries();

    Random random = new Random(RandomSource.nextSeed());
    manager.enqueue(new ArticleRenderTask(this, startId, dictionaries, random));
  }

  final void showRandomWord(int startId) {
    DictionaryManager manager = DictionaryManager.getInstance(this);
    DictionaryInfo[] dictionaries = manager.getDictionaries();

    manager.enqueue(new ArticlePreviewTask(this, startId, dictionaries));
  }

  /**
   * Builds a VIEW intent for MainActivity, with the url as data when one is given and no data
   * otherwise. Every call uses request code 0, so intents differing only in extras would share one
   * PendingIntent, but these carry no extras.
   */
  PendingIntent createPendingIntent(String url) {
    Intent intent;

    if(url != null) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url),
          getApplicationContext(),
          MainActivity.class);
    } else {
      intent = new Intent(Intent.ACTION_VIEW, null,
          getApplicationContext(),
          MainActivity.class);
    }

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

    return PendingIntent.getActivity(
        getApplicationContext(), 0, intent, 0);
  }

  /**
   * Lays the article out at the given width. When the content is taller than height, the frame is
   * cut to the y coordinate of the point at the last visible position, and the renderer then draws
   * into a fixed-size bitmap.
   */
  Bitmap renderArticle(PageRenderer renderer, Node article,
      int width, int height) {

    // ARGB_4444 takes two bytes per pixel, half of ARGB_8888, at the cost of colour depth.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
    Rectangle frame = new Rectangle(0, 0, width, height);

    TextEditor editor = new TextEditor(renderer, frame, null);
    editor.setMode(width);
    editor.setDocument(article);

    if(editor.getContentHeight() > height) {
      Point p = editor.getPointAt(editor.getLastVisiblePosition());
      frame.setSize(frame.getWidth(), p.y);
    }

    Canvas canvas = new Canvas(bitmap);
    renderer.draw(canvas);

    editor.updateBounds(frame);

    return bitmap;
  }

  Bitmap renderBitmap(PageRenderer renderer, Node article,
      int textSize, int imageWidth) {
    // textSize is a percentage: 100 gives scale 1.0 and 150 gives 1.5; the float division keeps 75
    // as 0.75 rather than 0.
    renderer.setTextScale(textSize / 100f);
    // Height is always previewHeight; only the width comes from the caller.
    return renderArticle(renderer, article, imageWidth, previewHeight);
  }

  // the widget with its buttons; its content shows the text until an image is set
  RemoteViews createWidgetViews() {
    RemoteViews views = new RemoteViews(getPackageName(), LayoutIds.featured_words_widget);
    // Both service intents use request code 0 but differ in action, so they yield two separate
    // PendingIntents.
    views.setOnClickPendingIntent(ViewIds.word_of_the_day, PendingIntent.getService(this, 0,
        new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, this, ArticlePreviewService.class), 0));
    views.setOnClickPendingIntent(ViewIds.random_word, PendingIntent.getService(this, 0,
        new Intent("com.fenlerel.msdict.RANDOM_WORD", null, this, ArticlePreviewService.class), 0));

    // NEW_TASK is required because this activity is started from a widget, outside any activity
    // task.
    Intent search = new Intent("com.fenlerel.msdict.intent.action.LOCATE", null, this, MainActivity.class);
    search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    views.setOnClickPendingIntent(ViewIds.search, PendingIntent.getActivity(this, 0, search, 0));
    return views;
  }

  void updateWidget(RemoteViews views) {
    AppWidgetManager manager = AppWidgetManager.getInstance(this);
    // Sends the same views to every instance of FeaturedWordsWidget, replacing each instance's
    // whole layout.
    manager.updateAppWidget(manager.getAppWidgetIds(
        new ComponentName(this, FeaturedWordsWidget.class)), views);
  }

  void reportFailure(int startId) {
    RemoteViews views = createWidgetViews();
    // show text, hide image: the widget may reapply these over a picture
    views.setViewVisibility(ViewIds.text, View.VISIBLE);
    views.setViewVisibility(ViewIds.image, View.GONE);
    views.setTextViewText(ViewIds.text, getString(StringIds.label_preview_error));
    updateWidget(views);
    // stopSelf(startId) stops the service only if no newer start command has arrived since.
    stopSelf(startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The Messenger is created on the first bind and reused for later binds; onDestroy drops it.
    if(messenger == null)
      messenger = new Messenger(new PreviewHandler(this));
    return messenger.getBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();

    DisplayMetrics dm = getResources().getDisplayMetrics();
    // At density 2.0, for example, 320 dp becomes 640 px and 120 dp becomes 240 px.
    previewWidth = (int)TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewWidth, dm);
    previewHeight = (int)TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, previewHeight, dm);
    imageWidth = previewWidth;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    messenger = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY")) {
      showWordOfTheDay(startId);
    }
    else if(intent.getAction().equals("com.fenlerel.msdict.RANDOM_WORD")) {
      showRandomWord(startId);
    }
    else if(intent.getAction().equals(Intent.ACTION_SEARCH)) {
      // The search inputs all come from extras: the query, the dictionary id, a text colour that
      // defaults to magenta, a result PendingIntent, the key for the RemoteViews, and a result
      // bundle.
      Bundle extras = intent.getExtras();
      String query = extras.getString(SearchManager.QUERY);
      String dictId = extras.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
      int textColor = extras.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);
      QueryBuilder builder = new QueryBuilder();

      builder.setAction((byte) 2);
      builder.setText(query);
      // The dictionary id becomes "id?" followed by the QueryBuilder string for this query.
      dictId += "?" + builder.toString();

      PendingIntent resultIntent = extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
      String remoteViewKey = extras.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
      if(remoteViewKey == null)
        remoteViewKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
      Bundle resultExtras = extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");

      DictionaryManager.getInstance(this).enqueue(new SearchPreviewTask(this, startId, resultIntent, remoteViewKey, resultExtras, dictId, textColor));
    } else {
      // An unknown action ends its command at once, so the service does not linger.
      stopSelf(startId);
    }

    // NOT_STICKY: if the process is killed, the service is not restarted with a null intent.
    return START_NOT_STICKY;
  }
}
