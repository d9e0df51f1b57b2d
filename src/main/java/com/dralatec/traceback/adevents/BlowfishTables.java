package com.dralatec.traceback.adevents;

/**
 * The S-boxes of the Blowfish decoder that serves this SDK's hidden strings. Those strings are
 * hidden and the tables are not supplied: they are empty.
 */
final class BlowfishTables {
	static final BlowfishTables tables = new BlowfishTables();

	final int[][] sBox = new int[4][0];
}
