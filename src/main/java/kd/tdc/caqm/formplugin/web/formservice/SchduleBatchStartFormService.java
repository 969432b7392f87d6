/*
 * Confirmation step of batch-starting certification plans chosen in the plan list. After the base
 * class validated the selection, a partly failing one gets the batch confirm page with the counts
 * and an Excel sheet of every selected plan, and a fully passing one gets a short page with the
 * count. Both pages close back to the list under the "STARTCALLBACK" action id.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.caqm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 认证计划列表 批量启动操作 服务类
 */
public class SchduleBatchStartFormService extends BatchOpBaseFormService {

    /**
     * 确认界面关闭回调标识
     */
    protected String getCallBackId() {
        // Both confirm pages close back under this id. The termination subclass overrides it.
        return "STARTCALLBACK";
    }

    /**
     * 操作名称
     */
    protected String getOpName() {
        // The operation name goes into the labels, the Excel name and the first export column, so
        // a subclass changes all of them at once.
        return ResManager.loadKDString("启动", "SchduleBatchStartFormService_0", "tdc-caqm-formplugin");
    }

    /**
     * Called by the base class when some but not all selected rows fail. For example, 10 selected
     * with 3 failing gives the counts "7" and "3".
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String allNumLbl = MessageFormat
            .format(ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-formplugin"), allRowsSize);
        String fitLbl = ResManager.loadKDString("符合条件，可以{0}的计划：", "SchduleBatchStartFormService_1",
            "tdc-caqm-formplugin", getOpName());
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "BatchOp_2", "tdc-caqm-formplugin");
        String finalLbl = ResManager.loadKDString("确认继续？", "BatchOp_3", "tdc-caqm-formplugin");
        String excelName = ResManager.loadKDString("认证计划{0}确认", "SchduleBatchStartFormService_2",
            "tdc-caqm-formplugin", getOpName());
        // The page receives the export rows and headers, so every selected plan is listed with its
        // outcome.
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, allRowsSize - failSize + "",
            fitLbl, failSize + "", noFitLbl, finalLbl, excelName,
            createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate));
        return showConfirmPage(confirmPage, formPlugin);
    }

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // For example, 5 selected plans put 5 into the message together with the operation name.
        String reason = ResManager.loadKDString("将要{0}选中的{1}个认证计划，请确认是否继续？", "SchduleBatchStartFormService_3",
            "tdc-caqm-formplugin", getOpName(), allRowsSize);
        return showConfirmPage(ConfirmPageUtil.getAllRightConfirmPage(reason), formPlugin);
    }

    /**
     * The callback is registered on the list plugin, so its closedCallBack receives STARTCALLBACK
     * or TERCALLBACK and can hand the return data to doOperationClosedCallBack. Always returns
     * true.
     */
    private boolean showConfirmPage(FormShowParameter confirmPage, AbstractFormPlugin formPlugin) {
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, getCallBackId()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "CaqmBatchOpCommonFormService_6", "tdc-caqm-formplugin"));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The header keys must match the keys of the row maps in createExcelExportData.
        List<HRExportHeadObject> headDataList = new ArrayList<>(4);
        headDataList.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功{0}",
            "SchduleBatchStartFormService_4", "tdc-caqm-formplugin", getOpName())));
        headDataList.add(new HRExportHeadObject("excelreason",
            ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin")));
        headDataList.add(new HRExportHeadObject("number",
            ResManager.loadKDString("计划编码", "SchduleBatchStartFormService_5", "tdc-caqm-formplugin")));
        headDataList.add(new HRExportHeadObject("name",
            ResManager.loadKDString("计划名称", "SchduleBatchStartFormService_6", "tdc-caqm-formplugin")));
        return headDataList;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        // The selection is read again from the list view, so the form plugin must belong to a
        // list.
        IListView listView = (IListView)formPlugin.getView();
        List<Object> pkIds = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
            .collect(Collectors.toList());
        // Messages are keyed by the plan's key as a string. When a plan has several messages, the
        // first one is kept.
        Map<String, String> errorInfo = operationResult.getAllErrorOrValidateInfo().stream().collect(
            Collectors.toMap(info -> info.getPkValue().toString(), IOperateInfo::getMessage, (v1, v2) -> v1));
        // Rows follow the order the query returns, and a selected id the query no longer finds
        // yields no row.
        DynamicObject[] plans = new HRBaseServiceHelper("caqm_cerplan").query("id,number,name",
            new QFilter[]{new QFilter("id", "in", pkIds)});
        List<Map<String, Object>> exportData = new ArrayList<>(plans.length);
        for (DynamicObject plan : plans) {
            // A plan with no message counts as passed, so it shows "是" and an empty reason.
            String errorMessage = errorInfo.get(plan.getString("id"));
            Map<String, Object> row = new HashMap<>(4);
            row.put("isdosuccess", errorMessage == null ? ResManager.loadKDString("是", "CerStandardInfoService_0",
                "tdc-caqm-business") : ResManager.loadKDString("否", "CerStandardInfoService_1", "tdc-caqm-business"));
            row.put("excelreason", errorMessage);
            row.put("number", plan.getString("number"));
            row.put("name", plan.getString("name"));
            exportData.add(row);
        }
        return exportData;
    }
}
