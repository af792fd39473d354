package com.fenlerel.msdict.index;

/**
* A byte pattern together with its replacement.
*/
class ByteNode
{
  /**
   * Nodes chain through next. ByteReader tries them in list order, and the first match wins.
   */
  public ByteNode() {
      first = null;
      second = null;
      next = null;
    }

  /**
   * This is the key.
   */
  public byte[] first;

  /**
   * This is the value.
   */
  public byte[] second;

  /**
   * Next node in the list.
   */
  public ByteNode next;
}
