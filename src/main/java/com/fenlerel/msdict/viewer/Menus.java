package com.fenlerel.msdict.viewer;

public final class Menus {
	public static final int article = R.menu.article;
	public static final int flashcard_activity = R.menu.flashcard_activity;
}
