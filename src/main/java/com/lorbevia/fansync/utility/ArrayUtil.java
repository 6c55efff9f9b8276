/*
 * Joins byte values as signed decimals separated by commas, so {83, 1, -56} becomes "83,1,-56"; an
 * empty array gives an empty string.
 */
package com.lorbevia.fansync.utility;

public class ArrayUtil {
    public static String toString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        int size = bytes.length;

        while (i < size) {
            builder.append(bytes[i]);

            if (i < (size - 1)) {
                builder.append(',');
            }
            i++;
        }
        return builder.toString();
    }
}
