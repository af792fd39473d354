/*
 * Sits between layout code and a Graphics backend. fillRect, drawLine, drawText and drawGlyph
 * shift coordinates by the context's viewport position minus its scroll offset. When the backend
 * cannot draw combining marks, measureText and drawText split the text at U+0300 to U+036F, give
 * those marks no width, and stamp a DotPattern for each one over the preceding character.
 * startDrawing and endDrawing bracket a page through the drawing flag, and the other methods
 * forward to the backend or to the TextEditor context.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

public class Typesetter
{
  /**
   * Bitmaps for the supported combining marks; drawAccent picks one per code point, and an accent
   * helper supplies its offset.
   */
  public static final DotPattern GRAVE      = new DotPattern(2, 2, new short[] {(short) 0x80, (short) 0x40});
  public static final DotPattern ACUTE      = new DotPattern(2, 2, new short[] {(short) 0x40, (short) 0x80});

  public static final DotPattern TILDE      = new DotPattern(6, 2, new short[] {(short) 0x64, (short) 0x98});
  public static final DotPattern MACRON     = new DotPattern(6, 1, new short[] {(short) 0xFC});
  public static final DotPattern BREVE      = new DotPattern(6, 3, new short[] {(short) 0x48, (short) 0x48, (short) 0x30});
  public static final DotPattern DOT_ABOVE  = new DotPattern(1, 1, new short[] {(short) 0x80});
  public static final DotPattern DIAERESIS  = new DotPattern(4, 1, new short[] {(short) 0x90});
  public static final DotPattern RING_ABOVE = new DotPattern(6, 3, new short[] {(short) 0x30, (short) 0x48, (short) 0x30});
  public static final DotPattern CARON      = new DotPattern(5, 3, new short[] {(short) 0x88, (short) 0x50, (short) 0x20});

  public static final DotPattern DOT_BELOW  = new DotPattern(1, 1, new short[] {(short) 0x80});
  public static final DotPattern CEDILLA    = new DotPattern(6, 4, new short[] {(short) 0x20, (short) 0x70, (short) 0x08, (short) 0x70});
  public static final DotPattern OGONEK     = new DotPattern(6, 4, new short[] {(short) 0x20, (short) 0x40, (short) 0x48, (short) 0x30});

  public static final DotPattern STROKE     = new DotPattern(6, 1, new short[] {(short) 0xFC});

  float zoom = 1f;
  /**
   * True between a startDrawing that returned true and the matching endDrawing.
   */
  boolean drawing;
  FontProvider fontProvider;
  Graphics graphics;
  TextEditor context;

  public Typesetter(Graphics graphics, TextEditor context, FontProvider fontProvider)
  {
    this.graphics = graphics;
    this.context = context;

    drawing = false;

    this.fontProvider = fontProvider;
  }

  /**
   * Treats zoom as tenths and rounds: scaleRound(7, 13) = (91 + 5) / 10 = 9. Large products
   * overflow int.
   */
  public static int scaleRound(int value, int zoom)
  {
    return ((value * zoom) + 5) / 10;
  }

  public void setFontProvider(FontProvider fontProvider)
  {
    this.fontProvider = fontProvider;
  }

  /**
   * Scans to the end of the whole buffer, not to a range end, and returns buf.length when no mark
   * is found; callers compare the result with offset + length to ignore marks past their range.
   */
  static int indexOfMark(char[] buf, int offset)
  {
    int length = buf.length;

    int i = offset; for (; i < length; ++i)
    {
      char ch = buf[i];

      if (ch >= 0x300 && ch <= 0x36f) // combining diacritics
        return i;
    }

    return length;
  }

  public int getSelectionStyle()
  {
    return graphics.getSelectionStyle();
  }

  public int charWidth(char ch)
  {
    return graphics.charWidth(ch);
  }

  public int measureText(char[] buf, int offset, int length)
  {
    int width = 0;

    if (graphics.drawsCombiningMarks())
    {
      width = graphics.measureText(buf, offset, length);
    }
    else
    {
      // Example: "e", U+0301, "x" at offset 0 with length 3 finds the mark at index 1, measures
      // [0,1), skips the mark, then measures [2,3), so the mark adds no width.
      int mark = indexOfMark(buf, offset);

      int offset1 = offset;

      while (mark < offset + length)
      {
        width += graphics.measureText(buf, offset1, mark - offset1);

        offset1 = mark + 1;

        mark = indexOfMark(buf, offset1);
      }

      int len1 = offset + length - offset1;

      width += graphics.measureText(buf, offset1, len1);
    }

    return width;
  }

  public long getSelectedTextColor(long color, long background)
  {
    return graphics.getSelectedTextColor(color, background);
  }

  public Glyph getGlyph(String resid)
  {
    if (fontProvider != null)
      return fontProvider.findGlyph(resid);

    return null;
  }

  /**
   * Each accent helper writes the pattern's offset from the drawing point into offset and returns
   * the pattern; drawAccent adds that offset to its point.
   */
  DotPattern accentGrave(int cap, Point offset)
  {
    offset.x = -1;
    offset.y = -cap;

    return Typesetter.GRAVE;
  }

  /**
   * Keeps the zoom for getZoom and also passes it to the backend.
   */
  void setZoom(float zoom)
  {
    this.zoom = zoom;

    graphics.setZoom(zoom);
  }

  /**
   * cap is height minus depth: height 12 and depth 3 give 9, so a grave mark gets offset (-1, -9).
   * Unlisted code points hit a failed assertion and draw nothing.
   */
  void drawAccent(int x, int y, char ch)
  {
    int cap = graphics.getHeight() - graphics.getDepth();

    Point offset = new Point();

    DotPattern pattern = null;

    switch(ch)
    {
      case 0x300:
        pattern = accentGrave(cap, offset);
        break;

      case 0x301:
        pattern = accentAcute(cap, offset);
        break;

      case 0x303:
        pattern = accentTilde(cap, offset);
        break;

      case 0x304:
        pattern = accentMacron(cap, offset);
        break;

      case 0x306:
        pattern = accentBreve(cap, offset);
        break;

      case 0x307:
        pattern = accentDot(cap, offset);
        break;

      case 0x308:
        pattern = accentDiaeresis(cap, offset);
        break;

      case 0x30a:
        pattern = accentRing(cap, offset);
        break;

      case 0x30c:
        pattern = accentCaron(cap, offset);
        break;

      case 0x323:
        pattern = accentDotBelow(cap, offset);
        break;

      case 0x327:
        pattern = accentCedilla(cap, offset);
        break;

      case 0x328:
        pattern = accentOgonek(cap, offset);
        break;

      case 0x335:
        pattern = accentStroke(cap, offset);
        break;

      default:
        Assert.assertTrue(false);
        return;
    }

    drawDotPattern(offset.x + x, offset.y + y, pattern);
  }

  /**
   * Example: viewport x 20 and scroll offset 100 turn x1 = 150 into 70.
   */
  public void fillRect(int x1, int y1, int x2, int y2)
  {
    int offsetX = context.getViewportX() - context.getOffsetX();
    int offsetY = context.getViewportY() - context.getOffsetY();

    graphics.fillRect(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
  }

  public void drawGlyph(int x, int y, Glyph glyph, float zoom)
  {
    // A null glyph draws nothing; getGlyph returns null when no provider is set.
    if (glyph == null)
      return;

    int offsetX = context.getViewportX() - context.getOffsetX();
    int offsetY = context.getViewportY() - context.getOffsetY();

    graphics.drawGlyph(offsetX + x, offsetY + y, glyph, zoom);
  }

  /**
   * Each row is read from bit 0x80 toward bit 0x01, one pixel per column, so at most eight columns
   * can be set. Points go straight to the backend, so callers must pass already shifted
   * coordinates, as drawText does.
   */
  void drawDotPattern(int x, int y, DotPattern pattern)
  {
     for (int i = 0; i < pattern.rows; ++i)
     {
       short mask = (short)0x80;

       int x1 = x;

       for (int j = 0; j < pattern.columns; ++j)
       {
         if ((pattern.bits[i] & mask) != 0)
           graphics.drawPoint(x1, y);

         ++x1;

         mask >>= 1;
       }

       ++y;
     }
  }

  public void setLineColor(long color)
  {
    graphics.setLineColor(color);
  }

  public void drawText(char[] buf, int offset, int length, int x, int y)
  {
    if (buf == null)
      return;

    int offsetX = context.getViewportX() - context.getOffsetX();
    int offsetY = context.getViewportY() - context.getOffsetY();

    if (graphics.drawsCombiningMarks())
    {
      graphics.drawText(buf, offset, length, x + offsetX, y + offsetY);
    }
    else
    {
      int mark = indexOfMark(buf, offset);

      int offset1 = offset;

      while (mark < offset + length)
      {
        graphics.drawText(buf, offset1, mark - offset1, x + offsetX, y + offsetY);

        // offsetX also accumulates segment widths, so each segment starts where the previous one
        // ended and marks take no space.
        offsetX += graphics.measureText(buf, offset1, mark - offset1);

        int width = 0;

        // The mark is centered on the preceding character: a width of 7 gives (7 + 1) / 2 = 4
        // pixels back from that character's right edge. A mark with no character before it in the
        // segment fails the assertion and falls back to a third of the height.
        if (mark != offset1)
          width = graphics.charWidth(buf[mark - 1]);
        else
        {
          Assert.assertTrue(false);

          width = graphics.getHeight() / 3;
        }

        width = (width + 1) / 2;

        drawAccent(x + offsetX - width, y + offsetY, buf[mark]);

        offset1 = mark + 1;

        mark = indexOfMark(buf, offset1);
      }

      int len1 = offset + length - offset1;

      graphics.drawText(buf, offset1, len1, x + offsetX, y + offsetY);
    }
  }

  public long getSelectionColor(long color, long background)
  {
    return graphics.getSelectionColor(color, background);
  }

  DotPattern accentAcute(int cap, Point offset)
  {
    offset.x = 0;
    offset.y = -cap;

    return Typesetter.ACUTE;
  }

  public StyleProps getDefaultStyle()
  {
    return context.getDefaultStyle();
  }

  public void drawLine(int x1, int y1, int x2, int y2)
  {
    int offsetX = context.getViewportX() - context.getOffsetX();
    int offsetY = context.getViewportY() - context.getOffsetY();

    graphics.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
  }

  public void setTextColor(long color)
  {
    graphics.setTextColor(color);
  }

  public int getHeight()
  {
    return graphics.getHeight();
  }

  DotPattern accentTilde(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = -cap;

    return TILDE;
  }

  public void setFont(int face, int size, int style, int variant)
  {
    graphics.setFont(face, size, style, variant);
  }

  public void setFillColor(long color)
  {
    graphics.setFillColor(color);
  }

  public int getDepth()
  {
    return graphics.getDepth();
  }

  DotPattern accentMacron(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = -cap;

    return MACRON;
  }

  DotPattern accentBreve(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = -cap;

    return BREVE;
  }

  /**
   * Returns true only when it opened a page; endDrawing asserts that a page is open, so it pairs
   * with a true result.
   */
  public boolean startDrawing()
  {
    if (!drawing)
    {
      graphics.beginPage();
      drawing = true;

      return true;
    }

    return false;
  }

  DotPattern accentDot(int cap, Point offset)
  {
    offset.x = 0;
    offset.y = -cap;

    return DOT_ABOVE;
  }

  public void endDrawing()
  {
    Assert.assertTrue(drawing);

    graphics.endPage();
    drawing = false;
  }

  DotPattern accentDiaeresis(int cap, Point offset)
  {
    offset.x = -2;
    offset.y = -cap;

    return DIAERESIS;
  }

  public boolean canRescaleImages()
  {
    return graphics.canRescaleImages();
  }

  int getSelectionStart()
  {
    return context.selectionStart();
  }

  DotPattern accentRing(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = -cap;

    return RING_ABOVE;
  }

  /**
   * Exclusive end: start 4 and length 3 give 7.
   */
  int getSelectionEnd()
  {
    return context.selectionStart() + context.selectionLength();
  }

  DotPattern accentCaron(int cap, Point offset)
  {
    offset.x = -2;
    offset.y = -cap;

    return CARON;
  }

  /**
   * Marks below the text use fixed y offsets instead of cap: 2 here, and 0 for cedilla and ogonek.
   */
  DotPattern accentDotBelow(int cap, Point offset)
  {
    offset.x = 0;
    offset.y = 2;

    return DOT_BELOW;
  }

  boolean hasSelection()
  {
    return context.selectionLength() != 0;
  }

  DotPattern accentCedilla(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = 0;

    return CEDILLA;
  }

  boolean canRescaleTables()
  {
    return graphics.canRescaleTables();
  }

  float getZoom()
  {
    return zoom;
  }

  DotPattern accentOgonek(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = 0;

    return OGONEK;
  }

  /**
   * Half the cap height with integer division: cap 9 gives -4.
   */
  DotPattern accentStroke(int cap, Point offset)
  {
    offset.x = -3;
    offset.y = -(cap / 2);

    return STROKE;
  }
}
