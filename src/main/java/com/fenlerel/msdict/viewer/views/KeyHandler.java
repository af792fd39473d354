/*
 * A callback given a key code and event together with the ArticleView it concerns, answering with
 * a boolean.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

public interface KeyHandler {

	boolean handleKey(int keyCode, KeyEvent event, ArticleView view);
}
