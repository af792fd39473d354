/*
 * Tracks a position over total items, optionally visiting them in a random permutation, and keeps
 * result and mark bits for each position. current maps the position to an item index through order
 * when shuffled; flags are indexed by the position itself, and countCorrect and countIncorrect
 * tally them across all positions.
 */
package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.debug.Assert;

import java.util.Random;

public class ItemCursor {
    int[] order;
    int total = 0;
    boolean shuffled;
    int position;
    /**
     * Bit 1 means answered correctly, bit 2 incorrectly, bit 4 marked.
     */
    byte[] flags;

    public ItemCursor(int length, boolean shuffled) {
        total = length;
        this.shuffled = shuffled;
        position = 0;
        flags = new byte[length];

        if (shuffled) {
            shuffleOrder();
        }
    }

    /**
     * Builds the permutation inside out: each new index i goes into a random slot x in 0..i, and
     * the old occupant of x moves to slot i. With total 3, x = 0 then x = 1 gives [1,0] and then
     * [1,2,0].
     */
    private void shuffleOrder() {
        order = new int[total];

        Random ran = new Random();

        order[0] = 0;
        for (int i = 1; i < total; i++) {
            int x = ran.nextInt(i + 1);
            order[i] = order[x];
            order[x] = i;
        }
    }

    public void setMarked(boolean mark) {
        if (mark) {
            flags[position] |= 4;
        } else {
            flags[position] &= ~4;
        }
    }

    public boolean hasPrevious() {
        return position > 0;
    }

    /**
     * Sets one result bit and clears the other, so a position is never both correct and incorrect;
     * unanswered positions have neither bit.
     */
    public void setResult(boolean correct) {
        flags[position] |= correct ? 1 : 2;
        flags[position] &= ~(correct ? 2 : 1);
    }

    public boolean hasNext() {
        return position < total - 1;
    }

    public int current() {
        return shuffled ? order[position] : position;
    }

    public int previous() {
        Assert.assertTrue(hasPrevious());
        return shuffled ? order[--position] : --position;
    }

    public int next() {
        Assert.assertTrue(hasNext());
        return shuffled ? order[++position] : ++position;
    }

    public boolean isCorrect() {
        return (flags[position] & 1) != 0;
    }

    public boolean isIncorrect() {
        return (flags[position] & 2) != 0;
    }

    public boolean isMarked() {
        return (flags[position] & 4) != 0;
    }

    public int size() {
        return total;
    }

    public int countCorrect() {
        int c = 0;
        for (int i = 0; i < total; i++) {
            if ((flags[i] & 1) != 0) {
                c++;
            }
        }

        return c;
    }

    public int countIncorrect() {
        int c = 0;
        for (int i = 0; i < total; i++) {
            if ((flags[i] & 2) != 0) {
                c++;
            }
        }

        return c;
    }
}
