/*
 * Stand-in for the host platform's save helper, over the stand-in store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = Store.save(dataEntities[i]);
        }
        return ids;
    }
}
