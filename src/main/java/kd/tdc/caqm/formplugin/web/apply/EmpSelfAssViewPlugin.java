/*
 * Shows capability results read-only, embedded in the application bills, the review, arrangement
 * and resolution bills and the self-assessment pages: each capability group with its items and,
 * per item, the result it was given. Opened with applyId and selfAssessId it shows the employee's
 * self-assessment of the application's standard and level; opened with data (the groups, serialized
 * to Base64, whose items carry the results) it shows those, from the page named by pagesource.
 * The groups go to customcontrolap in view status.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

/**
 * 员工自评结果查看插件
 */
public final class EmpSelfAssViewPlugin extends HRDataBaseEdit {

    /**
     * Builds the payload for customcontrolap once data is bound. Each group becomes a map with
     * topGroupId, topGroupName, topGroupNumber, a capItems list and a fieldList, and the list is
     * sent with pageStatus "view".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String data = (String) parameter.getCustomParam("data");
        // A missing or empty "data" means the page was opened with applyId and selfAssessId, so
        // the groups are rebuilt from those records. Otherwise the Base64 string is deserialized
        // straight into the group list.
        List<CapGroupInfo> groups = HRStringUtils.isEmpty(data)
                ? this.getSelfAssessGroups(parameter.getCustomParam("applyId"), parameter.getCustomParam("selfAssessId"))
                : SerializationUtils.deSerializeFromBase64(data);
        // 评审页面传入的是评审结果，其余为员工自评结果
        boolean isExam = "caqm_cerexamine".equals(parameter.getCustomParam("pagesource"));
        List<Map<String, Object>> dataList = new ArrayList<>(groups.size());
        for (CapGroupInfo group : groups) {
            Map<String, Object> groupMap = new HashMap<>(8);
            groupMap.put("topGroupId", String.valueOf(group.getCapacityGroupId()));
            groupMap.put("topGroupName", group.getGroupMap().get("name"));
            groupMap.put("topGroupNumber", group.getGroupMap().get("number"));
            List<Map<String, Object>> capItems = new ArrayList<>(group.getCapItemInfos().size());
            for (CapItemInfo itemInfo : group.getCapItemInfos()) {
                Map<String, Object> capItem = new HashMap<>(8);
                capItem.put("itemId", String.valueOf(itemInfo.getCapItemId()));
                capItem.put("itemName", itemInfo.getItemMap().get("name"));
                capItem.put("itemNumber", itemInfo.getItemMap().get("number"));
                capItem.put("itemGroupLongName", itemInfo.getGroupInheritPathName());
                // The entity values are merged last, so their keys (such as value, valueText or
                // examValueText) sit beside the item keys, and putAll overwrites any item key of
                // the same name.
                if (itemInfo.getEntityValue() != null) {
                    capItem.putAll(itemInfo.getEntityValue());
                }
                capItems.add(capItem);
            }
            groupMap.put("capItems", capItems);
            // Every group carries its own copy of the same three columns. Only the third column
            // depends on the page source.
            groupMap.put("fieldList", this.getFieldList(isExam));
            dataList.add(groupMap);
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("data", dataList);
        map.put("pageStatus", "view");
        CustomControl customControl = this.getControl("customcontrolap");
        customControl.setData(map);
    }

    /**
     * 认证申请标准、等级下需自评的能力素质项，带员工自评结果（value、valueText）
     */
    private List<CapGroupInfo> getSelfAssessGroups(Object applyId, Object selfAssessId) {
        DynamicObject apply = new ApplyApplicationService().queryApplyById("id,cerstand,cerlevel", applyId);
        DynamicObject selfAssess = new HRBaseServiceHelper("caqm_empselfassess")
                .queryOriginalOne("id,selfassentry", selfAssessId);
        // When either record is missing, an empty list is returned and the control receives an
        // empty data list.
        if (apply == null || selfAssess == null) {
            return new ArrayList<>();
        }
        Long standId = apply.getLong("cerstand.id");
        Long levelId = apply.getLong("cerlevel.id");
        DynamicObject requireEntity = new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
        // With no requirement entity or no assess form, formType stays null and every
        // self-assessment result below is stored as null.
        DynamicObject assessForm = requireEntity == null ? null : requireEntity.getDynamicObject("assessform");
        AssessFormTypeEnum formType = assessForm == null ? null
                : AssessFormTypeEnum.getEnumByReviewType(assessForm.getString("reviewtype"));
        Map<Long, String> selfResultMap = new HashMap<>(16);
        // putIfAbsent keeps the first row for each ability item and ignores later duplicate rows.
        // The raw result is read from the self field that the form's review type names.
        for (DynamicObject row : selfAssess.getDynamicObjectCollection("selfassentry")) {
            selfResultMap.putIfAbsent(row.getLong("abilityitem.id"),
                    formType == null ? null : row.getString(formType.getSelfField()));
        }
        // The groups and items of the application's standard and level, queried with the
        // isselfassess flag. Only these items are shown, whatever rows the self-assessment holds.
        List<CapGroupInfo> groups = CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isselfassess");
        groups.stream().flatMap(group -> group.getCapItemInfos().stream()).forEach(itemInfo -> {
            Map<String, Object> map = new HashMap<>(4);
            // An item with no self-assessment row passes a null result. The filled map becomes the
            // item's entity value, which afterBindData later merges into the item map.
            CerApplyFormService.formatSelfOrExamTextShow(assessForm, selfResultMap.get(itemInfo.getCapItemId()), map,
                    true);
            itemInfo.setEntityValue(map);
        });
        return groups;
    }

    /**
     * 评审项表格的列：能力素质维度、能力素质项、员工自评或评价结果
     */
    private List<Map<String, Object>> getFieldList(boolean isExam) {
        List<Map<String, Object>> fields = new ArrayList<>(3);
        fields.add(this.field("能力素质维度", "itemGroupLongName"));
        fields.add(this.field("能力素质项", "itemName"));
        // On the caqm_cerexamine page the third column reads examValueText, and on every other
        // page it reads valueText.
        fields.add(isExam ? this.field("评价结果", "examValueText") : this.field("员工自评", "valueText"));
        return fields;
    }

    /**
     * A column is described by its header text ("name") and by the item-map key it displays
     * ("code").
     */
    private Map<String, Object> field(String name, String code) {
        Map<String, Object> field = new HashMap<>(2);
        field.put("name", name);
        field.put("code", code);
        return field;
    }
}
