/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenlerel.common.util;

public class Placeholder {}
