package com.fenlerel.msdict.index;

/**
* A pair of characters collected from a table entry.
*/
class KeyChar
{
  /**
   * Filled from tags 4 and 5 under tag 3 and passed to addBracketPair.
   */
  public KeyChar() { this.next = null; }

  /**
  * Next in the list.
  */
  public KeyChar next;

  /**
  * First character of the pair.
  */
  public char first;

  /**
  * Second character of the pair.
  */
  public char second;
}
