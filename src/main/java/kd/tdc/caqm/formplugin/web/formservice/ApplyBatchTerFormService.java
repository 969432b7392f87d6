/*
 * Drives the confirmation step of a batch termination of certification application processes
 * chosen in a list view. After validation, the base class calls one of the two handle methods;
 * each opens a page with a "confirmterminate" close callback to the calling plugin and returns
 * true. A partly failing selection gets a page from ConfirmPageUtil with counts, the
 * termination-reason label and an Excel export built by ApplyTerOpExcelExportService from reloaded
 * application records. A fully passing selection gets the modal caqm_batchallright form,
 * configured through custom parameters.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import com.google.common.collect.Maps;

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
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class ApplyBatchTerFormService extends BatchOpBaseFormService {

    /**
     * 校验结果部分成功时需要处理的
     *
     * @return true 代表已经进行处理了
     */
    @Override
    protected boolean handleValidateResultForSomeFail(final OperationResult operationResult, final FormOperate operate,
        final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        // The cast assumes the plugin runs on a list view; any other view type throws
        // ClassCastException here.
        final IListView listView = (IListView)formPlugin.getView();
        // MessageFormat applies locale grouping, so 1200 rows show as "1,200", while the counts
        // below are plain concatenation and show "1200".
        final String allNumLbl =
            MessageFormat.format(ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-formplugin", new Object[0]),
                allRowsSize);
        // Rows that passed validation, for example 10 selected with 3 failing gives "7".
        final String fitNumLbl = "" + (allRowsSize - failSize);
        final String fitLbl = ResManager.loadKDString("符合条件，可操作终止的人数：", "ApplyBatchTerFormService_4", "tdc-caqm-formplugin", new Object[0]);
        final String noFitNumLbl = "" + failSize;
        final String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的人数：", "ApplyBatchTerFormService_5", "tdc-caqm-formplugin",
            new Object[0]);
        final String excelName = ResManager.loadKDString("认证流程终止确认", "ApplyBatchTerFormService_0", "tdc-caqm-formplugin", new Object[0]);
        // 底部提示
        final String finalLbl = "";
        // The same resource key also supplies the "tittle" parameter in the all-success path, so
        // both pages show the same reason heading text.
        final String details = ResManager.loadKDString("终止原因", "ApplyBatchTerFormService_3", "tdc-caqm-formplugin", new Object[0]);
        // 获取导出文件的表头
        final List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // excel列表中的行数据
        final List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // The argument order differs from getBatchConfirmPage: here excelName comes before the
        // data lists, and details and finalLbl come last, in that order.
        final FormShowParameter confirmPage =
            ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, excelName,
                exportDataList, headDataList, details, finalLbl);
        // "confirmterminate" is the action id that formPlugin's close-callback handling receives
        // when the page closes; both handle methods use it, so one handler serves both pages.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "confirmterminate"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ApplyBatchTerFormService_6", "tdc-caqm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(final FormOperate operate) {
        final ApplyTerOpExcelExportService applyTerOpExcelExportService = new ApplyTerOpExcelExportService();
        return applyTerOpExcelExportService.createExcelHeadData();
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(final OperationResult operationResult,
        final FormOperate operate, final AbstractFormPlugin formPlugin) {
        final ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        final IListView listView = (IListView)formPlugin.getView();
        // Rows are taken from the list selection rather than operationResult, so the export lists
        // passed and failed applications alike; each row's outcome is resolved by id inside the
        // export service.
        final List<Object> pkIds =
            listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The field list must cover every property the export service reads, including id for
        // matching messages and each referenced record whose name is shown; an omitted property is
        // not loaded.
        final DynamicObject[] applys = applyApplicationService.queryApplyByIds(
            "id,employee,adminorghis,org,cerstand,cerlevel,submiter,submittime", pkIds);
        final ApplyTerOpExcelExportService applyTerOpExcelExportService = new ApplyTerOpExcelExportService();
        return applyTerOpExcelExportService.createExcelExportData(operationResult, applys);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(final OperationResult operationResult,
        final FormOperate operate, final int allRowsSize, final int failSize, final AbstractFormPlugin formPlugin) {
        // The selected count fills the {0} placeholder; failSize is unused on this path.
        final String reason = ResManager.loadKDString("终止选中的{0}条认证申请流程后将无法撤销，请确认是否继续？", "ApplyBatchTerFormService_2",
            "tdc-caqm-formplugin", new Object[] {allRowsSize});
        final String detail = ResManager.loadKDString("终止原因", "ApplyBatchTerFormService_3", "tdc-caqm-formplugin", new Object[0]);
        // This page is built directly, not through ConfirmPageUtil: the form id, the custom
        // parameters, the callback and the modal style are all set here.
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("caqm_batchallright");
        final Map<String, Object> customMap = Maps.newHashMap();
        customMap.put("tips", reason);
        // The key is spelled "tittle" and must stay identical to the key the caqm_batchallright
        // form reads.
        customMap.put("tittle", detail);
        showParameter.setCustomParams(customMap);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "confirmterminate"));
        // Modal display keeps the user on this page until it is closed, which then fires the
        // callback.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Goes through formPlugin.getView() directly, so this path needs no list-view cast.
        formPlugin.getView().showForm(showParameter);
        return true;
    }
}
