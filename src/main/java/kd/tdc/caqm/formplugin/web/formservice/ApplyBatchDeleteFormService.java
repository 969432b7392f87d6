/*
 * Drives the confirmation step of a batch delete of certification applications selected in a list
 * view. After validation, the base class calls one of the two handle methods. Each method builds a
 * confirmation page, ties a "confirmdelete" close callback to the calling plugin, shows the page
 * from the list view and returns true. When only part of the selection passes, the page also
 * carries an Excel export. Its header and rows come from ApplyDelOpExcelExportService, which is
 * fed application records reloaded for the selected rows.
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
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class ApplyBatchDeleteFormService extends BatchOpBaseFormService {

    /**
     * 校验结果部分成功时需要处理的
     *
     * @return true 代表已经进行处理了
     */
    @Override
    protected boolean handleValidateResultForSomeFail(final OperationResult operationResult, final FormOperate operate,
        final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        // The cast assumes the plugin runs on a list view; a plain form view would throw
        // ClassCastException here.
        final IListView listView = (IListView)formPlugin.getView();
        // MessageFormat renders the count with locale grouping, so 1200 selected rows show as
        // "1,200", while the two counts below are plain string concatenation and show "1200".
        final String allNumLbl =
            MessageFormat.format(ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-formplugin", new Object[0]),
                allRowsSize);
        // Count of rows that passed validation, for example 10 selected with 3 failing yields "7".
        final String fitNumLbl = "" + (allRowsSize - failSize);
        final String fitLbl = ResManager.loadKDString("符合条件，可以删除的数据：", "BatchOp_1", "tdc-caqm-formplugin", new Object[0]);
        final String noFitNumLbl = "" + failSize;
        final String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BatchOp_2", "tdc-caqm-formplugin", new Object[0]);
        final String excelName = ResManager.loadKDString("删除确认", "ApplyBatchDeleteFormService_0", "tdc-caqm-formplugin", new Object[0]);
        final String finalLbl = ResManager.loadKDString("删除后数据将无法恢复，确认继续？", "BatchOp_4", "tdc-caqm-formplugin", new Object[0]);
        // 获取导出文件的表头
        final List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // excel列表中的行数据
        final List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // Header keys from createExcelHeadData and row map keys from createExcelExportData both
        // come from ApplyDelOpExcelExportService, which keeps every cell under its own column.
        final FormShowParameter confirmPage =
            ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName,
                exportDataList, headDataList);
        // "confirmdelete" is the action id that formPlugin's close-callback handling receives when
        // the page closes, so it must match the id that handler checks.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("删除认证", "ApplyBatchDeleteFormService_1", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        // As the method comment states, true reports the validation result as handled.
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(final FormOperate operate) {
        // The header columns are fixed by the export service; operate does not influence them.
        final ApplyDelOpExcelExportService applyDelOpExcelExportService = new ApplyDelOpExcelExportService();
        return applyDelOpExcelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(final OperationResult operationResult,
        final FormOperate operate, final AbstractFormPlugin formPlugin) {
        final ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        final IListView listView = (IListView)formPlugin.getView();
        // Rows come from the list's current selection, not from operationResult, so the export
        // covers every selected application whether it passed or failed; the outcome per row is
        // settled later by matching ids against the result's messages.
        final List<Object> pkIds =
            listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // This field list must name every property the export service reads: id for matching
        // messages, the employee reference, the org, adminorghis, cerstand, cerlevel and submiter
        // names, and submittime. A property left out is not loaded for the rows.
        final DynamicObject[] applys = applyApplicationService.queryApplyByIds(
            "id,employee,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        final ApplyDelOpExcelExportService applyDelOpExcelExportService = new ApplyDelOpExcelExportService();
        return applyDelOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(final OperationResult operationResult,
        final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        final IListView listView = (IListView)formPlugin.getView();
        // The selected count fills the {0} placeholder; failSize plays no part in this path.
        final String reason = ResManager.loadKDString("删除选中的{0}条认证申请流程后，将无法恢复，确认继续？",
            "ApplyBatchDeleteFormService_2", "tdc-caqm-formplugin", new Object[] {allRowsSize});
        final FormShowParameter confirmPage = ConfirmPageUtil.getAllRightConfirmPage(reason);
        // Uses the same "confirmdelete" id as the partial path, so one callback handler serves
        // both confirmation pages.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

}
