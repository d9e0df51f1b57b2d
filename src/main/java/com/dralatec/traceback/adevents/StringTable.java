package com.dralatec.traceback.adevents;

final public class StringTable {

    private static long xorKey;
    private static char[] cipherData;

    // Rebuilds a string from cipherData: each char is XORed with its index times xorKey and with the seed.
    private static String decode(final char seed, final int length, final int offset) {
        final char[] chars = new char[length];
        int i = 0;

        while (i < length) {
            final char c = cipherData[offset + i];
            final char k = (char) (i * xorKey);
            chars[i++] = (char) (c ^ k ^ seed);
        }
        return new String(chars);
    }

    private static void initKeys() {
        xorKey = 2989532808636545560L;
        cipherData = new char[]{
            
        };
    }

    static {
        initKeys();
    }

    public static String text01 = decode('\0', 47, 0).intern();

    public static String text02 = decode('\0', 48, 47).intern();

    public static String text03 = decode('\ub6c2', 48, 95).intern();

    public static String text04 = decode('\0', 48, 143).intern();

    public static String text05 = decode('\0', 48, 191).intern();

    public static String text06 = decode('\u1bd0', 50, 239).intern();

    public static String text07 = decode('\0', 58, 289).intern();

    public static String text08 = decode('\0', 54, 347).intern();

    public static String text09 = decode('\u7548', 59, 401).intern();

    public static String text10 = decode('\uc5d3', 52, 460).intern();

    public static String text11 = decode('\ue3ba', 51, 512).intern();

    public static String text12 = decode('\0', 48, 563).intern();

    public static String text13 = decode('\0', 48, 611).intern();

    public static String text14 = decode('\0', 49, 659).intern();

    public static String text15 = decode('\0', 52, 708).intern();

    public static String text16 = decode('\u4753', 8, 760).intern();

    public static String text17 = decode('\u3e2e', 10, 768).intern();

    public static String text18 = decode('\ub706', 8, 778).intern();

    public static String text19 = decode('\u47a6', 11, 786).intern();

    public static String text20 = decode('\u6acf', 2, 797).intern();

    public static String text21 = decode('\0', 3, 799).intern();

    public static String text22 = decode('\u3ac7', 13, 802).intern();

    public static String text23 = decode('\u069e', 13, 815).intern();

    public static String text24 = decode('\u3875', 9, 828).intern();

    public static String text25 = decode('\0', 8, 837).intern();

    public static String text26 = decode('\ua850', 7, 845).intern();

    public static String text27 = decode('\0', 8, 852).intern();

    public static String text28 = decode('\u56da', 6, 860).intern();

    public static String text29 = decode('\u3f71', 6, 866).intern();

    public static String text30 = decode('\uab68', 14, 872).intern();

    public static String text31 = decode('\0', 14, 886).intern();

    public static String text32 = decode('\0', 11, 900).intern();

    public static String text33 = decode('\0', 2, 911).intern();

    public static String text34 = decode('\0', 6, 913).intern();

    public static String text35 = decode('\0', 6, 919).intern();

    public static String text36 = decode('\ube87', 5, 925).intern();

    public static String text37 = decode('\ue635', 5, 930).intern();

    public static String text38 = decode('\0', 5, 935).intern();

    public static String text39 = decode('\0', 5, 940).intern();

    public static String text40 = decode('\0', 23, 945).intern();

    public static String text41 = decode('\ub460', 17, 968).intern();

    public static String text42 = decode('\u1152', 23, 985).intern();

    public static String text43 = decode('\0', 14, 1008).intern();

    public static String text44 = decode('\u824a', 15, 1022).intern();

    public static String text45 = decode('\u53d6', 14, 1037).intern();

    public static String text46 = decode('\u7d19', 16, 1064).intern();

    public static String text47 = decode('\0', 14, 1080).intern();

    public static String text48 = decode('\u85e0', 16, 1094).intern();

    public static String text49 = decode('\u9127', 16, 1110).intern();

    public static String text50 = decode('\u7f4b', 18, 1162).intern();

    public static String text51 = decode('\ue8c8', 18, 1180).intern();

    public static String text52 = decode('\0', 20, 1198).intern();

    public static String text53 = decode('\0', 22, 1218).intern();

    public static String text54 = decode('\ubb79', 20, 1240).intern();

    public static String text55 = decode('\u48ba', 19, 1260).intern();
}
