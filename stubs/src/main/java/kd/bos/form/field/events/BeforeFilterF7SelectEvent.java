/*
 * Stand-in for the host platform's event before the F7 list of a list's filter panel field
 * opens: the field, the F7 list's show parameter with its filters (getQfilters is that live list),
 * extra filters added for this opening, and cancelling keeps the list shut.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final ListShowParameter formShowParameter;
    private final transient List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, ListShowParameter formShowParameter) {
        super(source);
        this.fieldName = fieldName;
        this.formShowParameter = formShowParameter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The F7 list's own filters, live. */
    public List<QFilter> getQfilters() {
        return formShowParameter.getListFilterParameter().getQFilters();
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Filters added for this opening, live; they are added to the list's filters when it opens. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
