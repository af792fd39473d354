/*
 * Callback that TextLayouter uses to paint runs; forward is false for segments drawn
 * right-to-left.
 */
package com.fenlerel.text.layout;

import com.fenlerel.layout.Rectangle;
import com.fenlerel.layout.StyleProps;

public interface RunPainter {
    void paintRun(StyleProps run, Rectangle bounds, int baseline, char[] chars,
            int start, int length, boolean forward);
}
