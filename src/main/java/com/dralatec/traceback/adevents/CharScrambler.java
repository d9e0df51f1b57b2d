package com.dralatec.traceback.adevents;

/**
 * The scrambler step of the decoders that serve this SDK's hidden strings. Those strings are
 * hidden and the scrambler is not supplied: it leaves the chars as they are.
 */
final class CharScrambler {
	static char[] scramble(long seed, char[] chars) {
		return chars;
	}
}
