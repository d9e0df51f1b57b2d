/*
 * Writes slot (i+3)%4 of both arrays: block gets a product-plus-x remainder mod 0xFFFF, and x gets
 * the quotient, which the call for i+1 reads back.
 */
package com.dralatec.traceback.adevents;

public final class Mixer {
	public static void mix(char[] block, char[] x, int i) {
		char tmp;
		tmp = (char) ((block[i % 4] * 0x7FCE + x[(i + 2) % 4]) % 0xFFFF);
		x[(i + 3) % 4] = (char) ((block[(i + 3) % 4] * 0x7FCE + x[(i + 2) % 4]) / 0xFFFF);
		block[(i + 3) % 4] = tmp;
	}
}
