/*
 * Formats bytes as uppercase hex pairs for logging, led by a byte count and optional tag, and
 * wraps near 80 columns with tab-indented continuation lines.
 */
package com.zenvivio.liborbwebiot;

public class HexDump {
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static String dump(String tag, byte[] array) {
        return dump(tag, array, 0, array.length);
    }

    public static String dump(String tag, byte[] array, int offset, int length) {
        StringBuffer result = new StringBuffer();

        result.append(length + "b");

        if (tag != null) {
            result.append(" (" + tag + ")");
        }

        result.append(':');

        int prefixLength = result.toString().length();

        // Round to next 8 bytes
        prefixLength = (prefixLength + 8) & ~7;

        result.append('\t');

        int characters = 80 - prefixLength;

        // Each byte prints as three characters, so 80 − 24 = 56 columns hold 18 bytes per line,
        // and continuation lines get three tabs.
        int bytesPerLine = characters / 3;

        for (int i = 0; i < length; i++) {
            if ((i != 0) && (i % bytesPerLine == 0)) {
                result.append('\n');

                for (int j = 0; j < prefixLength / 8; j++) {
                    result.append('\t');
                }
            }

            // The mask maps negative bytes to 0–255 before splitting into high and low nibbles.
            int b = array[i + offset] & 0xFF;

            result.append(HEX_DIGITS[b >> 4]);
            result.append(HEX_DIGITS[b & 15]);
            result.append(' ');
        }

        result.append('\n');

        return result.toString();
    }
}
