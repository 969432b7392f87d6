/*
 * Stand-in for the host platform's entity type: a name, its caption, its declared properties and
 * the row types of its entries, read from the form metadata; properties may be registered at run
 * time.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity's caption; its name when it has none. */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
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

    /** Adds a text property at run time whose objects read defaultValue while it is unset. */
    public void registerProperty(String propertyName, Class<?> type, Object defaultValue, boolean dbIgnore) {
        addProperty(new DynamicProperty(this, propertyName, "text", null, defaultValue));
    }

    /** The row type of an entry of this type; an undeclared entry gets a bare row type. */
    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
    }
}
