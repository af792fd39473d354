package com.fenlerel.msdict.index;

/**
* A character with a value and a count, collected from a table entry.
*/
class Slot
{
  /**
   * Filled from tags 10, 11 and 12 under tag 9 and passed to addWeight.
   */
  public Slot() { this.next = null; }

  /**
   * This is the key.
   */
  public char ch;

  /**
   * This is the value.
   */
  public long value;

  /**
   * This is the number of values.
   */
  public int count;

  /**
   * Next node in the list.
   */
  public Slot next;
}
