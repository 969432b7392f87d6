/*
 * Stand-in for the host platform's container control: the controls it holds, seeded from the
 * metadata's items.<key> line.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    private List<Control> items;

    public List<Control> getItems() {
        if (items == null) {
            items = new ArrayList<>();
            if (view instanceof FormView) {
                for (String itemKey : ((FormView) view).getMeta().getItems(key)) {
                    items.add(view.getControl(itemKey));
                }
            }
        }
        return items;
    }
}
