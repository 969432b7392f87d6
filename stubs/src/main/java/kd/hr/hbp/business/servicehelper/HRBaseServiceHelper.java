/*
 * Stand-in for the HR base platform's data helper of one entity, over the stand-in store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** The stored record with that id, or null. */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    /** The first stored record the filters select, or null. */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The records the filters select, in the given order ("field asc|desc, ..."). */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        rows.sort(Store.order(orderBy));
        DynamicObjectCollection result = new DynamicObjectCollection(FormMeta.entityType(entityName), null);
        result.addAll(rows);
        return result;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(FormMeta.entityType(entityName));
    }

    public Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = Store.save(dataEntities[i]);
        }
        return ids;
    }
}
