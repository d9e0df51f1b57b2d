/*
 * Decrypts one 64-bit block, given as four 16-bit chars, in place with 16 Blowfish rounds over the
 * S-boxes in BlowfishTables.tables and an 18-entry subkey array. The result is also returned as
 * two ints.
 */
package com.dralatec.traceback.adevents;

public final class BlowfishCipher {
	public static int[] encrypt(char[] cleartext, int[] keys) {
		int[] block = new int[2];
		// Each int packs two chars, the first char in the high half.
		block[0] = (cleartext[0] << Character.SIZE) + cleartext[1];
		block[1] = (cleartext[2] << Character.SIZE) + cleartext[3];
		reverseArray(keys);
		for (int i = 0; i < 16; ++i) {
			int r = block[0] ^ keys[i];
			int[][] s;
			s = BlowfishTables.tables.sBox;
			int e = ((s[0][(r >>> Byte.SIZE*3) & ((1 << Byte.SIZE) - 1)]
				 + s[1][(r >>> Byte.SIZE*2) & ((1 << Byte.SIZE) - 1)])
				 ^ s[2][(r >>> Byte.SIZE*1) & ((1 << Byte.SIZE) - 1)])
				 + s[3][r & ((1 << Byte.SIZE) - 1)];
			block[0] = block[1] ^ e;
			block[1] = r;
		}
		block[0] ^= keys[16];
		block[1] ^= keys[17];
		// The final swap undoes the swap left by the last round.
		int t = block[0];
		block[0] = block[1];
		block[1] = t;
		cleartext[0] = (char) (block[0] >>> Character.SIZE);
		cleartext[1] = (char) block[0];
		cleartext[2] = (char) (block[1] >>> Character.SIZE);
		cleartext[3] = (char) block[1];
		reverseArray(keys);
		return block;
	}

	private static void reverseArray(int[] in) {
		int temp;
		for (int i = 0; i < in.length / 2; ++i) {
			temp = in[i];
			in[i] = in[in.length - i - 1];
			in[in.length - i - 1] = temp;
		}
	}
}
