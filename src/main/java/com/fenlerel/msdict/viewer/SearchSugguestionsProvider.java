/*
 * Serves search suggestions to the Android search framework as a read-only content provider. The
 * URI matcher is built in attachInfo with the package name as authority and maps suggestion paths
 * to code 0 and shortcut paths to code 1. For suggestions, the calling thread posts a
 * SuggestionQuery to the main looper and blocks until notified, then returns its cursor; shortcut
 * queries yield null. buildSuggestionText flattens node content into one line.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.layout.Node;

public class SearchSugguestionsProvider extends ContentProvider {

    /**
     * Cursor columns for suggestions: row id, two text lines and the intent data.
     */
    static final String[] SUGGESTION_COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };

    private UriMatcher uriMatcher;

    /**
     * Both the bare path and a path with one extra segment map to the same code.
     */
    private static UriMatcher buildUriMatcher(String authority) {
	Log.d("MSDict", "buildUriMatcher(" + authority + ")");
	UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
	matcher.addURI(authority,
	        SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);

	matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, 1);
	matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", 1);

	return matcher;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
	// Built before super.attachInfo, which calls onCreate, so the matcher exists before any query
	// arrives.
	uriMatcher = buildUriMatcher(context.getPackageName());
	super.attachInfo(context, info);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
	switch (uriMatcher.match(uri)) {
	case 0:
	    return SearchManager.SUGGEST_MIME_TYPE;

	case 1:
	    return SearchManager.SHORTCUT_MIME_TYPE;

	default:
	    return null;
	}
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
	throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
	return true;
    }

    private Cursor getShortcuts(String query, String[] projection) {
	return null;
    }

    private Cursor getSuggestions(String query, String[] projection) {
	Log.d("MSDict", "getSuggestions");
	if (query == null) {
	    Log.w("MSDict", "DONE [query==null]");
	    return null;
	}

	Cursor result = null;
	// Locking the query before posting ensures a notify made under the same lock cannot happen
	// before this thread waits; wait() releases the lock. An interrupt leaves result null.
	SuggestionQuery suggestionQuery = new SuggestionQuery(this, query);
	synchronized (suggestionQuery) {
	    try {
		new Handler(getContext().getMainLooper()).post(suggestionQuery);
		Log.d("MSDict", "waiting...");
		suggestionQuery.wait();
		Log.d("MSDict", "query='" + query + "' DONE");

		result = suggestionQuery.getCursor();
	    } catch (InterruptedException ex) {
		Log.w("MSDict", "query='" + query + "' DONE [interupted]");
	    }
	}

	return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

	// Only plain URIs are accepted: any selection, selection arguments or sort order throws
	// IllegalArgumentException.
	if (!TextUtils.isEmpty(selection)) {
	    throw new IllegalArgumentException("selection not allowed for "
		    + uri);
	}

	if (selectionArgs != null && selectionArgs.length != 0) {
	    throw new IllegalArgumentException("selectionArgs not allowed for "
		    + uri);
	}

	if (!TextUtils.isEmpty(sortOrder)) {
	    throw new IllegalArgumentException("sortOrder not allowed for "
		    + uri);
	}

	Cursor cursor;
	String pattern;
	switch (uriMatcher.match(uri)) {
	case 0:
	    // suggestions
	    pattern = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
	    cursor = getSuggestions(pattern, projection);
	    break;

	case 1:
	    // shortcuts
	    pattern = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
	    cursor = getShortcuts(pattern, projection);
	    break;

	default:
	    throw new IllegalArgumentException("Unknown URL " + uri);
	}

	return cursor;
    }

    /**
     * First finds the stop node, which is the next sibling of node's parent or of the nearest
     * ancestor above it that has one, or null. It then walks from node in document order up to
     * that stop node, covering node, its later siblings and their subtrees. Type 1 text is
     * appended, each type 13 adds "?", and a type 10 or 11 node puts one space before the next
     * piece. For example, "a", type 10, "b" gives "a b".
     */
    static String buildSuggestionText(Node node) {
	Node lastNode = node.getParent();
	while (lastNode != null) {
	    if (lastNode.getNextSibling() != null) {
		lastNode = lastNode.getNextSibling();
		break;
	    }
	    lastNode = lastNode.getParent();
	}

	String text = "";
	for (boolean ws = false; node != lastNode; node = node.getNextInDocument()) {
	    switch (node.getType()) {
	    case 1: {
		if (ws) {
		    text += " ";
		}
		text += node.toString();
		ws = false;
	    }
		break;

	    case 10:
	    case 11:
		ws = true;
		break;

	    case 13: {
		if (ws) {
		    text += " ";
		}
		text += "?";

		ws = false;
	    }
		break;
	    }
	}

	return text;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
	throw new UnsupportedOperationException();
    }
}
