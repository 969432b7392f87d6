/*
 * Prepares the confirmation shown before a batch pass of qualification reviews, chosen by how
 * validation of the selected records came out. With mixed results, it builds count labels, and
 * QualOpExcelExportService supplies the header and export rows from the re-queried records. These
 * go into a confirm page that also asks for a review opinion. If every row fails, the list shows
 * an error notification and nothing opens. This notification comes from a static helper that
 * QualBatchNoPassFormService also calls. If every row passes, the caqm_batchallright form opens
 * modally. Every page opened here closes back to the plugin as "confirmpass".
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
 * 批量通过
 */
public class QualBatchPassFormService extends BatchOpBaseFormService {

    /**
     * Mixed outcome: for 12 selected records with 5 failures, allNumLbl shows 12, fitNumLbl is "7"
     * and noFitNumLbl is "5". The label, header and row values are all computed before
     * getSigReasonConfirmPage, which consumes them together.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        //1、准备一下提示文案
        // 将要通过资格审查的人数
        String allNumLbl = MessageFormat.format(ResManager.loadKDString("将要通过资格审查的人数：{0}", "QualBatchPassFormService_1", "tdc-caqm-formplugin"), allRowsSize);
        // 符合条件，可操作审查通过的人数：
        String fitNumLbl = (allRowsSize - failSize) + "";
        // 符合条件，可操作审查通过的人数：
        String fitLbl = ResManager.loadKDString("符合条件，可操作审查通过的人数：", "QualBatchPassFormService_2", "tdc-caqm-formplugin");
        // 不符合条件，将自动为您跳过的人数：
        String noFitNumLbl = failSize + "";
        // 不符合条件，将自动为您跳过的人数：
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的人数：", "QualBatchPassFormService_3", "tdc-caqm-formplugin");
        // Excel的名称
        String excelName = ResManager.loadKDString("资格审查确认", "QualFormService_2", "tdc-caqm-formplugin");
        String finalLbl = "";
        // 审查意见：
        String details = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin");
        // 2、创建Excel的头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 3、创建导出的数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 4、返回聚合页
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, details, finalLbl);
        // The close event reaches formPlugin tagged "confirmpass", which must match the id the
        // plugin checks when the page closes.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmpass")); // 设置回调方法，这个和你的操作名称有关
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "QualFormService_3", "tdc-caqm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * Delegates to the shared export service, so the pass and not-pass exports keep identical
     * columns.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        //调用资格审查导出服务，生成excel表头
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // 服务
        QualApplicationService APPLY_SERVICE = new QualApplicationService();
        IListView listView = (IListView) formPlugin.getView();
        // Selected primary keys are cast to Long in list order; a non-Long key throws
        // ClassCastException during collection.
        List<Long> pkIds = (List<Long>) listView.getSelectedRows().stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // The cerapply.* paths pull the application's standard, level, submitter and submit time
        // through the record's reference to its application.
        DynamicObject[] applys = APPLY_SERVICE.queryQualByIds("id,employee,adminorghis,org,cerapply.cerstand,cerapply.cerlevel,cerapply.submiter,cerapply.submittime", pkIds);
        //调用资格审查导出服务，组装导出数据
        QualOpExcelExportService excelExportService = new QualOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        // When no selected row qualifies, only a notification is shown and no confirm page opens,
        // so no callback ever reaches the plugin.
        showAllFailErrorNotification(formPlugin);
        return true;
    }

    /**
     * Package-private and static so QualBatchNoPassFormService can call it without an instance.
     * The text is loaded from the tdc-caqm-opplugin resource project with the
     * QualExamineValidator_0 key.
     */
    static void showAllFailErrorNotification(AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // 全部都不符合
        listView.showErrorNotification(ResManager.loadKDString("单据已完成审查或已终止，请勿重复操作。", "QualExamineValidator_0", "tdc-caqm-opplugin"));
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        OperateOption.create();
        //将要通过{0}人的认证资格审查，请确认是否继续？
        String reason = ResManager.loadKDString("将要通过{0}人的认证资格审查，请确认是否继续？", "QualBatchPassFormService_0", "tdc-caqm-formplugin", allRowsSize);
        // 审查意见：
        String detail = ResManager.loadKDString("审查意见", "QualFormService_0", "tdc-caqm-formplugin");
        // 5、返回聚合页
        FormShowParameter showParameter = new FormShowParameter();
        // This form takes its wording from custom parameters: "tips" holds the question with
        // allRowsSize in {0}, e.g. 3 gives "将要通过3人", and "tittle" holds the opinion caption.
        showParameter.setFormId("caqm_batchallright");
        Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", reason);
        customMap.put("tittle", detail);
        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmpass")); // 设置回调方法，这个和你的操作名称有关
        // Modal display keeps the list blocked until the page closes and the "confirmpass"
        // callback is delivered.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        formPlugin.getView().showForm(showParameter);
        return true;
    }
}
