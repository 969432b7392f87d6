/*
 * Static helpers that put certification-application data onto bill pages. They cover header view
 * fields, the embedded employee self-assessment, the resolution panel, publicity status, cell and
 * control colours, and formatted self or examiner values. Reads go through HRBaseServiceHelper
 * filtered by cerapply id. Header and resolution values are written inside a beginInit/endInit
 * block of the model, so the writes are treated as initialization rather than user edits.
 * formatSelfOrExamTextShow delegates the value formatting to AssessFormFromService.
 */
package kd.tdc.caqm.bussiness.application.formservice.cerapply;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.common.enums.certificate.ApplyTypeEnum;

/**
 * 认证申请界面服务：申请信息、审批结果在各单据界面上的显示
 */
public final class CerApplyFormService {

    private CerApplyFormService() {
    }

    /**
     * 单据头的申请类型、认证计划、标准、等级显示值：取认证申请的，单据本身是申请时取单据的
     */
    public static void setHeadStandMsg(AbstractFormPlugin plugin, IDataModel model) {
        // Bills with a cerapply property read the linked application, whose null case callers such
        // as AppealFormService guard. Otherwise the bill itself must carry applytype, cerplan,
        // cerstand and cerlevel.
        setHeadStandMsgByCerApplyBill(plugin, model.getDataEntity().containsProperty("cerapply")
            ? model.getDataEntity().getDynamicObject("cerapply") : model.getDataEntity(), model);
    }

    /**
     * 分录中字段值等于指定值的单元格显示为指定颜色
     */
    public static void changeEntryEntityColor(AbstractFormPlugin plugin, DynamicObjectCollection rows, String entryKey,
        String value, String fieldKey, String color) {
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        for (int i = 0; i < rows.size(); i++) {
            // value.equals puts value first, so a null cell never matches but a null value
            // argument throws; i is the row index sent to the client.
            if (value.equals(rows.get(i).getString(fieldKey))) {
                proxy.invokeControlMethod(entryKey, "setCellForeColor", fieldKey, i, color);
            }
        }
    }

    /**
     * 在容器中显示认证申请的员工自评；无自评，或当前节点为自评而自评未提交时不显示
     *
     * @return 是否显示
     */
    public static Boolean showSelfAssEntity(long applyId, boolean curActIsSelfAssess, AbstractFormPlugin plugin,
        String flexKey) {
        DynamicObject selfAssess = new HRBaseServiceHelper("caqm_empselfassess")
            .loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        // && binds tighter than ||, so the view is skipped when there is no self-assessment, or
        // when the current node is self-assessment and billstatus is not "C".
        if (selfAssess == null || curActIsSelfAssess && !"C".equals(selfAssess.getString("billstatus"))) {
            return Boolean.FALSE;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_empselfassview");
        // Opens the view inside the flex container named by flexKey rather than as a separate
        // window, with the application and self-assessment ids as parameters.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(flexKey);
        parameter.setCustomParam("applyId", applyId);
        parameter.setCustomParam("selfAssessId", selfAssess.getPkValue());
        plugin.getView().showForm(parameter);
        return Boolean.TRUE;
    }

    /**
     * 申请是否已有答辩单；没有时隐藏答辩结果面板
     */
    public static boolean isShowResoMsg(AbstractFormPlugin plugin, long applyId, Map<String, String> controlMap) {
        // Hides the panel only when there is no resolution; an existing one leaves visibility to
        // showApplyResolution.
        boolean exists = resolution(applyId) != null;
        if (!exists) {
            plugin.getView().setVisible(Boolean.FALSE, controlMap.get("resultflex"));
        }
        return exists;
    }

    /**
     * 显示申请的答辩结果：答辩人（考核安排中记录的姓名）、结果、意见
     */
    public static void showApplyResolution(AbstractFormPlugin plugin, long applyId, Map<String, String> controlMap) {
        DynamicObject resolution = resolution(applyId);
        if (resolution == null) {
            return;
        }
        plugin.getView().setVisible(Boolean.TRUE, "resopanel", controlMap.get("resultflex"));
        IDataModel model = plugin.getModel();
        model.beginInit();
        // The handler name comes from the CM arrangement's judge info for the resolution's
        // dealuser, not from the user record.
        model.setValue(controlMap.get("handler"), new ArrangeApplicationService()
            .getJudgeInfo(applyId, resolution.getDynamicObject("dealuser"), "CM").get("name"));
        model.setValue(controlMap.get("resoresult"), resolution.getString("resoresult"));
        model.setValue(controlMap.get("opinion"), resolution.getString("opinion"));
        model.endInit();
    }

    /**
     * 申请是否已在公示单中公示
     *
     * @param onlyPublished 只看已生效的公示单
     */
    public static Boolean showPublicityFlex(long applyId, boolean onlyPublished) {
        // Matches publicity bills whose employee entry references this application; with
        // onlyPublished, only bills with billstatus "C" count.
        QFilter filter = new QFilter("empentryentity.publicityresult.cerapply.id", "=", applyId);
        if (onlyPublished) {
            filter.and(new QFilter("billstatus", "=", "C"));
        }
        // True when at least one matching publicity bill exists.
        return new HRBaseServiceHelper("caqm_publicitybill").query("id", new QFilter[]{filter}).length > 0;
    }

    /**
     * Shared by isShowResoMsg and showApplyResolution, so both agree on whether an application has
     * a resolution.
     */
    private static DynamicObject resolution(long applyId) {
        return new HRBaseServiceHelper("caqm_cerresolution")
            .loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 单据头的申请类型、认证计划、标准、等级显示值，取自单据关联的认证申请
     */
    public static void setHeadStandMsgByCerApplyBill(AbstractFormPlugin plugin, DynamicObject cerApply, IDataModel model) {
        model.beginInit();
        // The application type is shown as the enum's display name, not the stored value.
        model.setValue("applytypeview", ApplyTypeEnum.getEnumNameByVal(cerApply.getString("applytype")));
        model.setValue("cerplanview", cerApply.getString("cerplan.name"));
        model.setValue("cerstandview", cerApply.getString("cerstand.name"));
        model.setValue("cerlevelview", cerApply.getString("cerlevel.name"));
        model.endInit();
        // The keys passed here must match the four view fields set above.
        new CaqmFormService().setPropertyNotDataChanged(model, "applytypeview", "cerplanview", "cerstandview",
            "cerlevelview");
    }

    /**
     * 设置按钮的边框色与文字色
     */
    public static void setBorderColorAndForeColor(AbstractFormPlugin plugin, String key, String borderColor,
        String foreColor) {
        // Both colours go in one metadata update and are sent even when null, unlike
        // dynamicSetColor, which skips null ones.
        Map<String, Object> style = new HashMap<>(2);
        style.put("bc", borderColor);
        style.put("fc", foreColor);
        plugin.getView().updateControlMetadata(key, style);
    }

    /**
     * 自评或评审结果及其显示文本写入 map：自评为 value、valueText，评审为 examValue、examValueText；无值或无评估形式时不写
     */
    public static void formatSelfOrExamTextShow(DynamicObject assessForm, String value, Map<String, Object> map,
        boolean isSelf) {
        // Nothing is written for a missing form or empty value, so the map keeps any earlier
        // entries under these keys.
        if (assessForm == null || value == null || value.isEmpty()) {
            return;
        }
        // Rebuilds the config from the form id on each call. The raw value is stored as is, while
        // its text depends on the review type: a score "7.86" with one decimal gives "7.8".
        Map<String, Object> config = AssessFormFromService.commonFormatReviewType(assessForm.getString("id"));
        map.put(isSelf ? "value" : "examValue", value);
        map.put(isSelf ? "valueText" : "examValueText", AssessFormFromService.examFormatReviewTypeValue(config, value));
    }

    /**
     * 控件的字体颜色、背景色与样式，为空的不设置
     */
    public static void dynamicSetColor(AbstractFormPlugin plugin, String foreColor, String backColor, String style,
        String controlKey) {
        Map<String, Object> metadata = new HashMap<>(4);
        // Null settings are left out of the metadata map, so only the given attributes are sent.
        if (foreColor != null) {
            metadata.put("fc", foreColor);
        }
        if (backColor != null) {
            metadata.put("bc", backColor);
        }
        if (style != null) {
            metadata.put("style", style);
        }
        plugin.getView().updateControlMetadata(controlKey, metadata);
    }
}
