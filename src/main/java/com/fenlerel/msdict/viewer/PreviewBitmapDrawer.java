package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.msdict.viewer.views.PageRenderer;

/** Draws articles for previews: all text in one colour, on a transparent ground. */
class PreviewBitmapDrawer extends PageRenderer {

    final int textColor;

    PreviewBitmapDrawer(Context context, int textColor) {
        super(context);
        this.textColor = textColor;
    }

    @Override
    public void setTextColor(long c) {
        // Every text colour becomes textColor; any alpha is masked off here, and color() makes it
        // opaque.
        super.setTextColor(textColor & 0xFFFFFF);
    }
}
