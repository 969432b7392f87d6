/*
 * Stand-in for the HR base platform's object helpers: null, an empty text, collection, map or
 * array is empty.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
