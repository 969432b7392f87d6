/*
 * Stand-in for the HR base platform's object helpers: null, an empty text, collection, map or
 * array is empty, as for the host platform's ObjectUtils.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
