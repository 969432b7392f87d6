/*
 * Stand-in for the host platform's entity type: a name, its declared properties and the row
 * types of its entries, read from the form metadata.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The row type of an entry of this type; an undeclared entry gets a bare row type. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }
}
