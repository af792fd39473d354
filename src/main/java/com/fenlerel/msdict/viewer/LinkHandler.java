package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.net.Uri;

import com.fenlerel.msdict.viewer.views.SuggestionListener;

class LinkHandler implements SuggestionListener
{
    final ArticleDialogFragment activity;

    LinkHandler(ArticleDialogFragment a)
    {
        activity = a;
    }

    @Override
    public void onItemSelected(String query, String url)
    {
    }

    @Override
    public void onQuerySubmitted(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
}
