/*
 * Stand-in for the HR base platform's array helpers.
 */
package kd.hr.hbp.common.util;

public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
