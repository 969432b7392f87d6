/*
 * Mutable bean for the requirement settings of one qualification standard level. It holds the
 * validity limit and period, the assessment form, the description, the rule condition text and its
 * filter form, the assessment dimensions, extra values and the creating organisation. It is filled
 * either through setters or through the nine-argument constructor, which sets every field except
 * configMap and creteOrgId.
 */
package kd.tdc.caqm.common.bo.qualistandard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 资格标准一个等级的要求配置
 */
public class QuaStdRankEntryConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 等级 id */
    private Long quaRankEntryId;
    /** 是否限定有效期 */
    private String isLimitExDate;
    /** 有效期 */
    private Integer expiryDate;
    /** 有效期单位 */
    private String expiryDateUnit;
    /** 评估形式 id */
    private Long assessForm;
    /** 要求描述 */
    private String description;
    /** 规则条件 */
    private String ruleCondition;
    /** 规则条件（过滤条件 JSON） */
    private String ruleConditionTag;
    /** 评估维度 */
    private List<CapGroupInfo> capGroupInfos = new ArrayList<>();
    /** 扩展字段值 */
    private Map<String, Object> configMap;
    /** 创建组织 id */
    private Long creteOrgId;

    public QuaStdRankEntryConfig() {
    }

    /**
     * The given capGroupInfos replaces the default empty list, so passing null leaves the field
     * null and getCapGroupInfos then returns null.
     */
    public QuaStdRankEntryConfig(Long quaRankEntryId, String isLimitExDate, Integer expiryDate, String expiryDateUnit,
        Long assessForm, String description, String ruleCondition, String ruleConditionTag, List<CapGroupInfo> capGroupInfos) {
        this.quaRankEntryId = quaRankEntryId;
        this.isLimitExDate = isLimitExDate;
        this.expiryDate = expiryDate;
        this.expiryDateUnit = expiryDateUnit;
        this.assessForm = assessForm;
        this.description = description;
        this.ruleCondition = ruleCondition;
        this.ruleConditionTag = ruleConditionTag;
        this.capGroupInfos = capGroupInfos;
    }

    public Long getQuaRankEntryId() {
        return quaRankEntryId;
    }

    public void setQuaRankEntryId(Long quaRankEntryId) {
        this.quaRankEntryId = quaRankEntryId;
    }

    /**
     * The validity flag is a String, not a boolean, so callers compare it to its stored code.
     */
    public String getIsLimitExDate() {
        return isLimitExDate;
    }

    public void setIsLimitExDate(String isLimitExDate) {
        this.isLimitExDate = isLimitExDate;
    }

    /**
     * The period is an Integer, null when unset, and its unit is held separately in
     * expiryDateUnit, so the two must be read together.
     */
    public Integer getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Integer expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryDateUnit() {
        return expiryDateUnit;
    }

    public void setExpiryDateUnit(String expiryDateUnit) {
        this.expiryDateUnit = expiryDateUnit;
    }

    /**
     * Holds only the id of the assessment form, not the form record.
     */
    public Long getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(Long assessForm) {
        this.assessForm = assessForm;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRuleCondition(String ruleCondition) {
        this.ruleCondition = ruleCondition;
    }

    public String getRuleConditionTag() {
        return ruleConditionTag;
    }

    public void setRuleConditionTag(String ruleConditionTag) {
        this.ruleConditionTag = ruleConditionTag;
    }

    public List<CapGroupInfo> getCapGroupInfos() {
        // Returns the live list, so dimensions added to it become part of this config.
        return capGroupInfos;
    }

    public void setCapGroupInfos(List<CapGroupInfo> capGroupInfos) {
        // Replaces the list reference without copying it.
        this.capGroupInfos = capGroupInfos;
    }

    public Map<String, Object> getConfigMap() {
        // Values are typed Object, so the bean serializes only when each value is serializable.
        return configMap;
    }

    public void setConfigMap(Map<String, Object> configMap) {
        this.configMap = configMap;
    }

    public void setCreteOrgId(Long creteOrgId) {
        this.creteOrgId = creteOrgId;
    }
}
