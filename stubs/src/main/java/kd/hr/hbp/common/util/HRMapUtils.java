/*
 * Stand-in for the HR base platform's map helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

public final class HRMapUtils {

    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
