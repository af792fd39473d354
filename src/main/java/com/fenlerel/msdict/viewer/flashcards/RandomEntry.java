/*
 * Flashcard entry made of length random entry indices, each drawn independently from 0 to
 * entryCount - 1, so repeats can occur.
 */
package com.fenlerel.msdict.viewer.flashcards;

import com.fenlerel.msdict.query.QueryBuilder;

import java.util.Random;

public class RandomEntry extends CursorEntry {
    private int[] indices;
    private String prefix;

    public RandomEntry(int length, int entryCount, String prefix) {
        // The cursor is not shuffled because the indices are already random.
        super(length, false);
        indices = new int[length];
        this.prefix = prefix;
        Random r = new Random();
        for (int i = 0; i < length; i++) {
            indices[i] = r.nextInt(entryCount);
        }
    }

    @Override
    public String getKey() {
        int i = cursor.current();
        QueryBuilder q = new QueryBuilder();
        q.setAction((byte) 1);
        q.setIndex(indices[i]);
        // The key is prefix, then "?", then the QueryBuilder text carrying action 1 and the picked
        // index; getValue supplies nothing and returns null.
        return prefix + "?" + q.toString();
    }

    @Override
    public String getValue() {
        return null;
    }
}
