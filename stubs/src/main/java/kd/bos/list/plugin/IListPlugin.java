/*
 * Stand-in for the host platform's list plugin: the events a list raises besides a form's.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin extends IFormPlugin {
    void filterContainerInit(FilterContainerInitArgs args);

    void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args);

    void setFilter(SetFilterEvent e);

    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);

    void packageData(PackageDataEvent e);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void listRowClick(ListRowClickEvent evt);
}
