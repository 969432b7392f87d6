/*
 * Stand-in for the HR base platform's data object helpers.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** Copies every value but the id from one object to another. */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.getValues().forEach((name, value) -> {
            if (!"id".equals(name)) {
                target.set(name, value);
            }
        });
    }
}
