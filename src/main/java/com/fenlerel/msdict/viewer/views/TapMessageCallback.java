/*
 * Handles GestureHandler's delayed single-tap message by triggering the view's selection click;
 * any other message code throws an exception.
 */
package com.fenlerel.msdict.viewer.views;

import android.os.Handler;
import android.os.Message;

class TapMessageCallback implements Handler.Callback {
	final GestureHandler owner;

	TapMessageCallback(GestureHandler owner) {
		this.owner = owner;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == owner.messageWhat)
			owner.view.handleSelectionClick();
		else
			throw new RuntimeException("Unexpected message");
		return true;
	}
}
