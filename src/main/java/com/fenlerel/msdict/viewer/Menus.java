/*
 * Constants copying R.menu ids; the history options menu and context menu are the ones
 * HistoryFragment inflates.
 */
package com.fenlerel.msdict.viewer;

public final class Menus {
	public static final int article = R.menu.article;
	public static final int flashcard_activity = R.menu.flashcard_activity;
	public static final int bookmarks = R.menu.bookmarks;
	public static final int bookmarks_context = R.menu.bookmarks_context;
	public static final int history = R.menu.history;
	public static final int history_context = R.menu.history_context;
}
