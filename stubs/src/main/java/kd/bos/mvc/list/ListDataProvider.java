/*
 * Stand-in for the host platform's list data provider: one page of the records of the list's
 * entity that its filters select, in the list's order ("field asc|desc, ..."). The rows share the
 * page's own entity type, so a property registered on it reaches every row.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.query(entityId, filters.toArray(new QFilter[0]));
        rows.sort(Store.order(orderBy));
        DynamicObjectCollection page = new DynamicObjectCollection(FormMeta.entityType(entityId), null);
        for (DynamicObject row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            page.addNew().getValues().putAll(row.getValues());
        }
        return page;
    }
}
