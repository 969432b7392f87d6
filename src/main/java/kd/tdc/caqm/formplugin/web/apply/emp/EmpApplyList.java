/*
 * List plugin for employee self-service certification applications. It narrows the list to
 * enterprise-employee records of the current user's employee in four certification states, and
 * adjusts version filters for the standard and level fields. Before operations it limits the
 * flowchart view to one row, validates batch delete, and checks that the user maps to an employee
 * with a talent file when creating. After operations it finishes batch delete, updates applicant
 * counts on affected plans, and opens the self-assessment form. Clicking an employee name in
 * self-assessment status goes through that same empselfassess operation, passing a pkValue option.
 */
package kd.tdc.caqm.formplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.common.enums.certificate.ActvStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;
import kd.tdc.caqm.formplugin.web.formservice.EmpApplyBatchDeleteFormService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

@SuppressWarnings("unchecked")
public final class EmpApplyList extends HRCoreBaseList {

    /**
     * Operation key shared by the batch delete validation, its post-processing and the
     * confirm-dialog callback, so all three stay tied to the same operation.
     */
    private static final String DELETE_DO = "listdelete_do";
    /**
     * Operation invoked from the name hyperlink; afterDoOperation reads the pkValue option it
     * carries to decide which self-assessment to open.
     */
    private static final String OP_EMPSELFASSESS = "empselfassess";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        final CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("employee.headsculpture","employee.name").collect(Collectors.toList()));
    }

    /**
     * 设置过滤范围：1、企业员工，且为当前用户对应的员工
     *            2、认证状态在指定的状态范围内
     */
    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        final List<QFilter> qFilters = new ArrayList<>();
        // Excludes records whose isempcer is "0"; billListHyperLinkClick treats a record that has
        // become "0" as changed state.
        QFilter empFilter = new QFilter("isempcer", "!=", "0");//企业员工
        qFilters.add(empFilter);

        // Resolves the logged-in user to an employee, and the map's "employee" entry holds the id
        // used in the filter below.
        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        if (HRMapUtils.isEmpty(empIdByUserIdMap)) {
            // With no linked employee the condition uses id -1 instead of being left out, which
            // would otherwise leave the list unrestricted by employee.
            qFilters.add(new QFilter("employee.id", "=", -1L));
        } else {
            QFilter employeeFilter = new QFilter("employee.id", "=", empIdByUserIdMap.get("employee"));
            qFilters.add(employeeFilter);
        }

        // Only the four CerStatusEnum statuses named here are listed, and any other cerstatus
        // value is hidden.
        QFilter statusFilter = new QFilter("cerstatus", "in", Stream.of(CerStatusEnum.SUBMIT_NO.getNumber(), CerStatusEnum.CER_IN.getNumber(),CerStatusEnum.CER_DONE.getNumber(),CerStatusEnum.CER_TERMINATE.getNumber()).collect(Collectors.toList()));//认证状态
        qFilters.add(statusFilter);
        setFilterEvent.getQFilters().addAll(qFilters);
        // Version handling runs after the custom filters are added and covers both the field and
        // its id path for the standard and the level.
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, new String[] {"cerstand", "cerstand.id"});
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, new String[] {"cerlevel", "cerlevel.id"});
    }

    /**
     * 过滤当前版本的资质等级
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // In the filter panel's F7 pickers the standard's version filter is removed, while the
        // level picker is limited to current versions across its key, id and name paths.
        QualiStandFilterHelper.removeVersionFilterForF7(args, new String[] {"cerstand", "cerstand.id"});
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, new String[] {"cerlevel", "cerlevel.id", "cerlevel.name"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        final ScheduleApplicationService PLAN_SERVICE = new ScheduleApplicationService();
        EmpApplyBatchDeleteFormService empApplyBatchDeleteFormService = new EmpApplyBatchDeleteFormService();
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 处理批量删除的后续操作
        if (EmpApplyList.DELETE_DO.equals(operateKey)) {
            // Runs whether or not the delete succeeded; the form service receives the event
            // arguments and this list to refresh it.
            empApplyBatchDeleteFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }

        // 指定操作成功后刷新认证计划的申报人数
        if(ApplyConstants.updateApplyNumOpKeySet.contains(operateKey) && afterDoOperationEventArgs.getOperationResult()!=null && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Object[] primaryKeyValues = ((FormOperate)afterDoOperationEventArgs.getSource()).getListSelectedData().getPrimaryKeyValues();
            if(primaryKeyValues!=null && primaryKeyValues.length>0){
                // Loads only id and cerplan for the selected keys and collects each application's
                // plan id, keeping duplicates when rows share a plan; the value defaultApplyNum
                // derives from the operation key is passed alongside.
                DynamicObject[] dynamicObjects = applyApplicationService.queryApplyByIds("id,cerplan", Arrays.asList(primaryKeyValues));
                List<Object> planIds = Arrays.stream(dynamicObjects).map(d -> d.get("cerplan.id")).collect(Collectors.toList());
                PLAN_SERVICE.updatePlanApplyNum(planIds,PLAN_SERVICE.defaultApplyNum(operateKey));
            }
        }

        // 申报单列表页面的录入自评，打开自评维护表单进行自评录入
        if (EmpApplyList.OP_EMPSELFASSESS.equals(operateKey) && afterDoOperationEventArgs.getOperationResult() != null) {

            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {

                FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
                // The pkValue option is set by billListHyperLinkClick; when the operation runs
                // without it, the empty default makes the method return and nothing opens.
                String pkValue = (String) operate.getOption().getVariableValue("pkValue", "");

                if (HRStringUtils.isEmpty(pkValue)) {
                    return;
                }

                // 传递主键显示单据编辑页
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("caqm_empselfassess");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The string was written with String.valueOf of the self-assessment key, so it
                // parses back to a long; a non-numeric value would throw NumberFormatException.
                formShowParameter.setPkId(Long.parseLong(pkValue));
                formShowParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(formShowParameter);
            }
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        EmpApplyBatchDeleteFormService empApplyBatchDeleteFormService = new EmpApplyBatchDeleteFormService();
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        if (HRStringUtils.equals(operateKey, "viewchart")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Any selection other than exactly one row cancels the operation with a tip showing
            // the count; otherwise the selected row's workflow chart is shown.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据，您当前选择了[{0}]行。", "EmpApplyList_1", "tdc-caqm-formplugin", new Object[]{selectedRows.size()}));
                args.setCancel(true);
            }else {
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), selectedRows.get(0).getPrimaryKeyValue());
            }
        }

        // 处理批量删除前的校验操作
        if (EmpApplyList.DELETE_DO.equals(operateKey)) {
            // Validation happens here so the delete can be cancelled before it runs;
            // closedCallBack completes it when the confirmdelete dialog returns data.
            empApplyBatchDeleteFormService.callValidatorBeforeDoOperation(args, EmpApplyList.DELETE_DO,this);
        }

        if ("new".equals(operateKey)) {
            // A null result means the check has already cancelled the operation and shown the
            // error.
            Map<String, Object> empMap = this.checkPersonTalentFile(args);
            if (empMap == null) {
                return;
            }
            Long employeeId = (Long) empMap.get("employee");
            permVerification(args, employeeId);
        }
    }

    /**
     * Verifies the employee's certificate for caqm_empapplybill; any STATE other than NORMAL,
     * including a missing one, shows a notice form and cancels the operation with the same
     * message.
     */
    private void permVerification(BeforeDoOperationEventArgs args, Long employeeId) {
        Map<String, Object> certRstMap;
        certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("23I=2OCSI59N", "caqm_empapplybill", Lists.newArrayList(employeeId));
        String state = (String) certRstMap.get("STATE");
        if (!"NORMAL".equals(state)) {
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyList_3", "tdc-caqm-formplugin", new Object[0]);
            getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
            args.setCancelMessage(message);
            args.setCancel(true);
        }
    }

    /**
     * Returns the user-to-employee map when the user links to an employee with at least one talent
     * file; otherwise it cancels args with an error and returns null.
     */
    private Map<String,Object> checkPersonTalentFile(BeforeDoOperationEventArgs args){
        TalentService TALENT_SERVICE = new TalentService();
        HrpiService hrpiService = new HrpiService();

        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        if (CollectionUtils.isEmpty(empIdByUserIdMap)) { // 如果数据无效，说明没有关联到有效的员工信息
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyList_2", "tdc-caqm-formplugin", new Object[0]);
            getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return null;
        }
        // Talent files are looked up by the linked employee id, and an empty result is treated as
        // no valid talent file.
        DynamicObject[] talentFiles = TALENT_SERVICE.getTalentByEmpId((Long) empIdByUserIdMap.get("employee"));
        if (HRArrayUtils.isEmpty(talentFiles)) { // 如果人才数据查询不到，说明没有关联到有效的人才信息
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyList_2", "tdc-caqm-formplugin", new Object[0]);
            getView().showErrorNotification(message);
            args.setCancelMessage(message);
            args.setCancel(true);
            return null;
        }
        return empIdByUserIdMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        EmpApplyBatchDeleteFormService empApplyBatchDeleteFormService = new EmpApplyBatchDeleteFormService();

        Object returnData = closedCallBackEvent.getReturnData();
        // Dialogs closed without returned data are ignored.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        OperateOption option = OperateOption.create();

        // 批量删除的回调操作事件
        Map<String, Object> result = (Map<String, Object>) returnData;
        // Only the confirmdelete action is handled; the raw return data and a fresh OperateOption
        // are passed on to finish the batch delete.
        if (actionId.equals("confirmdelete")) {

            empApplyBatchDeleteFormService.doOperationClosedCallBack(returnData, EmpApplyList.DELETE_DO,this,option);
        }
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        final ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        if (StringUtils.equals("employee_name", args.getHyperLinkClickEvent().getFieldName())) {
            // The focused row's key is converted through its string form into a Long before the
            // application is reloaded with only the fields needed here.
            Long pkValue = Long.valueOf(getFocusRowPkId().toString());
            DynamicObject dynamicObject = applyApplicationService.queryApplyById("id,isempcer,actvstatus",pkValue);


            // A record whose isempcer is now "0" no longer matches this list's filter, so the
            // click is cancelled and the user is asked to reopen the page.
            if ("0".equals(dynamicObject.getString("isempcer"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "EmpApplyList_0", "tdc-caqm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 自评状态下点击员工姓名，跳转到自评维护表单
            if (ActvStatusEnum.SELF_ASSESS.getNumber().equals(dynamicObject.getString("actvstatus"))) {
                // 取消原有穿透效果，改为穿透至自评维护页面
                //      有自评：打开自评表单
                //      无自评：无任何操作
                args.setCancel(true);
                // Without a self-assessment record nothing opens; with one, its key is passed as
                // pkValue to empselfassess so afterDoOperation opens it in edit mode.
                EmpSelfApplicationService empSelfService = new EmpSelfApplicationService();
                DynamicObject empSelf = empSelfService.queryByApplyId("id",pkValue);
                if (!HRObjectUtils.isEmpty(empSelf)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("pkValue", String.valueOf(empSelf.getPkValue()));
                    getView().invokeOperation(OP_EMPSELFASSESS, option);
                }
            }
        }
    }
}
