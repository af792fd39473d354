/*
 * Stand-in for the Sony Small App framework's SmallAppWindow (com.sony.smallapp), the floating window of a small
 * app: a header view over the content, sized by its Attributes (in pixels; a new window takes the size of its
 * content). The framework is a host program served by no registry here; the stand-in shows the window through
 * the WindowManager as an overlay.
 */
package com.sony.smallapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SmallAppWindow {
	public static class Attributes {
		public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		public int minWidth;
		public int minHeight;
	}

	private final Context context;
	private final LinearLayout frame;
	private final FrameLayout header;
	private final FrameLayout content;
	private Attributes attributes = new Attributes();
	private boolean shown;

	SmallAppWindow(Context context) {
		this.context = context;
		frame = new LinearLayout(context);
		frame.setOrientation(LinearLayout.VERTICAL);
		header = new FrameLayout(context);
		frame.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content = new FrameLayout(context);
		frame.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
		frame.setMinimumWidth(attributes.minWidth);
		frame.setMinimumHeight(attributes.minHeight);
		if (shown)
			windowManager().updateViewLayout(frame, layoutParams());
	}

	public void setHeaderView(View view) {
		header.removeAllViews();
		header.addView(view);
	}

	void setContentView(int layoutResId) {
		content.removeAllViews();
		LayoutInflater.from(context).cloneInContext(context).inflate(layoutResId, content);
	}

	View findViewById(int id) {
		return content.findViewById(id);
	}

	void show() {
		windowManager().addView(frame, layoutParams());
		shown = true;
	}

	void close() {
		if (shown)
			windowManager().removeView(frame);
		shown = false;
	}

	private WindowManager windowManager() {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private WindowManager.LayoutParams layoutParams() {
		return new WindowManager.LayoutParams(attributes.width, attributes.height,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
	}
}
