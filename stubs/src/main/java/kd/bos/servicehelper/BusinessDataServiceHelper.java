/*
 * Stand-in for the host platform's data loading helper, over the stand-in store.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * This stub ignores selectFields and returns whole records from the store, unlike the
     * platform, which loads only the listed fields.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /**
     * This stub ignores selectFields and reads the store directly, unlike the platform, which
     * loads only the listed fields and can serve them from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Store.query(entityName, filters).forEach(row -> result.put(row.getPkValue(), row));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, null, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }
}
