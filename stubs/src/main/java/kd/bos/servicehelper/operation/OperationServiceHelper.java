/*
 * Stand-in for the host platform's server-side operation service over the stand-in store. Each
 * record that meets the entity metadata's valid.<key> rule gets the work of the operation's type;
 * the others are skipped with the rule's message. With the option variable onlyvalidate, no record
 * is changed. The operation succeeds unless it skipped every record, the skipped ones staying
 * listed. A type is delete, or steps joined by " && ", after which the record is stored:
 *   save | submit (billstatus B)
 *   set:path=value[;path=value]   writes into the record; a path through a reference writes into
 *                                 the referenced record (stored too), through an entry into each of
 *                                 its rows (an empty entry gets one row)
 *   each:items;path=value[;...]   writes into each item (paths and ~ relative to it); stored items
 *                                 are stored again
 *   make:entity[=key][ for items];path=value[;...]   makes a record of the entity (one per item);
 *                                 with =key, the stored record whose key field already holds the
 *                                 value given to it gets the values instead
 *   do:operation@items            runs that operation of the items' entity on the items (the record
 *                                 stored first)
 *   none:items;path=value[;...]   the later steps run only when no item holds all these values
 *   clear:entry                   deletes the rows of the record's entry
 *   rows:entry for items;path=value[;...]   adds to the record's entry one row per item (paths
 *                                 relative to the row, ~ to the item)
 * items: a path from the record (entry rows or referenced records), $name@entity (records of the
 * entity whose ids the option variable lists, comma-separated, each once) or entity?field=value (the
 * stored records of the entity whose field holds the value). A value is a text, $name (the option's
 * variable), $name.key (a key of the map the variable holds serialized to Base64),
 * @now (the current time), @user (the current user's id), @id (the record's id; a new record is
 * stored first to have one), #path (a value of the record, the first where the path crosses an
 * entry; a path ending at an entry or multi-basedata field gives all its rows) or ~path (the same
 * of the current item; ~ alone is the item), or a|b|... (the first of these that is not empty),
 * or a+b+... (the texts of these joined), each converted by the field, so an id becomes a reference.
 *   @auditstatus: C where the entity's base-data settings (HRBaseDataConfigUtil) audit new data, else A
 *   @enablestatus: 1 where those settings enable new data (enablestatus 10), else 0
 * items[path=value]: the items whose value at the path (#path: of the record; "" if unset) is the value.
 * @count(path): the number of rows or items a path of the record reaches.
 * @days(path): the started days from the record's date at the path to now (1 on its first day).
 * A checkbox value given to a text field is written 1 or 0; an empty value given to an entry empties it.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        FormMeta meta = FormMeta.of(entityNumber);
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject data = Store.load(meta.getEntity(), id);
            if (data == null) {
                result.addErrorInfo(id, "not found");
            } else {
                runOne(meta, operationKey, data, option, result);
            }
        }
        return someRan(result, ids.length);
    }

    /** The operation on the given data (such as a form's data, with its changes), as on stored records. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        FormMeta meta = FormMeta.of(entityNumber);
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            runOne(meta, operationKey, data, option, result);
        }
        return someRan(result, dataEntities.length);
    }

    /** The operation succeeds unless it skipped every record; those it skipped stay listed. */
    private static OperationResult someRan(OperationResult result, int records) {
        result.setSuccess(records == 0 || result.getAllErrorOrValidateInfo().size() < records);
        return result;
    }

    private static void runOne(FormMeta meta, String operationKey, DynamicObject data, OperateOption option,
            OperationResult result) {
        String rule = meta.getValidation(operationKey);
        if (rule != null && !valid(rule, data)) {
            result.addErrorInfo(data.getPkValue(), rule.substring(rule.indexOf('|') + 1));
        } else if (!"true".equals(option.getVariableValue("onlyvalidate"))) {
            run(String.valueOf(meta.getOperationType(operationKey)), meta, data, option, result);
        }
    }

    private static boolean valid(String rule, DynamicObject data) {
        String[] words = rule.substring(0, rule.indexOf('|')).trim().split("\\s+", 2);
        String cp = words[1].substring(0, words[1].lastIndexOf(' ')).trim();
        String values = words[1].substring(words[1].lastIndexOf(' ') + 1);
        return new QFilter(words[0], cp, cp.contains("in") ? Arrays.asList(values.split(",")) : values).match(data);
    }

    private static void run(String type, FormMeta meta, DynamicObject data, OperateOption option,
            OperationResult result) {
        if ("delete".equals(type)) {
            Store.delete(meta.getEntity(), new QFilter("id", "=", data.getPkValue()));
            return;
        }
        if (!"save".equals(type) && !"submit".equals(type) && !type.contains(":")) {
            return;
        }
        if (data.getLong("id") == 0L) {
            Store.save(data);
        }
        for (String step : type.split(" && ")) {
            String[] parts = step.substring(step.indexOf(':') + 1).split(";");
            if ("submit".equals(step)) {
                data.set("billstatus", "B");
            } else if (step.startsWith("set:")) {
                assignAll(parts, 0, data, data, data, option);
            } else if (step.startsWith("each:")) {
                for (Object item : items(parts[0], data, option)) {
                    assignAll(parts, 1, (DynamicObject) item, data, item, option);
                    if (stored((DynamicObject) item)) {
                        Store.save((DynamicObject) item);
                    }
                }
            } else if (step.startsWith("make:")) {
                make(parts, data, option);
            } else if (step.startsWith("clear:")) {
                data.getDynamicObjectCollection(parts[0]).clear();
            } else if (step.startsWith("rows:")) {
                String[] entryItems = parts[0].split(" for ", 2);
                DynamicObjectCollection rows = data.getDynamicObjectCollection(entryItems[0]);
                for (Object item : items(entryItems[1], data, option)) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", rows.size());
                    assignAll(parts, 1, row, data, item, option);
                }
            } else if (step.startsWith("none:")) {
                if (items(parts[0], data, option).stream().anyMatch(item -> holds((DynamicObject) item, parts, data, option))) {
                    break;
                }
            } else if (step.startsWith("do:")) {
                Store.save(data);
                String[] opItems = parts[0].split("@", 2);
                for (Object item : items(opItems[1], data, option)) {
                    DynamicObject record = (DynamicObject) item;
                    OperationResult done = executeOperate(opItems[0], record.getDataEntityType().getName(),
                            new Object[]{record.getPkValue()}, option);
                    done.getAllErrorOrValidateInfo().forEach(e -> result.addErrorInfo(e.getPkValue(), e.getMessage()));
                }
            }
        }
        Store.save(data);
    }

    /** Whether the item holds each value that parts[1..] give (path=value). */
    private static boolean holds(DynamicObject item, String[] parts, DynamicObject data, OperateOption option) {
        for (int i = 1; i < parts.length; i++) {
            String[] pathValue = parts[i].split("=", 2);
            if (!text(item.get(pathValue[0])).equals(text(value(pathValue[1], data, item, option)))) {
                return false;
            }
        }
        return true;
    }

    private static void make(String[] parts, DynamicObject data, OperateOption option) {
        String[] head = parts[0].split(" for ", 2);
        String[] entityKey = head[0].split("=", 2);
        String entity = FormMeta.of(entityKey[0]).getEntity();
        for (Object item : head.length > 1 ? items(head[1], data, option) : Collections.singletonList(null)) {
            DynamicObject made = new DynamicObject(FormMeta.entityType(entity));
            assignAll(parts, 1, made, data, item, option);
            List<DynamicObject> found = entityKey.length > 1
                    ? Store.query(entity, new QFilter(entityKey[1], "=", made.get(entityKey[1]))) : new ArrayList<>();
            if (!found.isEmpty()) {
                made = found.get(0);
                assignAll(parts, 1, made, data, item, option);
            }
            Store.save(made);
        }
    }

    private static void assignAll(String[] parts, int from, DynamicObject target, DynamicObject data, Object item,
            OperateOption option) {
        for (int i = from; i < parts.length; i++) {
            String[] pathValue = parts[i].split("=", 2);
            assign(target, pathValue[0], value(pathValue[1], data, item, option));
        }
    }

    private static void assign(DynamicObject target, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            DynamicProperty property = target.getDataEntityType().getProperty(path);
            if (property != null && "entry".equals(property.getKind()) && "".equals(value)) {
                target.getDynamicObjectCollection(path).clear();
            } else if (property != null && "text".equals(property.getKind()) && value instanceof Boolean) {
                target.set(path, (Boolean) value ? "1" : "0");
            } else {
                target.set(path, property == null ? value : property.convert(target, value));
            }
            return;
        }
        Object head = target.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) head;
            if (rows.isEmpty()) {
                rows.addNew();
            }
            rows.forEach(row -> assign(row, path.substring(dot + 1), value));
        } else if (head instanceof DynamicObject) {
            assign((DynamicObject) head, path.substring(dot + 1), value);
            if (stored((DynamicObject) head)) {
                Store.save((DynamicObject) head);
            }
        }
    }

    private static boolean stored(DynamicObject record) {
        return Store.load(record.getDataEntityType().getName(), record.getPkValue()) != null;
    }

    private static List<Object> items(String items, DynamicObject data, OperateOption option) {
        if (items.endsWith("]")) {
            String[] pathValue = items.substring(items.lastIndexOf('[') + 1, items.length() - 1).split("=", 2);
            List<Object> found = items(items.substring(0, items.lastIndexOf('[')), data, option);
            found.removeIf(item -> !pathValue[1].equals(text(pathValue[0].startsWith("#")
                    ? data.get(pathValue[0].substring(1)) : ((DynamicObject) item).get(pathValue[0]))));
            return found;
        }
        if (items.startsWith("$")) {
            String[] nameEntity = items.substring(1).split("@", 2);
            List<Object> records = new ArrayList<>();
            for (String id : new LinkedHashSet<>(Arrays.asList(option.getVariableValue(nameEntity[0], "").split(",")))) {
                DynamicObject record = Store.load(FormMeta.of(nameEntity[1]).getEntity(), id.trim());
                if (record != null) {
                    records.add(record);
                }
            }
            return records;
        }
        if (items.contains("?")) {
            String[] fieldValue = items.substring(items.indexOf('?') + 1).split("=", 2);
            return new ArrayList<>(Store.query(FormMeta.of(items.substring(0, items.indexOf('?'))).getEntity(),
                    new QFilter(fieldValue[0], "=", value(fieldValue[1], data, data, option))));
        }
        return nodes(data, items);
    }

    /** What a path reaches from a record: through an entry, from each of its rows. */
    private static List<Object> nodes(Object from, String path) {
        List<Object> found = new ArrayList<>();
        if (from instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) from).forEach(row -> found.addAll(nodes(row, path)));
        } else if (path.isEmpty() || from == null) {
            if (from != null) {
                found.add(from);
            }
        } else {
            int dot = path.indexOf('.');
            Object next = ((DynamicObject) from).get(dot < 0 ? path : path.substring(0, dot));
            found.addAll(nodes(next, dot < 0 ? "" : path.substring(dot + 1)));
        }
        return found;
    }

    private static Object value(String text, DynamicObject data, Object item, OperateOption option) {
        if (text.contains("|")) {
            for (String one : text.split("\\|")) {
                Object found = value(one, data, item, option);
                if (found != null && !"".equals(found)) {
                    return found;
                }
            }
            return null;
        }
        if (text.contains("+")) {
            StringBuilder joined = new StringBuilder();
            for (String one : text.split("\\+")) {
                Object found = value(one, data, item, option);
                joined.append(found == null ? "" : found);
            }
            return joined.toString();
        }
        if (text.startsWith("$")) {
            String[] nameKey = text.substring(1).split("\\.", 2);
            String variable = option.getVariableValue(nameKey[0]);
            return nameKey.length < 2 || variable == null ? variable
                    : ((Map<?, ?>) SerializationUtils.deSerializeFromBase64(variable)).get(nameKey[1]);
        }
        if (text.startsWith("#") || text.startsWith("~")) {
            Object from = text.startsWith("#") ? data : item;
            Object whole = from instanceof DynamicObject && text.length() > 1
                    ? ((DynamicObject) from).get(text.substring(1)) : null;
            if (whole instanceof DynamicObjectCollection) {
                return whole;
            }
            List<Object> found = text.length() == 1 ? Collections.singletonList(from) : nodes(from, text.substring(1));
            return found.isEmpty() ? null : found.get(0);
        }
        if ("@now".equals(text)) {
            return new Date();
        }
        if (text.startsWith("@count(")) {
            return nodes(data, text.substring(7, text.length() - 1)).size();
        }
        if (text.startsWith("@days(")) {
            Date from = (Date) data.get(text.substring(6, text.length() - 1));
            return from == null ? null : TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - from.getTime()) + 1;
        }
        if ("@user".equals(text)) {
            return RequestContext.get().getCurrUserId();
        }
        if ("@id".equals(text)) {
            return data.getPkValue();
        }
        if ("@auditstatus".equals(text) || "@enablestatus".equals(text)) {
            return baseDataStatus(text, data);
        }
        return text;
    }

    /** The status (audited on save: C, else A) or enable state (enablestatus 10: 1, else 0) new base data gets. */
    private static String baseDataStatus(String text, DynamicObject data) {
        Map<String, Object> config = HRBaseDataConfigUtil.getStatus(data.getDataEntityType().getName());
        if ("@auditstatus".equals(text)) {
            return Boolean.TRUE.equals(config.get("auditcheck")) ? "C" : "A";
        }
        return "10".equals(config.get("enablestatus")) ? "1" : "0";
    }

    /** A value as a filter compares it: a reference by its id, nothing as empty. */
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                : value);
    }

}
