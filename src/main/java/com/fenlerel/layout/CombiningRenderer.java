/*
 * Paints one text run: a background from the nearest ancestor style with a color, then the text,
 * then up to three horizontal marks chosen by extra-flag bits 1, 2 and 4, then the highlight range
 * start..start+length clipped to the run. Every method reads the current run and its document
 * position from the RunCursor, so setLine must be called before paintRun.
 */
package com.fenlerel.layout;

import com.fenlerel.text.layout.RunCursor;
import com.fenlerel.text.layout.RunPainter;

class CombiningRenderer implements RunPainter
{
  /**
   * Highlight start, compared with line.getConsumed(), which the code treats as the position of
   * the run's first character; a length of zero turns the highlight off.
   */
  int start;
  int length;
  Typesetter typesetter;
  /**
   * The background search stops below this ancestor and never uses it; null lets the search reach
   * the root.
   */
  Node end;

  RunCursor line;

  public CombiningRenderer(int start, int length, Typesetter typesetter, Node end)
  {
    super();

    this.start = start;
    this.length = length;
    this.typesetter = typesetter;
    this.end = end;
  }

  /**
   * A zero-width rectangle paints nothing; otherwise only the colored style nearest the run is
   * used.
   */
  void paintBackground(int left, int top, int right, int bottom)
  {
    if (left != right)
    {
      for (Node node = line.getRun(); node != null && node != end; node = node.getParent())
      {
        StyleProps style = node.getStyle();

        if (style == null)
          continue;

        if ((style.flags & StyleProps.STYLE_FLAGS_COLOR_FIELD) != 0)
        {
          typesetter.setLineColor(style.colorValue);
          typesetter.setFillColor(style.colorValue);
          typesetter.fillRect(left, top, right, bottom);
          break;
        }
      }
    }
  }

  public void setLine(RunCursor line)
  {
    this.line = line;
  }

  @Override
  public void paintRun(StyleProps style, Rectangle bounds, int base, char[] txt, int offset, int length, boolean forward)
  {
    paintBackground(bounds.left, bounds.top, bounds.right, bounds.bottom);

    int x = bounds.left;
    int y = bounds.top + base;

    typesetter.setTextColor(style.spacingAfter); typesetter.drawText(txt, offset, length, x, y);

    // hasMark sets the line color before returning true, and each drawLine below relies on that
    // color.
    if (hasMark(1))
    {
      y = bounds.top + base + markSpacing(1);

      typesetter.drawLine(bounds.left, y, bounds.right, y);
    }

    if (hasMark(2))
    {
      y = bounds.top + base + markSpacing(2);

      typesetter.drawLine(bounds.left, y, bounds.right, y);
    }

    if (hasMark(4))
    {
      y = bounds.top + base + markSpacing(4);

      typesetter.drawLine(bounds.left, y, bounds.right, y);
    }

    // highlight the marked range

    if (this.length == 0)
      return;

    // Here length is the run's character count parameter, not this.length. Example: start 10,
    // this.length 8, consumed 12 and run length 4 give end 16 and start 12, so four characters
    // from offset 0 are highlighted.
    int start = this.start;
    int end = this.start + this.length;

    if (end > line.getConsumed() + length)
    {
      end = line.getConsumed() + length;
    }

    if (start < line.getConsumed())
      start = line.getConsumed();

    if (start >= end || start < line.getConsumed() || start >= line.getConsumed() + length)
      return;

    int selectedLength = end - start;

    int selectedOffset = start - line.getConsumed();

    int left = bounds.left;
    int top = bounds.top;

    int selectedWidth = 0;

    if (txt != null && selectedLength > 0)
    {
      selectedWidth = typesetter.measureText(txt, offset + selectedOffset, selectedLength);

      // The prefix width is the first selectedOffset+1 characters minus the last one: widths 5, 6,
      // 7 with selectedOffset 2 give 18 - 7 = 11. Reverse runs place the selection that far in
      // from the right edge instead.
      if (forward)
      {
        left += typesetter.measureText(txt, offset, selectedOffset + 1) - typesetter.charWidth(txt[offset + selectedOffset]);
      }
      else
      {
        left = bounds.right - selectedWidth - typesetter.measureText(txt, offset, selectedOffset + 1) + typesetter.charWidth(txt[offset + selectedOffset]);
      }
    }

    long selectedTextColor = typesetter.getSelectedTextColor(style.spacingAfter, style.colorValue);
    long selectionColor = typesetter.getSelectionColor(style.spacingAfter, style.colorValue);

    int flags = typesetter.getSelectionStyle();

    // Selection style bit 4 fills, bit 2 outlines or, when filling, picks the edge color, and bit
    // 1 redraws the selected text in the selected color.
    if ((flags & 4) != 0)
    {
      typesetter.setFillColor(selectionColor);

      if ((flags & 2) != 0)
      {
        typesetter.setLineColor(selectionColor);
      }
      else
      {
        typesetter.setLineColor(style.colorValue);
      }

      typesetter.fillRect(left, top, left + selectedWidth, bounds.getHeight() + top);
    }
    else if ((flags & 2) != 0)
    {
      typesetter.setLineColor(selectionColor);

      typesetter.drawLine(left - 1, top, left + selectedWidth + 1, top);
      typesetter.drawLine(left - 1, top + bounds.getHeight(), left + selectedWidth + 1, top + bounds.getHeight());

      // Side edges appear only where the highlight begins or ends inside this run.
      if (line.getConsumed() <= this.start)
        typesetter.drawLine(left - 1, top, left - 1, top + bounds.getHeight() + 1);

      if (line.getConsumed() + length >= this.start + this.length)
        typesetter.drawLine(left + selectedWidth, top, left + selectedWidth, top + bounds.getHeight() + 1);
    }

    if ((flags & 1) != 0 && txt != null)
    {
      typesetter.setTextColor(selectedTextColor);

      typesetter.drawText(txt, offset + selectedOffset, selectedLength, left, top + base);
    }
  }

  /**
   * Checks every ancestor up to the root, ignoring end; the first match resolves that node's
   * spacingAfter into a fresh StyleProps and sets it as the line color.
   */
  boolean hasMark(int mark)
  {
    for (Node node = line.getRun(); node != null; node = node.getParent())
    {
      StyleProps style = node.getStyle();

      if (style == null)
        continue;

      if ((style.flags & StyleProps.STYLE_FLAGS_EXTRAFLAGS_FIELD) != 0 && (style.extraBits & mark) != 0)
      {
        style = new StyleProps();

        node.applyStyleTo(style, StyleProps.STYLE_FLAGS_SPACEAFTER_FIELD);

        typesetter.setLineColor(style.spacingAfter);

        return true;
      }
    }

    return false;
  }

  /**
   * Depth 3 and height 12 give 2 for mark 1, -9 for mark 2 and -9 / 3 = -3 for mark 4; any other
   * mark gives 0.
   */
  int markSpacing(int mark)
  {
    int offset = 0;

    switch(mark)
    {
      case 1:
        offset = typesetter.getDepth() < 2 ? 1 : 2;
        break;

      case 2:
        offset = typesetter.getDepth() - typesetter.getHeight();
        break;

      case 4:
        offset = (typesetter.getDepth() - typesetter.getHeight()) / 3;
        break;
    }

    return offset;
  }
}
