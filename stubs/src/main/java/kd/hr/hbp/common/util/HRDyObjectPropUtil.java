/*
 * Stand-in for the HR base platform's data object property helpers.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The object's id, 0 for none. */
    public static long getId(DynamicObject dataEntity) {
        return dataEntity == null ? 0L : Long.parseLong(dataEntity.getPkValue().toString());
    }

    /** The object's name, "" for none. */
    public static String getName(DynamicObject dataEntity) {
        return dataEntity == null ? "" : dataEntity.getString("name");
    }
}
