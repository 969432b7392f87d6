/*
 * Handles the batch "reject" operation on a list of qualification applications by choosing the
 * confirmation dialog from the validation outcome. When every selected row passes, a modal asks
 * the user to confirm and enter review comments. When only some pass, a summary page shows the
 * counts plus an exportable sheet of every selected row with its failure reason. When all fail,
 * only a notification is shown. Both confirmation dialogs report back to the calling plugin under
 * the callback key "confirmreject".
 */
package kd.tdc.caqm.formplugin.web.formservice;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 批量操作驳回
 */
public class QualBatchRejectFormService extends BatchOpBaseFormService {

    /**
     * Mixed outcome: builds a summary page with the total, passing and failing counts and an
     * exportable sheet, and always returns true.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        String allNumLbl = MessageFormat.format(ResManager.loadKDString("将要驳回认证的人数：{0}", "QualBatchRejectFormService_1", "tdc-caqm-formplugin"), allRowsSize);
        // The passing count is derived rather than passed in; for example, 10 selected with 3
        // failures gives "7".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可操作驳回的人数：", "QualBatchRejectFormService_2", "tdc-caqm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的人数：", "QualBatchRejectFormService_3", "tdc-caqm-formplugin");
        String excelName = ResManager.loadKDString("资格审查确认","QualFormService_2","tdc-caqm-formplugin");
        // No closing line is shown on the summary page, so an empty label is passed.
        String finalLbl = "";

        String details = ResManager.loadKDString("审查意见","QualFormService_0","tdc-caqm-formplugin");
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // The sheet rows come from all selected rows, not only the failures, so users can see both
        // passing and failing applicants.
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);


        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, details, finalLbl);
        // Same callback key as the all-success dialog, so the plugin's close handler treats both
        // confirmation paths alike.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmreject"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "QualFormService_3", "tdc-caqm-formplugin"));

        listView.showForm(confirmPage);

        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The header depends only on the export service, so the operation argument is not used.
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        QualApplicationService applyService = new QualApplicationService();
        IListView listView = (IListView) formPlugin.getView();

        //获取选中的单据
        List<Object> pkIds = listView.getSelectedRows().stream().map(selectedRow -> selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());

        // Loads the review bills for those ids with only the listed fields, which feed the
        // sheet built below.
        DynamicObject[] applys = applyService.queryQualByIds("id,employee,adminorghis,org,cerapply.cerstand,cerapply.cerlevel,cerapply.submiter,cerapply.submittime", pkIds);

        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // No confirmation is offered when nothing can be rejected; the notification is the same
        // one the batch-pass path uses.
        QualBatchPassFormService.showAllFailErrorNotification(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        OperateOption option = OperateOption.create();

        // The message embeds the number of selected rows, for example "5" when five applications
        // are selected.
        String tips = ResManager.loadKDString("将要驳回{0}人的认证申请至上一流程环节，确认继续？", "QualBatchRejectFormService_0", "tdc-caqm-formplugin", allRowsSize);
        String tittle = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin");

        FormShowParameter showParameter = new FormShowParameter();
        // Texts reach this form through custom parameters under the keys "tips" and "tittle",
        // spelled as written.
        showParameter.setFormId("caqm_batchallright");

        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", tips);
        customMap.put("tittle", tittle);
        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmreject"));
        // Modal, so the list cannot be used until the confirmation closes and the callback fires.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
        return true;
    }
}
