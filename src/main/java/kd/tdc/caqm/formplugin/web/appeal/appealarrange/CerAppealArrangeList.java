/*
 * Drives the appeal-arrangement list and a two-step batch start of review. setFilter limits rows
 * to the current user's activity-instance work in five arrangement statuses and to current
 * standard and level versions. Pressing batchexam_check checks the selected rows in
 * beforeDoOperation and opens a confirmation dialog tagged with CLOSE_CALLBACK_FLAG.
 * closedCallBack then invokes batchexam_do when the user confirms, and once batchexam_do succeeds
 * afterDoOperation opens caqm_batchappealarrange for the selection. When nothing is selected,
 * batchexam_check skips the dialog and invokes batchexam_do straight away. After startarr the list
 * is refreshed.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;
import kd.tdc.caqm.formplugin.web.formservice.AppealExArrBatchStartFormService;

/**
 * @描述:申诉排期列表插件
 */
public final class CerAppealArrangeList extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(CerAppealArrangeList.class);

    /**
     * Operation key matched in afterDoOperation to refresh the list after a start.
     */
    private static final String OP_STARTARR                  = "startarr";
    /**
     * 判断是否需要继续操作 关闭后回调 标记
     */
    private static final String CLOSE_CALLBACK_FLAG          = "startExamCloseCallBack";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Super runs first so the base list's filters stay in place; the conditions below are
        // appended to the same filter list.
        super.setFilter(setFilterEvent);
        //状态
        setFilterEvent.getQFilters()
                .add(new QFilter("arrangestatus", "in", Stream.of(AppealArrangeStatusEnum.START_NO.getNumber(), AppealArrangeStatusEnum.EXAMINE_IN.getNumber(),
                        AppealArrangeStatusEnum.RESO_IN.getNumber(), AppealArrangeStatusEnum.HAS_DONE.getNumber(), AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber()).collect(Collectors.toList())));
        //过滤活动实例
        setFilterEvent.getQFilters()
                .add(new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId()));
        //排除活动实例taskstatus为"30"的数据
        setFilterEvent.getQFilters()
                .add(new QFilter("activityins.taskstatus", "!=", "30"));
        //过滤版本
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerapply.cerstand","cerapply.cerstand.id"});
        // Standard and level each get their own version helper, both addressed through cerapply
        // with the plain path and its id path.
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerapply.cerlevel","cerapply.cerlevel.id"});
    }

    /**
     * 处理员工头像、姓名列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        CaqmFormService formService = new CaqmFormService();
        formService.beforeCreateListColumns(args,
                Stream.of("employee.headsculpture", "employee.name").collect(Collectors.toList()));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // In F7 pickers of the filter area the standard's version filter is removed, while the
        // level picker gets a current-version filter, which also needs the name path.
        QualiStandFilterHelper.removeVersionFilterForF7(args, new String[]{"cerapply.cerstand","cerapply.cerstand.id"});
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, new String[]{"cerapply.cerlevel","cerapply.cerlevel.id","cerapply.cerlevel.name"});
    }

    /**
     * Runs for each cell being packaged. Only the arrangehandlers.name column is rewritten, by
     * spliceNameNum with the arrangehandlers prefix. Other columns and sources that are not
     * columns pass through unchanged.
     */
    public void packageData(PackageDataEvent e) {
        CaqmFormService formService = new CaqmFormService();

        if (e.getSource() instanceof ColumnDesc) {
            ColumnDesc source = (ColumnDesc)e.getSource();
            String fieldKey = source.getFieldKey();

            if ("arrangehandlers.name".equals(fieldKey)) {
                formService.spliceNameNum(e, "arrangehandlers");
            }
        }
    }

    /**
     * Only batchexam_check is handled here. Every other operation key just goes through the
     * inherited checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IAppealArrangeApplicationService appealArrService = IAppealArrangeApplicationService.getInstance();
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        if (HRStringUtils.equals(operateKey, "batchexam_check")) {
            ListView view = (ListView)this.getView();
            ListSelectedRowCollection selectedRowCollection = view.getSelectedRows();
            //获取选择的行的ID
            List<Object> ids = Arrays.stream(selectedRowCollection.getPrimaryKeyValues()).collect(Collectors.toList());
            // With no selection there is nothing to query or show. The check is cancelled and
            // batchexam_do runs at once so that its own prompt appears.
            if (ids.isEmpty()){
                //取消默认点击提交按钮后的操作
                args.setCancel(true);
                //调用提交按钮，走提交弹框提示
                this.getView().invokeOperation("batchexam_do");
                return;
            }
            // Primary keys arrive as Object, so their string form is parsed. A key that is not
            // numeric throws NumberFormatException.
            List<Long> longIds = ids.stream().map(id -> {
                return Long.parseLong(id.toString());
            }).collect(Collectors.toList());
            // Loads only the fields needed for the status check and the dialog. The array holds
            // one entry per selected id that is found.
            DynamicObject[] selectedRowObjs = appealArrService.query("arrangestatus,employee,org,cerstand,cerlevel,cerapply.department", longIds.toArray());
            // Localized word inserted as {0} into several of the dialog texts below.
            String sourceValue = ResManager.loadKDString("复核", "CerAppealArrangeList_1", "tdc-caqm-formplugin", new Object[0]);
            //过滤、找出不符合条件的流程状态的数据提示文本
            Map<Long, String> errorInfo = Arrays.stream(selectedRowObjs).filter((d) -> {
                // Every row whose arrangestatus is not START_NO becomes an error entry keyed by
                // its id, all with the same message. The merge function keeps the first value, so
                // a repeated id does not make toMap throw.
                return !AppealArrangeStatusEnum.START_NO.getNumber().equals(d.getString("arrangestatus"));
            }).collect(Collectors.toMap((k) -> {
                return k.getLong("id");
            }, (v) -> {
                return ResManager.loadKDString("“{0}”的流程状态不符合要求。", "ExamArrangeList_18", "tdc-caqm-formplugin", new Object[]{sourceValue});
            }, (v1, v2) -> {
                return v1;
            }));
            //提交弹框提示文本
            Map<String, String> tipMap = new HashMap();
            // Texts are keyed for CommBusinessLogic.getFormShowParameter. opName carries
            // batchexam_do, the same operation that closedCallBack invokes after confirmation.
            tipMap.put("allErrorDesc", ResManager.loadKDString("仅可操作状态为“待启动”的数据。", "ExamArrangeList_20", "tdc-caqm-formplugin", new Object[0]));
            tipMap.put("opName", "batchexam_do");
            tipMap.put("excelName", ResManager.loadKDString("{0}安排确认", "ExamArrangeList_5", "tdc-caqm-formplugin", new Object[]{sourceValue}));
            tipMap.put("caption", ResManager.loadKDString("启动{0}安排", "ExamArrangeList_6", "tdc-caqm-formplugin", new Object[]{sourceValue}));
            tipMap.put("excelHead", ResManager.loadKDString("是否成功启动", "ExamArrangeList_9", "tdc-caqm-formplugin", new Object[0]));
            tipMap.put("fitlbl", ResManager.loadKDString("符合条件，可继续操作的数据：", "ExamArrangeList_2", "tdc-caqm-formplugin", new Object[0]));
            tipMap.put("nofitlbl", ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ExamArrangeList_3", "tdc-caqm-formplugin", new Object[0]));
            // Passing count = rows found minus rows in errorInfo. For example, 5 selected with 2
            // not in START_NO gives 3. CLOSE_CALLBACK_FLAG is the action id that closedCallBack
            // later matches.
            CommBusinessLogic.getFormShowParameter(this, CLOSE_CALLBACK_FLAG,args, selectedRowObjs, selectedRowObjs.length - errorInfo.size(), errorInfo, tipMap, new HashMap());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        CaqmFormService formService = new CaqmFormService();
        AppealExArrBatchStartFormService appealExArrBatchStartFormService = new AppealExArrBatchStartFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (OP_STARTARR.equals(operateKey)){
            //刷新表格数据
           appealExArrBatchStartFormService.refreshAfterDoOperation(afterDoOperationEventArgs, this);
        }

        // Acts only when batchexam_do reports success; a null result is treated like a failure.
        // This key is compared without case, unlike startarr.
        if ("batchexam_do".equalsIgnoreCase(operateKey) && operationResult != null && operationResult.isSuccess()){
            // Ids are taken from the rows still selected when the operation finishes, not from the
            // earlier check.
            List<Long> ids = (List)this.getSelectedRows().stream().map((r) -> {
                return Long.parseLong(r.getPrimaryKeyValue().toString());
            }).collect(Collectors.toList());
            Map<String, Object> paramMap = new HashMap(4);
            paramMap.put("primaryKey", ids);
            // Hands the ids under primaryKey to caqm_batchappealarrange, opened in add-new status
            // in a new main tab.
            formService.commShowForm("caqm_batchappealarrange", paramMap, this, OperationStatus.ADDNEW, ShowType.MainNewTabPage, null, null, new BillShowParameter());
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the dialog opened from batchexam_check is handled here. A null return ends the
        // flow, and otherwise the iscofirm flag decides whether batchexam_do runs.
        if(CLOSE_CALLBACK_FLAG.equals(actionId)){
            Map<String, Object> result = (Map)closedCallBackEvent.getReturnData();
            if (result != null && ((Boolean)result.get("iscofirm")).booleanValue()) {
                this.getView().invokeOperation("batchexam_do");
            }
        }
    }

}
