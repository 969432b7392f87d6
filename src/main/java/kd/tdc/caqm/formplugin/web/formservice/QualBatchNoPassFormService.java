/*
 * Prepares the confirmation shown before a batch "review not passed" on qualification review
 * records; passing that review also ends the related certification application. With mixed
 * results, it builds count labels, then asks QualOpExcelExportService for the header and export
 * rows. The rows come from re-querying the selected records with fields reached through cerapply.
 * Everything is shown via getSigReasonConfirmPage, which also carries a "审查意见" caption for a
 * review-opinion entry. If every row fails, the shared error notification from
 * QualBatchPassFormService is shown. If every row passes, the caqm_batchallright form opens
 * modally. Every page opened here closes back to the plugin as "confirmnopass".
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
 * 批量不通过
 */
public class QualBatchNoPassFormService extends BatchOpBaseFormService {

    /**
     * Mixed outcome: for 8 selected records with 2 failures, the page shows 8 in total, "6"
     * operable and "2" skipped. The header and data are built first because the page builder takes
     * them as arguments.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        //1、准备一下提示文案
        // 将要不通过，且终止认证的人数
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("将要不通过，且终止认证的人数：{0}", "QualBatchNoPassFormService_1", "tdc-caqm-formplugin"), allRowsSize);
        // 符合条件，可操作审查不通过的人数：
        String fitNumLbl = (allRowsSize - failSize) + "";
        // 符合条件，可操作审查不通过的人数：
        String fitLbl = ResManager.loadKDString("符合条件，可操作审查不通过的人数：", "QualBatchNoPassFormService_2", "tdc-caqm-formplugin");
        // 不符合条件，将自动为您跳过的人数：
        String noFitNumLbl = failSize + "";
        // 不符合条件，将自动为您跳过的人数：
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的人数：", "QualBatchNoPassFormService_3", "tdc-caqm-formplugin");
        // Excel的名称
        String excelName = ResManager.loadKDString("资格审查确认", "QualFormService_2", "tdc-caqm-formplugin");
        String finalLbl = "";
        // 审查意见
        String details = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin");
        // 2、创建Excel的头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 3、创建导出的数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 4、返回聚合页
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, details, finalLbl);
        // The close event returns to formPlugin under "confirmnopass", which must match what that
        // plugin checks when the page closes.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmnopass")); // 设置回调方法，这个和你的操作名称有关
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "QualFormService_3", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }


    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The header comes from the shared qualification export service, so this export has the
        // same columns as the pass operation.
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        QualApplicationService APPLY_SERVICE = new QualApplicationService();
        IListView listView = (IListView) formPlugin.getView();
        // Each primary key is cast to Long, so this path requires Long keys; any other key type
        // throws ClassCastException while the stream runs.
        List<Long> pkIds = (List<Long>) listView.getSelectedRows().stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // The dotted paths read standard, level, submitter and submit time through each record's
        // cerapply reference, not from the record itself.
        DynamicObject[] applys = APPLY_SERVICE.queryQualByIds("id,employee,adminorghis,org,cerapply.cerstand,cerapply.cerlevel,cerapply.submiter,cerapply.submittime", pkIds);
        //调用资格审查导出服务，组装导出数据
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // Reuses the pass service's static helper, so both batch operations show the same message
        // when no row qualifies.
        QualBatchPassFormService.showAllFailErrorNotification(formPlugin);
        return true;
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        OperateOption.create();

        //选择“审查不通过”后，{0}人的认证申请将被终止，确认继续？
        String reason = ResManager.loadKDString("选择“审查不通过”后，{0}人的认证申请将被终止，确认继续？", "QualBatchNoPassFormService_0", "tdc-caqm-formplugin", allRowsSize);

        // 审查意见：
        String detail = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin");
        // 5、返回聚合页
        FormShowParameter showParameter = new FormShowParameter();
        // This form reads its text from the custom parameters: "tips" holds the question with
        // allRowsSize filled in for {0}, and "tittle" holds the opinion caption.
        showParameter.setFormId("caqm_batchallright");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", reason);
        customMap.put("tittle", detail);
        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmnopass")); // 设置回调方法，这个和你的操作名称有关
        // Modal, so the list stays blocked until the user confirms or cancels and the callback
        // fires.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
        return true;
    }
}
