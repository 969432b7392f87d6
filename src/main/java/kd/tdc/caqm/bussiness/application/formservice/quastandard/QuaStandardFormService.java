/*
 * Reads and checks the extended fields of a qualification-standard record, and toggles the empty
 * tip on a capability-item page. Both extended-field methods parse the JSON field description
 * through extendFields. A blank description therefore means no fields: an empty value map and no
 * missing names.
 */
package kd.tdc.caqm.bussiness.application.formservice.quastandard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 任职资格标准界面服务：扩展字段与能力素质项页面
 */
public class QuaStandardFormService {

    /**
     * 按扩展字段说明（[{key, name, mustInput}]）取数据中的扩展字段值
     */
    public static Map<String, Object> getExtendValueFromDyObj(String extendJson, DynamicObject dataEntity) {
        Map<String, Object> values = new HashMap<>(8);
        for (Map<?, ?> field : extendFields(extendJson)) {
            // Each field's key serves both as the map key and as the property name read from the
            // entity, so the entity must have a property for every described key.
            values.put(String.valueOf(field.get("key")), dataEntity.get(String.valueOf(field.get("key"))));
        }
        return values;
    }

    /**
     * 必录而未填的扩展字段名称
     */
    public static List<String> checkExtendMustInput(String extendJson, Map<String, Object> values) {
        List<String> names = new ArrayList<>(4);
        for (Map<?, ?> field : extendFields(extendJson)) {
            Object value = values.get(String.valueOf(field.get("key")));
            // A value counts as empty when it is null, blank text, the text "0", or an empty
            // collection, so a numeric zero also fails a required field.
            boolean empty = value == null || HRStringUtils.isBlank(value.toString()) || "0".equals(value.toString())
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
            // Only a Boolean true in mustInput makes a field required; a string "true" from the
            // JSON does not count.
            if (Boolean.TRUE.equals(field.get("mustInput")) && empty) {
                names.add(String.valueOf(field.get("name")));
            }
        }
        return names;
    }

    /**
     * A blank description returns a new empty list without parsing.
     */
    private static List<Map> extendFields(String extendJson) {
        return HRStringUtils.isBlank(extendJson) ? new ArrayList<>()
            : SerializationUtils.fromJsonStringToList(extendJson, Map.class);
    }

    /**
     * 能力素质项页面：无能力素质项时显示空提示
     */
    public void setEmptyTipsFlexVisible(IFormView capItemView) {
        DynamicObjectCollection rows = capItemView.getModel().getEntryEntity("entryentity");
        // Exactly one of the tip panel and the entry grid is visible at a time.
        capItemView.setVisible(rows.isEmpty(), "emptytipsflex");
        capItemView.setVisible(!rows.isEmpty(), "entryentity");
    }
}
