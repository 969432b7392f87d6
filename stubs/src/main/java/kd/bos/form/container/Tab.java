/*
 * Stand-in for the host platform's tab container: its pages, the current page and tab listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mvc.form.FormView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The activated page, else the first page of the tab. */
    public String getCurrentTab() {
        return currentTab == null && !getItems().isEmpty() ? getItems().get(0).getKey() : currentTab;
    }

    public boolean isInvisible() {
        return !((FormView) view).isVisible(key);
    }

    /** A user selects a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(event));
    }

    @Override
    public String describe() {
        return currentTab == null ? null : "current tab=" + currentTab;
    }
}
