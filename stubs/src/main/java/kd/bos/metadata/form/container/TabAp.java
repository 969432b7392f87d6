/*
 * Stand-in for the host platform's tab metadata: tab pages and a style; its runtime control is a
 * Tab whose items are the pages.
 */
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ContainerAp {
    private int tabStyle;

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    public Control buildRuntimeControl() {
        Tab tab = new Tab();
        tab.setKey(getKey());
        for (ControlAp item : getItems()) {
            TabPage page = new TabPage();
            page.setKey(item.getKey());
            tab.getItems().add(page);
        }
        return tab;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("tabStyle", tabStyle);
        return control;
    }
}
