/*
 * Stand-in for the host platform's delete helper, over the stand-in store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
