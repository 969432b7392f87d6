/*
 * Stand-in for the HR base platform's data helper of one entity, over the stand-in store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The stored record with that id, or null. */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }
}
