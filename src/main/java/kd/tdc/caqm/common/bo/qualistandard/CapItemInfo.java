/*
 * Mutable bean for one competency item under a standard level. It holds the item, its level entry,
 * the path of dimensions above it as ids and as names, extra values, and a map of self-assessment
 * or review results with their display text. It can be built empty and filled through setters, or
 * built with the four core values at once.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.io.Serializable;
import java.util.Map;

/**
 * 资格标准某等级下的能力素质项：项、等级、所属维度路径
 */
public class CapItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 能力素质项 id */
    private Long capItemId;
    /** 能力素质项等级 id */
    private Long capItemEntryId;
    /** 维度路径 id，- 分隔 */
    private String groupInheritPathId;
    /** 维度路径名称 */
    private String groupInheritPathName;
    /** 扩展字段值 */
    private Map<String, Object> itemMap;

    public CapItemInfo() {
    }

    /**
     * itemMap and entityValue stay null after this constructor and must be set separately.
     */
    public CapItemInfo(Long capItemId, Long capItemEntryId, String groupInheritPathId, String groupInheritPathName) {
        this.capItemId = capItemId;
        this.capItemEntryId = capItemEntryId;
        this.groupInheritPathId = groupInheritPathId;
        this.groupInheritPathName = groupInheritPathName;
    }

    public Long getCapItemId() {
        return capItemId;
    }

    public void setCapItemId(Long capItemId) {
        this.capItemId = capItemId;
    }

    public void setCapItemEntryId(Long capItemEntryId) {
        this.capItemEntryId = capItemEntryId;
    }

    public String getGroupInheritPathId() {
        // The ids in the path are joined with "-", so CommonUtils.getLastChainNode(path, "-")
        // gives the last one; for example "10-20-30" yields "30".
        return groupInheritPathId;
    }

    public void setGroupInheritPathId(String groupInheritPathId) {
        this.groupInheritPathId = groupInheritPathId;
    }

    public String getGroupInheritPathName() {
        return groupInheritPathName;
    }

    public void setGroupInheritPathName(String groupInheritPathName) {
        this.groupInheritPathName = groupInheritPathName;
    }

    public Map<String, Object> getItemMap() {
        return itemMap;
    }

    public void setItemMap(Map<String, Object> itemMap) {
        this.itemMap = itemMap;
    }

    /** 自评或评审结果及其显示文本 */
    private Map<String, Object> entityValue;

    /**
     * Stores the given map reference without copying it.
     */
    public void setEntityValue(Map<String, Object> entityValue) {
        this.entityValue = entityValue;
    }

    public Map<String, Object> getEntityValue() {
        return entityValue;
    }

    public Long getCapItemEntryId() {
        return capItemEntryId;
    }
}
