/*
 * Shared form-plugin helpers for the certification pages: fixing list columns, clearing change
 * flags, filling certification requirements from a standard, and opening dialogs, lists and cards.
 * Most card methods build a FormShowParameter, copy values from the current data entity into its
 * custom params and show it inside the container named by targetKey. The bill header card goes
 * through showHeadbillCard and then putHeadStatus, which picks status, statusTip and handler
 * details per entity using putReviewStatus, putHandler, comboName and formatDate. The class keeps
 * no fields, so the order of calls between methods does not matter.
 */
package kd.tdc.caqm.bussiness.application.formservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.tdc.caqm.common.enums.appeal.AppealExamResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;
import kd.tdc.caqm.common.enums.certificate.EmpSelfStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;

/**
 * 认证资质表单公共服务
 */
public class CaqmFormService {

    /**
     * 列表中指定的列固定显示
     *
     * @param args 列表创建列事件
     * @param fieldKeys 列字段标识
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, List<String> fieldKeys) {
        for (IListColumn column : args.getListColumns()) {
            // Columns are matched by their list field key. Keys in fieldKeys that have no column
            // are ignored.
            if (fieldKeys.contains(column.getListFieldKey())) {
                column.setFixed(true);
            }
        }
    }

    /**
     * 指定的字段不计入数据修改，关闭界面时不提示保存
     *
     * @param model 数据模型
     * @param propertyNames 字段或分录标识
     */
    public void setPropertyNotDataChanged(IDataModel model, String... propertyNames) {
        for (String propertyName : propertyNames) {
            // Clears the business-changed flag of each named property on the data entity state, so
            // these fields stay out of the page's unsaved-changes check even after code writes to
            // them.
            model.getDataEntity().getDataEntityState().setBizChanged(propertyName, false);
        }
    }

    /**
     * 按资格标准与等级带出认证要求：有效期、有效期单位、要求描述；标准中没有该等级的要求时抛出异常
     *
     * @param model 认证申请的数据模型
     * @throws KDException 消息为标准名称
     */
    public void buildStandInfo(IDataModel model) {
        DynamicObject stand = (DynamicObject) model.getValue("cerstand");
        DynamicObject level = (DynamicObject) model.getValue("cerlevel");
        // The writes below are wrapped in beginInit and endInit. The finally block makes sure
        // endInit runs both on the early return and when the missing-requirement exception is
        // thrown.
        model.beginInit();
        try {
            // If the standard or the level is missing, the four requirement fields are cleared and
            // cerstdsorid is left unchanged.
            if (stand == null || level == null) {
                for (String field : new String[]{"islimitexdate", "cerduration", "cerdurationunit", "description"}) {
                    model.setValue(field, null);
                }
                return;
            }
            // Uses the first requirement row whose qualirankinfoid equals the level's entryid. If
            // no row matches, a KDException is thrown whose message is only the standard's name.
            DynamicObject require = stand.getDynamicObjectCollection("qualirequireentity").stream()
                .filter(row -> row.getLong("qualirankinfoid") == level.getLong("entryid")).findFirst()
                .orElseThrow(() -> new KDException(stand.getString("name")));
            model.setValue("islimitexdate", require.getString("islimitexdate"));
            model.setValue("cerduration", require.get("expirydate"));
            model.setValue("cerdurationunit", require.getString("expirydateunit"));
            model.setValue("description", require.getString("requiredes"));
            model.setValue("cerstdsorid", stand.getLong("boid"));
        } finally {
            model.endInit();
        }
        // Reached only after a successful fill, since both the early return and the exception skip
        // it. It keeps the newly set cerstdsorid from counting as a user change.
        setPropertyNotDataChanged(model, "cerstdsorid");
    }

    /**
     * 显示流程步骤框：申请所属认证计划的名称，无计划时隐藏
     */
    public void showCerPlan(IDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        // Bills that have their own cerplan use it, while other bills reach the plan through their
        // cerapply reference.
        DynamicObject plan = data.containsProperty("cerplan") ? data.getDynamicObject("cerplan")
            : data.getDynamicObject("cerapply.cerplan");
        // The floatflex container is hidden when there is no plan, and the label text is written
        // only when a plan exists.
        view.setVisible(plan != null, "floatflex");
        if (plan != null) {
            ((Label) view.getControl("cerplanname")).setText(plan.getString("name"));
        }
    }

    /**
     * 打开终止认证对话框
     *
     * @param view 认证申请界面
     * @param applyId 认证申请 id
     * @param employeeName 员工姓名
     * @param callbackClassName 接收关闭回调的插件类名
     */
    public void showTerminateDialog(IFormView view, long applyId, String employeeName, String callbackClassName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_certerminate");
        parameter.setCaption(ResManager.loadKDString("终止认证", "CaqmFormService_0", "tdc-caqm-business"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("employeeName", employeeName);
        parameter.setCustomParam("applyId", applyId);
        // The dialog's close event goes to the named plugin class under the action id termination,
        // so that class must handle this id to receive the result.
        parameter.setCloseCallBack(new CloseCallBack(callbackClassName, "termination"));
        view.showForm(parameter);
    }

    /**
     * 键都是指定类型的 map 的副本，其他情况为空
     */
    public Map<String, Object> castMap(Object data, Class<?> keyClass) {
        // Returns null when the data is not a map or when any key is not an instance of keyClass.
        // An empty map passes allMatch and gives an empty copy.
        if (!(data instanceof Map) || !((Map<?, ?>) data).keySet().stream().allMatch(keyClass::isInstance)) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(((Map<?, ?>) data).size());
        ((Map<?, ?>) data).forEach((key, value) -> map.put(String.valueOf(key), value));
        return map;
    }

    /**
     * 在容器中显示单据员工的人员信息卡片
     *
     * @param view 单据界面
     * @param formId 卡片表单
     * @param targetKey 容器标识
     */
    public void showPersonInfoCard(IFormView view, String formId, String targetKey) {
        DynamicObject data = view.getModel().getDataEntity();
        // The application id comes from cerapply when the bill has that property; otherwise the
        // bill itself is taken to be the application.
        showPersonInfoCard(view, formId, data.getLong("employee.id"),
            data.containsProperty("cerapply") ? data.getLong("cerapply.id") : data.getLong("id"), targetKey);
    }

    /**
     * 在容器中显示认证申请员工的人员信息卡片
     *
     * @param view 单据界面
     * @param formId 卡片表单
     * @param applyBill 认证申请单
     * @param targetKey 容器标识
     */
    public void showPersonInfoCard(IFormView view, String formId, DynamicObject applyBill, String targetKey) {
        showPersonInfoCard(view, formId, applyBill.getLong("employee.id"), applyBill.getLong("id"), targetKey);
    }

    private void showPersonInfoCard(IFormView view, String formId, long employeeId, long applyId, String targetKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParam("employeeId", employeeId);
        // cerapply is passed as text, while employeeId stays a long.
        parameter.setCustomParam("cerapply", String.valueOf(applyId));
        view.showForm(parameter);
    }

    /**
     * 在容器中显示单据头卡片：单据类型、编号、组织、提交与终止信息、认证状态
     *
     * @param view 单据界面
     * @param formId 卡片表单
     * @param entityId 单据实体
     * @param targetKey 容器标识
     */
    public void showHeadbillCard(IFormView view, String formId, String entityId, String targetKey) {
        DynamicObject data = view.getModel().getDataEntity();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        // billtypename is the localised display name of the bill's entity type.
        parameter.setCustomParam("billtypename", data.getDataEntityType().getDisplayName().getLocaleValue());
        parameter.setCustomParam("formid", view.getFormShowParameter().getFormId());
        for (String field : new String[]{"billno", "terreason", "cerstatus", "cerauditstatus", "cerresult", "isappreal",
            "actvstatus", "resulticon"}) {
            parameter.setCustomParam(field, data.getString(field));
        }
        for (String field : new String[]{"org", "submiter", "terminater"}) {
            // For reference fields, the card receives the referenced record's name rather than its
            // id.
            parameter.setCustomParam(field, data.getString(field + ".name"));
        }
        for (String field : new String[]{"submittime", "terminatetime"}) {
            parameter.setCustomParam(field, formatDate(data, field));
        }
        // putHeadStatus runs last, so its entity-specific values replace the generic ones set
        // above. For example, actvstatus becomes a display name for applications, and terreason
        // becomes the appeal's refusal opinion.
        putHeadStatus(parameter, entityId, data);
        view.showForm(parameter);
    }

    /**
     * 通用单据头卡片的状态与处理人：status（状态名称）、statusTip（10 待处理、20 处理中、30 通过、40 终止、
     * 50 不通过或驳回）、personLabelTxt、timeLabelTxt 及 handlername、handletime，按单据分别取值；认证申请的
     * actvstatus 为所处活动的名称
     */
    private void putHeadStatus(FormShowParameter parameter, String entityId, DynamicObject data) {
        // An entity id not listed here falls to default and adds nothing, so the card then shows
        // only the generic fields.
        switch (entityId) {
            case "caqm_cerapplybill":
            case "caqm_empapplybill":
                // Applications send the display name of actvstatus in place of the stored value
                // copied earlier.
                parameter.setCustomParam("actvstatus", comboName(data, "actvstatus"));
                break;
            case "caqm_qualexamine":
                String qualStatus = data.getString("qualstatus");
                parameter.setCustomParam("status", comboName(data, "qualstatus"));
                // A waiting status gives 10 and done gives 30. Any other value, including an empty
                // one, gives 50.
                parameter.setCustomParam("statusTip", QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus) ? "10"
                    : QualExamStatusEnum.QUALEXAM_DONE.getNumber().equals(qualStatus) ? "30" : "50");
                // The handler label and time are sent only once a dealuser is set.
                if (data.getDynamicObject("dealuser") != null) {
                    putHandler(parameter, data, "dealuser", "dealtime",
                        ResManager.loadKDString("审查人", "CaqmFormService_1", "tdc-caqm-business"),
                        ResManager.loadKDString("审查时间", "CaqmFormService_2", "tdc-caqm-business"));
                }
                break;
            case "caqm_examschedule":
                String arrangeStatus = data.getString("examinestatus");
                parameter.setCustomParam("status", comboName(data, "examinestatus"));
                // Start gives 10, complete 30 and terminate 40. Any other value counts as in
                // progress and gives 20.
                parameter.setCustomParam("statusTip", ExamineArrangeEnum.ARRANGE_START.getNumber().equals(arrangeStatus)
                    ? "10" : ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber().equals(arrangeStatus) ? "30"
                    : ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber().equals(arrangeStatus) ? "40" : "20");
                if (data.getDynamicObject("dealuser") != null) {
                    putHandler(parameter, data, "dealuser", "dealtime",
                        ResManager.loadKDString("处理人", "CaqmFormService_7", "tdc-caqm-business"),
                        ResManager.loadKDString("处理时间", "CaqmFormService_8", "tdc-caqm-business"));
                }
                break;
            case "caqm_cerexamine":
                // Review bills always send handler labels and values, even when the handler field
                // is empty.
                putReviewStatus(parameter, data, "examinestatus", ExamineStatusEnum.EXAMINE_NO.getNumber(),
                    ExamineStatusEnum.EXAMINE_TERMINATE.getNumber(), "examineresult", ExamineResultEnum.NO_PASS.getNumber());
                putHandler(parameter, data, "handler", "handletime",
                    ResManager.loadKDString("评审人", "CaqmFormService_9", "tdc-caqm-business"),
                    ResManager.loadKDString("评审时间", "CaqmFormService_10", "tdc-caqm-business"));
                break;
            case "caqm_cerresolution":
                putReviewStatus(parameter, data, "resostatus", ResolutionStatusEnum.RESOLUTION_NO.getNumber(),
                    ResolutionStatusEnum.RESOLUTION_STOP.getNumber(), "resoresult", ExamineResultEnum.NO_PASS.getNumber());
                putHandler(parameter, data, "dealuser", "dealtime",
                    ResManager.loadKDString("决议人", "CaqmFormService_3", "tdc-caqm-business"),
                    ResManager.loadKDString("决议时间", "CaqmFormService_4", "tdc-caqm-business"));
                break;
            case "caqm_appealexambill":
                putReviewStatus(parameter, data, "appealexamstatus", AppealExamStatusEnum.EXAMINE_NO.getNumber(),
                    AppealExamStatusEnum.EXAMINE_TERMINATE.getNumber(), "appealexamresult",
                    AppealExamResultEnum.NO_PASS.getNumber());
                putHandler(parameter, data, "handler", "handletime",
                    ResManager.loadKDString("复核人", "CaqmFormService_5", "tdc-caqm-business"),
                    ResManager.loadKDString("复核时间", "CaqmFormService_6", "tdc-caqm-business"));
                break;
            case "caqm_appealreso":
                putReviewStatus(parameter, data, "appealresostatus", AppealResoStatusEnum.RESOLUTION_NO.getNumber(),
                    AppealResoStatusEnum.RESOLUTION_STOP.getNumber(), "appealresoresult", ExamineResultEnum.NO_PASS.getNumber());
                putHandler(parameter, data, "handler", "handletime",
                    ResManager.loadKDString("决议人", "CaqmFormService_3", "tdc-caqm-business"),
                    ResManager.loadKDString("决议时间", "CaqmFormService_4", "tdc-caqm-business"));
                break;
            case "caqm_empselfassess":
                String selfStatus = data.getString("selfassstatus");
                // If no enum value matches selfassstatus, neither status nor statusTip is set. A
                // match other than waiting or done gives 40.
                for (EmpSelfStatusEnum item : EmpSelfStatusEnum.values()) {
                    if (item.getNumber().equals(selfStatus)) {
                        parameter.setCustomParam("status", item.getName());
                        parameter.setCustomParam("statusTip", item == EmpSelfStatusEnum.EMPSELF_NO ? "10"
                            : item == EmpSelfStatusEnum.EMPSELF_DONE ? "30" : "40");
                    }
                }
                break;
            case "caqm_appealarrange": {
                String status = data.getString("arrangestatus");
                parameter.setCustomParam("status", comboName(data, "arrangestatus"));
                parameter.setCustomParam("statusTip", AppealArrangeStatusEnum.START_NO.getNumber().equals(status) ? "10"
                    : AppealArrangeStatusEnum.HAS_DONE.getNumber().equals(status) ? "30"
                    : AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber().equals(status) ? "40" : "20");
                if (data.getDynamicObject("dealuser") != null) {
                    putHandler(parameter, data, "dealuser", "dealtime",
                        ResManager.loadKDString("处理人", "CaqmFormService_7", "tdc-caqm-business"),
                        ResManager.loadKDString("处理时间", "CaqmFormService_8", "tdc-caqm-business"));
                }
                break;
            }
            case "caqm_cerappealbill":
            case "caqm_appealdeal":
            case "caqm_appealcommbill": {
                // The appeal bill is its own appeal. Deal and communication bills read the linked
                // cerappeal, which can be null.
                DynamicObject appeal = "caqm_cerappealbill".equals(entityId) ? data : data.getDynamicObject("cerappeal");
                String status = appeal == null ? "" : appeal.getString("appealstatus");
                String statusName = appeal == null ? "" : comboName(appeal, "appealstatus");
                // An empty status name is shown as a dash.
                parameter.setCustomParam("status", statusName.isEmpty() ? "-" : statusName);
                // In progress gives 20 and terminated gives 40. Any status that is not done gives
                // 10. Done gives 50 when appealresult is the no-pass value, and 30 otherwise.
                parameter.setCustomParam("statusTip", EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(status) ? "20"
                    : EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber().equals(status) ? "40"
                    : !EmpAppealStatusEnum.APPEAL_DONE.getNumber().equals(status) ? "10"
                    : AppealResoResultEnum.NO_PASS.getNumber().equals(appeal.getString("appealresult")) ? "50" : "30");
                if (appeal != null) {
                    // actvstatus is replaced by its display name only while the appeal is in
                    // progress. Otherwise the raw value copied in showHeadbillCard stays.
                    if (EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(status)) {
                        parameter.setCustomParam("actvstatus", comboName(appeal, "actvstatus"));
                    }
                    // terreason is replaced by the appeal's refusal opinion, and the handler
                    // details also come from the appeal rather than from the current bill.
                    parameter.setCustomParam("terreason", appeal.getString("refuseopinion"));
                    parameter.setCustomParam("handlername", appeal.getString("handler.name"));
                    parameter.setCustomParam("handletime", formatDate(appeal, "handletime"));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 评审、决议类单据的状态：status 为状态名称，statusTip 待处理为 10、终止为 40、结果不通过为 50，其余为 30
     */
    private static void putReviewStatus(FormShowParameter parameter, DynamicObject data, String statusField,
        String waiting, String stopped, String resultField, String noPass) {
        String status = data.getString(statusField);
        parameter.setCustomParam("status", comboName(data, statusField));
        // The status checks come before the result check. For example, a stopped bill whose result
        // is no-pass still gives 40, not 50.
        parameter.setCustomParam("statusTip", waiting.equals(status) ? "10" : stopped.equals(status) ? "40"
            : noPass.equals(data.getString(resultField)) ? "50" : "30");
    }

    private static void putHandler(FormShowParameter parameter, DynamicObject data, String userField, String timeField,
        String personLabel, String timeLabel) {
        // Sets the caller's labels together with the handler's name and formatted time. An empty
        // handler gives an empty name and an empty time.
        parameter.setCustomParam("personLabelTxt", personLabel);
        parameter.setCustomParam("timeLabelTxt", timeLabel);
        parameter.setCustomParam("handlername", data.getString(userField + ".name"));
        parameter.setCustomParam("handletime", formatDate(data, timeField));
    }

    private static String formatDate(DynamicObject data, String field) {
        // A field missing from the entity type and an empty date both give an empty string. Dates
        // are printed to the day only, with no time part.
        Date date = data.containsProperty(field) ? data.getDate(field) : null;
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 页面数据已与保存的一致：不再视为修改
     *
     * @param formId 表单标识
     * @param model 数据模型
     */
    public void setPageStatus(String formId, IDataModel model) {
        // Clears the changed flag for the whole model, unlike setPropertyNotDataChanged, which
        // clears it for named fields only.
        model.setDataChanged(false);
    }

    /**
     * 打开表单
     *
     * @param formId 表单标识
     * @param customMap 自定义参数，可为空
     * @param plugin 打开表单的插件
     * @param status 表单状态，为空时不设置
     * @param showType 打开方式
     * @param actionId 关闭回调标识，为空时不回调
     * @param targetKey 嵌入的容器标识，为空时不设置
     * @param parameter 表单参数
     */
    public void commShowForm(String formId, Map<String, Object> customMap, AbstractFormPlugin plugin,
        OperationStatus status, ShowType showType, String actionId, String targetKey, FormShowParameter parameter) {
        parameter.setFormId(formId);
        if (customMap != null) {
            // Entries from customMap are added to any params already on the parameter, and values
            // with the same key are overwritten.
            parameter.getCustomParams().putAll(customMap);
        }
        if (status != null) {
            parameter.setStatus(status);
        }
        parameter.getOpenStyle().setShowType(showType);
        if (actionId != null) {
            // The close callback goes to the calling plugin instance under actionId. A null
            // actionId means that nothing is called back.
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        if (targetKey != null) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        // The form is opened from the plugin's own view, so it belongs to that page.
        plugin.getView().showForm(parameter);
    }

    /**
     * 弹出数据变更提示
     *
     * @param content 提示内容
     * @param plugin 打开提示的插件
     * @param actionId 关闭回调标识
     */
    public void showDataChangeForm(String content, AbstractFormPlugin plugin, String actionId) {
        Map<String, Object> customMap = new HashMap<>(1);
        customMap.put("textContent", content);
        // Opens modal with no status and no container; the dialog reads its message from the
        // textContent param.
        commShowForm("caqm_datachange", customMap, plugin, null, ShowType.Modal, actionId, null, new FormShowParameter());
    }

    /**
     * 打开单据列表
     *
     * @param billFormId 单据标识
     * @param customMap 自定义参数
     * @param plugin 打开列表的插件
     * @param showType 打开方式
     */
    public void commShowList(String billFormId, Map<String, Object> customMap, AbstractFormPlugin plugin, ShowType showType) {
        ListShowParameter parameter = new ListShowParameter();
        // Lists open through the generic bos_list form, with the bill entity passed as billFormId.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCustomParams(customMap);
        parameter.getOpenStyle().setShowType(showType);
        plugin.getView().showForm(parameter);
    }

    /**
     * 查看能力素质项详情
     *
     * @param itemId 能力素质项 id
     * @param view 打开详情的界面
     */
    public void showItemDetail(long itemId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hbss_capacityitem");
        parameter.setPkId(itemId);
        // Opens the item's own bill by primary key in view status, as a modal dialog.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 列表单元格显示多选用户的“名称 编码”，以分号分隔
     *
     * @param event 列表单元格事件
     * @param field 多选用户字段
     */
    public void spliceNameNum(PackageDataEvent event, String field) {
        StringJoiner text = new StringJoiner(";");
        for (DynamicObject row : event.getRowData().getDynamicObjectCollection(field)) {
            // Each row of a multi-select base-data field holds its user under fbasedataid. Rows
            // without a user are skipped.
            DynamicObject user = row.getDynamicObject("fbasedataid");
            if (user != null) {
                // Name and number are joined by a space, and users by a semicolon; for example,
                // two users give "N1 U1;N2 U2".
                text.add(user.getString("name") + " " + user.getString("number"));
            }
        }
        // When there are no users, the cell shows an empty string.
        event.setFormatValue(text.toString());
    }

    /**
     * 下拉字段当前值的名称，没有匹配项时为空串
     */
    private static String comboName(DynamicObject data, String field) {
        DynamicProperty property = data.getDataEntityType().getProperty(field);
        // A field that is not a combo gives an empty string. Otherwise the result is the localised
        // name of the first item whose value equals the stored string.
        return !(property instanceof ComboProp) ? "" : ((ComboProp) property).getComboItems().stream()
            .filter(item -> item.getValue().equals(data.getString(field))).map(item -> item.getName().getLocaleValue())
            .findFirst().orElse("");
    }

    /**
     * 决议详情卡片的参数：cerResultStr（决议结果）、resoerStr、
     * opinionStr、type（CM 认证决议，APP 申诉复核决议）、billId
     *
     * @param result 决议结果
     * @param resoer 决议人
     * @param opinion 决议意见
     * @param type 决议类型
     * @param billId 决议单 id
     */
    public Map<String, Object> buildNeedShowResoInfo(String result, String resoer, String opinion, String type, long billId) {
        // Starts from the three-field map and adds type and billId, so all five keys end up in one
        // map.
        Map<String, Object> params = buildNeedShowResoInfo(result, resoer, opinion);
        params.put("type", type);
        params.put("billId", billId);
        return params;
    }

    /**
     * 决议详情卡片的参数：cerResultStr、resoerStr、opinionStr，见
     * {@link #buildNeedShowResoInfo(String, String, String, String, long)}
     */
    public Map<String, Object> buildNeedShowResoInfo(String result, String resoer, String opinion) {
        Map<String, Object> params = new HashMap<>(8);
        // Values are stored as given, including null.
        params.put("cerResultStr", result);
        params.put("resoerStr", resoer);
        params.put("opinionStr", opinion);
        return params;
    }

    /**
     * 在容器中显示决议详情卡片
     *
     * @param view 单据界面
     * @param formId 卡片表单
     * @param targetKey 容器标识
     * @param params 卡片参数
     */
    public void showResoInfo(IFormView view, String formId, String targetKey, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        // Every entry in params becomes a custom param of the card, and these entries overwrite
        // existing keys.
        parameter.getCustomParams().putAll(params);
        view.showForm(parameter);
    }

    /**
     * 在容器中显示单据所属认证申请的申请信息卡片：申请单号、认证标准、等级、申请日期及申请结果
     *
     * @param view 单据界面
     * @param formId 卡片表单
     * @param targetKey 容器标识
     * @param applyResultName 申请结果名称
     */
    public void showCerApplyInfo(IFormView view, String formId, String targetKey, String applyResultName) {
        // The bill must reference a cerapply; every card value below is read from it.
        DynamicObject apply = view.getModel().getDataEntity().getDynamicObject("cerapply");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.setCustomParam("cerApplyNo", apply.getString("billno"));
        parameter.setCustomParam("cerStandName", apply.getString("cerstand.name"));
        parameter.setCustomParam("cerLevelName", apply.getString("cerlevel.name"));
        // cerApplyDate is the application's submit time printed to the day, or empty when it is
        // not set.
        parameter.setCustomParam("cerApplyDate", formatDate(apply, "submittime"));
        parameter.setCustomParam("applyResultName", applyResultName);
        view.showForm(parameter);
    }
}
