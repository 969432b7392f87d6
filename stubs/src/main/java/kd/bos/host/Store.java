/*
 * Stand-in for the host platform's database: one in-memory store per JVM behind every data
 * helper. Saving assigns ids to new objects and rows (and a number, by the coding rule, to a new
 * bill whose entity has a billno field and that has none) and keeps a copy in which references (and
 * ids put into basedata fields) are kept by entity and id; loads return copies whose references
 * resolve when first read.
 */
package kd.bos.host;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public final class Store {

    /** A stored reference to another record. */
    public static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId = 1000000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static synchronized long newId() {
        return ++lastId;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The referenced record as it is now; one that is not stored reads as an object holding only its id. */
    public static synchronized DynamicObject resolve(Ref ref) {
        DynamicObject found = load(ref.entity, ref.id);
        if (found == null) {
            found = new DynamicObject(FormMeta.entityType(ref.entity));
            found.set("id", ref.id);
        }
        return found;
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        if (id == null || "".equals(id.toString())) {
            return null;
        }
        DynamicObject stored = table(entity).get(Long.valueOf(id.toString()));
        return stored == null ? null : copy(stored);
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            if (QFilter.matchAll(row, filters)) {
                result.add(row);
            }
        }
        return result;
    }

    /** Saves the object under its entity name and returns its id; new objects and rows get ids in place. */
    public static synchronized Object save(DynamicObject dataEntity) {
        String entity = dataEntity.getDataEntityType().getName();
        if (isNew(dataEntity.getValues().get("id")) && FormMeta.of(entity).getFieldKind("billno") != null
                && dataEntity.getString("billno").isEmpty()) {
            dataEntity.set("billno", newBillNo(entity));
        }
        DynamicObject stored = toStored(dataEntity);
        table(entity).put((Long) stored.getPkValue(), stored);
        dataEntity.getDataEntityState().getChangedProperties().clear();
        return dataEntity.getPkValue();
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> rows = query(entity, filters);
        rows.forEach(row -> table(entity).remove(Long.valueOf(row.getPkValue().toString())));
        return rows.size();
    }

    private static boolean isNew(Object id) {
        return id == null || Long.valueOf(0L).equals(Long.valueOf(id.toString()));
    }

    /** The coding rule: the entity's name, the date and the next free serial of that day. */
    private static String newBillNo(String entity) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-"
                + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        int serial = 1;
        while (!query(entity, new QFilter("billno", "=", prefix + String.format("%04d", serial))).isEmpty()) {
            serial++;
        }
        return prefix + String.format("%04d", serial);
    }

    private static DynamicObject toStored(DynamicObject source) {
        Object id = source.getValues().get("id");
        if (isNew(id)) {
            source.set("id", newId());
        } else if (!(id instanceof Long)) {
            source.set("id", Long.valueOf(id.toString()));
        }
        DynamicObject stored = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            DynamicProperty property = source.getDataEntityType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Number && property != null && "basedata".equals(property.getKind())) {
                long refId = ((Number) value).longValue();
                value = refId == 0L ? null : new Ref(property.getRefEntity(), refId);
            }
            stored.set(entry.getKey(), toStoredValue(value));
        }
        return stored;
    }

    private static Object toStoredValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String entity = ref.getDataEntityType().getName();
            return entity.isEmpty() ? copy(ref) : new Ref(entity, ref.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection storedRows = copy(rows);
            storedRows.clear();
            for (DynamicObject row : rows) {
                storedRows.add(toStored(row));
            }
            return storedRows;
        }
        if (value instanceof LocaleString || value instanceof Date) {
            return copy((Serializable) value);
        }
        return value;
    }

    /** The order "field [asc|desc], ..." over objects; none keeps the stored order. */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy == null ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return order;
    }

    private static int compare(Object a, Object b) {
        Object x = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object y = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        return x.toString().compareTo(y.toString());
    }

    @SuppressWarnings("unchecked")
    static <T extends Serializable> T copy(T value) {
        return (T) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(value));
    }
}
