/*
 * Stand-in for the HR base platform's string helpers.
 */
package kd.hr.hbp.common.util;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** True for a value whose text is not empty. */
    public static boolean isNotEmpty(Object value) {
        return value != null && !value.toString().isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** True when both are null or their texts are equal. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
