/*
 * Static helpers for appeal forms that build the filter limiting which certification applications
 * an employee may appeal, and fill header display fields from the linked application. They also
 * show who the review resolver is. Resolver details prefer the judge info recorded in the appeal
 * review arrangement and fall back to the user record field by field.
 */
package kd.tdc.caqm.bussiness.application.formservice.appeal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * 申诉界面服务：员工可申诉的认证申请，申诉单据上认证申请及复核决议的显示
 */
public final class AppealFormService {

    private AppealFormService() {
    }

    /**
     * 员工可申诉的认证申请：员工本人已完成且未通过的申请，已有申诉单的除外（指定保留的申请仍可选）
     *
     * @param keepApplyIds 仍可选的认证申请 id
     * @param employeeId 员工 id
     * @return 认证申请的过滤条件
     */
    public static List<QFilter> filterEmpCerApply(List<Long> keepApplyIds, Long employeeId) {
        // Loads every appeal bill without a filter and collects ids of applications already
        // appealed, minus those in keepApplyIds. An application kept for the current bill
        // therefore stays selectable while other appealed ones are excluded. keepApplyIds must not
        // be null.
        List<Object> appealedIds = Arrays.stream(new HRBaseServiceHelper("caqm_cerappealbill").query("cerapply",
            new QFilter[0])).map(appeal -> appeal.getLong("cerapply.id")).filter(id -> !keepApplyIds.contains(id))
            .collect(Collectors.toList());
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("employee.id", "=", employeeId));
        filters.add(new QFilter("cerstatus", "=", CerStatusEnum.CER_DONE.getNumber()));
        filters.add(new QFilter("cerresult", "=", CerResultEnum.CER_NOPASS.getNumber()));
        filters.add(new QFilter("id", "not in", appealedIds));
        return filters;
    }

    /**
     * 单据头的申请类型、认证计划、标准、等级显示值，取单据所属认证申请的；未选认证申请时不变
     */
    public static void setHeadStandMsg(AbstractFormPlugin plugin, IDataModel model) {
        // With no linked application the header view fields keep their values. Otherwise
        // CerApplyFormService reads them from the application, since the appeal entity has a
        // cerapply property.
        if (model.getDataEntity().getDynamicObject("cerapply") != null) {
            CerApplyFormService.setHeadStandMsg(plugin, model);
        }
    }

    /**
     * 显示复核决议人（复核安排中评委的姓名与工号，没有时取用户的），缓存其姓名，显示决议结果区与变更决议人按钮
     *
     * @param plugin 复核安排单插件
     * @param applyId 认证申请 id
     * @param controlMap 控件标识：handler、resultflex
     */
    public static void showAppealResolution(AbstractFormPlugin plugin, long applyId, Map<String, String> controlMap) {
        DynamicObject user = plugin.getModel().getDataEntity().getDynamicObject("resoluteuser");
        // No resolver user means nothing is shown and the resolution area keeps its current
        // visibility.
        if (user == null) {
            return;
        }
        Map<String, String> judge = new ArrangeApplicationService().getJudgeInfo(applyId, user, "APP");
        // Name and number fall back separately: a judge entry with a name but an empty number
        // shows the judge's name with the user's number.
        String name = judge.get("name") == null || judge.get("name").isEmpty() ? user.getString("name")
            : judge.get("name");
        String number = judge.get("number") == null || judge.get("number").isEmpty() ? user.getString("number")
            : judge.get("number");
        CommonUtils.setLableVal(plugin.getView(), controlMap.get("handler"), name + " " + number);
        // The shown name is cached under currentResoerName in this view's page cache for later
        // reads.
        plugin.getView().getPageCache().put("currentResoerName", name);
        plugin.getView().setVisible(Boolean.TRUE, controlMap.get("resultflex"), "changeresoer");
    }
}
