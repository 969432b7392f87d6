/*
 * Stand-in for the host platform's base list plugin: every list event does nothing, and the
 * plugin reaches its list's selected and focused rows.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }
}
