/*
 * Decrypts a block of two 16-bit chars in place with TEA-style rounds on 16-bit words and four
 * 16-bit key words.
 */
package com.dralatec.traceback.adevents;

public final class TeaCipher {
	public static void decrypt(char[] block, char key0, char key1,
			char key2, char key3) {
		final char DELTA = '\u9e37';
		// DELTA times the number of rounds, truncated to 16 bits
		char sum = (char) (DELTA << 4);

		// 8*16>>3 gives 16 rounds, matching sum's start; char compound assignments wrap mod 65536.
		for (int i = 0; i < Byte.SIZE * Character.SIZE >> 3; ++i) {
			block[1] -= ((block[0] << 4) + key2) ^ (block[0] + sum)
					^ ((block[0] >>> 5) + key3);
			block[0] -= ((block[1] << 4) + key0) ^ (block[1] + sum)
					^ ((block[1] >>> 5) + key1);
			sum -= DELTA;
		}
	}
}
