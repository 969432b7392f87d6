/*
 * Stand-in for the host platform's combo (drop-down) property with its items.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(DynamicObjectType owner, String name) {
        super(owner, name, "combo", null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
