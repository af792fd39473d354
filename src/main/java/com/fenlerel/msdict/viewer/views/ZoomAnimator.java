/*
 * Steps the zoom from current toward target by 0.25 per run, clamping the last step, around a
 * fixed pivot. It reposts every 42 ms until the target is reached. The constructor runs the first
 * step itself, so 1 to 2 takes four steps: 1.25, 1.5, 1.75, 2.
 */
package com.fenlerel.msdict.viewer.views;

class ZoomAnimator implements Runnable {
	final GestureHandler owner;

	float current, target, pivotX, pivotY;

	ZoomAnimator(GestureHandler owner, float current, float target, float pivotX, float pivotY) {
		this.owner = owner;
		this.current = current;
		this.target = target;
		this.pivotX = pivotX;
		this.pivotY = pivotY;

		run();
	}

	void snapToTarget() {
		current = target;
	}

	@Override
	public void run() {
		if (current < target) {
			current += 0.25f;
			if (current > target)
				current = target;
		} else if (current > target) {
			current -= 0.25f;
			if (current < target)
				current = target;
		} else
			return;
		owner.view.zoomTo(current, pivotX, pivotY);
		if (current != target)
			owner.view.postDelayed(this, 42L);
	}
}
