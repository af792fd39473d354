/*
 * Layout glyph for an image that may carry its own payload and size, or fall back to a
 * process-wide shared payload and size. Each instance takes its id from a static counter. A glyph
 * built with a payload is marked consumed, which stops getPayload from falling back to the shared
 * payload; reset clears that state.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.Glyph;

public class ImageGlyph implements Glyph
{
    private static int firstId = 1;
    private static int instanceCount = 0;
    private static Object sharedPayload = null;
    private static int sharedWidth = 0;
    private static int sharedHeight = 0;

    private int id;
    private int width;
    private int height;
    private int index;
    private boolean consumed;
    private Object payload;
    private String label;

    public ImageGlyph(String label)
    {
        this.id = 0;
        this.width = 0;
        this.height = 0;
        this.payload = null;
        this.label = label;

        instanceCount += 1;
        this.id = instanceCount;
    }

    public ImageGlyph(Object payload, int width, int height, int index, String label)
    {
        this.id = 0;
        this.width = 0;
        this.height = 0;
        this.index = 0;
        this.consumed = false;
        this.payload = null;

        this.width = width;
        this.height = height;
        this.index = index;
        this.payload = payload;
        this.label = label;

        if (this.payload != null)
        {
            this.consumed = true;
        }

        instanceCount += 1;
        this.id = instanceCount;
    }

    /**
     * Only the first non-null payload is kept; later calls are ignored while it is set.
     */
    public static void setShared(Object payload, int width, int height)
    {
        if (ImageGlyph.sharedPayload == null)
        {
            ImageGlyph.sharedPayload = payload;
            ImageGlyph.sharedWidth = width;
            ImageGlyph.sharedHeight = height;
        }
    }

    public static Object getSharedPayload()
    {
        return ImageGlyph.sharedPayload;
    }

    @Override
    public int getWidth()
    {
        // The glyph's own width wins when positive. Otherwise the shared width applies once a
        // shared payload exists, and 0 before that. Example: width 0 with a shared 40 by 20 image
        // gives 40.
        return (this.width > 0) ? this.width : ((ImageGlyph.sharedPayload != null) ? ImageGlyph.sharedWidth : 0);
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * Alternates: clears an existing payload, or sets the argument when there is none.
     */
    public void togglePayload(Object payload)
    {
        this.payload = (this.payload != null) ? null : payload;
    }

    void setConsumed(boolean consumed)
    {
        this.consumed = consumed;
    }

    @Override
    public int getHeight()
    {
        return (this.height > 0) ? this.height : (ImageGlyph.sharedPayload != null ? ImageGlyph.sharedHeight
                        : 0);
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public Object getPayload()
    {
        // Returns the glyph's own payload first; otherwise the shared one, unless consumed is set,
        // in which case null.
        return (this.payload != null) ? this.payload : (!this.consumed ? ImageGlyph.sharedPayload : null);
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        // The index is reported only while the glyph has its own payload.
        return (this.payload != null) ? index : 0;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isConsumed()
    {
        return this.consumed;
    }

    void reset()
    {
        this.consumed = false;
        this.index = 0;
        this.payload = null;
    }
}
