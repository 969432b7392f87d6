package kd.tdc.caqm.bussiness.application.formservice.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 列表批量操作的公共业务：校验操作不执行，改为弹出操作确认页，确认后由调用方执行实际操作
 */
public final class CommBusinessLogic {

    private CommBusinessLogic() {
    }

    /**
     * 打开批量操作的确认页：全部符合时为简单确认页，部分符合时列出符合、不符合的数量及明细
     *
     * @param plugin 列表插件，接收确认页的关闭回调
     * @param callBackId 关闭回调标识
     * @param args 校验操作的事件，操作本身被取消
     * @param rows 选中的单据（员工、组织、部门、认证标准与等级）
     * @param fitCount 符合条件的单据数
     * @param errorInfo 不符合条件的单据 id 及原因
     * @param tipMap 提示文本：allErrorDesc、caption、excelName、excelHead、fitlbl、nofitlbl
     * @param paramMap 确认页的其他参数
     */
    public static void getFormShowParameter(AbstractFormPlugin plugin, String callBackId, BeforeDoOperationEventArgs args,
        DynamicObject[] rows, int fitCount, Map<Long, String> errorInfo, Map<String, String> tipMap,
        Map<String, Object> paramMap) {
        args.setCancel(true);
        if (rows.length == 0) {
            plugin.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "CommBusinessLogic_0", "tdc-caqm-business"));
            return;
        }
        if (fitCount <= 0) {
            plugin.getView().showErrorNotification(tipMap.get("allErrorDesc"));
            return;
        }
        FormShowParameter page;
        if (errorInfo.isEmpty()) {
            page = ConfirmPageUtil.getAllRightConfirmPage(ResManager.loadKDString("将要{0}选中的{1}条数据，请确认是否继续？",
                "CommBusinessLogic_1", "tdc-caqm-business", tipMap.get("caption"), rows.length));
        } else {
            page = ConfirmPageUtil.getBatchConfirmPage(
                ResManager.loadKDString("共选中数据：{0}", "CommBusinessLogic_2", "tdc-caqm-business", rows.length),
                String.valueOf(fitCount), tipMap.get("fitlbl"), String.valueOf(errorInfo.size()), tipMap.get("nofitlbl"),
                ResManager.loadKDString("确认继续？", "CommBusinessLogic_3", "tdc-caqm-business"), tipMap.get("excelName"),
                exportRows(rows, errorInfo), exportHeads(tipMap.get("excelHead")));
        }
        page.setCaption(tipMap.get("caption"));
        page.getCustomParams().putAll(paramMap);
        page.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        plugin.getView().showForm(page);
    }

    private static List<HRExportHeadObject> exportHeads(String excelHead) {
        List<HRExportHeadObject> heads = new ArrayList<>(8);
        heads.add(new HRExportHeadObject("isdosuccess", excelHead));
        heads.add(new HRExportHeadObject("excelreason",
            ResManager.loadKDString("失败原因", "CommBusinessLogic_4", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("employeename",
            ResManager.loadKDString("员工姓名", "CommBusinessLogic_5", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("org",
            ResManager.loadKDString("人才管理组织", "CommBusinessLogic_6", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("adminorg",
            ResManager.loadKDString("部门", "CommBusinessLogic_7", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("cerstand",
            ResManager.loadKDString("申请认证标准", "CommBusinessLogic_8", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("cerlevel",
            ResManager.loadKDString("申请认证等级", "CommBusinessLogic_9", "tdc-caqm-business")));
        return heads;
    }

    private static List<Map<String, Object>> exportRows(DynamicObject[] rows, Map<Long, String> errorInfo) {
        List<Map<String, Object>> exportRows = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            String reason = errorInfo.get(row.getLong("id"));
            Map<String, Object> exportRow = new HashMap<>(8);
            exportRow.put("isdosuccess", reason == null ? ResManager.loadKDString("是", "CommBusinessLogic_10",
                "tdc-caqm-business") : ResManager.loadKDString("否", "CommBusinessLogic_11", "tdc-caqm-business"));
            exportRow.put("excelreason", reason);
            exportRow.put("employeename", row.getString("employee.name"));
            exportRow.put("org", row.getString("org.name"));
            exportRow.put("adminorg", row.getString("cerapply.department.name"));
            exportRow.put("cerstand", row.getString("cerstand.name"));
            exportRow.put("cerlevel", row.getString("cerlevel.name"));
            exportRows.add(exportRow);
        }
        return exportRows;
    }
}
