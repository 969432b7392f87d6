/*
 * Stand-in for the host platform's form metadata: reads src/main/resources/forms/<formId>.properties
 * (entity, caption, plugins, listplugins, field.*, default.*, control.*, lock.*, extend.*, op.*,
 * valid.*, items.*, columns, filters) from the class path. A form with no file opens bare.
 * lock.key=STATUS[,STATUS] names the operation statuses (ADDNEW, EDIT, VIEW) in which a field is
 * locked; a stored record is edited in EDIT and a new one turns to EDIT when saved, so lock.key=EDIT
 * locks the field once its record is saved; a STATUS field=value locks it while the record's field
 * holds the value (lock.number=status=C: once audited).
 * extend.field=name[,mustinput] marks a field as an
 * extension field of the form, with its name and whether it must be filled. An operation's type is
 * save, submit, delete, new, copy (a list opens its first selected row as a copy, iscopy), modify,
 * view, refresh, close, newentry:entry (adds a row, made current),
 * deleteentry:entry (its current row), save && steps (the steps below, then EDIT as after save),
 * check (fails, showing an error, while a field made must-input is empty), or the server-side steps
 * of OperationServiceHelper (set:, each:, make:, do:, rows:, joined by " && "), which run on the records
 * it acts on and store them (the selected rows of a list; the data of a bill, with its changes,
 * which then reloads). Any other type (such as donothing) does no work; on a list, one other than
 * donothing, or one with a valid.* rule, needs selected rows and checks that rule on them.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public final class FormMeta {

    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    private final String formId;
    private final List<String> order = new ArrayList<>();
    private final Properties props = new Properties() {
        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Object put(Object key, Object value) {
            order.add((String) key);
            return super.put(key, value);
        }
    };
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();

    private FormMeta(String formId) {
        this.formId = formId;
        try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + formId + ".properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : order) {
            if (name.startsWith("field.")) {
                String spec = props.getProperty(name);
                int at = spec.indexOf('@');
                fieldEntry.put(name.substring(6), at < 0 ? null : spec.substring(at + 1));
            }
        }
    }

    public static synchronized FormMeta of(String formId) {
        return CACHE.computeIfAbsent(formId, FormMeta::new);
    }

    /** The entity type named by a form file of the same id, or a bare type when there is none. */
    public static DynamicObjectType entityType(String entity) {
        return of(entity).newEntityType();
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return props.getProperty("entity", formId);
    }

    public String getCaption() {
        return props.getProperty("caption", formId);
    }

    public List<String> getPlugins(boolean list) {
        String names = props.getProperty(list ? "listplugins" : "plugins", "");
        return names.isEmpty() ? new ArrayList<>() : Arrays.asList(names.split(","));
    }

    public List<String> getColumns() {
        String names = props.getProperty("columns", "");
        return names.isEmpty() ? new ArrayList<>(fieldEntry.keySet()) : Arrays.asList(names.split(","));
    }

    /** items.key=a,b,c: the controls a container holds. */
    public List<String> getItems(String key) {
        String names = props.getProperty("items." + key, "");
        return names.isEmpty() ? new ArrayList<>() : Arrays.asList(names.split(","));
    }

    /** The common filter columns of the form's list. */
    public List<String> getFilters() {
        String names = props.getProperty("filters", "");
        return names.isEmpty() ? new ArrayList<>() : Arrays.asList(names.split(","));
    }

    /** valid.key=field cp value[,value...]|message: the rule a stored record must meet for the operation to run on it. */
    public String getValidation(String key) {
        return props.getProperty("valid." + key);
    }

    /** The entry a field belongs to, or null for a header field. */
    public String getFieldEntry(String field) {
        return fieldEntry.get(field);
    }

    public String getFieldKind(String field) {
        String spec = props.getProperty("field." + field);
        return spec == null ? null : spec.split("[:@]")[0];
    }

    public String getDefault(String field) {
        return props.getProperty("default." + field);
    }

    public List<String> getDefaultFields() {
        List<String> names = new ArrayList<>();
        fieldEntry.keySet().forEach(f -> {
            if (props.getProperty("default." + f) != null) {
                names.add(f);
            }
        });
        return names;
    }

    /** control.key=Type[:operationKey] */
    public String getControlType(String key) {
        String spec = props.getProperty("control." + key);
        return spec == null ? null : spec.split(":")[0];
    }

    public String getControlOperation(String key) {
        String spec = props.getProperty("control." + key, "");
        return spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
    }

    /** lock.key=STATUS[,STATUS]: the statuses in which the field is locked, or null. */
    public String getLock(String key) {
        return props.getProperty("lock." + key);
    }

    /** extend.field=name[,mustinput]: the form's extension fields with their specs, in the file's order. */
    public Map<String, String> getExtendFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        order.stream().filter(name -> name.startsWith("extend."))
                .forEach(name -> fields.put(name.substring(7), props.getProperty(name)));
        return fields;
    }

    /** op.key=type; null for an undeclared operation. */
    public String getOperationType(String key) {
        return props.getProperty("op." + key);
    }

    private DynamicObjectType newEntityType() {
        DynamicObjectType type = new DynamicObjectType(getEntity());
        type.setDisplayName(new LocaleString(getCaption()));
        for (Map.Entry<String, String> field : fieldEntry.entrySet()) {
            String spec = props.getProperty("field." + field.getKey()).split("@")[0];
            String kind = spec.split(":")[0];
            String ref = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            DynamicObjectType owner = field.getValue() == null ? type : entryOwner(type, field.getValue());
            DynamicProperty property;
            if ("combo".equals(kind)) {
                ComboProp combo = new ComboProp(owner, field.getKey());
                for (String item : ref == null ? new String[0] : ref.split(";")) {
                    String[] pair = item.split("=", 2);
                    combo.getComboItems().add(new ValueMapItem(pair[0], new LocaleString(pair[pair.length - 1])));
                }
                property = combo;
            } else {
                property = new DynamicProperty(owner, field.getKey(), kind, ref);
            }
            owner.addProperty(property);
        }
        return type;
    }

    private DynamicObjectType entryOwner(DynamicObjectType root, String entry) {
        String parent = fieldEntry.get(entry);
        return parent == null ? root.getEntryType(entry) : entryOwner(root, parent).getEntryType(entry);
    }
}
