/*
 * Converts a byte array to an uppercase hexadecimal string, two characters per byte.
 */
package com.ds.apollo.er.crawler.dset;

class StringUtils {
    private final static char[] HEX_CHARS_ARRAY = "0123456789ABCDEF".toCharArray();

    private StringUtils() {
    }

    public static String bytesToHex(byte[] array) {
        char[] hexChars = new char[array.length * 2];
        for (int j = 0; j < array.length; j++) {
            // Masking undoes sign extension: byte -1 becomes 255, written as "FF", instead of a
            // negative index.
            int v = array[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
