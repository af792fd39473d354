/*
 * Four values held as shorts; readDatabase fills each with 0..255.
 */
package com.fenlerel.msdict.activation;

public class FourByteId {
    short []bytes = new short[4];
}
