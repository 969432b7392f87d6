/*
 * Stand-in for the host platform's margin of a control style.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("top", top);
    }

    public void setRight(String right) {
        sides.put("right", right);
    }

    public void setBottom(String bottom) {
        sides.put("bottom", bottom);
    }

    public void setLeft(String left) {
        sides.put("left", left);
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
