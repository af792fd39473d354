package com.fenlerel.msdict.viewer;

import android.view.View;
import android.view.animation.Animation;

/**
 * Turns the flashcard in two halves: at the end of the first half (the card edge on) the other
 * side is shown and the second half turns it back face on.
 */
class FlipListener implements Animation.AnimationListener {
    final FlashcardActivity activity;
    final boolean firstHalf;

    FlipListener(FlashcardActivity activity, boolean firstHalf) {
	this.activity = activity;
	this.firstHalf = firstHalf;
    }

    @Override
    public void onAnimationStart(Animation animation) {
	activity.animating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
	if (firstHalf) {
	    // a marked card shows its article
	    boolean marked = activity.entry.getCursor().isMarked();
	    activity.questionView.setVisibility(marked ? View.GONE : View.VISIBLE);
	    activity.articleView.setVisibility(marked ? View.VISIBLE : View.GONE);
	    activity.rotateCard(marked ? -90.f : 90.f, 0.f, new FlipListener(activity, false));
	} else {
	    activity.animating = false;
	}
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
