/*
 * Sets the typeface both when drawing and when measuring, so the covered text is laid out with the
 * same widths it is drawn with; being a MetricAffectingSpan, it makes layout measure again.
 */
package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

// Draws the characters it covers in the dictionary's symbol font
public class MSDictFontStyle extends MetricAffectingSpan {
    private final Typeface typeface;

    public MSDictFontStyle(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
