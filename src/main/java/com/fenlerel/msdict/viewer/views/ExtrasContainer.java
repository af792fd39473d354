/*
 * Arranges inflated extra items in a grid of one or two columns. onMeasure picks the column count,
 * caps column width, gives every child in a row the row's tallest height, and spreads leftover
 * width and height as capped spacing before centering the grid. It stores spacing and offsets in
 * fields that onLayout then reads to place each child.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.DrawableIds;
import com.fenlerel.msdict.viewer.LayoutIds;
import com.fenlerel.msdict.viewer.ViewIds;

public class ExtrasContainer extends ViewGroup
{
  int horizontalSpacing = 0;
  int lineSpacing = 0;
  /**
   * Centering offsets written by onMeasure and read by onLayout.
   */
  int verticalOffset;
  int horizontalOffset;

  public ExtrasContainer(Context context)
  {
    super(context);
    init(context, null);
  }

  public ExtrasContainer(Context context, AttributeSet attr)
  {
    super(context, attr);
    init(context, attr);
  }

  /**
   * Two columns only when the screen is at least as wide as it is tall and the width exceeds 400
   * dp; for example, 1000 px at density 2 is 500 dp.
   */
  int computeColumnCount(int width)
  {
    DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
    int columns = 1;
    if (dm.widthPixels >= dm.heightPixels && width / dm.density > 400f)
      columns = 2;
    return columns;
  }

  /**
   * The description view is hidden when the description is null, and items without a separator get
   * the alternate background; the item is appended as the last child.
   */
  public View addExtraItem(String title, String description, Bitmap image, boolean separator)
  {
    View extra = inflate(getContext(), LayoutIds.extras_item, null);
    TextView titleView = (TextView) extra.findViewById(ViewIds.title);
    titleView.setText(title);
    TextView descView = (TextView) extra.findViewById(ViewIds.description);
    if (description != null)
      descView.setText(description);
    else
      descView.setVisibility(GONE);

    ImageView imageView = (ImageView) extra.findViewById(ViewIds.icon);
    imageView.setImageBitmap(image);

    if (!separator)
      extra.setBackgroundResource(DrawableIds.extras_item_2);

    addView(extra);
    return extra;
  }

  void init(Context context, AttributeSet attr)
  {
  }

  public int getLineCount()
  {
    int columns = computeColumnCount(getMeasuredWidth());
    // Rounds up: 5 children in 2 columns make 3 lines.
    return (getChildCount() + columns - 1)/columns;
  }

  /**
   * Children go left to right from the padded, centered origin; after each full row, the next row
   * starts below that row's tallest child plus lineSpacing.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int columns = computeColumnCount(getMeasuredWidth());

    int x = 0;
    int y = 0;
    int maxHeight = 0;
    y += getPaddingTop() + verticalOffset;
    x += getPaddingLeft() + horizontalOffset;
    int colCounter = 0;
    for (int i = 0; i < getChildCount(); i++)
    {
      View child = getChildAt(i);
      if (maxHeight < child.getMeasuredHeight())
        maxHeight = child.getMeasuredHeight();

      child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
      x += child.getMeasuredWidth() + horizontalSpacing;
      colCounter++;
      if (colCounter == columns)
      {
        y += maxHeight + lineSpacing;
        x = getPaddingLeft() + horizontalOffset;
        colCounter = 0;
        maxHeight = 0;
      }
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    Log.d("ExtrasContainer", "onMeasure(( " + MeasureSpec.getSize(widthMeasureSpec) + ", " + MeasureSpec.getMode(widthMeasureSpec) + "), (" //$NON-NLS-1$ //$NON-NLS-2$
        + MeasureSpec.getSize(heightMeasureSpec) + ", " + MeasureSpec.getMode(heightMeasureSpec) + "))"); //$NON-NLS-1$ //$NON-NLS-2$

    // 200 is used only when the width is UNSPECIFIED.
    int requestedWidth = 200;
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
      requestedWidth += getPaddingLeft() + getPaddingRight();

    int width = requestedWidth;
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
      width = MeasureSpec.getSize(widthMeasureSpec);

    int maxHorizontalSpacing = (int)(24f * getContext().getResources().getDisplayMetrics().density + 0.5f);
    int columns = computeColumnCount(width);
    // compute column dimension
    int childWidth = (width - getPaddingLeft() - getPaddingRight()) / columns;
    // Columns are capped at 324 dp, and leftover width becomes column spacing capped at 24 dp.
    // With width 1600, density 2, no padding and 2 columns, 800 is cut to 648, width becomes 1296,
    // spacing 304 is capped to 48, and width ends at 1344.
    int maxColumnWidth = (int)(324f * getContext().getResources().getDisplayMetrics().density);
    if (childWidth > maxColumnWidth) {
    	childWidth = maxColumnWidth;
    	width = getPaddingLeft() + columns * childWidth + getPaddingRight();
    	
    	if (columns > 1) {
    		horizontalSpacing = (MeasureSpec.getSize(widthMeasureSpec) - width) / (columns - 1);
    		if (horizontalSpacing > maxHorizontalSpacing)
    			horizontalSpacing = maxHorizontalSpacing;
    		width += horizontalSpacing * (columns - 1);
    	}
    }
    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
    int maxHeight = 0;
    int totalHeight = getPaddingTop() + getPaddingBottom();
    int colCounter = 0;

    for (int i = 0; i < getChildCount(); i++)
    {
      View child = getChildAt(i);
      child.measure(childWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
      // Equalizes row heights: a taller child remeasures the earlier children of its row to the
      // new height, and a shorter one is remeasured to the current maximum.
      if (maxHeight < child.getMeasuredHeight())
      {
        maxHeight = child.getMeasuredHeight();
        for (int j = 0; j < colCounter; j++)
        {
          View prevChild = getChildAt(i - colCounter + j);
          prevChild.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }
      }
      else if (maxHeight > child.getMeasuredHeight())
        child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));

      colCounter++;
      if (colCounter == columns)
      {
        colCounter = 0;
        totalHeight += maxHeight;
        maxHeight = 0;
      }
    }
    // Adds the last, possibly partial, row.
    totalHeight += maxHeight;

    verticalOffset = 0;

    // With an exact height larger than the content, slack is spread between lines (capped at 24
    // dp) and the rest centers the grid. For height 1000, content 700 and 3 lines at density 2,
    // spacing 150 is capped to 48, content becomes 796, and the offset is 102; this replaces any
    // setLineSpacing value.
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
    {
      int height = MeasureSpec.getSize(heightMeasureSpec);

      if (totalHeight < height)
      {
        int lines = (getChildCount() + columns - 1)/columns;
        if (lines > 1)
        {
          lineSpacing = (MeasureSpec.getSize(heightMeasureSpec) - totalHeight) / (lines - 1);
          if (lineSpacing > maxHorizontalSpacing)
            lineSpacing = maxHorizontalSpacing;
          totalHeight += lineSpacing * (lines - 1);
        }
        verticalOffset = (height - totalHeight)/2;	// center
        totalHeight = height;
      }
    }

    horizontalOffset = 0;

    // Centers horizontally in the given width; in the example above, (1600 - 1344) / 2 = 128.
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
    {
      int size = MeasureSpec.getSize(widthMeasureSpec);
      horizontalOffset = (size - width) / 2;
      width = size;
    }

    setMeasuredDimension(width, totalHeight);
  }

  /**
   * onMeasure may overwrite this value when an exact height leaves slack.
   */
  public void setLineSpacing(int newLineSpacing)
  {
    lineSpacing = newLineSpacing;
    requestLayout();
  }
}
