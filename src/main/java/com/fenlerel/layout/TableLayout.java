package com.fenlerel.layout;

import com.fenlerel.LongHolder;
import com.fenlerel.debug.Assert;

// TableLayout
//  Lays out the rows and cells of a table element. Row and column spans
// are mapped through cellGrid. A table wider than its box may be rescaled.
// Element types: 5 is a row, 6 is a cell; cell attribute 6 is the row span,
// attribute 5 the column span.
public class TableLayout extends LayoutBox {
    CellSlot[] cellGrid; // rowCount * colCount items, null when no cell spans
    // To avoid dangling LayoutBox refs, slots store row and cell indices
    float zoom; // 1f == no scaling
    int rowCount;
    int colCount;

    TableLayout(Node node) {
        super(node);
        zoom = 1.0F; rowCount = 0; colCount = 0;
        // The grid is built once, at construction, from the rows and cells of the element.
        computeGrid();
    }

    // Parses a span attribute: 1 when missing or not made of digits only
    static int parseInt(String text)
    {
        // Digits only: "3" gives 3, while "2a", "-1" or " 2" give 1. Very long digit strings
        // overflow int without notice.
        int number = 1;

        if (null != text)
        {
            int textLength = text.length();
            number = 0;
            for (int scan = 0; scan < textLength; scan++)
            {
                int digit = text.charAt(scan) - '0';
                if ((digit >= 0) && (digit <= 9))
                {
                    number = (number * 10) + digit;
                }
                else
                {
                    number = 1;
                    break;
                }
            }
        }
        return number;
    }

    public static TableLayout create(Node node) {
        return new TableLayout(node);
    }

    @Override
    public LayoutBox hitTest(Typesetter context, int mouseX, int mouseY,
                             /*[out]*/ HitResult result, boolean allowGhost)
    {
        LayoutBox picked = null;

        if (this.zoom == 1.0f)
        {
            picked = super.hitTest(context, mouseX, mouseY, /*[out]*/ result, allowGhost);
        }
        else
        {
            // Children are hit-tested at the outer zoom times the zoom of this table; the outer
            // zoom is restored afterwards.
            float outsideZoom = context.getZoom();
            context.setZoom(outsideZoom * this.zoom);
            picked = super.hitTest(context, mouseX, mouseY, /*[out]*/ result, allowGhost);
            context.setZoom(outsideZoom);
        }
        return picked;
    }

    @Override
    public Point positionAt(Typesetter context, int position)
    {
        Point offset = null;

        if (this.zoom == 1.0f)
        {
            offset = super.positionAt(context, position);
        }
        else
        {
            // As in hitTest: scale by the zoom of this table, then restore the outer zoom.
            float outsideZoom = context.getZoom();
            context.setZoom(outsideZoom * this.zoom);
            offset = super.positionAt(context, position);
            context.setZoom(outsideZoom);
        }
        return offset;
    }

    // computeGrid
    //  Counts rows and grid columns of the table element and builds
    // cellGrid when any cell spans more than one row or column.
    void computeGrid()
    {
        boolean needGrid = false;
        this.rowCount = 0;
        this.colCount = 0;
        for (Node rowNode = getElement().getFirstChild(); rowNode != null; rowNode = rowNode.getNextSibling()) {
            if (rowNode.getType() == 5)
                this.rowCount++;
        }

        // Columns occupied per row, counting cells that span down from rows above.
        int[] rowColCounts = new int[this.rowCount];
        for (int row = 0; row < this.rowCount; row++)
            rowColCounts[row] = 0;

        int row = 0;
        for (Node rowNode = getElement().getFirstChild(); rowNode != null; rowNode = rowNode.getNextSibling()) {
            if (rowNode.getType() == 5) {
                for (Node cellNode = rowNode.getFirstChild(); cellNode != null; cellNode = cellNode.getNextSibling()) {
                    if (cellNode.getType() == 6) {
                        int rowSpan = parseInt(cellNode.getAttribute(6));
                        // Row spans are clamped to the rows left, e.g. rowSpan 5 in row 2 of 3
                        // rows becomes 1.
                        if (row + rowSpan > this.rowCount)
                            rowSpan = this.rowCount - row;
                        // Each lower row that the cell reaches gets one extra occupied column.
                        for (int newRow = 1; newRow < rowSpan; newRow++)
                            rowColCounts[row + newRow]++;
                        int colSpan = parseInt(cellNode.getAttribute(5));
                        rowColCounts[row] += colSpan;
                        if ((colSpan > 1) || (rowSpan > 1))
                            needGrid = true;
                    }
                }   // *for column

                // count columns of this row
                if (this.colCount < rowColCounts[row])
                    this.colCount = rowColCounts[row];
                row++;
            }   // *if row
        }   // *for row

        // Without spans, cellGrid stays null and cellAt uses row and column directly.
        if (!needGrid)
            return;

        // Assign table columns to cells
        this.cellGrid = new CellSlot[rowCount * colCount];
        assignCells();
    }

    // cellAt
    //  Finds a cell at logical row,column.
    //  Returns NULL if no such cell.
    LayoutBox cellAt(int row, int column)
    {
        assert (row >= 0) && (row < this.rowCount);
        assert (row >= 0) && (column < this.colCount);

        // Apply grid mapping, if any
        if (this.cellGrid != null)
        {
            // A slot holds the origin row and the index of the cell among that row's cells;
            // (rowCount, colCount) marks an uncovered slot.
            CellSlot slot = this.cellGrid[row * this.colCount + column];
            if (slot.cell >= this.colCount)
                return null;
            if (slot.row >= this.rowCount)
                return null;
            row = slot.row;
            column = slot.cell;
        }

        // Find the row element
        Node rowNode = getElement().getFirstChild();
        while (rowNode != null) {
            if (rowNode.getType() != 5) {
                rowNode = rowNode.getNextSibling();
                continue;
            }
            if (row == 0)
                break;
            row--;
            rowNode = rowNode.getNextSibling();
        }
        if (rowNode == null)
            return null;

        // Find the matching cell of that row among the child boxes
        for (LayoutBox cell = this.getFirstChild(); cell != null; cell = cell.getNextSibling()) {
            // Relies on the child boxes of the table following the order of the cell elements
            // within each row.
            Node node = cell.getElement();
            if ((node == null) || (node.getParent() != rowNode) || (node.getType() != 6))
                continue;
            if (column == 0)
                return cell;
            column--;
        }   // *for all columns
        return null;
    }

    // sameCellAbove
    //  Reports whether the column cell is the same block
    // as another above.
    boolean sameCellAbove(int row, int column)
    {
        boolean sameCell = false;

        // Slots compare equal when they share an origin; two uncovered slots also compare equal.
        // Without a grid nothing spans, so the answer is false.
        if ((this.cellGrid != null) && (row != 0))
        {
            CellSlot slot = this.cellGrid[row * colCount + column];
            CellSlot slotAbove = this.cellGrid[(row - 1) * colCount + column];
            if ((slot.cell == slotAbove.cell) && (slot.row == slotAbove.row))
                sameCell = true;
        }
        return sameCell;
    }

    // sameCellLeft
    //  Reports whether the column cell is the same block
    // as another one to its left.
    boolean sameCellLeft(int row, int column)
    {
        boolean sameCell = false;

        // As in sameCellAbove, applied to the slot on the left.
        if ((this.cellGrid != null) && (column != 0))
        {
            CellSlot slot = this.cellGrid[row * colCount + column];
            CellSlot slotLeft = this.cellGrid[row * colCount + column - 1];
            if ((slot.cell == slotLeft.cell) && (slot.row == slotLeft.row))
                sameCell = true;
        }
        return sameCell;
    }

    // rowHeight
    //  Returns the tallest of all cells in a row
    // or zero if no cells in the row.
    int rowHeight(int row)
    {
        int height = 0;
        for (int col = 0; col < this.colCount; col++)
        {
            // A row-spanning cell counts only in its first row, so its height does not inflate the
            // rows below.
            if (this.sameCellAbove(row, col))
                continue;
            LayoutBox cell = this.cellAt(row, col);
            if (cell != null)
            {
                if (cell.getHeight() > height)
                    height = cell.getHeight();
            }
        }   // *for column
        return height;
    }

    // computeColumnWidths
    //  Examines each cell in a column, asks for min/max widths
    // and returns the largest values in [out] params.
    void computeColumnWidths(int iCol, Typesetter context, LongHolder/*[out]*/ min,
                             LongHolder/*[out]*/ max)
    {
        // min and max serve as scratch for measureWidths; they hold the widest values of the
        // column only after the loop.
        long pixelsMin = 0;
        long pixelsMax = 0;

        // A column-spanning cell is measured only in its first column.
        for (int row= 0; row < rowCount; row++) {
            // Skip row-/col-spanned column cells
            if (sameCellLeft(row, iCol))
                continue;

            LayoutBox col = cellAt(row, iCol);
            if (col == null)
                continue;

            // Measure the content
            col.measureWidths(context, min, max);
            if (pixelsMin < min.value)
                pixelsMin = min.value;
            if (pixelsMax < max.value)
                pixelsMax = max.value;
        }   // *for row

        min.value = pixelsMin;
        max.value = pixelsMax;
    }

    @Override
    public void paint(Rectangle clip, Typesetter context)
    {
        if (this.zoom == 1.0f)
            super.paint(clip, context);
        else
        {
            float outsideZoom = context.getZoom();
            float scaling = this.zoom * outsideZoom;
            context.setZoom(scaling);
            super.paint(clip, context);
            context.setZoom(outsideZoom);
        }
    }

    @Override
    public boolean layout(Typesetter context)
    {
        // Drop any prior rescaling; a new scale is computed by layoutAll if needed
        this.zoom = 1.0f;
        return this.layoutAll(context, context.canRescaleTables());
    }

    // layoutRows
    //  Lays out the cells of one column at clipLeft with the given width.
    // A cell continuing from the column to its left is widened by it.
    boolean layoutRows(Typesetter context, int column, int clipLeft, int clipWidth)
    {
        for (int row = 0; row < this.rowCount; row++)
        {
            LayoutBox cell = cellAt(row, column);
            // A row-spanning cell is laid out only in its first row.
            if (cell == null || sameCellAbove(row, column))
                continue;
            // Widths accumulate over the columns a cell spans. The first column positions the
            // cell, and each further column adds its own width, e.g. 100 then 80 gives 180.
            int cellWidth = clipWidth;
            if (sameCellLeft(row, column))
                cellWidth += cell.getWidth();
            else
                cell.setPosition(clipLeft, 0);
            // Height 0 here; layoutColumn sets the row height later.
            cell.setSize(cellWidth, 0);
            if (!cell.layout(context))
                return false;
        }   // *for row

        return true;
    }

    // layoutAll
    //  Lays out the child boxes that are not cells, then the cells column by
    // column, then row by row. If canRescale is set and the columns are wider
    // than the box, the zoom is reduced and the layout is done once more.
    boolean layoutAll(Typesetter context, boolean canRescale)
    {
        prepare(context);

        int clipTop = getContentTop();
        int clipLeft = getContentLeft();
        int clipWidth = getContentWidth();
        int clipHeight = 0;
        extent = getElement().getLength();

        int widest = clipWidth;
        for (LayoutBox child = this.getFirstChild(); child != null; child = child.getNextSibling())
        {
            Node node = child.getElement();
            if (node == null || node.getType() == 6)
                continue;
            assert false;
            child.setPosition(clipLeft, clipTop + clipHeight);
            child.setSize(clipWidth, 0);
            if (!child.layout(context))
                return false;
            clipHeight += child.getHeight();
            if (widest < child.getWidth())
                widest = child.getWidth();
            extent += child.getExtent();
        }   // *for node

        // With several columns, a single column may take at most two thirds of the width
        int xWeakColLimit = (colCount > 1)
                ? clipWidth * 2 / 3
                : clipWidth;

        int grossWidth = 0;
        LongHolder min = new LongHolder();
        LongHolder max = new LongHolder();
        for (int col = 0; col < this.colCount; col++)
        {
            // Examine all column cells
            computeColumnWidths(col, context, min, max);

            // Column width: min is capped to the limit, then max is clamped between min and the
            // limit, so the width never exceeds the limit. E.g. with limit 400, min 100 and max
            // 500 give 400; min 100 and max 250 give 250.
            if (min.value > xWeakColLimit)
                min.value = xWeakColLimit;
            // Column width: the widest natural width, capped by the limit,
            // but never below the widest minimum width
            int xStrongColLimit = xWeakColLimit;
            if (max.value < xStrongColLimit)
                xStrongColLimit = (int) max.value;
            if (xStrongColLimit < min.value)
                xStrongColLimit = (int) min.value;

            if (!layoutRows(context, col, clipLeft + grossWidth, xStrongColLimit))
                return false;

            grossWidth += xStrongColLimit;  // in pixels
        }   // *for column

        // Every column is capped, but the sum can still exceed the box, e.g. 3 columns of 400 in a
        // width of 600.
        if (canRescale && (grossWidth > clipWidth))
        {
            float zoom = context.getZoom();
            // The box width is divided by the gross width plus (colCount + 1) * 6; e.g. 600 /
            // (1200 + 4 * 6) is about 0.49.
            this.zoom = ((float)clipWidth) / (grossWidth + (this.colCount + 1)
                    * 2 * 3);
            // The nested pass runs at the combined zoom and may not rescale again, so at most one
            // extra layout is made. The outer zoom is restored after it.
            context.setZoom(this.zoom * zoom);
            setWidth((int)(this.zoom * clipWidth));
            boolean laidOut = layoutAll(context, false);   // won't attempt further rescaling
            context.setZoom(zoom);
            return laidOut;
        }

        for (int row = 0; row < this.rowCount; row++)
        {
            // Row height = tallest cell of the row
            int rowHeight = rowHeight(row);

            // Rows are laid out only after all column widths are known, since row heights come
            // from laid-out cells.
            if (!layoutColumn(context, row, clipTop + clipHeight, rowHeight))
                return false;
            clipHeight += rowHeight;
        }   // *for row

        setWidth(grossWidth);
        setHeight(clipHeight);
        return true;
    }

    // layoutColumn
    //  Lays out the cells of one row at clipTop with the row's height.
    // A cell continuing from the row above is extended by it.
    boolean layoutColumn(Typesetter context, int row, int clipTop, int clipHeight)
    {
        for (int col = 0; col < this.colCount; col++)
        {
            LayoutBox cell = cellAt(row, col);
            // The first uncovered slot ends this row; later columns are not laid out here.
            if (cell == null)
                return true;
            if (this.sameCellLeft(row, col))
                continue;

            int cellWidth = cell.getWidth();
            int cellHeight = clipHeight;
            boolean continued = this.sameCellAbove(row, col);
            // A row-spanning cell keeps its position from its first row and grows by the height of
            // each further row.
            if (continued)
                cellHeight += cell.getHeight(); // extend the cell down
            else
                cell.setPosition(cell.left, clipTop);
            if (!cell.layout(context))
                return false;
            // extent counts a spanning cell once.
            if (!continued)
                extent += cell.getExtent();
            cell.setSize(cellWidth, cellHeight);
        }   // *for column
        return true;
    }

    // assignCells
    //  Fills cellGrid: each slot gets the row and the cell index of the cell
    // covering it. Slots left at (rowCount, colCount) are not covered.
    void assignCells()
    {
        for (int row = 0; row < this.rowCount; row++)
        {
            for (int col = 0; col < this.colCount; col++)
            {
                CellSlot slot = new CellSlot(this);
                this.cellGrid[this.colCount * row + col] = slot;
                // Every slot starts uncovered; (rowCount, colCount) lies outside any real row or
                // cell index.
                slot.row = this.rowCount;
                slot.cell = this.colCount;
            }
        }

        int row = 0;
        for (Node rowNode = getElement().getFirstChild(); rowNode != null; rowNode = rowNode.getNextSibling())
        {
            if (rowNode.getType() == 5)
            {
                Assert.assertTrue(row < this.rowCount);
                int col = 0;
                int cellIndex = 0;
                for (Node cellNode = rowNode.getFirstChild(); cellNode != null; cellNode = cellNode.getNextSibling())
                {
                    if (cellNode.getType() == 6)
                    {
                        Assert.assertTrue(cellIndex < this.colCount);
                        // skip slots already covered by cells spanning from rows above
                        while (this.cellGrid[this.colCount * row + col].cell < this.colCount)
                        {
                            col++;
                            assert col < this.colCount;
                        }
                        int rowSpan = parseInt(cellNode.getAttribute(6));
                        if (row + rowSpan > this.rowCount)
                            rowSpan = this.rowCount - row;
                        int colSpan = parseInt(cellNode.getAttribute(5));
                        // E.g. a first row with A (column span 2) and B gives slots (0,0), (0,0),
                        // (0,1).
                        for (int spanCol = 0; spanCol < colSpan; spanCol++)
                        {
                            Assert.assertTrue(this.cellGrid[this.colCount * row + col + spanCol].cell == this.colCount);
                            for (int spanRow = 0; spanRow < rowSpan; spanRow++)
                            {
                                int index = this.colCount * (row + spanRow) + col + spanCol;
                                if (index < this.cellGrid.length)
                                {
                                    this.cellGrid[index].cell = cellIndex;
                                    this.cellGrid[index].row = row;
                                }
                            }
                        }
                        // col moves past the spanned columns; cellIndex counts cell elements, not
                        // grid columns.
                        col += colSpan;
                        cellIndex++;
                    }
                }
                row++;
            }
        }
    }
}
