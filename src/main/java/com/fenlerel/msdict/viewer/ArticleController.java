package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.widget.Toast;

import com.fenlerel.msdict.query.QueryBuilder;
import com.fenlerel.msdict.viewer.catalog.DictionaryManager;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.views.SuggestionListener;

import java.util.ArrayList;

/**
 * Shows the articles of dictionary urls on an ArticleView, looked up through DictionaryManager,
 * and keeps the urls shown before for going back. Links tapped in the article go to the given
 * listener (none: they are not followed).
 */
public class ArticleController {
    final Context context;
    final ArticleView articleView;
    final ArrayList<String> back = new ArrayList<String>();
    String current;
    ControllerLoadTask task;

    public ArticleController(Context context, ArticleView articleView, SuggestionListener linkListener) {
	this.context = context;
	this.articleView = articleView;
	articleView.setOnLinkListener(linkListener);
    }

    public boolean canGoBack() {
	return !back.isEmpty();
    }

    public void goBack() {
	current = back.remove(back.size() - 1);
	load();
    }

    /** Looks the word up in the selected dictionary. */
    public void search(String text) {
	QueryBuilder qb = new QueryBuilder();
	qb.setKind((byte) 0);
	qb.setAction((byte) 1);
	qb.setText(text);
	show(MSDictApp.getSelectedDictionary(context) + "?" + qb.toString());
    }

    public void show(String url) {
	if (current != null && !current.equals(url))
	    back.add(current);
	current = url;
	load();
    }

    void load() {
	DictionaryManager manager = DictionaryManager.getInstance(context);
	if (task != null)
	    manager.dequeue(task);
	task = new ControllerLoadTask(this, current);
	manager.enqueue(task);
    }

    void showNotFound(String text) {
	articleView.clearDocument();
	Toast.makeText(context, context.getString(StringIds.word_not_found, "\"" + text + "\""),
		Toast.LENGTH_SHORT).show();
    }
}
