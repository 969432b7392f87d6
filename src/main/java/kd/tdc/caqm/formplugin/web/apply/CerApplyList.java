/*
 * Drives the certification application list and narrows the rows it shows. Batch terminate,
 * delete, result notice and result adjustment go to their form services in three steps: validation
 * before the operation, the confirm dialog's return in closedCallBack, and a refresh after the
 * operation. Operations that change application counts update the plans afterwards. Clicking the
 * appeal column opens the latest appeal handling bill, and a custom data provider adds an overdue
 * icon column to each page of rows. The page cache flags isplan and isoverdue add one-off filters.
 */
package kd.tdc.caqm.formplugin.web.apply;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.ChgResultFormService;
import kd.tdc.caqm.bussiness.application.formservice.ResultNoticeFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;
import kd.tdc.caqm.formplugin.web.formservice.ApplyBatchDeleteFormService;
import kd.tdc.caqm.formplugin.web.formservice.ApplyBatchTerFormService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

/**
 * 认证申请单列表
 * 
 */
public final class CerApplyList extends HRCoreBaseList {

    /**
     * 操作：批量终止
     */
    private static final String DO_OP_TERMINATE = "listter_do";

    /**
     * 操作：删除
     */
    private static final String DO_OP_DELETE = "listdelete_do";

    /**
     * Every query keeps rows whose isempcer is not 2 and whose cerstatus number is one of the four
     * listed statuses. It then adds the one-off plan and overdue filters and the version filters
     * for standard and level.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 按申请类型和认证状态过滤
        QFilter empFilter = new QFilter("isempcer", "!=", "2");
        QFilter statusFilter = new QFilter("cerstatus", "in",
            Stream.of(CerStatusEnum.SUBMIT_NO, CerStatusEnum.CER_IN, CerStatusEnum.CER_DONE,
                CerStatusEnum.CER_TERMINATE).map(CerStatusEnum::getNumber).collect(Collectors.toList()));
        setFilterEvent.getQFilters().add(empFilter);
        setFilterEvent.getQFilters().add(statusFilter);
        // 是否计划单
        this.setIsPlanCondition(setFilterEvent);
        // 设置逾期申请过滤条件
        this.setIsOverDueCondition(setFilterEvent);
        // 按版本过滤任职资格标准和等级
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent,
            "cerstand",
            "cerstand.id");
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent,
            "cerlevel",
            "cerlevel.id");
    }

    private void setIsPlanCondition(SetFilterEvent setFilterEvent) {
        String isPlanValue = (String)this.getView().getPageCache().get("isplan");
        // The filter is added only while InitIsPlan is not yet true, and the flag is set right
        // after. So with isplan = 1, the first filter pass shows plan rows only, and later passes
        // in the same page no longer force it.
        if ("1".equals(isPlanValue) && !"true".equals(this.getView().getPageCache().get("InitIsPlan"))) {
            setFilterEvent.getQFilters().add(new QFilter("isplan", "=", "1"));
            this.getView().getPageCache().put("InitIsPlan", "true");
        }

    }

    private void setIsOverDueCondition(SetFilterEvent setFilterEvent) {
        String isOverDue = (String)this.getView().getPageCache().get("isoverdue");
        // Same one-shot rule as the plan filter, keyed by InitIsOverDue, so the overdue
        // restriction applies only to the first filter pass after isoverdue is set to 1.
        if ("1".equals(isOverDue) && !"true".equals(this.getView().getPageCache().get("InitIsOverDue"))) {
            setFilterEvent.getQFilters().add(new QFilter("isoverdue", "=", "1"));
            this.getView().getPageCache().put("InitIsOverDue", "true");
        }

    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 移除任职资格标准F7的版本过滤
        QualiStandFilterHelper.removeVersionFilterForF7(args,
            "cerstand",
            "cerstand.id");
        // 为任职资格等级F7添加当前版本过滤
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args,
            "cerlevel",
            "cerlevel.id", "cerlevel.name");
    }

    /**
     * Runs after an operation finishes. Terminate and delete hand the refresh to their form
     * services. Successful operations in updateApplyNumOpKeySet adjust the plan application
     * counts. Successful result notice or result adjustment reload the list.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final ScheduleApplicationService PLAN_SERVICE = new ScheduleApplicationService();
        ApplyBatchTerFormService applyBatchTerFormService = new ApplyBatchTerFormService();
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        ApplyBatchDeleteFormService applyBatchDeleteFormService = new ApplyBatchDeleteFormService();
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (DO_OP_TERMINATE.equals(operateKey)) {
            applyBatchTerFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        if (DO_OP_DELETE.equals(operateKey)) {
            applyBatchDeleteFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        // 更新计划
        if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey) &&
            afterDoOperationEventArgs.getOperationResult() != null &&
            afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The selected primary keys come from the operation's source, so the count change
            // covers exactly the rows the operation ran on; nothing happens when none are
            // selected.
            Object[] primaryKeyValues =
                ((FormOperate)afterDoOperationEventArgs.getSource()).getListSelectedData()
                    .getPrimaryKeyValues();
            if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                DynamicObject[] dynamicObjects =
                    applyApplicationService.queryApplyByIds("id,cerplan",
                        Arrays.asList(primaryKeyValues));
                // One entry per selected application, with duplicates kept: three selected
                // applications of the same plan put that plan ID in the list three times.
                List<Object> planIds =
                    Arrays.stream(dynamicObjects).map(d -> d.get("cerplan.id")).collect(Collectors.toList());
                // The value passed comes from defaultApplyNum for this operation key, so each key
                // in the set can map to its own adjustment.
                PLAN_SERVICE.updatePlanApplyNum(planIds, PLAN_SERVICE.defaultApplyNum(operateKey));
            }
        }

        // 认证结果通知
        if ("resultnotice".equals(operateKey) && afterDoOperationEventArgs.getOperationResult()
            .isSuccess()) {
            // Reloading the list makes the changed result fields show without the user reopening
            // the page.
            this.getView().invokeOperation("refresh");
        }

        // 结果调整
        if ("chgresult".equals(operateKey) && afterDoOperationEventArgs.getOperationResult()
            .isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Runs before an operation executes, and setting cancel on args stops it. Terminate, delete,
     * result notice and result adjustment are validated by their form services, which receive args
     * and this list.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ChgResultFormService chgResultFormService = new ChgResultFormService();
        ApplyBatchTerFormService applyBatchTerFormService = new ApplyBatchTerFormService();
        ResultNoticeFormService resultNoticeFormService = new ResultNoticeFormService();
        ApplyBatchDeleteFormService applyBatchDeleteFormService = new ApplyBatchDeleteFormService();

        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(operateKey, "viewchart")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // The flowchart belongs to one process instance, so any selection other than one row is
            // refused and the operation is cancelled. The tip shows the count; selecting 3 rows
            // gives "[3]".
            if (selectedRows.size() != 1) {
                getView().showTipNotification(ResManager
                    .loadKDString("请选择一行数据，您当前选择了[{0}]行。", "CerApplyList_1", "tdc-caqm-formplugin",
                        selectedRows.size()));
                args.setCancel(true);
            } else {
                WorkflowServiceHelper.viewFlowchart(getView().getPageId(),
                    selectedRows.get(0).getPrimaryKeyValue());
            }
        }

        // 批量终止操作
        if (DO_OP_TERMINATE.equals(operateKey)) {
            applyBatchTerFormService.callValidatorBeforeDoOperation(args, DO_OP_TERMINATE, this);
        }

        // 删除
        if (DO_OP_DELETE.equals(operateKey)) {
            applyBatchDeleteFormService.callValidatorBeforeDoOperation(args, DO_OP_DELETE, this);
        }

        // 点击【新增】时校验许可，被禁止时提示并取消操作
        if ("new".equals(operateKey)) {
            // The licence check for this bill runs on every New click. Only an infoType of
            // FORBIDDEN blocks it; any other value lets the operation go on.
            Map<String, Object> certRstMap = TDCSCertCommonHelper
                .verifyCert("23I=2OCSI59N",
                    "caqm_cerapplybill");
            String infoType = (String)certRstMap.get("infoType");
            if ("FORBIDDEN".equals(infoType)) {
                String forbiddenMessage = TDCSCertCommonHelper.getForbiddenHtmlMessage();
                // 禁止提示
                getView().showForm(HRCertCommonHelper
                    .getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null,
                        forbiddenMessage));
                // Both the cancel message and the cancel flag are set, so the operation stops with
                // the same forbidden text that the notice form shows.
                args.setCancelMessage(forbiddenMessage);
                args.setCancel(true);
            }
        }
        // 认证结果通知
        if ("resultnotice".equals(operateKey)) {
            resultNoticeFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }

        // 结果调整
        if ("chgresult".equals(operateKey)) {
            chgResultFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }

    }

    /**
     * Receives what the confirm dialogs return. Nothing is done when a dialog closed without data;
     * otherwise the action ID picks which form service completes the operation.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        ChgResultFormService chgResultFormService = new ChgResultFormService();
        ApplyBatchTerFormService applyBatchTerFormService = new ApplyBatchTerFormService();
        ResultNoticeFormService resultNoticeFormService = new ResultNoticeFormService();
        ApplyBatchDeleteFormService applyBatchDeleteFormService = new ApplyBatchDeleteFormService();
        // 批量终止
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        OperateOption option = OperateOption.create();
        // The return data is cast to a map without a check, so every dialog tied to these action
        // IDs must return a Map.
        Map<String, Object> result = (Map<String, Object>)returnData;

        if (actionId.equals("confirmterminate")) {
            // The termination reason reaches the operation as the terreason variable of the
            // option, taken from the details entry of the returned map.
            option.setVariableValue("terreason",
                String.valueOf(result.get("details")));
            applyBatchTerFormService.doOperationClosedCallBack(returnData, DO_OP_TERMINATE, this,
                option);
        }

        // 批量删除
        if (actionId.equals("confirmdelete")) {
            // Delete reuses the same new option with no variables set.
            applyBatchDeleteFormService.doOperationClosedCallBack(returnData, DO_OP_DELETE, this,
                option);
        }

        // 结果通知
        if ("resultnotice_closed".equals(actionId)) {
            Map<String, Object> returnDataMap =
                (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            // Only a dialog that returns iscofirm as true leads on to the result notice operation.
            if ((Boolean)returnDataMap.get("iscofirm")) {
                resultNoticeFormService
                    .doOperationClosedCallBack(returnDataMap, "resultnotice", this);
            }
        }

        // 结果调整-closed
        if ("chgresult_closed".equals(actionId)) {
            Map<String, Object> returnDataMap =
                (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnDataMap)) {
                return;
            }
            // The keys iscofirm, result and reason match the map ChgResultBatchConfirmPlugin
            // returns after its donothing operation succeeds.
            if ((Boolean)returnDataMap.get("iscofirm")) {
                chgResultFormService
                    .doOperationClosedCallBack(returnDataMap, "chgresult", this);
            }
        }

    }

    /**
     * Formats the isappreal column cell by cell. A stored value of 1 shows the localized text for
     * yes; any other value, including empty, shows a blank cell.
     */
    public void packageData(PackageDataEvent e) {
        Object esource = e.getSource();
        if (esource instanceof ColumnDesc) {
            ColumnDesc source = (ColumnDesc)e.getSource();
            String fieldKey = source.getFieldKey();
            if ("isappreal".equals(fieldKey)) {
                String isAppreal = e.getRowData().getString("isappreal");
                if ("1".equals(isAppreal)) {
                    e.setFormatValue(ResManager.loadKDString("是", "CerApplyList_19",
                        "tdc-caqm-formplugin"));
                } else {
                    e.setFormatValue("");
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        IEmpAppealApplicationService empAppealApplicationService =
            IEmpAppealApplicationService.getInstance();
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        // Clicking the appeal column cancels the default link. After checking the current user's
        // permission on caqm_appealdeal, it opens the newest appeal handling bill in a new main
        // tab.
        if (StringUtils.equals("isappreal", args.getHyperLinkClickEvent().getFieldName())) {
            // 取消默认的超链接打开行为
            args.setCancel(true);
            boolean hasPerm = PermissionServiceHelper
                .checkPermission(RequestContext.get().getCurrUserId(), "caqm",
                    "caqm_appealdeal", "47150e89000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("您没有申诉受理单的查询权限。", "CerApplyList_2",
                        "tdc-caqm-formplugin"));

                return;
            }
            // The chain goes from the focused row's application to its cerappealid, then to the
            // appeal, then to that appeal's latest handling bill. It stops silently when the
            // appeal or the handling bill is not found.
            long pkId = Long.parseLong(((ListView)this.getView()).getFocusRowPkId().toString());
            DynamicObject applyInfo = applyApplicationService
                .queryApplyById("id,cerappealid", pkId);
            long cerAppealId = applyInfo.getLong("cerappealid");
            DynamicObject appealInfo = empAppealApplicationService.queryAppealById(
                "id", cerAppealId);
            if (HRObjectUtils.isEmpty(appealInfo)){
                return;
            }
            // 申诉受理单
            IAppealDealApplicationService appealDealApplicationService =
                IAppealDealApplicationService.getInstance();
            DynamicObject appealDeal = appealDealApplicationService
                .queryLatestByAppealId("id",
                    appealInfo.getLong("id"));
            if (HRObjectUtils.isEmpty(appealDeal)){
                return;
            }
            // 弹出申诉受理单
            if (!HRObjectUtils.isEmpty(appealInfo)) {
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("caqm_appealdeal");
                billShowParameter.setPkId(appealDeal.getLong("id"));
                billShowParameter
                    .setCaption(ResManager.loadKDString("申诉受理", "CerApplyList_28",
                        "tdc-caqm-formplugin"));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
            }

        }

        // setFilter excludes rows with isempcer = 2, so finding that value here means the record
        // changed after the list loaded. The link is cancelled and the user is told to reopen the
        // page.
        if (StringUtils.equals("employee_name", args.getHyperLinkClickEvent().getFieldName())) {
            DynamicObject dynamicObject = applyApplicationService
                .queryApplyById("id,isempcer", Long.valueOf(getFocusRowPkId().toString()));
            if("2".equals(dynamicObject.getString("isempcer"))){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "CerApplyList_0",
                                "tdc-caqm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every page of list data now passes through IconProvider.
        args.setListDataProvider(new IconProvider());
    }

    /**
     * Adds a computed isoverdueicon column, registered with the default "0" and set to "1" for
     * rows whose isoverdue is true.
     */
    static class IconProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(final int start, final int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);
            // An empty page is returned as is, so the property is registered only when there are
            // rows.
            if (superList.isEmpty()) {
                return superList;
            }
            DynamicObjectType dynamicObjectType = superList.getDynamicObjectType();
            // The property is registered on the collection's type, so every row has it with the
            // default "0" before any value is set.
            dynamicObjectType.registerProperty("isoverdueicon", String.class, "0", false);
            superList.forEach(dynamicObject -> {
                // Rows whose type has no isoverdue property keep the "0" default.
                if (dynamicObject.containsProperty("isoverdue")) {
                    boolean isoverdue = dynamicObject.getBoolean("isoverdue");
                    if (isoverdue) {
                        dynamicObject.set("isoverdueicon", "1");
                    }
                }
            });
            return superList;
        }
    }
}
