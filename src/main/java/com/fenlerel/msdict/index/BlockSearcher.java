/*
 * Looks up entries in a sorted index stored as blocks. A BlockInfo array gives each block's
 * number, entry count and a key, so a global entry index maps to a block and a position inside it.
 * readEntryRange loads one block at a time through the BlockSource into a reusable buffer and
 * decodes an entry's content range from the block's table, and splitEntry then divides that
 * content into a key part and a value part. binarySearch and scanMatches use the Collator to find
 * the first entry matching a key or prefix and to count the run of matches. configure must follow
 * setReader, since setReader clears the block table. All helpers read from the shared buffer, so a
 * range they return stays valid only until the next block load.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;

import com.fenlerel.LongHolder;
import com.fenlerel.msdict.engine.MsDictException;

import java.io.IOException;

class BlockSearcher {
    /**
     * Holds the bytes of the block numbered bufferBlock, of which bufferLength bytes are valid; it
     * is allocated once, at 65535 bytes, on first load.
     */
    private byte[] buffer;
    private int bufferLength;
    private int bufferBlock;
    private BlockSource reader;
    private Collator comparator;
    private BlockInfo[] entries;

    /**
     * Sums every block's count, giving the number of entries in the whole index; scanMatches uses
     * it as the upper bound of its forward walk.
     */
    protected static int totalCount(BlockInfo[] entries) {
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            count += entries[i].count;
        }
        return count;
    }

    /**
     * Subtracts each block's count until the remaining index falls inside one block, stores that
     * in-block index in ord and returns the block number. With counts 4 and 5 and number 6, the
     * first block leaves 2, and 2 < 5, so ord is 2 and the second block's number is returned. An
     * index at or past the total leaves -1 and trips the assertion.
     */
    protected static int locateEntry(BlockInfo[] entries, int number, LongHolder ord) {
        int result = -1;
        int i = 0;
        while (i < entries.length) {
            if (number < entries[i].count) {
                if (ord != null) {
                    ord.value = number;
                }
                result = entries[i].block;
                break;
            } else {
                number -= entries[i].count;
                i++;
            }
        }
        Assert.assertTrue(i < entries.length);
        return result;
    }

    // An entry starting with a zero byte carries a length-prefixed first part followed by the rest;
    // otherwise both parts cover the whole entry.
    protected static void splitEntry(byte[] buffer, int offset, int length, LongHolder posKey, LongHolder lenKey, LongHolder posValue, LongHolder lenValue) {
        int startKey = offset, keyLength = length, startValue = offset, valueLength = length;
        // With bytes 0,3,a,b,c,x,y and length 7, the key starts at offset+2 with length 3 and the
        // value starts at offset+5 with length 2; a one-byte entry or one not starting with zero
        // is returned whole for both parts.
        if (length > 1 && buffer[offset] == 0) {
            startKey = offset + 2;
            int lenPrefix = buffer[offset + 1] & 0xff;
            keyLength = lenPrefix;
            startValue = offset + 2 + lenPrefix;
            Assert.assertTrue(length >= lenPrefix + 2);
            valueLength = length - 2 - lenPrefix;
        }
        if (posKey != null) posKey.value = startKey;
        if (lenKey != null) lenKey.value = keyLength;
        if (posValue != null) posValue.value = startValue;
        if (lenValue != null) lenValue.value = valueLength;
    }

    /**
     * Returns the value part of global entry n, decoded with the named charset; splitEntry
     * overwrites the holders with the value's range inside the freshly loaded buffer.
     */
    public String readString(int n, String encoding) throws EntryNotFoundException, MsDictException, IOException {
        LongHolder outRangeOffset = new LongHolder();
        LongHolder outRangeLength = new LongHolder();
        readEntryRange(n, null, null, outRangeOffset, outRangeLength);
        splitEntry(buffer, (int) outRangeOffset.value, (int) outRangeLength.value, null, null, outRangeOffset, outRangeLength);
        return new String(buffer, (int) outRangeOffset.value, (int) outRangeLength.value, encoding);
    }

    /**
     * Asks the reader to load the block only when it lacks that block and reports itself not
     * loaded; if the block is still unavailable afterwards, the entry counts as absent.
     */
    protected void ensureBlock(int block) throws EntryNotFoundException {
        if (!reader.hasBlock(block)) {
            if (!reader.isLoaded())
                reader.loadBlock(block);
            if (!reader.hasBlock(block))
                throw new EntryNotFoundException();
        }
    }

    // Block layout: 16-bit entry count, then 6 bytes per entry (three 16-bit values), then the contents.
    protected void readEntryRange(int block, int number, LongHolder outBlock, LongHolder outOffset, LongHolder posContent, LongHolder lenContent) throws EntryNotFoundException, MsDictException, IOException {
        // Reads from the reader only when a different block is requested, so consecutive lookups
        // in one block reuse the buffer.
        if (block != bufferBlock) {
            ensureBlock(block);
            if (buffer == null)
                buffer = new byte[65535];
            bufferLength = reader.readBlock(block, 0, buffer);
            bufferBlock = block;
        }

        if (bufferLength < 2)
            throw new MsDictException();
        // The header is a big-endian 16-bit entry count, and an index at or past it is treated as
        // a format error.
        int totalEntries = (buffer[0] & 0xff) << 8 | (buffer[1] & 0xff);
        if (totalEntries <= number)
            throw new MsDictException();

        // Each table record takes 6 bytes after the 2-byte count, so entry 1 of 3 starts at byte
        // 8.
        int posEntry = 2 + number * 6;
        Assert.assertTrue(posEntry < bufferLength);
        int entryBlock = buffer[posEntry++] & 0xff;
        entryBlock = (entryBlock << 8) | (buffer[posEntry++] & 0xff);
        if (outBlock != null) outBlock.value = entryBlock;
        int entryOffset = buffer[posEntry++] & 0xff;
        entryOffset = (entryOffset << 8) | (buffer[posEntry++] & 0xff);
        if (outOffset != null) outOffset.value = entryOffset;
        int startContent = buffer[posEntry++] & 0xff;
        startContent = (startContent << 8) | (buffer[posEntry++] & 0xff);
        // Content offsets are relative to the end of the table, so 2 + totalEntries*6 is added;
        // with 3 entries that adds 20.
        startContent += 2 + totalEntries * 6;
        Assert.assertTrue(startContent <= bufferLength);
        if (posContent != null) posContent.value = startContent;
        int endContent;
        // The last entry runs to the end of the block; any other entry ends where the next
        // record's content offset points, read after skipping that record's first two 16-bit
        // fields.
        if (number + 1 == totalEntries) {
            endContent = bufferLength;
        }
        else {
            posEntry += 4;
            endContent = buffer[posEntry++] & 0xff;
            endContent = (endContent << 8) | (buffer[posEntry++] & 0xff);
            endContent += 2 + totalEntries * 6;
        }
        if (lenContent != null) lenContent.value = endContent - startContent;
    }

    /**
     * Global-index form: locateEntry turns n into a block and an in-block index, and the block
     * form then decodes that entry.
     */
    protected void readEntryRange(int n, LongHolder outBlock, LongHolder outOffset, LongHolder posContent, LongHolder lenContent) throws EntryNotFoundException, MsDictException, IOException {
        LongHolder localNumber = new LongHolder();
        int block = locateEntry(entries, n, localNumber);
        Assert.assertTrue(block >= 0);
        readEntryRange(block, (int) localNumber.value, outBlock, outOffset, posContent, lenContent);
    }

    /**
     * Clears the block table, so configure must be called again. It also sets the cached block
     * number to 65535, so a later read of any other block reloads the buffer instead of reusing
     * data from the previous reader.
     */
    void setReader(BlockSource reader) {
        this.reader = reader;
        this.entries = null;
        this.bufferBlock = 65535;
    }

    void configure(Collator comparator, BlockInfo[] entries) {
        this.comparator = comparator;
        this.entries = entries;
    }

    /**
     * Finds the first matching entry with binarySearch, then steps forward across block
     * boundaries, comparing each entry's key part, until one fails to match or the index ends.
     * outCount receives the length of that run and outMatched keeps the first index; with no
     * match, outCount is 0.
     */
    protected void scanMatches(byte[] pattern, boolean isPrefix, LongHolder outMatched, LongHolder outCount) throws EntryNotFoundException, MsDictException, IOException {
        boolean found = binarySearch(pattern, isPrefix, outMatched);
        if (found) {
            int n = totalCount(entries);
            LongHolder position = new LongHolder(), length = new LongHolder();
            int i = (int) outMatched.value;
            for (; i < n; i++) {
                int block = locateEntry(entries, i, position);
                Assert.assertTrue(block >= 0);
                // position is reused: it carries the in-block index in and then receives the
                // content offset.
                readEntryRange(block, (int) position.value, null, null, position, length);
                splitEntry(buffer, (int) position.value, (int) length.value, position, length, null, null);
                if (comparator.compareRange(pattern, 0, pattern.length, buffer, (int) position.value, (int) length.value, isPrefix) != 0)
                    break;
            }
            outCount.value = i - outMatched.value;
        } else
            outCount.value = 0;
    }

    /**
     * Works in two stages. A linear scan picks the first block whose stored key compares greater
     * than or equal to the search key, adding the counts of earlier blocks to outMatched; a binary
     * search inside that block then looks for a matching key. If no block qualifies, false is
     * returned with outMatched equal to the total count.
     */
    protected boolean binarySearch(byte[] key, boolean isPrefix, LongHolder outMatched) throws EntryNotFoundException, MsDictException, IOException {
        boolean found = false;
        outMatched.value = 0;
        int block = -1;
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            int comparison = comparator.compare(key, entries[i].key, isPrefix);
            if (comparison <= 0) {
                block = entries[i].block;
                count = entries[i].count;
                ensureBlock(block);
                break;
            }
            else
                outMatched.value += entries[i].count;
        }

        if (block != -1) {
            int comparison = 0, mid = 0;
            LongHolder posKey = new LongHolder(), lenKey = new LongHolder();
            Assert.assertTrue(count > 0);
            // Bisection keeps the candidate in [min, max]: a key sorting after mid discards mid
            // and everything below it, otherwise mid stays a candidate. With 5 entries and the
            // match at 3, mid 2 compares greater, min becomes 3, and mid 3 matches.
            int min = 0, max = count - 1;
            while (true) {
                mid = (min + max) / 2;
                readEntryRange(block, mid, null, null, posKey, lenKey);
                LongHolder keyOffset = new LongHolder();
                splitEntry(buffer, (int) posKey.value, (int) lenKey.value, keyOffset, lenKey, null, null);
                comparison = comparator.compareRange(key, 0, key.length, buffer, (int) keyOffset.value, (int) lenKey.value, isPrefix);
                if (comparison == 0) {
                    found = true;
                    break;
                }
                else if (min == max) {
                    Assert.assertTrue(mid == min);
                    break;
                }
                if (comparison > 0) {
                    min = mid + 1;
                    Assert.assertTrue(max >= min);
                }
                else {
                    max = mid;
                }
            }

            // mid is where the search stopped: the match on success, or the position where the
            // range closed on a miss.
            outMatched.value += mid;

            if (comparison == 0) {
                // step back to the first matching entry
                while (mid != 0) {
                    mid--;
                    readEntryRange(block, mid, null, null, posKey, lenKey);
                    LongHolder keyOffset = new LongHolder();
                    splitEntry(buffer, (int) posKey.value, (int) lenKey.value, keyOffset, lenKey, null, null);
                    if (comparator.compareRange(key, 0, key.length, buffer, (int) keyOffset.value, (int) lenKey.value, isPrefix) != 0)
                        break;
                    // Each earlier matching entry moves the reported first match back by one.
                    outMatched.value--;
                }
            }

            // A prefix miss reruns the search with exact comparison, which resets and recomputes
            // outMatched, while the returned flag still reflects the prefix comparison.
            if (!found && isPrefix) {
                binarySearch(key, false, outMatched);
            }

            found = (comparison == 0);
        }
        return found;
    }

    /**
     * Returns the key part of global entry n, decoded with the named charset; it is the
     * counterpart of readString, which returns the value part.
     */
    public String readEntryText(int n, String encoding) throws EntryNotFoundException, MsDictException, IOException {
        LongHolder outKeyOffset = new LongHolder();
        LongHolder outKeyLength = new LongHolder();
        readEntryRange(n, null, null, outKeyOffset, outKeyLength);
        splitEntry(buffer, (int) outKeyOffset.value, (int) outKeyLength.value, outKeyOffset, outKeyLength, null, null);
        return new String(buffer, (int) outKeyOffset.value, (int) outKeyLength.value, encoding);
    }
}
