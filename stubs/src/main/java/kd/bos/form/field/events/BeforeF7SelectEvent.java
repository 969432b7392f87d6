/*
 * Stand-in for the host platform's event before an F7 list opens: the field, the row, the list's
 * show parameter, which a plugin may filter, give a close callback or replace, and extra filters
 * that are added to the list's own when it opens; cancelling keeps the list shut.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient DynamicProperty property;
    private FormShowParameter formShowParameter;
    private final transient List<QFilter> customQFilters = new ArrayList<>();
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, DynamicProperty property, FormShowParameter formShowParameter, int row) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** Filters added for this opening, live. */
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
