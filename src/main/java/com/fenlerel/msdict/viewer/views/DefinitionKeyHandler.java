package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

// Key navigation that also looks up the selected word on the select key
public class DefinitionKeyHandler extends KeyNavigationHandler {

	@Override
	public boolean handleKey(int keyCode, KeyEvent event, ArticleView view) {
		// Center and Enter act on the selection first; if it does not take them, they navigate as
		// usual.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
				&& view.handleSelectionClick())
			return true;
		return super.handleKey(keyCode, event, view);
	}
}
