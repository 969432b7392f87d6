/*
 * List plugin for certificate schedules. It narrows rows to the orgs passed in from the workbench,
 * fills each row's apply-number column from a service, and turns a click on that column into a
 * new-tab list of apply bills for the clicked plan. Batch start and batch terminate each go
 * through three steps handed to a form service: a validator before the operation, a refresh after
 * it, and a closed callback that runs the operation once a dialog returns data. Services are
 * created fresh in every event, so the steps share no state beyond the view.
 */
package kd.tdc.caqm.formplugin.web.database;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.SchduleBatchStartFormService;
import kd.tdc.caqm.formplugin.web.formservice.SchduleBatchTerFormService;

/**
 * 证书定时任务主列表.
 *
 */
public final class CerScheduleListPlugin extends HRCoreBaseList {
    /**
     * Generic list form id; the opened page shows bills through setBillFormId rather than a form
     * of its own.
     */
    private static final String BOS_LIST = "bos_list";

    private static final String START_NOTH = "start_nothing";

    /**
     * Operate key of batch start; it selects the start branch in each event and is also passed on
     * to the service.
     */
    private static final String START_DO = "start_do";

    private static final String TER_NOTH = "ter_nothing";

    /**
     * Operate key of batch terminate, used the same way as START_DO for the terminate branches.
     */
    private static final String TER_DO = "ter_do";

    @Override
    public void setFilter(final SetFilterEvent args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 如果进入入口是从工作台进入,过滤条件添加工作台传入的组织权限
        if (customParams.get("fromWorkBench") != null) {
            Object object = customParams.get("hasBosOrgIdPermList");
            // Only a List value adds the org filter; a missing key or any other type leaves the
            // list without it.
            if (object instanceof List<?>) {
                List<Object> ids = (List<Object>)object;
                args.addCustomQFilter(new QFilter("org.id", "in", ids));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        String key = args.getFieldName();
        if ("applynumber".equals(key)) {
            // Cancels the default hyperlink handling so that only the linked list opens.
            args.setCancel(true);

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setFormId(BOS_LIST);
            listShowParameter.setBillFormId("caqm_cerapplybill");
            // 设置参数
            Map<String, Object> customMap = new HashMap<>();
            // The focused row's primary key becomes planId. The filter-init plugin in this
            // document reads it together with source "applylink" to preset the plan-name filter.
            customMap.put("planId", ((ListView)getView()).getFocusRowPkId().toString());
            customMap.put("source", "applylink");
            listShowParameter.setCustomParams(customMap);
            // 然后再打开新页面
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // When opened for an appeal, the apply-number column is hidden.
        if (formShowParameter.getCustomParam("fromAppeal") != null) {
            BillList billList = getControl("billlistap");
            billList.getView().setVisible(false, "applynumber");
        }

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 批量终止定时任务服务类
        SchduleBatchTerFormService schduleBatchTerFormService = new SchduleBatchTerFormService();
        // 批量启动定时任务服务类
        SchduleBatchStartFormService schduleBatchStartFormService = new SchduleBatchStartFormService();
        // 当前执行的操作
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Each key is checked separately, and an operate key can match at most one branch.
        if (TER_DO.equals(operateKey)) {
            schduleBatchTerFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
        if (START_DO.equals(operateKey)) {
            schduleBatchStartFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 批量终止定时任务服务类
        SchduleBatchTerFormService schduleBatchTerFormService = new SchduleBatchTerFormService();
        // 批量启动定时任务服务类
        SchduleBatchStartFormService schduleBatchStartFormService = new SchduleBatchStartFormService();
        // 当前执行的操作
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (TER_DO.equals(operateKey)) {
            // Validation is handed to the terminate service together with the key of the operation
            // being checked.
            schduleBatchTerFormService.callValidatorBeforeDoOperation(args, TER_DO, this);
        }
        if (START_DO.equals(operateKey)) {
            schduleBatchStartFormService.callValidatorBeforeDoOperation(args, START_DO, this);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 批量终止定时任务服务类
        SchduleBatchTerFormService schduleBatchTerFormService = new SchduleBatchTerFormService();
        // 批量启动定时任务服务类
        SchduleBatchStartFormService schduleBatchStartFormService = new SchduleBatchStartFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return gives the services nothing to act on, so neither operation runs.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        OperateOption option = OperateOption.create();
        // The action id selects which service runs its operation, with the returned data and a
        // fresh OperateOption.
        if (actionId.equals("STARTCALLBACK")) {
            schduleBatchStartFormService.doOperationClosedCallBack(returnData, START_DO, this, option);
        }
        if (actionId.equals("TERCALLBACK")) {
            schduleBatchTerFormService.doOperationClosedCallBack(returnData, TER_DO, this, option);
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 查询申请人数
        ScheduleApplicationService PLAN_SERVICE = new ScheduleApplicationService();
        // Replaces the default provider so every page fetch also recomputes the apply counts.
        args.setListDataProvider(new CerScheduleListPlugin.CountPlanApplyNumProvider(PLAN_SERVICE));
    }

    /**
     * 统计计划申请人数的列表数据提供
     */
    static class CountPlanApplyNumProvider extends ListDataProvider {

        private ScheduleApplicationService PLAN_SERVICE;

        CountPlanApplyNumProvider(final ScheduleApplicationService plan_service) {
            PLAN_SERVICE = plan_service;
        }

        @Override
        public DynamicObjectCollection getData(final int start, final int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);
            if (!superList.isEmpty()) {
                // Only the first row's entity type is checked. When applynumber is not among its
                // properties, the page is returned as fetched and the service is not called.
                if (!((DynamicObject)superList.get(0)).getDataEntityType().getProperties()
                    .containsKey("applynumber")) {
                    return superList;
                }
            } else {
                // An empty page returns at once, so the service never receives an empty id list.
                return superList;
            }
            List<Object> ids =
                (List<Object>)superList.stream().map(d -> d.get("id")).collect(Collectors.toList());
            // Only this page's ids are sent; the result maps plan id to count.
            Map<Long, Integer> map = PLAN_SERVICE.updatePlanApplyNum(ids, 0);
            superList.forEach(dynamicObject -> {
                // 更新申请人数
                Long pkId = dynamicObject.getLong("id");
                // Plans missing from the map show 0. For example, with a map of {101=3}, row 101
                // shows 3 and row 102 shows 0.
                Integer applyNum = map.get(pkId) == null ? 0 : map.get(pkId);
                dynamicObject.set("applynumber", applyNum);
            });
            return superList;
        }
    }

}
