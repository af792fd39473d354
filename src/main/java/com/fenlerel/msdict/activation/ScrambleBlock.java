/*
 * Holds four 8-bit words and mixes them in three rounds. Each step XORs one word with a shifted
 * neighbour, adds the other three, and masks the result to 0..255.
 */
package com.fenlerel.msdict.activation;

class ScrambleBlock {
	public int word0;
	public int word1;
	public int word2;
	public int word3;
	
	public ScrambleBlock(short a, short b, short c, short d)
	{
		word0 = a;
		word1 = b;
		word2 = c;
		word3 = d;
	}

	/**
	 * Order matters: each step reads words that earlier steps already changed, so reordering gives
	 * different output.
	 */
	public void mix() {
		word3 ^= word2 >> 2;
		word3 += word2;
		word3 += word0;
		word3 += word1;
		// Example: words 1, 2, 3, 4 give word3 = (4 ^ 0) + 3 + 1 + 2 = 10.
		word3 &= 0xff;
		word2 ^= word1 >> 4;
		word2 += word1;
		word2 += word3;
		word2 += word0;
		word2 &= 0xff;
		// The left shift can set bits above 8; the mask after the additions drops them.
		word1 ^= word0 << 3;
		word1 += word0;
		word1 += word3;
		word1 += word2;
		word1 &= 0xff;
		word0 ^= word2 >> 1;
		word0 += word2;
		word0 += word3;
		word0 += word1;
		word0 &= 0xff;

		word3 ^= word2 >> 3;
		word3 += word2;
		word3 += word0;
		word3 += word1;
		word3 &= 0xff;
		word2 ^= word1 >> 2;
		word2 += word1;
		word2 += word3;
		word2 += word0;
		word2 &= 0xff;
		word1 ^= word0 << 4;
		word1 += word0;
		word1 += word3;
		word1 += word2;
		word1 &= 0xff;
		word0 ^= word2 >> 1;
		word0 += word2;
		word0 += word3;
		word0 += word1;
		word0 &= 0xff;

		word3 ^= word2 >> 2;
		word3 += word2;
		word3 += word0;
		word3 += word1;
		word3 &= 0xff;
		word2 ^= word1 >> 3;
		word2 += word1;
		word2 += word3;
		word2 += word0;
		word2 &= 0xff;
		word1 ^= word0 << 2;
		word1 += word0;
		word1 += word3;
		word1 += word2;
		word1 &= 0xff;
		word0 ^= word2 >> 3;
		word0 += word2;
		word0 += word3;
		word0 += word1;
		word0 &= 0xff;
	}
}
