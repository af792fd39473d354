/*
 * Holds mutable short bit-mask constants 1, 2, 4 and 8, plus a fixed integer APP_ID of 1.
 */
package com.fenlerel.constants;

public class Flags {
    public static short FLAG_1 = 1 << 0;
    public static short FLAG_2 = 1 << 1;
    public static short FLAG_4 = 1 << 2;
    public static short FLAG_8 = 1 << 3;
    public static final int APP_ID = 1;
}
