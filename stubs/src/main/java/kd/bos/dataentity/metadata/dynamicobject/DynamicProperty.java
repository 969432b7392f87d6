/*
 * Stand-in for the host platform's property of an entity: its name, field kind (text,
 * basedata, mulbasedata, entry, combo, checkbox, date, decimal, integer, localetext ...), the
 * entity a basedata field refers to, its caption and, for a property registered at run time, the
 * value it reads as while unset.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.host.Store;

public class DynamicProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;
    private final DynamicObjectType owner;
    private final Object defaultValue;

    public DynamicProperty(DynamicObjectType owner, String name, String kind, String refEntity) {
        this(owner, name, kind, refEntity, null);
    }

    public DynamicProperty(DynamicObjectType owner, String name, String kind, String refEntity, Object defaultValue) {
        this.owner = owner;
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = new LocaleString(name);
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value an unset property reads as: false for a checkbox, an empty collection for an entry, else its default. */
    public Object createDefault(DynamicObject dataEntity) {
        switch (kind) {
            case "checkbox":
                return Boolean.FALSE;
            case "localetext":
                return new OrmLocaleValue();
            case "entry":
                return new DynamicObjectCollection(owner.getEntryType(name), dataEntity);
            case "mulbasedata":
                DynamicObjectType rowType = owner.getEntryType(name);
                if (rowType.getProperty("fbasedataid") == null) {
                    rowType.addProperty(new DynamicProperty(rowType, "fbasedataid", "basedata", refEntity));
                }
                return new MulBasedataDynamicObjectCollection(rowType, dataEntity);
            default:
                return defaultValue;
        }
    }

    /**
     * Turns a value given to the model into this property's kind: an id becomes a reference (of an
     * array of ids, the first), "" an empty multi-basedata value, which holds each record once.
     */
    public Object convert(DynamicObject dataEntity, Object value) {
        if (value == null) {
            return "checkbox".equals(kind) ? Boolean.FALSE : null;
        }
        switch (kind) {
            case "basedata":
                if (value instanceof Object[]) {
                    return convert(dataEntity, ((Object[]) value).length == 0 ? null : ((Object[]) value)[0]);
                }
                if (value instanceof DynamicObject || "".equals(value) || "0".equals(value.toString())) {
                    return value instanceof DynamicObject ? value : null;
                }
                return Store.resolve(new Store.Ref(refEntity, Long.valueOf(value.toString())));
            case "mulbasedata":
                DynamicObjectCollection rows = (DynamicObjectCollection) createDefault(dataEntity);
                Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                        : value instanceof Collection ? (Collection<?>) value
                        : "".equals(value) ? Collections.emptySet() : Collections.singleton(value);
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        item = ((DynamicObject) item).get("fbasedataid");
                    }
                    Object ref = item instanceof DynamicObject ? item
                            : Store.resolve(new Store.Ref(refEntity, Long.valueOf(item.toString())));
                    if (rows.stream().noneMatch(r -> r.getDynamicObject("fbasedataid").getPkValue().toString()
                            .equals(((DynamicObject) ref).getPkValue().toString()))) {
                        rows.addNew().set("fbasedataid", ref);
                    }
                }
                return rows;
            case "checkbox":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString())
                        || "true".equals(value.toString()));
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value instanceof Integer ? value : Integer.valueOf(value.toString());
            case "long":
                return value instanceof Long || "".equals(value) ? value : Long.valueOf(value.toString());
            case "localetext":
                if (value instanceof LocaleString) {
                    return value;
                }
                Object old = dataEntity.getValues().get(name);
                LocaleString locale = old instanceof LocaleString ? (LocaleString) old : new OrmLocaleValue();
                locale.setLocaleValue(value.toString());
                return locale;
            default:
                return value;
        }
    }
}
