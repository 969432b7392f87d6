/*
 * Stand-in for the host platform's control style: margin and padding.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("margin", margin.toMap());
        }
        if (padding != null) {
            map.put("padding", padding.toMap());
        }
        return map;
    }
}
