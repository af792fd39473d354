package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.view.MotionEvent;

// Follows two fingers: the scale factor is the distance between them over the distance at the start.
// Once a pinch starts, the touches are its own until the last finger is lifted.
public class PinchZoomDetector implements LongPressGuard {
	private PinchListener listener;
	private boolean pinching;
	private boolean tracking;
	private float startSpan;
	private float span;
	private final PointF focus = new PointF();

	public void setListener(PinchListener listener) {
		this.listener = listener;
	}

	// returns true when the event belongs to a pinch
	public boolean handleTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!pinching && event.getPointerCount() == 2) {
				measure(event);
				startSpan = span;
				pinching = startSpan > 0;
				if (pinching) {
					tracking = true;
					if (listener != null)
						listener.onScaleBegin(this);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinching) {
				measure(event);
				if (listener != null)
					listener.onScale(this);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pinching) {
				pinching = false;
				if (listener != null)
					listener.onScaleEnd(this);
			}
			if (event.getActionMasked() != MotionEvent.ACTION_POINTER_UP && tracking) {
				tracking = false;
				return true;
			}
			break;
		}
		return tracking;
	}

	private void measure(MotionEvent event) {
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		span = (float) Math.sqrt(dx * dx + dy * dy);
		focus.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	public float getScaleFactor() {
		return span / startSpan;
	}

	public PointF getFocusPoint() {
		return focus;
	}

	@Override
	public boolean canHandle() {
		return !tracking;
	}
}
