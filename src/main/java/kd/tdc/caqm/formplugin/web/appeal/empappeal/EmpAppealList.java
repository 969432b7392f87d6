/*
 * Backs the employee appeal list. It limits rows to the logged-in user's own employee record and
 * to four appeal statuses, applies version filters to the certification standard and level
 * lookups, and narrows the application lookup to that employee's completed certifications. The
 * user-to-employee mapping is fetched from ExternalService on every filter event. Deletion runs
 * through AppealBatchDeleteFormService across three events that share the listdelete_do key:
 * validation in beforeDoOperation, the confirmdelete callback in closedCallBack, and a refresh in
 * afterDoOperation. The newchoose operation opens a modal picker rather than a blank appeal.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;
import kd.tdc.caqm.formplugin.web.formservice.AppealBatchDeleteFormService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @desc: 员工申诉申请列表插件
 */
public final class EmpAppealList extends HRCoreBaseList {
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Collected locally, then appended to the event's filters in one step once the employee
        // and status conditions are both built.
        List<QFilter> qFilters = new ArrayList<>();

        // 获取登录人
        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        // When the current user maps to no employee, the list is filtered on employee id -1
        // instead of dropping the condition, so the list does not fall back to all employees.
        if (HRMapUtils.isEmpty(empIdByUserIdMap)){
            qFilters.add(new QFilter("employee.id", QCP.equals, -1L));
        } else {
            // The map's employee entry is passed as it is, without conversion to long.
            QFilter employeeFilter = new QFilter("employee.id", QCP.equals, empIdByUserIdMap.get("employee"));
            qFilters.add(employeeFilter);
        }

        // 申诉状态过滤
        QFilter statusFilter = new QFilter("appealstatus", QCP.in, Stream.of(EmpAppealStatusEnum.SUBMIT_NO.getNumber(), EmpAppealStatusEnum.APPEAL_IN.getNumber(),
                EmpAppealStatusEnum.APPEAL_DONE.getNumber(),EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()).collect(Collectors.toList()));
        qFilters.add(statusFilter);
        setFilterEvent.getQFilters().addAll(qFilters);

        //认证标准、认证级别的版本生效过滤
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, "cerapply.cerstand", "cerapply.cerstand.id");
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, "cerapply.cerlevel", "cerapply.cerlevel.id");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Hands employee.headsculpture and employee.name to CaqmFormService, which adjusts the
        // list columns for those fields.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.beforeCreateListColumns(args,
                Stream.of("employee.headsculpture", "employee.name").collect(Collectors.toList()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 认证标准可选版本不需要过滤
        QualiStandFilterHelper.removeVersionFilterForF7(args, "cerapply.cerstand", "cerapply.cerstand.id");
        // 认证级别仅可选最新版本的数据 增加生效版本过滤器
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, "cerapply.cerlevel", "cerapply.cerlevel.id", "cerapply.cerlevel.name");

        // 认证申请单默认带出当前员工的 状态已完成的数据
        String fieldName = args.getFieldName();
        // Only lookups on fields under cerapply. get the employee and status conditions; a null
        // field name also exits here.
        if (fieldName == null || !fieldName.startsWith("cerapply.")) {
            return;
        }
        // 认证标准、认证级别已在上方处理
        if (fieldName.startsWith("cerapply.cerstand") || fieldName.startsWith("cerapply.cerlevel")) {
            return;
        }
        // Defaults to -1 when no employee is mapped or the map has no employee entry, so the
        // lookup is restricted to that id instead of being open to all.
        long employeeId = -1L;
        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        if (HRMapUtils.isNotEmpty(empIdByUserIdMap)) {
            Object employeeObj = empIdByUserIdMap.get("employee");
            if (employeeObj != null) {
                // The employee value is parsed from its string form, so an id of 1234 of any type
                // becomes 1234L.
                employeeId = Long.parseLong(employeeObj.toString());
            }
        }
        List<QFilter> filters = args.getQfilters();
        filters.add(new QFilter("employee.id", QCP.equals, employeeId));
        // Only applications in CER_DONE status can be chosen.
        filters.add(new QFilter("cerstatus", QCP.equals, CerStatusEnum.CER_DONE.getNumber()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AppealBatchDeleteFormService appealBatchDeleteFormService = new AppealBatchDeleteFormService();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 员工申诉 真正的 删除.
        if("listdelete_do".equals(operateKey)) {
            // After the delete operation completes, the service refreshes the list through this
            // plugin.
            appealBatchDeleteFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        // Opens caqm_empcerapplyappeal as a modal dialog in ADDNEW status with a 新增 caption, where
        // the employee picks an application before the appeal bill opens.
        if("newchoose".equals(operateKey)) {// 新增
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("新增", "EmpAppealList_0", "tdc-caqm-formplugin"));
            FORM_SERVICE.commShowForm("caqm_empcerapplyappeal", null, this, OperationStatus.ADDNEW, ShowType.Modal, null, null, showParameter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AppealBatchDeleteFormService appealBatchDeleteFormService = new AppealBatchDeleteFormService();
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // 员工申诉 真正的 删除.
        if("listdelete_do".equals(operateKey)){
            // The service runs its validators for listdelete_do before the delete proceeds, and
            // may cancel it through args.
            appealBatchDeleteFormService.callValidatorBeforeDoOperation(args, "listdelete_do", this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without return data ends here, so it triggers no delete.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();

        // 二次确认 删除.
        if("confirmdelete".equals(actionId)){
            // The returned data is handed on to a listdelete_do call with a fresh OperateOption.
            AppealBatchDeleteFormService appealBatchDeleteFormService = new AppealBatchDeleteFormService();
            OperateOption option = OperateOption.create();
            appealBatchDeleteFormService.doOperationClosedCallBack(returnData, "listdelete_do", this, option);
        }
    }
}
