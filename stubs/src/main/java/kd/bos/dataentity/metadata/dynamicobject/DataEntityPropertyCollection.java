/*
 * Stand-in for the host platform's property collection of an entity type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return stream().anyMatch(p -> p.getName().equals(name));
    }
}
