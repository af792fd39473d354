package com.fenlerel.text.layout;

import com.fenlerel.layout.LayoutBox;
import com.fenlerel.layout.Node;

/**
 * Walks runs from runStart up to runEnd. offset is the position inside the current run, and
 * consumed is the number of characters moved since reset.
 */
public class RunCursor {
    Node runStart;
    Node runEnd;
    int offset;
    int consumed;

    /**
     * move the cursor the specified number of characters, and skip all
     * zero-length runs, or stop at end of range.
     * @param chars number of characters to move.
     * @return the number of characters actually moved.
     */
    public int advance(int chars) {
        int len = 0;
        while (len < chars && runStart != null) {
            // If the rest of the run fits, it is taken whole and the cursor moves to the next
            // non-empty run; otherwise the cursor stops inside the run. Example: run length 5,
            // offset 2, 4 to go: take 3, then 1 from the next run.
            if (runStart.getLength() - offset <= chars - len) {
                len += runStart.getLength() - offset;
                offset = 0;
                // skip zero-length runs.
                do {
                    runStart = LayoutBox.findNextNode(runStart, runEnd);
                } while (runStart != null && runStart.getLength() == 0);
            }
            else {
                offset += chars - len;
                len = chars;
            }
        }
        // This is less than the requested count when the runs end first.
        consumed += len;
        return len;
    }

    public Node getRun() {
        return runStart;
    }

    /**
     * Reset the cursor to the first non-zero-length run, starting at the
     * given run.
     * @param start the first run to start with.
     * @param end the run that bounds the iteration.
     * @return true if the cursor stands on a run of non-zero length.
     */
    public boolean reset(Node start, Node end) {
        runEnd = end;
        runStart = start;
        offset = 0;
        consumed = 0;
        while (runStart != null && runStart.getLength() == 0) {
            runStart = LayoutBox.findNextNode(runStart, runEnd);
        }
        return runStart != null;
    }

    /**
     * @return the offset in the current run.
     */
    public int getOffset() {
        return offset;
    }

    public int getConsumed() {
        return consumed;
    }
}
