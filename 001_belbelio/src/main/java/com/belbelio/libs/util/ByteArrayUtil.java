package com.belbelio.libs.util;

public class ByteArrayUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            result[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(result);
    }

    /**
     * Accepts upper and lower case digits.
     *
     * @throws IllegalArgumentException if the string has an odd length or a non-hex character
     */
    public static byte[] hexStringToByteArray(String hex) throws IllegalArgumentException {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd length of hex string: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex string: " + hex);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

}
