/*
 * Holds one layout style as numeric fields plus a flags word recording which field groups were
 * given explicitly. The constructor and reset put the fields to their starting values with no
 * flags set. RecordParser fills instances attribute by attribute, raising one flag bit per group.
 * createDefault produces a style with every group marked set, and copyFrom duplicates a style
 * including its flags. mergeFrom fills groups still unset here from another style, limited by a
 * mask, and marks them set, so the first style merged in wins for each group.
 */
package com.fenlerel.layout;

public class StyleProps
{
    // bits of flags: which fields of a style were set explicitly;
    // mergeFrom only takes a field that is set in the other style and not here
    static final int STYLE_FLAGS_LINESPACING_FIELD = 1;
    /**
     * Values are not in field order; the twenty constants each use one distinct bit from 0x1 to
     * 0x80000, so their union is 0xFFFFF.
     */
    static final int STYLE_FLAGS_SPACEBEFORE_FIELD = 0x100;
    static final int STYLE_FLAGS_SPACEAFTER_FIELD = 0x200;
    static final int STYLE_FLAGS_TABWIDTH_FIELD = 0x80;
    static final int STYLE_FLAGS_COLOR_FIELD = 0x400;
    static final int STYLE_FLAGS_COLORBITS_FIELD = 0x4000; // fillColor, shadingColor, etc.
    static final int STYLE_FLAGS_MARGINS_FIELD = 2;
    static final int STYLE_FLAGS_INDENT_FIELD = 0x800;
    static final int STYLE_FLAGS_TEXTDECO_FIELD = 4;
    static final int STYLE_FLAGS_BORDERS_FIELD = 8;
    static final int STYLE_FLAGS_JUSTIFY_FIELD = 0x10;
    static final int STYLE_FLAGS_VALIGN_FIELD = 0x20;
    static final int STYLE_FLAGS_PAGEBREAKING_FIELD = 0x40;
    static final int STYLE_FLAGS_KEEPNEXT_FIELD = 0x1000;
    static final int STYLE_FLAGS_LINENUMBERS_FIELD = 0x10000;
    static final int STYLE_FLAGS_COLCOUNT_FIELD = 0x20000;
    static final int STYLE_FLAGS_COLWIDTH_FIELD = 0x8000;
    static final int STYLE_FLAGS_EXTRAFLAGS_FIELD = 0x2000;
    static final int STYLE_FLAGS_TABLESTYLE_FIELD = 0x40000;
    static final int STYLE_FLAGS_TABLELOOK_FIELD = 0x80000;

    /**
     * Union of STYLE_FLAGS_* bits; a clear bit lets mergeFrom fill that group.
     */
    public int flags;

    // individual property values
    public long spacingAfter;
    /**
     * Declared long, but RecordParser stores only 32-bit values into the long fields.
     */
    public long spacingBefore;

    public int lineSpacing;

    public int bottomMargin;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;

    public int fillColor;
    public int patternColor;
    public int shadingColor;
    public int patternStyle;
    public long colorValue;

    public int tabWidth;
    public int indent;

    public int borderTop;
    public int borderBottom;
    public int borderLeft;
    public int borderRight;

    public int justification;

    /**
     * Bit 0x02 is the page-break flag and bit 0x04 the keep-next flag, each with its own flags
     * group; RecordParser moves bit 0x01 out of here into extraBits.
     */
    public int bits;
    public int lineNumber;

    public int verticalAlign;
    /**
     * Merged as a whole under STYLE_FLAGS_EXTRAFLAGS_FIELD, whereas bits is merged one bit at a
     * time.
     */
    public int extraBits;
    public int extraFlags;

    public int numberingLevel;
    public int columnCount;
    public int columnWidth;

    public int tableStyle;
    public int tableLook;

    public StyleProps()
    {
        // A new object starts from the reset values, with no group marked as set.
        reset();
    }

    /**
     * With every flag bit set, calling mergeFrom on this style changes nothing.
     */
    public static StyleProps createDefault()
    {
        StyleProps style = new StyleProps();
        style.flags = 0xFFFFF; // every field counts as set

        // Fields not assigned below, such as colorValue and the spacing values, keep what the
        // constructor's reset gave them (0xFFFFFF and 0).
        style.lineSpacing = 0;

        style.bottomMargin = 0;
        style.leftMargin = 0;
        style.topMargin = 0;
        style.rightMargin = 0;

        style.fillColor = 0;
        style.patternColor = 0;
        style.shadingColor = 0;
        style.patternStyle = 0;

        style.numberingLevel = -1;

        style.borderTop = 0;
        style.borderBottom = 0;
        style.borderLeft = 0;
        style.borderRight = 0;

        // Differs from reset, which sets justification to 2.
        style.justification = 1;
        style.tabWidth = 0;
        style.bits = 0;
        style.lineNumber = 0;

        style.extraBits = 0;
        style.verticalAlign = 0;

        style.indent = 0;
        style.columnWidth = 0;
        style.columnCount = 0;
        style.extraFlags = 0;
        return style;
    }

    public void reset()
    {
        // Clearing flags makes every group eligible for mergeFrom again.
        this.flags = 0;

        this.bottomMargin = 0;
        this.leftMargin = 0;
        this.topMargin = 0;
        this.rightMargin = 0;
        this.spacingAfter = this.spacingBefore = 0;

        this.lineSpacing = 0;
        this.indent = 0;

        this.fillColor = 0;
        this.patternColor = 0;
        this.shadingColor = 0;
        this.patternStyle = 0;
        this.colorValue = 0xFFFFFF;

        this.numberingLevel = -1;

        this.borderTop = 0;
        this.borderBottom = 0;
        this.borderLeft = 0;
        this.borderRight = 0;

        this.justification = 2;
        this.tabWidth = 0;
        this.bits = 0;
        this.lineNumber = 0;

        this.extraBits = 0;
        this.verticalAlign = 0;

        this.columnCount = 0;
        this.columnWidth = 0;

        this.extraFlags = 0;
    }

    /**
     * Copies every field including flags, so the copy counts the same groups as explicitly set;
     * other is only read.
     */
    public void copyFrom(StyleProps other)
    {
        this.justification = other.justification;
        this.verticalAlign = other.verticalAlign;
        this.extraBits = other.extraBits;
        this.bits = other.bits;
        this.tabWidth = other.tabWidth;
        this.lineNumber = other.lineNumber;
        this.spacingAfter = other.spacingAfter;
        this.colorValue = other.colorValue;

        this.lineSpacing = other.lineSpacing;
        this.bottomMargin = other.bottomMargin;
        this.leftMargin = other.leftMargin;
        this.topMargin = other.topMargin;
        this.rightMargin = other.rightMargin;

        this.fillColor = other.fillColor;
        this.patternColor = other.patternColor;
        this.shadingColor = other.shadingColor;
        this.patternStyle = other.patternStyle;

        this.indent = other.indent;
        this.numberingLevel = other.numberingLevel;

        this.borderTop = other.borderTop;
        this.borderBottom = other.borderBottom;
        this.borderLeft = other.borderLeft;
        this.borderRight = other.borderRight;

        this.spacingBefore = other.spacingBefore;
        this.columnWidth = other.columnWidth;
        this.columnCount = other.columnCount;

        this.tableStyle = other.tableStyle;
        this.tableLook = other.tableLook;
        this.extraFlags = other.extraFlags;

        this.flags = other.flags;
    }

    // mask is composed from STYLE_FLAGS_*_FIELD values
    public void mergeFrom(StyleProps other, int mask)
    {
        // Each block copies a value only when its group is in mask, not yet set here, and set in
        // other, then raises the bit so a later merge cannot overwrite it. Example: merging A and
        // then B leaves lineSpacing from A if A had it, otherwise from B. Groups without a block
        // below (margins, borders, colors, vertical alignment, spacing before, table style and
        // look) ignore their mask bits.
        if (((mask & STYLE_FLAGS_LINESPACING_FIELD) != 0)
                && ((flags & STYLE_FLAGS_LINESPACING_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_LINESPACING_FIELD) != 0))
        {
            lineSpacing = other.lineSpacing;
            flags |= STYLE_FLAGS_LINESPACING_FIELD;
        }

        if (((mask & STYLE_FLAGS_TEXTDECO_FIELD) != 0)
                && ((flags & STYLE_FLAGS_TEXTDECO_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_TEXTDECO_FIELD) != 0))
        {
            // numberingLevel travels with the TEXTDECO group bit, the same bit RecordParser raises
            // for it.
            numberingLevel = other.numberingLevel;
            flags |= STYLE_FLAGS_TEXTDECO_FIELD;
        }

        if (((mask & STYLE_FLAGS_JUSTIFY_FIELD) != 0)
                && ((flags & STYLE_FLAGS_JUSTIFY_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_JUSTIFY_FIELD) != 0))
        {
            justification = other.justification;
            flags |= STYLE_FLAGS_JUSTIFY_FIELD;
        }

        if (((mask & STYLE_FLAGS_LINENUMBERS_FIELD) != 0)
                && ((flags & STYLE_FLAGS_LINENUMBERS_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_LINENUMBERS_FIELD) != 0))
        {
            lineNumber = other.lineNumber;
            flags |= STYLE_FLAGS_LINENUMBERS_FIELD;
        }

        if (((mask & STYLE_FLAGS_PAGEBREAKING_FIELD) != 0)
                && ((flags & STYLE_FLAGS_PAGEBREAKING_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_PAGEBREAKING_FIELD) != 0))
        {
            // Only bit 0x02 comes from other, since & binds tighter than |. Example: bits 0x05
            // with other.bits 0x02 gives 0x07; with other.bits 0x00 it stays 0x05.
            bits = bits & ~2 | other.bits & 2;
            flags |= STYLE_FLAGS_PAGEBREAKING_FIELD;
        }

        if (((mask & STYLE_FLAGS_KEEPNEXT_FIELD) != 0)
                && ((flags & STYLE_FLAGS_KEEPNEXT_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_KEEPNEXT_FIELD) != 0))
        {
            // Same for bit 0x04 under the keep-next group; all other bits stay as they were here.
            bits = bits & ~4 | other.bits & 4;
            flags |= STYLE_FLAGS_KEEPNEXT_FIELD;
        }

        if (((mask & STYLE_FLAGS_TABWIDTH_FIELD) != 0)
                && ((flags & STYLE_FLAGS_TABWIDTH_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_TABWIDTH_FIELD) != 0))
        {
            tabWidth = other.tabWidth;
            flags |= STYLE_FLAGS_TABWIDTH_FIELD;
        }

        if (((mask & STYLE_FLAGS_SPACEAFTER_FIELD) != 0)
                && ((flags & STYLE_FLAGS_SPACEAFTER_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_SPACEAFTER_FIELD) != 0))
        {
            spacingAfter = other.spacingAfter;
            flags |= STYLE_FLAGS_SPACEAFTER_FIELD;
        }

        if (((mask & STYLE_FLAGS_INDENT_FIELD) != 0)
                && ((flags & STYLE_FLAGS_INDENT_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_INDENT_FIELD) != 0))
        {
            indent = other.indent;
            flags |= STYLE_FLAGS_INDENT_FIELD;
        }

        if (((mask & STYLE_FLAGS_EXTRAFLAGS_FIELD) != 0)
                && ((flags & STYLE_FLAGS_EXTRAFLAGS_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_EXTRAFLAGS_FIELD) != 0))
        {
            // Replaces the whole extraBits value, not single bits.
            extraBits = other.extraBits;
            flags |= STYLE_FLAGS_EXTRAFLAGS_FIELD;
        }

        if (((mask & STYLE_FLAGS_COLCOUNT_FIELD) != 0)
                && ((flags & STYLE_FLAGS_COLCOUNT_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_COLCOUNT_FIELD) != 0))
        {
            // RecordParser never raises this group bit, so other has it set only through
            // createDefault or flags copied from such a style.
            columnCount = other.columnCount;
            flags |= STYLE_FLAGS_COLCOUNT_FIELD;
        }

        if (((mask & STYLE_FLAGS_COLWIDTH_FIELD) != 0)
                && ((flags & STYLE_FLAGS_COLWIDTH_FIELD) == 0)
                && ((other.flags & STYLE_FLAGS_COLWIDTH_FIELD) != 0))
        {
            columnWidth = other.columnWidth;
            flags |= STYLE_FLAGS_COLWIDTH_FIELD;
        }
    }

}
