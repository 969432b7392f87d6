/*
 * Mutable bean for one first-level assessment dimension under a standard level, holding the
 * dimension id, three flags, extra values and its competency items. It is filled through setters
 * after the no-argument constructor; the three flags start false and the item list starts empty.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 资格标准某等级下的一级评估维度及其能力素质项
 */
public class CapGroupInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 一级维度 id */
    private Long capacityGroupId;
    /** 是否选中 */
    private boolean check;
    /** 是否自评 */
    private boolean selfAssess;
    /** 是否评委评价 */
    private boolean examinerAssess;
    /** 扩展字段值 */
    private Map<String, Object> groupMap;
    /** 能力素质项 */
    private List<CapItemInfo> capItemInfos = new ArrayList<>();

    public CapGroupInfo() {
    }

    public Long getCapacityGroupId() {
        return capacityGroupId;
    }

    public void setCapacityGroupId(Long capacityGroupId) {
        this.capacityGroupId = capacityGroupId;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isSelfAssess() {
        return selfAssess;
    }

    public void setSelfAssess(boolean selfAssess) {
        this.selfAssess = selfAssess;
    }

    public boolean isExaminerAssess() {
        return examinerAssess;
    }

    public void setExaminerAssess(boolean examinerAssess) {
        this.examinerAssess = examinerAssess;
    }

    public Map<String, Object> getGroupMap() {
        // Values are typed Object, so the bean serializes only when every value does.
        return groupMap;
    }

    public void setGroupMap(Map<String, Object> groupMap) {
        this.groupMap = groupMap;
    }

    public List<CapItemInfo> getCapItemInfos() {
        // Returns the live list, so items added to it belong to this group; it is null only if
        // setCapItemInfos was given null.
        return capItemInfos;
    }

    public void setCapItemInfos(List<CapItemInfo> capItemInfos) {
        // Replaces the list reference rather than copying its entries.
        this.capItemInfos = capItemInfos;
    }
}
