package kd.tdc.caqm.bussiness.application.formservice.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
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
 * 列表批量操作的公共业务逻辑
 */
public final class CommBusinessLogic {

    private CommBusinessLogic() {
    }

    /**
     * 批量操作的校验步骤：取消本次操作；没有符合条件的数据时提示错误，否则打开确认页（全部符合时为确认提示，
     * 部分符合时为批量确认页，附不符合数据的 Excel），确认页关闭时回调插件
     *
     * @param plugin 列表插件
     * @param actionId 确认页关闭回调标识
     * @param args 操作前事件
     * @param rows 选中的数据
     * @param fitCount 符合条件的数量
     * @param errorInfo 不符合条件的数据 id 及原因
     * @param tipMap 提示文本：allErrorDesc、caption、excelName、excelHead、fitlbl、nofitlbl
     * @param paramMap 确认页参数：formId 为确认页表单，其余为自定义参数
     * @return 确认页参数，没有打开时为空
     */
    public static FormShowParameter getFormShowParameter(AbstractFormPlugin plugin, String actionId,
        BeforeDoOperationEventArgs args, DynamicObject[] rows, int fitCount, Map<Long, String> errorInfo,
        Map<String, String> tipMap, Map<String, Object> paramMap) {
        args.setCancel(true);
        if (fitCount <= 0) {
            plugin.getView().showErrorNotification(tipMap.get("allErrorDesc"));
            return null;
        }
        FormShowParameter page;
        if (errorInfo.isEmpty()) {
            page = ConfirmPageUtil.getAllRightConfirmPage(ResManager.loadKDString("已选中{0}条数据，请确认是否继续？",
                "CommBusinessLogic_0", "tdc-caqm-business", rows.length));
        } else {
            page = ConfirmPageUtil.getBatchConfirmPage(
                ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-business", rows.length),
                String.valueOf(fitCount), tipMap.get("fitlbl"), String.valueOf(errorInfo.size()), tipMap.get("nofitlbl"),
                ResManager.loadKDString("确认继续？", "CommBusinessLogic_1", "tdc-caqm-business"), tipMap.get("excelName"),
                exportData(rows, errorInfo), headData(tipMap.get("excelHead")));
        }
        paramMap.forEach((key, value) -> {
            if ("formId".equals(key)) {
                page.setFormId((String) value);
            } else {
                page.setCustomParam(key, value);
            }
        });
        page.setCaption(tipMap.get("caption"));
        page.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(page);
        return page;
    }

    private static List<Map<String, Object>> exportData(DynamicObject[] rows, Map<Long, String> errorInfo) {
        List<Map<String, Object>> data = new ArrayList<>(errorInfo.size());
        Arrays.stream(rows).filter(row -> errorInfo.containsKey(row.getLong("id"))).forEach(row -> {
            Map<String, Object> line = new LinkedHashMap<>(8);
            line.put("isdosuccess", ResManager.loadKDString("否", "CommBusinessLogic_2", "tdc-caqm-business"));
            line.put("excelreason", errorInfo.get(row.getLong("id")));
            line.put("employeename", row.getString("employee.name"));
            line.put("employeenumber", row.getString("employee.number"));
            line.put("org", row.getString("org.name"));
            line.put("cerstand", row.getString("cerstand.name"));
            line.put("cerlevel", row.getString("cerlevel.name"));
            data.add(line);
        });
        return data;
    }

    private static List<HRExportHeadObject> headData(String excelHead) {
        List<HRExportHeadObject> heads = new ArrayList<>(8);
        heads.add(new HRExportHeadObject("isdosuccess", excelHead));
        heads.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "CommBusinessLogic_3", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("employeename", ResManager.loadKDString("员工姓名", "CommBusinessLogic_4", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("employeenumber", ResManager.loadKDString("工号", "CommBusinessLogic_5", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "CommBusinessLogic_6", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("认证标准", "CommBusinessLogic_7", "tdc-caqm-business")));
        heads.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("认证等级", "CommBusinessLogic_8", "tdc-caqm-business")));
        return heads;
    }
}
