/*
 * Stand-in for the host platform's string helpers.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** The items' texts joined by the separator; a null item reads as "". */
    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return text.toString();
    }

    /** Whether the text contains the part, ignoring case; false when either is null. */
    public static boolean containsIgnoreCase(String text, String part) {
        return text != null && part != null && text.toLowerCase().contains(part.toLowerCase());
    }
}
