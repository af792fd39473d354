package com.fenlerel.text.layout;

import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.StyleProps;

public interface RunPainter {
    void paintRun(StyleProps run, Rect2 bounds, int baseline, char[] chars,
            int start, int length, boolean forward);
}
