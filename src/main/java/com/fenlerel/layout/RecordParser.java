/*
 * Builds StyleProps objects from TagListener callbacks and files them in a PropertyMap supplied by
 * the caller. The callbacks are expected in this order: startElement(0x40) empties the map, then
 * each record runs startElement(0x41), a series of attribute calls, and endElement(0x41). Each
 * attribute call fills one field of the current StyleProps and raises its flag group, and
 * endElement stores that object under its name. getCode answers code lookups from the TAGS table.
 * A text content callback or an unknown element code ends in LayoutException(2).
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

// Reads tagged style records into a PropertyMap, keyed by the lower-cased style name
public class RecordParser implements TagListener
{
    /**
     * Indexed by code minus 0x40, so entry i holds x == 0x40 + i, which getCode asserts; y is 0
     * for the two element codes handled in startElement and 1 for the attribute codes handled in
     * attribute.
     */
    static final Point[] TAGS = {
            new Point(0x40, 0),
            new Point(0x41, 0),
            new Point(0x42, 1),
            new Point(0x43, 1),
            new Point(0x44, 1),
            new Point(0x45, 1),
            new Point(0x46, 1),
            new Point(0x47, 1),
            new Point(0x48, 1),
            new Point(0x49, 1),
            new Point(0x4A, 1),
            new Point(0x4B, 1),
            new Point(0x4C, 1),
            new Point(0x4D, 1),
            new Point(0x4E, 1),
            new Point(0x4F, 1),
            new Point(0x50, 1),
            new Point(0x51, 1),
            new Point(0x52, 1),
            new Point(0x53, 1),
            new Point(0x54, 1),
            new Point(0x55, 1),
            new Point(0x56, 1),
            new Point(0x57, 1),
            new Point(0x58, 1),
            new Point(0x59, 1),
            new Point(0x5A, 1),
            new Point(0x5B, 1),
            new Point(0x5C, 1),
            new Point(0x5D, 1),
            new Point(0x5E, 1),
            new Point(0x5F, 1),
    };
    /**
     * Filled in place; startElement(0x40) empties it and each finished record is added to it.
     */
    PropertyMap styles;
    /**
     * Record under construction; endElement hands this very object to the map, so it has to be
     * replaced afterwards.
     */
    StyleProps current;
    /**
     * Name of the current record, taken from attribute 0x4D; it sets no flag and is only used as
     * the map key.
     */
    String text;

    public RecordParser(PropertyMap styles)
    {
        this.styles = styles;
        // Created up front so attribute calls always have an object to write into.
        current = new StyleProps();
    }

    @Override
    public void startElement(int code)
    {
        if (0x40 == code)
        {
            // A new style table starts, so entries from an earlier table are dropped before its
            // records arrive.
            styles.clear();
        }
        else if (0x41 == code)
        {
            // Each record begins with no flag bits and no name, so values from a previous record
            // cannot carry over.
            current.reset();
            text = null;
        }
        else
        {
            // Only the two element codes are accepted; anything else gets the same
            // LayoutException(2) that content raises.
            Assert.assertTrue(false);
            throw new LayoutException(2);
        }
    }

    @Override
    public void attribute(int code, byte[] bytes, int offset, int length)
    {
        // Each case stores one value and ORs the matching STYLE_FLAGS bit into current.flags,
        // which StyleProps.mergeFrom later tests; several attributes share one group bit, e.g. all
        // four borders raise STYLE_FLAGS_BORDERS_FIELD.
        switch (code)
        {
        case 0x42: // line spacing
            current.flags |= StyleProps.STYLE_FLAGS_LINESPACING_FIELD;
            current.lineSpacing = readInt(bytes, offset, length);
            break;

        case 0x43:// numbering level
            current.flags |= StyleProps.STYLE_FLAGS_TEXTDECO_FIELD;
            Assert.assertTrue((1 == length));
            // Single-byte values are read as signed Java bytes, so a byte 0xFF stores -1.
            current.numberingLevel = bytes[offset];
            break;

        case 0x44: // border top
            current.flags |= StyleProps.STYLE_FLAGS_BORDERS_FIELD;
            Assert.assertTrue((1 == length));
            current.borderTop = bytes[offset];
            break;

        case 0x45: // border bottom
            current.flags |= StyleProps.STYLE_FLAGS_BORDERS_FIELD;
            Assert.assertTrue((1 == length));
            current.borderBottom = bytes[offset];
            break;

        case 0x46: // border left
            current.flags |= StyleProps.STYLE_FLAGS_BORDERS_FIELD;
            Assert.assertTrue((1 == length));
            current.borderLeft = bytes[offset];
            break;

        case 0x47: // border right
            current.flags |= StyleProps.STYLE_FLAGS_BORDERS_FIELD;
            Assert.assertTrue((1 == length));
            current.borderRight = bytes[offset];
            break;

        case 0x48: // justification
            current.flags |= StyleProps.STYLE_FLAGS_JUSTIFY_FIELD;
            Assert.assertTrue((1 == length));
            current.justification = bytes[offset];
            break;

        case 0x49: // vertical alignment
            current.flags |= StyleProps.STYLE_FLAGS_VALIGN_FIELD;
            Assert.assertTrue((1 == length));
            current.verticalAlign = bytes[offset];
            break;

        case 0x4A: // spacing before
            current.flags |= StyleProps.STYLE_FLAGS_SPACEBEFORE_FIELD;
            // readLong yields the same 32-bit value as readInt, widened to long on assignment.
            current.spacingBefore = readLong(bytes, offset, length);
            break;

        case 0x4B: // spacing after
            current.flags |= StyleProps.STYLE_FLAGS_SPACEAFTER_FIELD;
            current.spacingAfter = readLong(bytes, offset, length);
            break;

        case 0x4C: // color
            current.flags |= StyleProps.STYLE_FLAGS_COLOR_FIELD;
            current.colorValue = readLong(bytes, offset, length);
            break;

        case 0x4D: // style name
            try
            {
                text = new String(bytes, offset, length, "UTF-8");
            }
            catch (Exception e)
            {
            }
            break;

        case 0x4E: // shading color
            current.flags |= StyleProps.STYLE_FLAGS_COLORBITS_FIELD;
            current.shadingColor = readInt(bytes, offset, length);
            break;

        case 0x4F: // fill color
            current.flags |= StyleProps.STYLE_FLAGS_COLORBITS_FIELD;
            current.fillColor = readInt(bytes, offset, length);
            break;

        case 0x50: // pattern color
            current.flags |= StyleProps.STYLE_FLAGS_COLORBITS_FIELD;
            current.patternColor = readInt(bytes, offset, length);
            break;

        case 0x51: // pattern style
            current.flags |= StyleProps.STYLE_FLAGS_COLORBITS_FIELD;
            current.patternStyle = readInt(bytes, offset, length);
            break;

        case 0x52: // bits
            // One value covers three groups at once: bit 0x02 for page breaking, bit 0x04 for keep
            // next, and bit 0x01, which is moved to extraBits below.
            current.flags |= (StyleProps.STYLE_FLAGS_EXTRAFLAGS_FIELD
                    | StyleProps.STYLE_FLAGS_KEEPNEXT_FIELD
                    | StyleProps.STYLE_FLAGS_PAGEBREAKING_FIELD);
            current.bits = readInt(bytes, offset, length);
            // Example: a value of 0x07 leaves bits at 0x06 and ORs 0x01 into extraBits.
            if (0 != (current.bits & 0x01))
            { // the lowest bit moves over to extraBits
                current.extraBits |= 0x01;
                current.bits &= ~1;
            }
            break;

        case 0x53: // indent
            current.flags |= StyleProps.STYLE_FLAGS_INDENT_FIELD;
            current.indent = readInt(bytes, offset, length);
            break;

        case 0x54: // page breaking
            current.flags |= StyleProps.STYLE_FLAGS_PAGEBREAKING_FIELD;
            // Only the value 2 turns bit 0x02 on; any other value clears it, since 0xFFFFFFFD
            // equals ~0x02. Example: a one-byte 0x02 sets the bit, 0x01 clears it.
            if (2 == readInt(bytes, offset, length))
            {
                current.bits |= 0x02;

            }
            else
            {
                current.bits &= 0xFFFFFFFD;
            }
            break;

        case 0x55: // keep next
            current.flags |= StyleProps.STYLE_FLAGS_KEEPNEXT_FIELD;
            // Same pattern for keep next: only 4 sets bit 0x04, anything else clears it
            // (0xFFFFFFFB equals ~0x04).
            if (4 == readInt(bytes, offset, length))
            {
                current.bits |= 0x04;
            }
            else
            {
                current.bits &= 0xFFFFFFFB;
            }
            break;

        case 0x56: // extra bits
            current.flags |= StyleProps.STYLE_FLAGS_EXTRAFLAGS_FIELD;
            // ORed rather than assigned, so the 0x01 moved over by attribute 0x52 survives
            // whichever of the two arrives first.
            current.extraBits |= readInt(bytes, offset, length);
            break;

        case 0x57: // top margin
            current.flags |= StyleProps.STYLE_FLAGS_MARGINS_FIELD;
            current.topMargin = readInt(bytes, offset, length);
            break;

        case 0x58: // bottom margin
            current.flags |= StyleProps.STYLE_FLAGS_MARGINS_FIELD;
            current.bottomMargin = readInt(bytes, offset, length);
            break;

        case 0x59: // left margin
            current.flags |= StyleProps.STYLE_FLAGS_MARGINS_FIELD;
            current.leftMargin = readInt(bytes, offset, length);
            break;

        case 0x5A: // right margin
            current.flags |= StyleProps.STYLE_FLAGS_MARGINS_FIELD;
            current.rightMargin = readInt(bytes, offset, length);
            break;

        case 0x5B: // column width
            current.flags |= StyleProps.STYLE_FLAGS_COLWIDTH_FIELD;
            current.columnWidth = readInt(bytes, offset, length);
            break;

        case 0x5C: // tab width
            current.flags |= StyleProps.STYLE_FLAGS_TABWIDTH_FIELD;
            current.tabWidth = readInt(bytes, offset, length);
            break;

        case 0x5D: // line numbers
            current.flags |= StyleProps.STYLE_FLAGS_LINENUMBERS_FIELD;
            current.lineNumber = readInt(bytes, offset, length);
            break;

        case 0x5E: // table style
            current.flags |= StyleProps.STYLE_FLAGS_TABLESTYLE_FIELD;
            current.tableStyle = readInt(bytes, offset, length);
            break;

        case 0x5F: // table look
            current.flags |= StyleProps.STYLE_FLAGS_TABLELOOK_FIELD;
            current.tableLook = readInt(bytes, offset, length);
            break;

        default:
            // An unknown attribute code stops at the assertion and changes nothing in the record.
            Assert.assertTrue(false);
        }
    }

    @Override
    public void content(byte[] bytes, int offset, int length)
    {
        Assert.assertTrue(false); // style records carry no text
        throw new LayoutException(2);
    }

    // reads up to 4 bytes, big-endian
    int readInt(byte[] run, int offset, int length)
    {
        // More than four bytes would shift the earliest bytes out of the int.
        Assert.assertTrue((length <= 4));

        int tmp = 0;
        if (length > 0)
        {
            int i = 0;
            for (; i < length; i++)
            {
                // Big-endian: each step shifts the total up one byte and appends the next.
                // Example: bytes 0x01 0x02 give (0x01 << 8) | 0x02 = 258; length 0 gives 0; four
                // bytes starting with 0x80 give a negative int.
                tmp <<= 8; // makes place in the right end
                // The 0xFF mask keeps a negative byte from sign-extending over the bits already
                // read.
                tmp |= run[offset] & 0xFF; // pick a new byte (fill up the lowest bits of tmp)
                offset++; // next byte
            }
        }
        return tmp;
    }

    int readLong(byte[] run, int offset, int length)
    {
        // Callers storing into long fields receive this int widened, so the result never exceeds
        // 32 bits.
        return readInt(run, offset, length);
    }

    @Override
    public void endElement(int code)
    {
        if (0x41 == code)
        {
            // Lower-casing makes names that differ only in case the same key; PropertyMap.put adds
            // at the bucket head, so for a repeated name get returns the record stored last.
            boolean ok = styles.put(text.toLowerCase(), current);
            if (!ok)
            {
                throw new LayoutException(1);
            }
            // The map now holds the previous object by reference; resetting that object instead
            // would alter the stored style.
            current = new StyleProps();
        }
        else
        {
            // Apart from a record end, only the table end 0x40 is expected, and it needs no work.
            Assert.assertTrue(0x40 == code);
        }
    }

    @Override
    public Point getCode(int code)
    {
        Point size = null;
        // Codes outside 0x40..0x5F have no TAGS entry and yield null after the assertion.
        if ((code < 0x40) || (code > 0x5F))
        {
            Assert.assertTrue(false);
        }
        else
        {
            // Example: code 0x4D gives index 13, and TAGS[13] holds x 0x4D.
            int i = code - 0x40;
            Assert.assertTrue(((TAGS[i].x - 0x40) == i));
            size = TAGS[i];
        }
        return size;
    }
}
