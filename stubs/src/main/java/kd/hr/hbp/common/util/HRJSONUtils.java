/*
 * Stand-in for the HR base platform's helpers for values of custom parameters.
 */
package kd.hr.hbp.common.util;

public final class HRJSONUtils {

    private HRJSONUtils() {
    }

    /** A custom parameter (number or text) as a Long; null or empty text gives null. */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
