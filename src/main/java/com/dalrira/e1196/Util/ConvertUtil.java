package com.dalrira.e1196.Util;

import android.content.Context;

/**
 * Conversions between byte arrays and hex strings, and from dp to pixels.
 */
public class ConvertUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Parses a hex string, two digits a byte, upper or lower case. An odd last digit is dropped.
     * @return the bytes, or null for a null string
     */
    public static byte[] hexStringToByteArray(String strHex) {
        if (strHex == null) {
            return null;
        }

        int iLength = strHex.length() / 2;
        byte[] bytes = new byte[iLength];
        for (int i = 0; i < iLength; i++) {
            int iHigh = Character.digit(strHex.charAt(i * 2), 16);
            int iLow = Character.digit(strHex.charAt(i * 2 + 1), 16);
            bytes[i] = (byte) ((iHigh << 4) | iLow);
        }
        return bytes;
    }

    /**
     * Formats bytes as upper-case hex, two digits a byte, with no separator.
     * @return the hex string, or null for a null array
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            builder.append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Converts density-independent pixels to pixels for the context's screen density.
     */
    public static float dp2px(Context context, float dp) {
        float fDensity = context.getResources().getDisplayMetrics().density;
        return dp * fDensity + 0.5f;
    }
}
