/*
 * Stand-in for the host platform's base list plugin: every list event does nothing.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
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
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
