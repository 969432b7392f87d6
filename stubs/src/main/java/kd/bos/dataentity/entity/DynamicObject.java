/*
 * Stand-in for the host platform's data entity: values kept by property name, dotted paths
 * followed through referenced objects, typed getters with empty defaults. Copies of one stored
 * record (same entity, same key) are equal, as one record read twice is one object in the platform.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Property names that hold a value, in the order they were set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The value at a path; a value set under the dotted path itself wins over following it. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || values.containsKey(path)) {
            return getOwn(path);
        }
        Object head = getOwn(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head instanceof LocaleString && !rest.contains(".")) {
            return ((LocaleString) head).getItem(rest);
        }
        return null;
    }

    private Object getOwn(String name) {
        Object value = values.get(name);
        if (value instanceof Store.Ref) {
            value = Store.resolve((Store.Ref) value);
            values.put(name, value);
        } else if (value == null && !values.containsKey(name) && type.getProperty(name) != null) {
            value = type.getProperty(name).createDefault(this);
            if (value != null) {
                values.put(name, value);
            }
        } else if (value == null && name.endsWith("_id") && getOwn(name.substring(0, name.length() - 3)) != null) {
            value = ((DynamicObject) getOwn(name.substring(0, name.length() - 3))).getPkValue();
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? "" : v.toString();
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v == null && !path.contains(".")) {
            v = new DynamicObjectCollection(type.getEntryType(path), this);
            values.put(path, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String path) {
        Object v = get(path);
        if (v instanceof LocaleString || path.contains(".")) {
            return (LocaleString) v;
        }
        OrmLocaleValue locale = new OrmLocaleValue();
        locale.setLocaleValue(v == null ? null : v.toString());
        values.put(path, locale);
        return locale;
    }

    @Override
    public String toString() {
        Object name = values.get("name");
        return type.getName() + "#" + getPkValue() + (name == null ? "" : "(" + name + ")");
    }

    /** Objects of one entity with the same id are one record and equal; others are equal only to themselves. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof DynamicObject && isRecord() && ((DynamicObject) other).isRecord()
                && type.getName().equals(((DynamicObject) other).type.getName())
                && getPkValue().toString().equals(((DynamicObject) other).getPkValue().toString());
    }

    @Override
    public int hashCode() {
        return isRecord() ? (type.getName() + "#" + getPkValue()).hashCode() : System.identityHashCode(this);
    }

    private boolean isRecord() {
        return !type.getName().isEmpty() && !"0".equals(getPkValue().toString());
    }
}
