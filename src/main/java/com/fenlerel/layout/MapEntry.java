/*
 * Singly linked bucket node pairing a string key with its StyleProps.
 */
package com.fenlerel.layout;

class MapEntry
{
    String key;
    StyleProps value;
    MapEntry next;

}
