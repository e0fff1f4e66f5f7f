/*
 * String helpers that return null and empty input unchanged and otherwise uppercase the string,
 * trim both ends, or strip only trailing whitespace.
 */
package app.utils;

public class StringUtils {
    public static String toUpper(String str) {
        if (str == null || str.equals("")) return str;
        return str.toUpperCase();
    }

    public static String trimmed(String str) {
        if (str == null || str.equals("")) return str;
        return str.trim();
    }

    public static String trimTrailing(String str) {
        if (str == null || str.equals("")) return str;
        return str.replaceFirst("\\s+$","");
    }
}
