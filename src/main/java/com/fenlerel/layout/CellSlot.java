package com.fenlerel.layout;

// A slot of TableLayout.cellGrid: the row and the cell index covering it
class CellSlot
{
  int row;
  int cell;

  CellSlot(TableLayout table)
  {
  }
}
