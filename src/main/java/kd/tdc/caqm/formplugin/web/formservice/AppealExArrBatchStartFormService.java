/*
 * Prepares the confirmation step for batch-starting review arrangements on appeal bills selected
 * in a list view. If some rows fail validation, it shows a summary page with counts and an Excel
 * sheet of every selected bill, built by AppealOpExcelExportService. If all rows pass, it shows a
 * short page with the count. If all rows fail, it runs the inherited handling and then shows an
 * error notification. Both confirmation pages return to the plugin under the
 * "startExamCloseCallBack" key.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 认证申诉单据列表页面 复核安排 批量启动操作 服务类
 */
public class AppealExArrBatchStartFormService extends BatchOpBaseFormService {
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // 提示框提示内容
        String allNumLbl = MessageFormat
            .format(ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-formplugin"), allRowsSize);
        // E.g. allRowsSize 8 with failSize 2 shows "6" as the passing count and "2" as the skipped
        // count.
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可以启动复核的数据：", "AppealExArrBatchStartFormService_3", "tdc-caqm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BatchOp_2", "tdc-caqm-formplugin");
        String excelName = ResManager.loadKDString("复核安排确认", "AppealExArrBatchStartFormService_0", "tdc-caqm-formplugin");
        String finalLbl = ResManager.loadKDString("确认继续？", "BatchOp_3", "tdc-caqm-formplugin");
        // excel 数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 操作确认提示框
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
            noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The callback key must match what the plugin checks when the page closes, and it is
        // shared with the all-success branch so both paths lead to the same start handling.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "startExamCloseCallBack"));
        confirmPage
            .setCaption(ResManager.loadKDString("启动复核", "AppealExArrBatchStartFormService_1", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        AppealOpExcelExportService excelExportService = new AppealOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        IAppealArrangeApplicationService appealArrangeApplicationService =
            IAppealArrangeApplicationService.getInstance();
        IListView listView = (IListView)formPlugin.getView();
        // Method reference form of taking each selected row's primary key.
        List<Object> pkIds = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());
        // Primary keys are turned into longs through their string form; a non-numeric key throws
        // NumberFormatException here.
        List<Long> longPkIds = pkIds.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        // Only the properties the export service reads are queried: employee, cerapply.department,
        // org, cerstand and cerlevel, whose names fill the org, department and certification
        // columns.
        DynamicObject[] applys = appealArrangeApplicationService
            .query("employee,cerapply.department,org,cerstand,cerlevel", longPkIds.toArray());
        AppealOpExcelExportService excelExportService = new AppealOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // The selected count fills {0}, e.g. 3 selected bills gives a prompt about starting 3
        // bills for review.
        String reason = ResManager.loadKDString("将要启动选中的{0}条单据进行复核，请确认是否继续？", "AppealExArrBatchStartFormService_2",
            "tdc-caqm-formplugin", allRowsSize);
        FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "startExamCloseCallBack"));
        confirmPage
            .setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        // The base handling runs first, then the start-specific error notification is shown on the
        // list view.
        super.handleValidateResultForAllFail(operationResult, operate, formPlugin);
        IListView listView = (IListView)formPlugin.getView();
        listView.showErrorNotification(ResManager.loadKDString("启动失败。单据未完成信息录入，或流程状态已发生变更。",
            "ExamArrangeList_17", "tdc-caqm-formplugin"));
        // Returns true after the notification; no confirmation page is opened on this path.
        return true;
    }
}
