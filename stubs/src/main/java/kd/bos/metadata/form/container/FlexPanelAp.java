/*
 * Stand-in for the host platform's flex panel metadata: a container of control metadata, laid out
 * in a direction, aligned and justified, wrapping or not.
 */
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp {
    private String direction;
    private String alignItems;
    private String justifyContent;
    private Boolean wrap;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "direction", direction);
        put(control, "alignItems", alignItems);
        put(control, "justifyContent", justifyContent);
        put(control, "wrap", wrap);
        return control;
    }

    private static void put(Map<String, Object> control, String name, Object value) {
        if (value != null) {
            control.put(name, value);
        }
    }
}
