/*
 * Stand-in for the host platform's list view over a bill form's records: its filters (from
 * setFilter), its columns (the metadata's columns line, changed by beforeCreateListColumns) and
 * the rows its data provider gives.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.FormMeta;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(FormMeta.of(parameter.getBillFormId()), parameter, parent);
    }

    @Override
    public String getBillFormId() {
        return meta.getFormId();
    }

    /** Builds the columns and loads the rows through the plugins' list events. */
    public void bind() {
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        forEachListPlugin(p -> p.setFilter(filterEvent));
        filters = filterEvent.getQFilters();
        columns.clear();
        meta.getColumns().forEach(c -> columns.add(new ListColumn(c)));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(this, columns);
        forEachListPlugin(p -> p.beforeCreateListColumns(columnsArgs));
        refresh();
    }

    @Override
    public void refresh() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        forEachListPlugin(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setEntityId(meta.getEntity());
        provider.setQFilters(filters);
        rows = provider.getData(0, 1000);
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

    @Override
    public String print() {
        StringBuilder out = new StringBuilder("== list of " + getBillFormId() + " " + getPageId() + "\n  columns:");
        columns.forEach(c -> out.append(' ').append(c.getListFieldKey()).append(c.isFixed() ? " (fixed)" : ""));
        out.append('\n');
        for (DynamicObject row : rows) {
            out.append("  ");
            columns.forEach(c -> out.append(row.getString(c.getListFieldKey())).append(" | "));
            out.append('\n');
        }
        return out.toString();
    }
}
