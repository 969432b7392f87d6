/*
 * Groups two form-metadata tasks: serialising a map of field keys to required flags as Base64, and
 * returning an entity's extended fields as JSON for a header or entry range.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tdc.caqm.common.enums.meta.MatchExtendFieldRangeEnum;

/**
 * 表单设计：必录设置与扩展字段
 */
public class MetaFormDesignApplicationService {

    /**
     * 表单字段的必录标记
     *
     * @param entityId 实体标识
     * @param fields 字段与是否必录
     * @return 序列化的字段必录标记
     */
    public String setMustInputFlag(String entityId, Map<String, Boolean> fields) {
        // The map is copied into a HashMap before it is serialised, so the output does not depend
        // on the type of map the caller passed.
        return SerializationUtils.serializeToBase64(new HashMap<>(fields));
    }

    /**
     * 表单在该范围内的扩展字段（key、name、mustInput）的 JSON；未扩展字段时为空数组
     *
     * @param entityId 实体标识
     * @param rangeNumber 范围：表头字段或分录字段
     */
    public String getExtendFieldToJSONString(String entityId, String rangeNumber) {
        // Only the entry-control range number selects entry fields. Any other value, including
        // null, selects header fields, because equals is called on the enum's number.
        boolean entryFields = MatchExtendFieldRangeEnum.ONLY_ENTRY_CONTROL.getNumber().equals(rangeNumber);
        return SerializationUtils.toJsonString(MetadataServiceHelper.getExtendFields(entityId, entryFields));
    }
}
