/*
 * Turns touch gestures on the article view into selection, scrolling, flinging and zoom. A single
 * tap-up schedules a delayed message that TapMessageCallback handles, and a double tap removes
 * that message. The selection click therefore only runs once the double-tap timeout passes with no
 * second tap. Down events stop any fling and select the link or word under the finger. Scroll and
 * fling collapse the selection and move the view, and double tap toggles zoom between 1 and 2
 * through a ZoomAnimator.
 */
package com.fenlerel.msdict.viewer.views;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.fenlerel.layout.TagAttributes;

class GestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
	final ArticleView view;
	/**
	 * Message code of the delayed tap; TapMessageCallback compares incoming messages against it.
	 */
	final int messageWhat;
	Handler handler;

	ZoomAnimator zoomAnimator;

	GestureHandler(ArticleView view) {
		this.view = view;
		messageWhat = 1;

		handler = new Handler(new TapMessageCallback(this));
	}

	public void handleTap(MotionEvent e) {
		// Converts a screen point to document coordinates by dividing by zoom, rounding by adding
		// 0.5, then adding the scroll offset; for example x 100 at zoom 2 with offset 30 gives 50
		// + 30 = 80.
		int x = (int) (e.getX() / view.zoom + .5) + view.docView.getOffsetX();
		int y = (int) (e.getY() / view.zoom + .5) + view.docView.getOffsetY();
		int offset = view.docView.offsetAtPoint(x, y, true);

		if (offset < 0) {
			view.collapseSelection();
			return;
		}

		TagAttributes attrs = view.docView.getAnchorAt(offset);
		if (attrs != null && attrs.link != null) {
			// Selects the anchor's whole span, passed as its end and then its start.
			view.docView.setSelectionRange(attrs.start + attrs.length, attrs.start, false);
			if (view.renderer.needsRedraw()) {
				view.postInvalidate();
			}
		} else {
			TagAttributes bounds = view.docView.getWordAt(offset);
			if (bounds != null) {
				view.docView.setSelectionRange(bounds.start + bounds.length, bounds.start, false);
				if (view.renderer.needsRedraw()) {
					view.postInvalidate();
				}
			} else {
				view.collapseSelection();
			}
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		handler.removeMessages(messageWhat);
		view.collapseSelection();

		// With neither pinch zoom nor zoom buttons, a double tap only clears the selection.
		if (view.pinchZoom == null && view.zoomButtons == null) {
			return true;
		}

		// A running animation is snapped to its target first, so its next scheduled step returns
		// without zooming.
		if (zoomAnimator != null) {
			zoomAnimator.snapToTarget();
		}

		// Exactly 1 goes to 2, and any other zoom goes back to 1.
		float zoom = view.zoom == 1f ? 2f : 1f;
		zoomAnimator = new ZoomAnimator(this, view.zoom, zoom, e.getX(), e.getY());

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		view.scroller.forceFinished(true);
		view.collapseSelection();
		if (view.zoomButtons != null) {
			// Zoom out stays enabled only while the content is wider than the view.
			view.zoomButtons.setZoomOutEnabled(view.computeHorizontalScrollRange() > view.computeHorizontalScrollExtent());
			view.zoomButtons.setVisible(true);
		}

		handleTap(e);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		view.collapseSelection();
		// Velocities are negated because scroll offsets move opposite to the finger; the fling is
		// bounded by 0 and the full scroll ranges.
		view.scroller.fling(view.computeHorizontalScrollOffset(), view.computeVerticalScrollOffset(),
				(int) -velocityX, (int) -velocityY, 0, view.computeHorizontalScrollRange(), 0,
				view.computeVerticalScrollRange());
		FlingRunnable runnable = new FlingRunnable(this);
		view.post(runnable);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (view.pinchZoom != null) {
			if (view.pinchZoom.canHandle()) {
				view.performLongClick();
			}
		} else {
			view.performLongClick();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		view.collapseSelection();
		view.scrollBy((int) distanceX, (int) distanceY);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Delays the selection click by the double-tap timeout; onDoubleTap removes this message,
		// so a double tap never triggers it.
		handler.sendEmptyMessageDelayed(messageWhat, ViewConfiguration.getDoubleTapTimeout());
		return false;
	}
}
