/*
 * Names the app's layout resources through constants that copy the R.layout values, so other
 * classes refer to layouts through LayoutIds.
 */
package com.fenlerel.msdict.viewer;

public final class LayoutIds {
	public static final int about_dict = R.layout.about_dict;
	public static final int article_preview = R.layout.article_preview;
	public static final int download = R.layout.download;
	public static final int edit_bookmark = R.layout.edit_bookmark;
	public static final int extras_item = R.layout.extras_item;
	public static final int featured_words_widget = R.layout.featured_words_widget;
	public static final int flashcard = R.layout.flashcard;
	public static final int search_small_app = R.layout.search_small_app;
	public static final int text_input_dialog = R.layout.text_input_dialog;
	public static final int extras = R.layout.extras;
	/**
	 * EndTestDialog inflates this layout for the score view.
	 */
	public static final int test_results = R.layout.test_results;
}
