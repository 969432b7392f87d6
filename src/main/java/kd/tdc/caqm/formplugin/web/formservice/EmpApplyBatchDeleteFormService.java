/*
 * Prepares the confirmation page a list shows before a batch delete of certification applications,
 * based on how validation of the selected rows turned out. When only some rows pass, it builds
 * count labels and localized texts, an eight-column Excel header, and export rows. The rows come
 * from re-querying every selected application and handing them, with the operation result, to
 * ApplyDelOpExcelExportService. All of this goes into a batch confirm page that lets the user
 * download the details. When every row passes, a plain confirmation with the row count is shown
 * instead. Both pages close back into the calling form plugin under the action id "confirmdelete".
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 批量删除认证申请
 */
public class EmpApplyBatchDeleteFormService extends BatchOpBaseFormService {
    /**
     * Mixed outcome: for 10 selected rows with 3 failures, allNumLbl shows 10, fitNumLbl is "7"
     * and noFitNumLbl is "3". The header and export rows are built before the page, because
     * getBatchConfirmPage takes them as arguments.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // The plugin's view must be a list view, or this cast throws ClassCastException; the
        // selected rows and showForm both come from it.
        IListView listView = (IListView) formPlugin.getView();
        //1、准备一下提示文案
        // 共选中数量
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-formplugin"), allRowsSize);
        // 符合条件，可以删除的数据：
        String fitNumLbl = (allRowsSize - failSize) + "";
        // 符合条件，可以删除的数据：
        String fitLbl = ResManager.loadKDString("符合条件，可以删除的数据：", "BatchOp_1", "tdc-caqm-formplugin");
        // 不符合条件，将自动为您跳过的数据：
        String noFitNumLbl = failSize + "";
        // 不符合条件，将自动为您跳过的数据：
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BatchOp_2", "tdc-caqm-formplugin");
        // Excel的名称
        String excelName = ResManager.loadKDString("删除确认", "EmpApplyBatchDeleteFormService_0", "tdc-caqm-formplugin");
        // 删除后数据将无法恢复，确认继续？
        String finalLbl = ResManager.loadKDString("删除后数据将无法恢复，确认继续？", "BatchOp_4", "tdc-caqm-formplugin");
        // 2、创建Excel的头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 3、创建导出的数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 4、返回聚合页
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // When the confirm page closes, the event goes back to formPlugin tagged "confirmdelete",
        // so this id must match what that plugin checks when the page closes.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete")); // 设置回调方法，这个和你的操作名称有关
        confirmPage.setCaption(ResManager.loadKDString("删除认证", "EmpApplyBatchDeleteFormService_1", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * Ignores operate and delegates to the public no-argument version, so the header does not
     * depend on which operation triggered it.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        return createExcelHeadData();
    }

    /**
     * Each entry pairs a column key with its localized caption, and columns appear in insertion
     * order: result flag, failure reason, employee name, number, organization, department,
     * standard, level. The initial capacity of 16 covers these eight entries without resizing.
     */
    public List<HRExportHeadObject> createExcelHeadData() {
        List<HRExportHeadObject> headDatalist = new ArrayList<HRExportHeadObject>(16);
        // 是否成功删除
        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功删除", "EmpApplyBatchDeleteFormService_3", "tdc-caqm-formplugin")));
        //失败原因
        headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "EmpApplyBatchDeleteFormService_4", "tdc-caqm-formplugin")));
        //员工姓名
        headDatalist.add(new HRExportHeadObject("employeename", ResManager.loadKDString("员工姓名", "EmpApplyBatchDeleteFormService_5", "tdc-caqm-formplugin")));
        //工号
        headDatalist.add(new HRExportHeadObject("employeenumber", ResManager.loadKDString("工号", "EmpApplyBatchDeleteFormService_6", "tdc-caqm-formplugin")));
        //人才管理组织
        headDatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "EmpApplyBatchDeleteFormService_7", "tdc-caqm-formplugin")));
        //部门
        headDatalist.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "EmpApplyBatchDeleteFormService_8", "tdc-caqm-formplugin")));
        //申请认证标准
        headDatalist.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "EmpApplyBatchDeleteFormService_9", "tdc-caqm-formplugin")));
        //申请认证等级
        headDatalist.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("申请认证等级", "EmpApplyBatchDeleteFormService_10", "tdc-caqm-formplugin")));
        return headDatalist;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        IListView listView = (IListView) formPlugin.getView();
        // Collects the primary key of every selected row in list order, whether that row passed or
        // failed validation, so the export covers the whole selection.
        List<Object> pkIds = (List<Object>) listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // Loads only the listed properties of each application; the export service can read only
        // these fields from the returned objects.
        DynamicObject[] applys = applyApplicationService.queryApplyByIds("id,employee,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        // 调用服务：打包数据
        ApplyDelOpExcelExportService applyDelOpExcelExportService = new ApplyDelOpExcelExportService();
        // The operation result carries each row's validation outcome, and applys carries the
        // display data; the export service merges them into one map per row.
        return applyDelOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    /**
     * Every row passed, so no Excel detail is needed; allRowsSize fills {0}, e.g. 4 selected rows
     * gives "将要删除选中的4条单据".
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        //将要删除选中的{0}条单据，请确认是否继续？
        String reason = ResManager.loadKDString("将要删除选中的{0}条单据，请确认是否继续？", "EmpApplyBatchDeleteFormService_2", "tdc-caqm-formplugin", allRowsSize);
        FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
        // Uses the same "confirmdelete" id as the mixed-outcome page, so the plugin handles
        // confirmation the same way on either path.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete")); // 设置回调方法，这个和你的操作名称有关
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }
}
