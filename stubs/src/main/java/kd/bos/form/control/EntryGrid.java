/*
 * Stand-in for the host platform's entry grid: the grid of an entry field, with its hyperlink
 * listeners, the operation-column items hidden per row, the listeners of its packaged cells and the
 * properties set on its columns.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<Integer, Set<String>> hiddenOperateItems = new TreeMap<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user clicks the hyperlink of a field in a row of the grid. */
    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** Hides items of the grid's operation column on one row. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        hiddenOperateItems.computeIfAbsent(row, r -> new LinkedHashSet<>()).addAll(itemKeys);
    }

    /** The operation-column items hidden on a row. */
    public List<String> getHiddenOperateItems(int row) {
        return new ArrayList<>(hiddenOperateItems.getOrDefault(row, new LinkedHashSet<>()));
    }

    @Override
    public String describe() {
        return hiddenOperateItems.isEmpty() ? null : "hidden operations " + hiddenOperateItems;
    }

    private final Map<String, Object> columnProperties = new TreeMap<>();

    /** Sets a property of a column of the grid, such as "vi" (visible). */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    /** A property of a column set by setColumnProperty, or null. */
    public Object getColumnProperty(String fieldKey, String property) {
        return columnProperties.get(fieldKey + "." + property);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /**
     * The grid packages a row's cell of an operation column: its items (the metadata's items.<column>
     * line) go through the packageData listeners, which may hide some; returns them.
     */
    public List<OperationColItem> packageOperationColumn(String columnKey, int row) {
        List<OperationColItem> items = new ArrayList<>();
        ((FormView) view).getMeta().getItems(columnKey).forEach(k -> items.add(new OperationColItem(k)));
        OperationColumn column = new OperationColumn();
        column.setKey(columnKey);
        column.setView(view);
        PackageDataEvent event = new PackageDataEvent(column, view.getModel().getEntryRowEntity(key, row));
        event.setFormatValue(items);
        new ArrayList<>(packageDataListeners).forEach(l -> l.packageData(event));
        return items;
    }

    /** Row clicks are not delivered in the stand-in, so the listener is not kept. */
    public void addRowClickListener(RowClickEventListener listener) {
        // no row click reaches a listener
    }
}
