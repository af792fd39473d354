package com.fenlerel.msdict.index;

/**
 * This implements a node in a list.
 */
class Node
{
  /**
   * Byte patterns of this node.
   */
  public ByteNode bytes;

  /**
   * Numeric entries of this node.
   */
  public Slot longs;

  /**
   * Character pairs of this node.
   */
  public KeyChar key;

  /**
   * Next node in the sibling list.
   */
  public Node next;

  /**
   * Create an empty node.
   */
  public Node()
  {
      // Holds one list of each entry type; every list starts empty.
      this.bytes = null;
      this.longs = null;
      this.key = null;
      this.next = null;
  }
}
