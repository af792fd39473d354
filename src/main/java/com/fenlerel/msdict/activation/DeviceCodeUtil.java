/*
 * Turns device and key data into numbers. formatCode prints a four-byte id as digits, and
 * computeChecksum hashes a device id into a 12-bit code. decodeFields unscrambles four bytes with
 * ScrambleBlock and splits the result into fields.
 */
package com.fenlerel.msdict.activation;

import com.fenlerel.IntRef;

public class DeviceCodeUtil {
	public static short FLAG_ONE = 1;
	public static short FLAG_TWO = 2;
	public static short FLAG_FOUR = 4;
	public static short FLAG_EIGHT = 8;
	public static String formatCode(FourByteId codeObj)
	{
		long code = 0;
		for (int i = 0; i < 4; ++i)
			code = (code << 8) | codeObj.bytes[i];
		StringBuilder sb = new StringBuilder(11);
		// Emits the lowest decimal digit first, so the digits come out reversed; a code of 1 gives
		// "10000-00000".
		for (int i = 10; i >= 0; --i)
		{
			if (i == 5)
				sb.append('-');
			else
			{
				sb.append((char)('0' + (int)(code % 10)));
				code /= 10;
			}
		}
		return sb.toString();	
	}
	public static short computeChecksum(String deviceId)
	{
        long checksum = 0;
        if (deviceId != null)
        {
	        for (int i = 0; i < deviceId.length(); ++i)
	        {
	            checksum += deviceId.charAt(i);
	            checksum &= 0xFFFFFFFFL;
	            checksum += (checksum << 10) & 0xFFFFFFFFL;
	            checksum &= 0xFFFFFFFFL;
	            checksum ^= checksum >> 6;
	        }
	
	        checksum += (checksum << 3) & 0xFFFFFFFFL;
	        checksum &= 0xFFFFFFFFL;
	        checksum ^= checksum >> 11;
	        checksum += (checksum << 15) & 0xFFFFFFFFL;
	        checksum &= 0xFFFFFFFFL;
	
	        // Keeps 12 bits, so results range from 0 to 4095 and are never negative; null input
	        // returns 0.
	        checksum &= 0x0FFF;
        }
        return (short)checksum;
	}
	public static boolean decodeFields(FourByteId rawData, IntRef serial,
        IntRef signature, IntRef codeFirst, IntRef codeSecond, IntRef product)
	{
		short a, b, c, d;
		a = rawData.bytes[0];
		b = rawData.bytes[1];
		c = rawData.bytes[2];
		d = rawData.bytes[3];
		ScrambleBlock block = new ScrambleBlock(a, b, c, d);
		block.mix();
		a = (short) block.word0;
		b = (short) block.word1;
		c = (short) block.word2;
		d = (short) block.word3;
		
		serial.value = a;
		// With word1 = 0xB5, signature is 3 and codeFirst is 5; with word2 = 0x3C and word3 =
		// 0x12, codeSecond is 3 and product is 0xC12.
		signature.value = (b >> 4) & 7;
		codeFirst.value = b & 0xF;
		codeSecond.value = c >> 4;
		product.value = ((c & 0xF) << 8) | d;
		
		return true;
	}
}
