/*
 * Stand-in for the host platform's control metadata: key, name and style, turned into the map a
 * view's control-metadata update carries.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        if (id != null) {
            control.put("id", id);
        }
        control.put("key", key);
        control.put("type", getClass().getSimpleName().replaceAll("Ap$", ""));
        if (name != null) {
            control.put("name", name.getLocaleValue());
        }
        if (style != null) {
            control.put("style", style.toMap());
        }
        return control;
    }
}
