/*
 * Supports examination and resolution bills: opening detail views, and building, loading and
 * updating the custom review-item control on a resolution bill. loadRequireResoItems chooses the
 * standard and level, finds the qualification requirement, caches the assessment form id, and
 * fills the control from buildResoCusCtrlData. That method groups capability items by top-level
 * group and takes each group's columns from getFieldList. handleCustomEvent answers the control's
 * events; a changed value is checked by getValue against the cached form and written into the item
 * resolution entry, creating a row if the item has none. If the cache holds no form id, form id 0
 * is used.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.bussiness.application.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;

/**
 * 评审、答辩公共服务
 */
public class ExamResoCommApplicationService {

    /**
     * 查看答辩单详情
     */
    public void showCerResoDetail(IFormView view, long resoBillId) {
        // The resolution bill opens read-only in a modal window, by primary key.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_cerresolution_ly");
        parameter.setPkId(resoBillId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 查看申诉复核决议详情
     */
    public void showAppResoDetail(IFormView view, long resoBillId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_arrangedetail");
        // The detail form receives the tag and the bill id as custom parameters instead of a
        // primary key.
        parameter.setCustomParam("exdetail_tag", "reso_detail_tag_appeal");
        parameter.setCustomParam("id", resoBillId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 评审项表格的列：能力素质维度、能力素质项、目标等级及定义（非一级维度类型为定义）、员工自评、评价或决议结果
     *
     * @param topGroupType 一级维度类型
     * @param firstValueText 首项的自评结果，为空时不显示自评列
     * @param type 自评列的取值键
     * @param reviewTypeMapkey 结果列的取值键
     * @param isReso 是否决议
     */
    public List<Map<String, Object>> getFieldList(String topGroupType, String firstValueText, String type,
        String reviewTypeMapkey, boolean isReso) {
        List<Map<String, Object>> fields = new ArrayList<>(6);
        fields.add(field("能力素质维度", "itemGroupLongName"));
        fields.add(field("能力素质项", "itemName"));
        // Top-level type "1" gets both target level and level definition columns; any other type
        // gets a single definition column.
        if ("1".equals(topGroupType)) {
            fields.add(field("目标等级", "applyLevel"));
            fields.add(field("目标等级定义", "defination"));
        } else {
            fields.add(field("定义", "defination"));
        }
        // The self-assessment column appears only outside resolution mode and when the first item
        // has self-assessment text; buildResoCusCtrlData passes null, so its groups never get one.
        if (!isReso && firstValueText != null && !firstValueText.isEmpty()) {
            fields.add(field("员工自评", type));
        }
        // Only the header text depends on isReso; the column code is the key under which each
        // item's result is stored, reviewType or reviewTypeValue.
        fields.add(field(isReso ? "决议结果" : "评价结果", reviewTypeMapkey));
        return fields;
    }

    /**
     * A column descriptor pairs the display name with the data key the control reads.
     */
    private static Map<String, Object> field(String name, String code) {
        Map<String, Object> field = new HashMap<>(2);
        field.put("name", name);
        field.put("code", code);
        return field;
    }

    /**
     * 评价结果的保存值：为空、评分为 "-" 或超出评分区间时为空
     *
     * @param value 评价结果
     * @param assessFormId 评估形式 id
     */
    public String getValue(String value, long assessFormId) {
        // A null or empty value clears the result.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The form is loaded on every call; when none is found, the value is returned unchecked.
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
        // Only review type "20" is checked as a numeric score; any other type keeps the value as
        // given.
        if (assessForm != null && "20".equals(assessForm.getString("reviewtype"))) {
            if ("-".equals(value)) {
                return null;
            }
            // Text that is not a number throws NumberFormatException here instead of returning
            // null.
            BigDecimal score = new BigDecimal(value);
            // Both bounds are inclusive. For a range of 0 to 100, "100" is kept and "100.5"
            // becomes null.
            if (score.compareTo(assessForm.getBigDecimal("rangelow")) < 0
                || score.compareTo(assessForm.getBigDecimal("rangehigh")) > 0) {
                return null;
            }
        }
        return value;
    }

    /**
     * 决议评审项控件的数据：标准该等级的能力素质项按一级维度分组，带各项的决议结果
     *
     * @param standId 资格标准 id
     * @param levelId 等级 id
     * @param assessForm 评估形式
     * @param editStatus 是否可编辑
     * @param itemResoResMap 能力素质项 id 与决议结果
     */
    public List<Map<String, Object>> buildResoCusCtrlData(Long standId, Long levelId, DynamicObject assessForm,
        boolean editStatus, Map<Long, String> itemResoResMap) {
        // The format map is built once, from the form id, or from an empty string when there is no
        // form.
        Map<String, Object> formatReviewMap = AssessFormFromService
            .commonFormatReviewType(assessForm == null ? "" : assessForm.getString("id"));
        // The editable control reads reviewType and the read-only one reads reviewTypeValue; the
        // same key goes to getFieldList so the column code matches the item maps.
        String reviewTypeMapkey = editStatus ? "reviewType" : "reviewTypeValue";
        List<Map<String, Object>> groups = new ArrayList<>(8);
        // One group map is built for each top-level group in the standard's capability ranking for
        // this level.
        for (CapGroupInfo group : CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, null)) {
            // Each group and each item costs its own queries, so the number of lookups grows with
            // the item count.
            DynamicObject groupObj = new HRBaseServiceHelper("hbss_capacitygroup").queryOriginalOne("*",
                group.getCapacityGroupId());
            Map<String, Object> groupMap = new HashMap<>(8);
            groupMap.put("topGroupName", groupObj.getString("name"));
            groupMap.put("topGroupNumber", groupObj.getString("number"));
            groupMap.put("topGroupId", groupObj.getString("id"));
            groupMap.put("topGroupType", groupObj.getString("type"));
            List<Map<String, Object>> capItems = new ArrayList<>(group.getCapItemInfos().size());
            for (CapItemInfo itemInfo : group.getCapItemInfos()) {
                // The item and its grade are loaded separately, and either one missing leaves only
                // its own columns empty.
                DynamicObject item = new HRBaseServiceHelper("hbss_capacityitem").queryOriginalOne("*",
                    itemInfo.getCapItemId());
                DynamicObject grade = new HRBaseServiceHelper("hbss_capacityitemgrade").queryOriginalOne("*",
                    itemInfo.getCapItemEntryId());
                Map<String, Object> capItem = new HashMap<>(8);
                capItem.put("itemId", String.valueOf(itemInfo.getCapItemId()));
                capItem.put("itemName", item == null ? "" : item.getString("name"));
                capItem.put("itemNumber", item == null ? "" : item.getString("number"));
                capItem.put("applyLevel", grade == null ? "" : grade.getString("rankname"));
                // Type "1" groups take the definition from the grade's groupsubdefinition, and
                // other groups from the item's definition, matching the columns getFieldList gives
                // each type.
                String definition = "1".equals(groupObj.getString("type")) ? (grade == null ? "" : grade.getString("groupsubdefinition"))
                    : (item == null ? "" : item.getString("definition"));
                capItem.put("defination", definition);
                capItem.put("itemGroupLongName", itemInfo.getGroupInheritPathName());
                // An item with no resolution row gets a null option, which is passed to the
                // formatter as is.
                String option = itemResoResMap.get(itemInfo.getCapItemId());
                capItem.put(reviewTypeMapkey, editStatus
                    ? AssessFormFromService.examFormatReviewType(formatReviewMap, option)
                    : AssessFormFromService.examFormatReviewTypeValue(formatReviewMap, option));
                capItems.add(capItem);
            }
            groupMap.put("capItems", capItems);
            // Passing null self-assessment text and isReso true means no self-assessment column.
            groupMap.put("fieldList", getFieldList(groupObj.getString("type"), null, "resoRes", reviewTypeMapkey, true));
            groups.add(groupMap);
        }
        return groups;
    }

    /**
     * 决议单的评审项控件：按决议单的标准、等级（未填时取认证申请的）及认证要求的评估形式显示
     *
     * @param plugin 决议单插件
     * @param resoBill 决议单
     */
    public void loadRequireResoItems(AbstractFormPlugin plugin, DynamicObject resoBill) {
        long standId = resoBill.getLong("cerstand.id");
        long levelId = resoBill.getLong("cerlevel.id");
        // If either id is missing, both are replaced together by the application's pair, so a bill
        // with a standard but no level uses the application's standard and level.
        if (standId == 0L || levelId == 0L) {
            standId = resoBill.getLong("cerapply.cerstand.id");
            levelId = resoBill.getLong("cerapply.cerlevel.id");
        }
        DynamicObject require = new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
        // Without a requirement, the control is left unchanged and no form id is cached.
        if (require == null) {
            return;
        }
        DynamicObject assessForm = require.getDynamicObject("assessform");
        // "0" is cached when the requirement has no form, so later events parse form id 0.
        plugin.getPageCache().put("assessFormId", assessForm == null ? "0" : assessForm.getString("id"));
        // The control is editable only for bills with status "A" that were not opened in view
        // mode.
        boolean editStatus = "A".equals(resoBill.getString("billstatus"))
            && plugin.getView().getFormShowParameter().getStatus() != OperationStatus.VIEW;
        Map<Long, String> itemResoResMap = new HashMap<>(16);
        for (DynamicObject row : resoBill.getDynamicObjectCollection("itemresoentry")) {
            // If an item has several rows, putIfAbsent keeps the first row's option.
            itemResoResMap.putIfAbsent(row.getLong("resoitem.id"), row.getString("option"));
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", buildResoCusCtrlData(standId, levelId, assessForm, editStatus, itemResoResMap));
        data.put("pageStatus", editStatus ? "edit" : "view");
        CustomControl customControl = plugin.getView().getControl("customcontrolap");
        customControl.setData(data);
    }

    /**
     * 决议单评审项控件的事件：查看能力素质项详情；修改某项的决议结果
     */
    public void handleCustomEvent(CustomEventArgs e, AbstractFormPlugin plugin) {
        if ("viewItemDetail".equals(e.getEventName())) {
            // For this event the arguments hold the item id as plain number text.
            new CaqmFormService().showItemDetail(Long.parseLong(e.getEventArgs()), plugin.getView());
        } else if ("changeCurrentValue".equals(e.getEventName())) {
            // For a value change the arguments are JSON holding itemId and value.
            Map<String, Object> valueMap = SerializationUtils.fromJsonString(e.getEventArgs(), Map.class);
            long itemId = Long.parseLong(String.valueOf(valueMap.get("itemId")));
            String assessFormId = plugin.getPageCache().get("assessFormId");
            String value = getValue(valueMap.get("value") == null ? null : String.valueOf(valueMap.get("value")),
                assessFormId == null ? 0L : Long.parseLong(assessFormId));
            IDataModel model = plugin.getModel();
            DynamicObjectCollection rows = model.getEntryEntity("itemresoentry");
            int row = 0;
            // Linear search for the first entry row of this item; if none matches, row ends equal
            // to the size.
            while (row < rows.size() && rows.get(row).getLong("resoitem.id") != itemId) {
                row++;
            }
            // With no existing row, a new one is appended and its item reference set before the
            // value.
            if (row == rows.size()) {
                row = model.createNewEntryRow("itemresoentry");
                model.setValue("resoitem", itemId, row);
            }
            // The value may be null, which clears the item's option.
            model.setValue("option", value, row);
        }
    }
}
