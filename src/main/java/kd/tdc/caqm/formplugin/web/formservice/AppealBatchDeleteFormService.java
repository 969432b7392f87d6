/*
 * Asks the user to confirm a batch delete of appeal bills selected in a list view, using one of
 * two confirmation pages. When some selected rows failed validation, it shows a summary page with
 * selected, passing and skipped counts, plus an Excel sheet built by AppealDelOpExcelExportService
 * from the operation result and a fresh query of the selected bills. When all rows passed, it
 * shows a short page that only states the count. Both pages report back to the calling plugin
 * under the same close-callback key.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.text.MessageFormat;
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
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppealBatchDeleteFormService extends BatchOpBaseFormService {
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // 提示框提示内容
        String allNumLbl = MessageFormat
            .format(ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-formplugin"), allRowsSize);
        // Passing count is the selected rows minus the failures, e.g. 10 selected with 3 failing
        // gives "7"; plain concatenation never adds grouping separators, unlike MessageFormat
        // above, which renders 1000 as "1,000".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可以删除的数据：", "BatchOp_1", "tdc-caqm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BatchOp_2", "tdc-caqm-formplugin");
        String excelName = ResManager.loadKDString("删除确认", "ApplyBatchDeleteFormService_0", "tdc-caqm-formplugin");
        String finalLbl = ResManager.loadKDString("删除后数据将无法恢复，确认继续？", "BatchOp_4", "tdc-caqm-formplugin");
        // excel 数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // The head list and the row maps share keys such as "billno" and "isdosuccess", so both
        // must come from the same export service for the columns to line up.
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 操作确认提示框
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl,
            noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The key "confirmdelete" is what the plugin's close-callback handling receives, so it
        // must stay in step with the all-success branch below and with the plugin that reacts to
        // it.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppealBatchDeleteFormService_1", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        // Returns true once the page is shown; the actual delete is left to the callback after the
        // user answers.
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        AppealDelOpExcelExportService appealDelOpExcelExportService = new AppealDelOpExcelExportService();
        return appealDelOpExcelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        EmpAppealApplicationService EMPAPPEAL_SERVICE = new EmpAppealApplicationService();
        // The selected rows of the list view decide which bills appear in the sheet, including
        // those that passed validation.
        IListView listView = (IListView)formPlugin.getView();
        List<Object> pkIds = listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue())
            .collect(Collectors.toList());
        // The field list must cover every property the export service reads (id, employee with
        // name and empnumber, billno, cerstand, cerlevel, appealtime); a property left out here
        // would be missing from the rows.
        DynamicObject[] applys =
            EMPAPPEAL_SERVICE.queryAppealByIds("id,employee,billno,cerstand,cerlevel,appealtime,cerapply.billno", pkIds);
        AppealDelOpExcelExportService appealDelOpExcelExportService = new AppealDelOpExcelExportService();
        return appealDelOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        // The selected-row count fills the {0} placeholder, e.g. 5 selected gives a message about
        // deleting 5 records.
        String reason = ResManager.loadKDString("删除选中的{0}条记录后，将无法恢复。确认继续？", "AppealBatchDeleteFormService_0",
            "tdc-caqm-formplugin", allRowsSize);
        FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppealBatchDeleteFormService_1", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }
}
