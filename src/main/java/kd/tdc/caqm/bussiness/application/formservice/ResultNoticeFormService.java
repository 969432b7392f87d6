/*
 * Handles the result-notice batch action on the certification application list by opening a modal
 * confirmation page after validation, whether some rows failed or all passed. The page receives
 * the counts of selected, fitting and failing rows, plus how many fitting applications are already
 * flagged as noticed. It also gets Excel head and row data describing every selected application.
 * Its close callback is registered on the list plugin under getCallBackId.
 * doOperationClosedCallBack then copies the page's choice into an OperateOption and hands it to
 * the base class's four-argument overload. Subclasses supply their own page, callback key, name
 * and option variables.
 */
package kd.tdc.caqm.bussiness.application.formservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;

/**
 * 认证申请列表【结果通知】：校验后打开结果通知确认页，确认后按发送范围通知
 */
public class ResultNoticeFormService extends BatchOpBaseFormService {

    /**
     * 确认页表单
     */
    protected String getPageFormId() {
        return "caqm_cerresultnotice";
    }

    /**
     * 确认页关闭回调标识
     */
    protected String getCallBackId() {
        return "resultnotice_closed";
    }

    /**
     * 操作名称
     */
    protected String getOpName() {
        return ResManager.loadKDString("结果通知", "ResultNoticeFormService_0", "tdc-caqm-business");
    }

    /**
     * Partial failure and full success lead to the same confirmation page, so the user decides
     * with the counts shown there.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        return showConfirmPage(operationResult, operate, allRowsSize, failSize, formPlugin);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        return showConfirmPage(operationResult, operate, allRowsSize, failSize, formPlugin);
    }

    /**
     * Failing ids come from the operation result's error and validation infos, and every other
     * selected id counts as fitting. Returns true once the page has been shown.
     */
    private boolean showConfirmPage(OperationResult operationResult, FormOperate operate, int allRowsSize,
        int failSize, AbstractFormPlugin formPlugin) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(getPageFormId());
        page.setCaption(getOpName());
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCloseCallBack(new CloseCallBack(formPlugin, getCallBackId()));
        page.setCustomParam("lbl_allnum", MessageFormat.format(
            ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-business"), allRowsSize));
        // With 10 rows selected and 3 failing, lbl_allnum shows 10 inside the localized text,
        // lbl_fitnum is 7 and lbl_nofitnum is 3.
        page.setCustomParam("lbl_fitnum", String.valueOf(allRowsSize - failSize));
        page.setCustomParam("lbl_nofitnum", String.valueOf(failSize));
        // Each info contributes its primary key, so an id with several messages appears more than
        // once; that does not affect the contains check below.
        List<Object> failIds = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
            .collect(Collectors.toList());
        List<Object> fitIds = selectedIds(formPlugin).stream().filter(id -> !failIds.contains(id))
            .collect(Collectors.toList());
        // Counts fitting applications whose isnotice flag is already true, so the page can show
        // how many of them are marked as noticed.
        DynamicObject[] noticed = new HRBaseServiceHelper("caqm_cerapplybill").query("id",
            new QFilter[]{new QFilter("id", "in", fitIds), new QFilter("isnotice", "=", Boolean.TRUE)});
        page.setCustomParam("lbl_final", String.valueOf(noticed.length));
        page.setCustomParam("excelName", getOpName());
        page.setCustomParam("headData", createExcelHeadData(operate));
        page.setCustomParam("exportData", createExcelExportData(operationResult, operate, formPlugin));
        formPlugin.getView().showForm(page);
        return true;
    }

    /**
     * Casts the plugin's view to a list view, so this needs a list plugin, and reads the primary
     * keys of the currently selected rows.
     */
    private static List<Object> selectedIds(AbstractFormPlugin formPlugin) {
        return ((IListView)formPlugin.getView()).getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());
    }

    /**
     * Column keys here must match the map keys written by createExcelExportData, one column per
     * key.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        List<HRExportHeadObject> heads = new ArrayList<>(5);
        heads.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否符合条件",
            "ResultNoticeFormService_1", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1",
            "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "ResultNoticeFormService_2",
            "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("employeename", ResManager.loadKDString("员工姓名", "ExcealExport_2",
            "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "ExcealExport_6",
            "tdc-caqm-business")));
        return heads;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        // Keys by the id's string form so it can be matched against apply.getString("id"); when
        // one id has several messages, the first is kept.
        Map<String, String> errorInfo = operationResult.getAllErrorOrValidateInfo().stream().collect(
            Collectors.toMap(info -> info.getPkValue().toString(), IOperateInfo::getMessage, (v1, v2) -> v1));
        List<Map<String, Object>> rows = new ArrayList<>(8);
        // Every selected application the query returns gets a row, failing ones included, so the
        // Excel shows each selection with its verdict.
        for (DynamicObject apply : new HRBaseServiceHelper("caqm_cerapplybill").query("id,billno,employee,cerstand",
            new QFilter[]{new QFilter("id", "in", selectedIds(formPlugin))})) {
            Map<String, Object> row = new HashMap<>(8);
            String errorMessage = errorInfo.get(apply.getString("id"));
            // A row is marked yes exactly when no message was recorded for its id; excelreason
            // then stays null.
            row.put("isdosuccess", errorMessage == null ? ResManager.loadKDString("是", "CerStandardInfoService_0",
                "tdc-caqm-business") : ResManager.loadKDString("否", "CerStandardInfoService_1", "tdc-caqm-business"));
            row.put("excelreason", errorMessage);
            row.put("billno", apply.getString("billno"));
            row.put("employeename", apply.getString("employee.name"));
            row.put("cerstand", apply.getString("cerstand.name"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 确认后带上确认页的选择执行操作
     *
     * @param returnData 确认页返回的数据
     * @param operateKey 操作
     * @param formPlugin 列表插件
     */
    public void doOperationClosedCallBack(Map<String, Object> returnData, String operateKey,
        AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        // Only the radiosend choice is passed on; a missing value becomes the text "null" through
        // String.valueOf.
        option.setVariableValue("radiosend", String.valueOf(returnData.get("radiosend")));
        doOperationClosedCallBack(returnData, operateKey, formPlugin, option);
    }
}
