/*
 * Stand-in for the host platform's list view over a bill form's records: its filter panel (the
 * metadata's filters line, whose default values select rows), its filters (from setFilter and
 * the show parameter), its columns (the metadata's columns line, changed by
 * beforeCreateListColumns), the rows its data provider gives, each cell as packageData formats it,
 * the selected and focused rows (a selection raises listRowClick), hyperlink clicks (the bills it
 * opens get the user's organisation, bos_user.org, as use organisation), the F7 lists
 * of its filter panel fields, and operations run on the selected rows (or the ids the operation
 * names): one that works on rows asks for a selection before any plugin sees it, and the rows it
 * skips are no longer selected. Opened as a lookup (F7), picking rows returns them to the parent
 * form.
 */
package kd.bos.mvc.list;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final Map<String, Map<String, Object>> cells = new HashMap<>();
    private final Map<String, QFilter> pickedFilters = new HashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(FormMeta.of(parameter.getBillFormId()), parameter, parent);
    }

    @Override
    public String getBillFormId() {
        return meta.getFormId();
    }

    /** Builds the filter panel, the filters and the columns, then loads the rows, through the plugins' list events. */
    public void bind() {
        List<FilterColumn> filterColumns = meta.getFilters().stream().map(FilterColumn::new).collect(Collectors.toList());
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, filterColumns);
        forEachListPlugin(p -> p.filterContainerInit(filterArgs));
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        filterEvent.getQFilters().addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        forEachListPlugin(p -> p.setFilter(filterEvent));
        filters = new ArrayList<>(filterEvent.getQFilters());
        filterColumns.forEach(this::addColumnFilter);
        columns.clear();
        meta.getColumns().forEach(c -> columns.add(new ListColumn(c)));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        forEachListPlugin(p -> p.beforeCreateListColumns(columnsArgs));
        refresh();
    }

    /** A filter column's non-empty default values select rows; on a basedata's name or number they are its ids. */
    private void addColumnFilter(FilterColumn column) {
        List<Object> values = column.getDefaultValues().stream().filter(v -> v != null && !"".equals(v.toString()))
                .collect(Collectors.toList());
        if (values.isEmpty()) {
            return;
        }
        String field = column.getFieldName();
        int dot = field.lastIndexOf('.');
        if (field.endsWith(".name") || field.endsWith(".number")) {
            field = field.substring(0, dot) + ".id";
        }
        filters.add(new QFilter(field, "in", values));
    }

    @Override
    public void refresh() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        forEachListPlugin(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setEntityId(meta.getEntity());
        provider.setQFilters(filters);
        provider.setOrderBy(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getOrderBy());
        rows = provider.getData(0, 1000);
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                String key = column.getListFieldKey();
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(key), row);
                event.setFormatValue(row.get(key));
                forEachListPlugin(p -> p.packageData(event));
                shown.put(key, event.getFormatValue());
            }
            cells.put(String.valueOf(row.getPkValue()), shown);
        }
    }

    /** What the cell of a row's column shows: its value as packageData left it; null for a row or column not shown. */
    public Object getFormattedValue(Object pkId, String fieldKey) {
        Map<String, Object> shown = cells.get(String.valueOf(pkId));
        return shown == null ? null : shown.get(fieldKey);
    }

    /**
     * A user opens the F7 list of a filter panel field (such as "cerstand.name") to pick values: the
     * F7 list of the field's entity, with the audited, enabled and (for versioned data) current
     * records, after filterContainerBeforeF7Select on the list plugins. Picking rows there makes
     * this list show only the rows referring to them. Returns the F7 list, or null when it is not
     * opened.
     */
    public ListView filterF7(String fieldName) {
        String field = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        DynamicProperty property = FormMeta.entityType(meta.getEntity()).getProperty(field);
        if (property == null || property.getRefEntity() == null) {
            Host.say(this, "no F7 list for " + fieldName);
            return null;
        }
        ListShowParameter parameter = BasedataEdit.lookUpParameter(property.getRefEntity(), this);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, parameter);
        forEachListPlugin(p -> p.filterContainerBeforeF7Select(event));
        if (event.isCancel()) {
            return null;
        }
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        showForm(parameter);
        Optional<FormView> f7 = getChildren().stream().filter(c -> c.getFormShowParameter() == parameter).findFirst();
        f7.ifPresent(c -> c.setPickHandler(picked -> filterByPicked(field, picked)));
        return (ListView) f7.orElse(null);
    }

    /** The rows picked in a filter panel field's F7 list select this list's rows, replacing an earlier pick on it. */
    private void filterByPicked(String field, ListSelectedRowCollection picked) {
        List<QFilter> listFilters = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters();
        listFilters.remove(pickedFilters.get(field));
        QFilter filter = new QFilter(field + ".id", "in", Arrays.asList(picked.getPrimaryKeyValues()));
        pickedFilters.put(field, filter);
        listFilters.add(filter);
        bind();
    }

    private void forEachListPlugin(java.util.function.Consumer<IListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    /**
     * A user selects rows of the list by their ids (an id the list does not show is not selected,
     * unless the list opened with it selected), then listRowClick fires.
     */
    public void select(Object... pkIds) {
        selectedRows.clear();
        List<Object> preselected = Arrays.stream(((ListShowParameter) getFormShowParameter()).getSelectedRows())
                .map(String::valueOf).collect(Collectors.toList());
        for (Object pkId : pkIds) {
            Optional<Object> row = rows.stream().filter(r -> r.getPkValue().toString().equals(pkId.toString()))
                    .map(r -> (Object) r.getPkValue()).findFirst();
            if (!row.isPresent() && preselected.contains(pkId.toString())) {
                row = Optional.of(pkId);
            }
            if (row.isPresent()) {
                focusRowPkId = row.get();
                selectedRows.add(new ListSelectedRow(focusRowPkId));
            } else {
                Host.say(this, "not in the list: " + pkId);
            }
        }
        ListRowClickEvent event = new ListRowClickEvent(this);
        forEachListPlugin(p -> p.listRowClick(event));
    }

    /** A user picks rows in this lookup list: they go back to the parent form and the list closes. */
    public void pick(Object... pkIds) {
        select(pkIds);
        returnDataToParent(selectedRows);
        close();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** A user clicks a hyperlink cell of a row; unless a plugin cancels, the row's record opens. */
    public void hyperLinkClick(String fieldName, Object pkId) {
        select(pkId);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, 0,
                new ListSelectedRow(pkId)));
        forEachListPlugin(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pkId);
            bill.setStatus(OperationStatus.EDIT);
            openBill(bill);
        }
    }

    /** A bill opened from the list gets the list's use organisation (the user's org), as useorgId. */
    private void openBill(BillShowParameter bill) {
        DynamicObject user = Store.load("bos_user", RequestContext.get().getCurrUserId());
        if (user != null && user.get("org") != null) {
            bill.setCustomParam("useorgId", String.valueOf(user.getDynamicObject("org").getPkValue()));
        }
        showForm(bill);
    }

    /**
     * An operation that works on rows (a declared type other than new, refresh and donothing, or one
     * with a valid rule) is stopped with a tip before any plugin sees it when no row is selected and
     * the option names none (primaryId).
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = String.valueOf(meta.getOperationType(operateKey));
        if (selectedRows.isEmpty() && !option.containsVariable("primaryId") && (meta.getValidation(operateKey) != null
                || !Arrays.asList("null", "new", "refresh", "donothing").contains(type))) {
            showTipNotification("请选择要执行的数据。");
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        return super.invokeOperation(operateKey, option);
    }

    /**
     * List operations run on the selected rows, or on the ids the option carries as primaryId (a
     * Base64 collection); rows the operation skips are no longer selected; new opens an empty bill,
     * copy the first selected row as a copy (iscopy); donothing without a rule does no work.
     */
    @Override
    protected OperationResult runOperation(String operateKey, String type, OperateOption option) {
        if ("new".equals(type) || "copy".equals(type)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            if ("copy".equals(type)) {
                bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
                bill.setCustomParam("iscopy", true);
            }
            openBill(bill);
            return new OperationResult();
        }
        if (type.isEmpty() || "refresh".equals(type)) {
            refresh();
            return new OperationResult();
        }
        if ("donothing".equals(type) && meta.getValidation(operateKey) == null) {
            return new OperationResult();
        }
        Object[] pkIds = option.containsVariable("primaryId")
                ? ((Collection<?>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("primaryId"))).toArray()
                : selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, meta.getEntity(), pkIds, option);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        errors.forEach(e -> {
            showErrorNotification(e.getPkValue() + ": " + e.getMessage());
            selectedRows.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(e.getPkValue())));
        });
        if (result.isSuccess()) {
            showSuccessNotification(operateKey + ": " + (pkIds.length - errors.size()));
        }
        return result;
    }

    @Override
    public String print() {
        StringBuilder out = new StringBuilder("== list of " + getBillFormId() + " " + getPageId() + "\n  columns:");
        columns.forEach(c -> out.append(' ').append(c.getListFieldKey()).append(c.isFixed() ? " (fixed)" : ""));
        out.append('\n');
        for (DynamicObject row : rows) {
            out.append("  ");
            columns.forEach(c -> {
                Object value = getFormattedValue(row.getPkValue(), c.getListFieldKey());
                out.append(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value)
                        : value == null ? "" : value).append(" | ");
            });
            out.append('\n');
        }
        return out.toString();
    }
}
