/*
 * Opens a submitted URL with an ACTION_VIEW intent started from the article dialog fragment;
 * selecting a suggestion does nothing.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;

import com.fenlerel.msdict.viewer.views.SuggestionListener;

class LinkHandler implements SuggestionListener
{
    final ArticleDialogFragment fragment;

    LinkHandler(ArticleDialogFragment f)
    {
        fragment = f;
    }

    @Override
    public void onItemSelected(String query, String language)
    {
    }

    @Override
    public void onQuerySubmitted(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        fragment.startActivity(intent);
    }
}
