package com.nd.smartcan.commons.util.language;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return the number in text, or 0 when it is not one.
     */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * @return the number in text, or 0 when it is not one.
     */
    public static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * @return the MD5 of data as lower-case hex.
     */
    public static String getMD5(byte[] data) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return text with each single quote doubled, to stand inside a quoted SQLite literal.
     */
    public static String sqliteEscape(String text) {
        return text.replace("'", "''");
    }
}
