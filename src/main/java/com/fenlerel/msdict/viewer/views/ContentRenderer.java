/*
 * Declares how one glyph is drawn onto a canvas at a given point.
 */
package com.fenlerel.msdict.viewer.views;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenlerel.layout.Glyph;

public interface ContentRenderer {

	void draw(Canvas canvas, Paint p, int x, int y, Glyph glyph);
}
