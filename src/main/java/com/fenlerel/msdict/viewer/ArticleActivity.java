/*
 * Rebuilds each of two incoming intents as an explicit intent to MainActivity and then finishes,
 * so this activity never shows a screen of its own. A dictionary search passes on its data URI,
 * and a platform search passes on its query extra.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class ArticleActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    if(intent.getAction()
             .equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH"))
    {
      // Only the action and the data URI are carried over; no extras of the incoming intent are
      // copied.
      Intent fowardIntent = new Intent(
          "com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
          intent.getData(),
          this, MainActivity.class);

      fowardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      startActivity(fowardIntent);
      finish();
    }
    else if(getIntent().getAction().equals(Intent.ACTION_SEARCH))
    {
      String query = getIntent().getStringExtra(SearchManager.QUERY);

      Intent fowardIntent = new Intent(
          Intent.ACTION_SEARCH,
          null, this, MainActivity.class);

      fowardIntent.putExtra(SearchManager.QUERY, query);
      // Unlike the branch above, this one adds NEW_TASK as well as CLEAR_TOP.
      fowardIntent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TOP);

      startActivity(fowardIntent);
      finish();
    }
  }
}
