/*
 * Stand-in for the host platform's basedata (F7) field editor. A click opens the F7 list of the
 * referenced entity (its audited, enabled records, where it has a status and an enable field) as
 * a lookup child of the form, after beforeF7Select on each listener: the list shown is the event's
 * show parameter (a listener may replace it), with the event's custom filters added to its own.
 * The rows picked there become the field's value, then afterF7Select fires. A plugin that gave the
 * list its own close callback handles the picked rows itself. A multi-basedata field's list opens
 * with the field's current rows selected.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.FormMeta;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private int row;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    @Override
    public boolean click() {
        if (!super.click()) {
            return false;
        }
        FormView formView = (FormView) view;
        String entry = formView.getMeta().getFieldEntry(key);
        row = entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry);
        DynamicProperty property = view.getModel().getProperty(key);
        ListShowParameter parameter = lookUpParameter(property.getRefEntity(), view);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter, row);
        new ArrayList<>(beforeF7SelectListeners).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            return false;
        }
        FormShowParameter shown = event.getFormShowParameter();
        if (shown instanceof ListShowParameter) {
            ((ListShowParameter) shown).getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
            Object value = view.getModel().getValue(key);
            if (value instanceof DynamicObjectCollection) {
                ((ListShowParameter) shown).setSelectedRows(((DynamicObjectCollection) value).stream()
                        .map(r -> r.getDynamicObject("fbasedataid").getPkValue()).toArray());
            }
        }
        view.showForm(shown);
        formView.getChildren().stream().filter(c -> c.getFormShowParameter() == shown)
                .forEach(c -> c.setF7Field(this));
        return true;
    }

    /** The show parameter of an entity's F7 list opened from a form: its audited, enabled, current-version records. */
    public static ListShowParameter lookUpParameter(String refEntity, IFormView parent) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        parameter.setLookUp(true);
        parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        FormMeta ref = FormMeta.of(refEntity);
        if (ref.getFieldKind("status") != null) {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        }
        if (ref.getFieldKind("enable") != null) {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        }
        if (ref.getFieldKind("boid") != null && ref.getFieldKind("iscurrentversion") != null) {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        }
        return parameter;
    }

    /** The rows picked in the F7 list become the field's value, then afterF7Select fires. */
    public void picked(ListSelectedRowCollection rows) {
        List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        Object value = this instanceof MulBasedataEdit ? ids.toArray() : ids.isEmpty() ? null : ids.get(0);
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            view.getModel().setValue(key, value, row);
        }
        AfterF7SelectEvent event = new AfterF7SelectEvent(this, rows);
        new ArrayList<>(afterF7SelectListeners).forEach(l -> l.afterF7Select(event));
    }
}
