/*
 * Reads bytes that run across consecutive blocks of a BlockSource, starting at a given block and
 * offset, and passes each chunk through a ByteSink whose listener is this object. The sink hands
 * decoded bytes to content(), which copies them into the caller's array, and reports a length
 * through getCode(), which getLength() depends on. The block and offset fields carry the read
 * position from one read() call to the next, and seek() moves that position and resets the sink.
 * The element and attribute callbacks fail an assertion if the sink ever calls them.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;
import com.fenlerel.layout.ByteSink;
import com.fenlerel.layout.TagListener;
import com.fenlerel.layout.Point;
import com.fenlerel.msdict.engine.MsDictException;

import java.io.IOException;

public class ChunkedByteSource implements TagListener, MediaReader {
    private BlockSource source;
    private int block;
    private int offset;
    private boolean finished;
    private byte[] target;
    private int targetLength;
    private int filled;
    private ByteSink sink;
    /**
     * Stays -1 until the sink reports a length through getCode(); content() sets it to 0 if bytes
     * arrive before any length.
     */
    int length;

    public ChunkedByteSource(BlockSource source, int block, int offset) {
        sink = new ByteSink();
        length = -1;
        this.source = source;
        sink.setListener(this);
        seek(block, offset);
    }

    @Override
    public int getLength() throws EntryNotFoundException, MsDictException, IOException {
        // A one-byte read is enough to make the sink report the length. The position is saved and
        // restored so this probe does not consume anything.
        if (length < 0) {
            int origBlock = block;
            int origOffset = offset;
            read(new byte[4], 1);
            seek(origBlock, origOffset);
        }
        return length;
    }

    @Override
    public int read(byte[] target, int maxLength) throws EntryNotFoundException, MsDictException, IOException {
        if (finished) {
            return 0;
        }
        // These fields are shared with content(), which appends at filled and must never pass
        // targetLength.
        this.target = target;
        targetLength = maxLength;
        filled = 0;
        byte[] buffer = new byte[1024];
        while (true) {
            // A missing block is loaded at most once per pass. If it is still missing after that,
            // the entry cannot be read.
            if (!source.hasBlock(block)) {
                if (!source.isLoaded()) {
                    source.loadBlock(block);
                }
                if (!source.hasBlock(block)) {
                    throw new EntryNotFoundException();
                }
                // If a block had to be loaded after some bytes were already copied, the call
                // returns those bytes now and the next call continues from this block.
                if (filled > 0) {
                    break;
                }
            }
            Assert.assertTrue(source.getBlockSize(block) >= offset);
            // At the end of a block the position moves to the start of the next block.
            if (source.getBlockSize(block) == offset) {
                block++;
                offset = 0;
            } else {
                int available = source.readBlock(block, offset, buffer);
                if (available < 0) {
                    throw new MsDictException();
                }
                // Caps what the sink gets at the room left in target. For example, with
                // targetLength 4 and filled 3, at most 1 byte is passed on.
                if (targetLength - filled < available) {
                    available = targetLength - filled;
                }
                // Once the sink refuses input, the reader is marked finished and later calls
                // return 0 until seek().
                if (!sink.write(buffer, available)) {
                    finished = true;
                    return filled;
                }
                // The offset advances by the bytes given to the sink, which can differ from the
                // bytes content() copied.
                offset += available;
                if (filled == targetLength) {
                    break;
                }
            }
        }
        return filled;
    }

    @Override
    public void startElement(int width) {
        Assert.assertTrue(false);
    }

    void seek(int block, int offset) {
        this.block = block;
        this.offset = offset;
        finished = false;
        // Resetting the sink drops any partly decoded state from the old position.
        sink.reset();
    }

    @Override
    public void attribute(int width, byte[] data, int offset, int length) {
        Assert.assertTrue(false);
    }

    @Override
    public void content(byte[] text, int offset, int length) {
        Assert.assertTrue(target != null);
        Assert.assertTrue(filled + length <= targetLength);
        if (this.length < 0) {
            this.length = 0;
        }
        System.arraycopy(text, offset, target, filled, length);
        filled += length;
    }

    @Override
    public void close() {
        source = null;
        sink.setListener(null);
        sink = null;
    }

    @Override
    public void endElement(int alignment) {
        Assert.assertTrue(false);
    }

    @Override
    public Point getCode(int length) {
        // A length reported again must match the one already recorded. null is always returned.
        Assert.assertTrue(this.length < 0 || length == this.length);
        this.length = length;
        return null;
    }
}
