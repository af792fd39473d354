/*
 * Names the tags nextTag recognises, with TAG_NOT_FOUND returned when no recognised tag is left in
 * the buffer.
 */
package com.fenlerel.msdict.viewer.text;

// Supported status codes during parsing
enum TagType {
    TAG_NOT_FOUND,
    TAG_BOLD_OPEN,
    TAG_BOLD_CLOSE,
    TAG_ITALIC_OPEN,
    TAG_ITALIC_CLOSE,
    TAG_SUBSCRIPT_OPEN,
    TAG_SUBSCRIPT_CLOSE,
    TAG_SUPERSCRIPT_OPEN,
    TAG_SUPERSCRIPT_CLOSE,
}
