/*
 * A key and value string pair that each flashcard entry type supplies.
 */
package com.fenlerel.msdict.viewer.flashcards;

interface KeyValue {
    String getKey();

    String getValue();
}
