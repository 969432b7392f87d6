/*
 * Stand-in for the host platform's form data model. setValue outside beginInit/endInit fires
 * propertyChanged on every plugin of the form when the value changes; an id given for a basedata
 * field becomes a reference; entry rows are created, deleted and counted for real.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.FormMeta;

public class FormDataModel extends AbstractFormDataModel {

    private final FormView view;
    private final FormMeta meta;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;

    public FormDataModel(FormView view, FormMeta meta, DynamicObject dataEntity) {
        this.view = view;
        this.meta = meta;
        this.dataEntity = dataEntity;
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // In this stub the includeEntry flag is ignored, so the same entity with all its entry
        // rows comes back either way. On the platform the flag decides whether the entry data is
        // included.
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public DynamicProperty getProperty(String key) {
        return owner(key, 0).getDataEntityType().getProperty(key);
    }

    /** The object a field lives on: the data entity, or the given row of the field's entry. */
    private DynamicObject owner(String key, int row) {
        String entry = meta.getFieldEntry(key);
        if (entry == null || "entry".equals(meta.getFieldKind(key))) {
            return entry == null ? dataEntity : owner(entry, getEntryCurrentRowIndex(entry));
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            return new DynamicObject(rows.getDynamicObjectType());
        }
        return rows.get(row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, getEntryCurrentRowIndex(String.valueOf(meta.getFieldEntry(key))));
    }

    @Override
    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, getEntryCurrentRowIndex(String.valueOf(meta.getFieldEntry(key))));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = owner(key, row);
        DynamicProperty property = target.getDataEntityType().getProperty(key);
        Object oldValue = target.get(key);
        Object newValue = property == null ? value : property.convert(target, value);
        target.set(key, newValue);
        if (initLevel > 0 || same(oldValue, newValue)) {
            return;
        }
        dataEntity.getDataEntityState().setBizChanged(key, true);
        DynamicProperty changed = property != null ? property
                : new DynamicProperty(target.getDataEntityType(), key, "text", null);
        PropertyChangedArgs args = new PropertyChangedArgs(changed,
                new ChangeData[]{new ChangeData(row, target, oldValue, newValue)});
        view.firePlugins(p -> p.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return owner(entryKey, 0).getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        meta.getDefaultFields().stream().filter(f -> entryKey.equals(meta.getFieldEntry(f)))
                .forEach(f -> row.set(f, row.getDataEntityType().getProperty(f).convert(row, meta.getDefault(f))));
        dataEntity.getDataEntityState().setBizChanged(entryKey, true);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(rows[i]);
            for (int f = 0; f < setter.getFields().size() && f < setter.getRows().get(i).length; f++) {
                String field = setter.getFields().get(f);
                DynamicProperty property = row.getDataEntityType().getProperty(field);
                Object value = setter.getRows().get(i)[f];
                row.set(field, property == null ? value : property.convert(row, value));
            }
        }
        return rows;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        // the stand-in's entry rows are the model's own; there is no cache to write
    }

    /** A row that isn't there (as on an empty grid) is not deleted. */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        if (row >= 0 && row < getEntryEntity(entryKey).size()) {
            deleteEntryRows(entryKey, new int[]{row});
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
        deleted(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        deleted(entryKey);
    }

    /** After a delete the entry is changed and its focus stays on a remaining row. */
    private void deleted(String entryKey) {
        dataEntity.getDataEntityState().setBizChanged(entryKey, true);
        currentRows.put(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), getEntryEntity(entryKey).size() - 1)));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return dataEntity.getDataEntityState().isBizChanged();
    }

    @Override
    public void setDataChanged(boolean changed) {
        // In this stub, passing true does nothing, unlike the platform's model, where it marks the
        // data changed. Here the changed flag only follows the entity's biz-changed properties,
        // and false clears them.
        if (!changed) {
            dataEntity.getDataEntityState().getChangedProperties().clear();
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }

    @Override
    public void updateCache() {
        // the stand-in keeps the model in memory; there is no cache to write
    }
}
