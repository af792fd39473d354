/*
 * Runs a flashcard test in which each card shows a question (the entry's value) and, once flipped,
 * the article view, with yes/no buttons to record the result. onCreate picks the card source from
 * the SOURCE position: a bookmark folder, the history, or random words. If no dictionary is open
 * yet, a load task is queued and onDictionaryOpened completes setup later. Navigation and flipping
 * go through the options menu, and refreshCard keeps view visibility in step with the cursor's
 * marked flag.
 */
package com.fenlerel.msdict.viewer;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.debug.Assert;
import com.fenlerel.msdict.index.BookmarkNode;
import com.fenlerel.msdict.viewer.flashcards.CursorEntry;
import com.fenlerel.msdict.viewer.flashcards.EntryTree;
import com.fenlerel.msdict.viewer.flashcards.FlipAnimation;
import com.fenlerel.msdict.viewer.flashcards.ForwardEntry;
import com.fenlerel.msdict.viewer.flashcards.IndexedEntry;
import com.fenlerel.msdict.viewer.flashcards.ItemCursor;
import com.fenlerel.msdict.viewer.flashcards.RandomEntry;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.catalog.DictionaryTask;
import com.fenlerel.msdict.viewer.views.ArticleView;

public class FlashcardActivity extends SherlockFragmentActivity {
  
  /**
   * Null until a card source exists; the views and the menu are set up only once it is set.
   */
  CursorEntry entry;
  TextView questionView;
  ArticleView articleView;
  /**
   * flipCard returns at once while this is true.
   */
  boolean animating = false;

  /**
   * Positions below owner.size() are folders, the one right after is the history (only when there
   * is any), and any other position falls back to random words. With 3 folders, for example, 0..2
   * are folders, 3 is the history if present, and anything else is random.
   */
  private CursorEntry createEntry(EntryTree owner, int position) {
    CursorEntry e;
    if(position < owner.size()) {
      BookmarkNode n = owner.findNode(position, BookmarkStore.getRoot(this));
      Assert.assertTrue(n != null && n.getCount() > 0);

      e = new ForwardEntry(n.getCount(), false, n);
    }
    else if(position == owner.size() && owner.hasHistory()) {
      EntrySource source = EntrySource.getInstance(this);
      Assert.assertTrue(source.getCount() > 0);

      e = new IndexedEntry(source.getCount(), false, source);
    }
    else {
      DictionaryManager manager = DictionaryManager.getInstance(this);
      if(manager.getCurrentDictionaryName() == null) {
        DictionaryInfo[] infos = manager.getDictionaries();
        // With no dictionary open, the first one is loaded in the background and null is returned;
        // onDictionaryOpened builds the entry later.
        manager.enqueue(new FlashcardLoadTask(this, infos[0].getPath()));
        return null;
      }

      e = new RandomEntry(20, manager.getEntryCount(), manager.getCurrentDictionaryName());
    }

    return e;
  }

  /**
   * The mark follows the card: turning to the article sets it and turning back clears it, and the
   * answer row follows the new mark at once.
   */
  private void flipCard() {
    if(animating)
      return;

    if(articleView.getVisibility() == View.GONE) {
      rotateCard(0.0f, 90.f, new FlipListener(this, true));
      entry.getCursor().setMarked(true);
    } else {
      rotateCard(0.f, -90.f, new FlipListener(this, true));
      entry.getCursor().setMarked(false);
    }

    updateAnswerState(true);
  }

  final void rotateCard(float from, float to,
      Animation.AnimationListener afterAnimation)
  {
    View card = findViewById(ViewIds.flashcard_view);

    // Rotates about the card's centre, using its current laid-out size.
    final float centerX = card.getWidth() / 2.0f;
    final float centerY = card.getHeight() / 2.0f;

    FlipAnimation rotation =
        new FlipAnimation(from, to, centerX, centerY);

    rotation.setDuration(1000);
    rotation.setInterpolator(new LinearInterpolator());
    // FillAfter keeps the final transformation applied after the animation ends.
    rotation.setFillAfter(true);
    if(afterAnimation != null)
      rotation.setAnimationListener(afterAnimation);

    card.startAnimation(rotation);
  }

  /**
   * The answer row is visible only while the card is marked. The radio group mirrors the cursor's
   * stored result: yes, no, or nothing when neither is set.
   */
  private void updateAnswerState(boolean updateVis) {
    ItemCursor cursor = entry.getCursor();

    if(updateVis) {
      int vis = cursor.isMarked() ? View.VISIBLE : View.GONE;

      TextView is_answer_correct_lbl = (TextView)findViewById(ViewIds.is_answer_correct_lbl);
      is_answer_correct_lbl.setVisibility(vis);

      RadioButton yes_radio_btn = (RadioButton)findViewById(ViewIds.yes_radio_btn);
      yes_radio_btn.setVisibility(vis);

      RadioButton no_radio_btn = (RadioButton)findViewById(ViewIds.no_radio_btn);
      no_radio_btn.setVisibility(vis);
    }

    if(cursor.isMarked()) {
      RadioGroup yesNoGroup = (RadioGroup)findViewById(ViewIds.yes_no_group);

      if(cursor.isCorrect()) yesNoGroup.check(ViewIds.yes_radio_btn);
      else if(cursor.isIncorrect()) yesNoGroup.check(ViewIds.no_radio_btn);
      else yesNoGroup.clearCheck();
    }
  }

  private void refreshCard() {
    Assert.assertTrue(entry != null);

    // Visibility is redone when the mark and the article visibility disagree, or when both views
    // share one visibility (both shown or both gone).
    boolean updateVisibility = entry.getCursor().isMarked() != (articleView.getVisibility() == View.VISIBLE);
    if(questionView.getVisibility() == articleView.getVisibility())
      updateVisibility = true;

    if(updateVisibility) {
      if(entry.getCursor().isMarked()) {
        questionView.setVisibility(View.GONE);
        if(articleView.getVisibility() == View.GONE)
          articleView.setVisibility(View.VISIBLE);
      } else {
        articleView.setVisibility(View.GONE);
        if(questionView.getVisibility() == View.GONE)
          questionView.setVisibility(View.VISIBLE);
      }
    }

    updateAnswerState(updateVisibility);

    String value = entry.getValue();
    // Until the entry value is available, a loading label is shown instead.
    if(value == null) {
      value = getResources().getString(StringIds.label_loading);
    }

    questionView.setText(value);

    DictionaryManager manager = DictionaryManager.getInstance(this);
    // Every refresh enqueues a load for the current entry's key.
    manager.enqueue(new FlashcardLoadTask(this, entry.getKey()));
  }

  /**
   * Inflates the layout anew, so it must run again after a configuration change; it ends with
   * refreshCard to fill the new views.
   */
  private void setupViews() {
    this.setContentView(LayoutIds.flashcard);

    articleView = (ArticleView) findViewById(ViewIds.article);
    questionView = (TextView) findViewById(ViewIds.question_view);

    TextView is_answer_correct_lbl = (TextView) findViewById(ViewIds.is_answer_correct_lbl);
    is_answer_correct_lbl.setText(StringIds.is_answer_correct_lbl);

    RadioButton yes_radio_btn = (RadioButton)findViewById(ViewIds.yes_radio_btn);
    yes_radio_btn.setOnClickListener(new YesClickListener(this));

    RadioButton no_radio_btn = (RadioButton)findViewById(ViewIds.no_radio_btn);
    no_radio_btn.setOnClickListener(new NoClickListener(this));

    refreshCard();
  }

  private void showEndTestDialog() {
    ItemCursor cursor = entry.getCursor();
    // Passes the cursor's total, correct and incorrect counts to the dialog.
    EndTestDialog dlg = EndTestDialog.newInstance(null, cursor.size(), cursor.countCorrect(), cursor.countIncorrect());
    dlg.show(getSupportFragmentManager(), null);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Before any entry exists there are no card views to rebuild.
    if(entry == null)
      return;

    // The running flip animation is cleared before the views are replaced.
    findViewById(ViewIds.flashcard_view).clearAnimation();

    setupViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String nodeTitle = this.getIntent().getStringExtra("TITLE");
    // SOURCE defaults to 0: the first folder, or history or random words when there are no
    // folders.
    int nodePosition = this.getIntent().getIntExtra("SOURCE", 0);

    setTitle(nodeTitle);

    BookmarkNode root = BookmarkStore.getRoot(this);
    EntrySource source = EntrySource.getInstance(this);

    EntryTree owner = new EntryTree(root, source);
    entry = createEntry(owner, nodePosition);

    // A null entry means a dictionary is being opened, so setup waits for onDictionaryOpened.
    if(entry != null)
      setupViews();
  }

  // the dictionary of the random words is open (FlashcardLoadTask): no folders, no history, the random source
  void onDictionaryOpened() {
    // Does nothing if the dictionary is still not open.
    if(DictionaryManager.getInstance(this).getCurrentDictionaryName() != null) {
      entry = createEntry(new EntryTree(null, null), 0);
      setupViews();
      // From Honeycomb on, the menu already exists, so it is invalidated to show it now that the
      // entry is set.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        invalidateOptionsMenu();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(Menus.flashcard_activity, menu);
    // Returning false while entry is null keeps the menu hidden until a card source exists.
    return entry != null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if(id == ViewIds.menu_previous_card) {
      if(entry.hasPrevious()) {
        entry.movePrevious();

        // invalidateOptionsMenu exists only from Honeycomb on; older versions call
        // onPrepareOptionsMenu each time the menu opens.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          invalidateOptionsMenu();

        refreshCard();
      }
    }
    else if(id == ViewIds.menu_next_card) {
      if(entry.hasNext()) {
        entry.moveNext();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          invalidateOptionsMenu();

        refreshCard();
      }
    }
    else if(id == ViewIds.menu_flip_card) {
      flipCard();
    }
    else if(id == ViewIds.menu_end_test) {
      showEndTestDialog();
    }
    else {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if(entry != null) {
      MenuItem item;

      // Previous and next are enabled only where the entry can move that way.
      item = menu.findItem(ViewIds.menu_previous_card);
      item.setEnabled(entry.hasPrevious());

      item = menu.findItem(ViewIds.menu_next_card);
      item.setEnabled(entry.hasNext());
    }

    return super.onPrepareOptionsMenu(menu);
  }
}
