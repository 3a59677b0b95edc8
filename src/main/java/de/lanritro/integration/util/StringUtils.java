package de.lanritro.integration.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null and for strings that are empty after trimming
     */
    public static boolean isEmptyTrim(String string) {
        return string == null || string.trim().isEmpty();
    }

    public static boolean isNotEmptyTrim(String string) {
        return !isEmptyTrim(string);
    }
}
