/*
 * Package-private pair of an integer offset and a Point, with no behavior.
 */
package com.fenlerel.layout;

class LineEntry
{
  int    offset;
  Point  line;
}
