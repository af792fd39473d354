/*
 * Maps D-pad and Enter keys to movement in the article's text editor. Up and down move the cursor
 * once, plus once more per key repeat. Left and right scroll horizontally by 20 times the repeat
 * count plus one. Centre or Enter opens the link at the start of a non-empty selection.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.layout.TagAttributes;
import com.fenlerel.layout.TextEditor;

public class KeyNavigationHandler implements KeyHandler {
	protected final int pageStep;

	public KeyNavigationHandler() {
		pageStep = 20;
	}

	@Override
	public boolean handleKey(int keyCode, KeyEvent event, ArticleView view) {
		boolean result = false;
		TextEditor docView = view.getDocView();
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				result = stepUp(event.getRepeatCount(), docView);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				result = stepDown(event.getRepeatCount(), docView);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				result = scrollLeft(event.getRepeatCount(), docView);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				result = scrollRight(event.getRepeatCount(), docView);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: {
				if (docView.selectionLength() > 0) {
					TagAttributes attrs = docView.getAnchorAt(docView.selectionStart());
					if (attrs != null && attrs.link != null) {
						view.openLink(attrs.link);
					}
				}
				// Centre and Enter are reported as handled even when no link was opened.
				result = true;
				break;
			}
			default:
				break;
		}
		return result;
	}

	protected boolean stepDown(int repeatCount, TextEditor editor) {
		boolean result = false;
		// Makes at most repeatCount + 1 moves and stops early once the editor can't move; for
		// example, repeat 2 allows 3 moves. Returns true if any move happened.
		while (editor.moveCursorDown(true, false)) {
			result = true;
			if(repeatCount-- <= 0)
				break;
		}
		return result;
	}

	protected boolean stepUp(int repeatCount, TextEditor editor) {
		boolean result = false;
		while (editor.moveCursorVertically(true, false)) {
			result = true;
			if(repeatCount-- <= 0)
				break;
		}
		return result;
	}

	protected boolean scrollLeft(int repeatCount, TextEditor editor) {
		// Repeat count 2 scrolls by 20 * 3 = 60; the key counts as handled only if scrollX
		// returned a nonzero amount.
		return editor.scrollX(pageStep * (repeatCount + 1)) != 0;
	}

	protected boolean scrollRight(int repeatCount, TextEditor editor) {
		return editor.scrollX(-pageStep * (repeatCount + 1)) != 0;
	}
}
