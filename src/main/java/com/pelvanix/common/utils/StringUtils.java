package com.pelvanix.common.utils;

/**
 * String helpers of the programs.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** @return the text with line breaks replaced by spaces, so that it stays on one log line */
    public static String removeNewLines(String text) {
        return text == null ? null : text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    }

    /** @return true when the text is an int in decimal, with an optional sign */
    public static boolean isInteger(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** @return the decimal int of the text, leading and trailing blanks ignored */
    public static int toInteger(String text) {
        return Integer.parseInt(text.trim());
    }

    /** @return "" for null, else the text */
    public static String emptyForNull(String text) {
        return text == null ? "" : text;
    }

    /** @return true when the text is enclosed in double quotes (at least two characters) */
    public static boolean isQuoted(String text) {
        return text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"");
    }

    /** @return the text without its last length characters ("" when it is not longer) */
    public static String stripSuffix(String text, int length) {
        if (text == null) {
            return null;
        }
        return text.length() <= length ? "" : text.substring(0, text.length() - length);
    }
}
