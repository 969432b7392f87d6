/*
 * Shared helpers for list batch operations and review arrangements. getFormShowParameter runs in
 * the before-operation event: it always cancels the operation, then either shows an error or opens
 * a confirmation page. That page's close callback returns to the plugin under actionId, and the
 * caller then runs the real operation. exportHeads and exportRows build the page's Excel data and
 * share column keys. getCommOrgUserInfo finds a user's judge entry in a review or appeal
 * arrangement, and setHandlerFromArrangement uses it to rewrite a list row's handler.
 */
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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 各单据界面的公共业务：列表批量操作的确认页（校验操作不执行，确认后由调用方执行实际操作）、评审安排中的评委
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
        // Cancelled first and unconditionally, so the original operation never proceeds from here,
        // even when every row fails.
        args.setCancel(true);
        // fitCount comes from the caller rather than from rows and errorInfo; zero or less shows
        // allErrorDesc and returns null.
        if (fitCount <= 0) {
            plugin.getView().showErrorNotification(tipMap.get("allErrorDesc"));
            return null;
        }
        FormShowParameter page;
        // An empty errorInfo gives the simple confirm prompt; its count is rows.length, so rows
        // should be the full selection.
        if (errorInfo.isEmpty()) {
            page = ConfirmPageUtil.getAllRightConfirmPage(ResManager.loadKDString("已选中{0}条数据，请确认是否继续？",
                "CommBusinessLogic_0", "tdc-caqm-business", rows.length));
        } else {
            // Example: 10 rows, 3 entries in errorInfo and fitCount 7 show total 10, fit 7 and not
            // fit 3, the last taken from errorInfo.size().
            page = ConfirmPageUtil.getBatchConfirmPage(
                ResManager.loadKDString("共选中数据：{0}", "BatchOp_0", "tdc-caqm-business", rows.length),
                String.valueOf(fitCount), tipMap.get("fitlbl"), String.valueOf(errorInfo.size()), tipMap.get("nofitlbl"),
                ResManager.loadKDString("确认继续？", "CommBusinessLogic_3", "tdc-caqm-business"), tipMap.get("excelName"),
                exportRows(rows, errorInfo), exportHeads(tipMap.get("excelHead")));
        }
        // formId replaces the confirm page's form and every other entry becomes a custom
        // parameter; a non-String formId throws ClassCastException.
        paramMap.forEach((key, value) -> {
            if ("formId".equals(key)) {
                page.setFormId((String) value);
            } else {
                page.setCustomParam(key, value);
            }
        });
        page.setCaption(tipMap.get("caption"));
        // Registering actionId lets the plugin tell this page's close apart from other pages it
        // opens.
        page.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(page);
        return page;
    }

    /**
     * The first column's title comes from tipMap's excelHead; keys must match the ones written in
     * exportRows.
     */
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
            // Rows are matched to errorInfo by id; rows without an entry are marked yes with a
            // null reason.
            String reason = errorInfo.get(row.getLong("id"));
            Map<String, Object> exportRow = new HashMap<>(8);
            exportRow.put("isdosuccess", reason == null ? ResManager.loadKDString("是", "CommBusinessLogic_10",
                "tdc-caqm-business") : ResManager.loadKDString("否", "CommBusinessLogic_11", "tdc-caqm-business"));
            exportRow.put("excelreason", reason);
            exportRow.put("employeename", row.getString("employee.name"));
            exportRow.put("org", row.getString("org.name"));
            // The department is read through the linked application, whereas org is read from the
            // row itself.
            exportRow.put("adminorg", row.getString("cerapply.department.name"));
            exportRow.put("cerstand", row.getString("cerstand.name"));
            exportRow.put("cerlevel", row.getString("cerlevel.name"));
            exportRows.add(exportRow);
        }
        return exportRows;
    }

    /**
     * 评审安排中用户对应的评委：bosuser（用户 id）、name、number；没有时为空
     *
     * @param applyId 认证申请 id
     * @param type CM 认证评审安排，APP 申诉复核安排
     * @param bosUserId 用户 id
     */
    public static Map<String, String> getCommOrgUserInfo(Long applyId, String type, Long bosUserId) {
        Map<String, String> user = new HashMap<>(4);
        // Any type other than APP, not only CM, reads the exam schedule.
        String entity = "APP".equals(type) ? "caqm_appealarrange" : "caqm_examschedule";
        DynamicObject arrange = new HRBaseServiceHelper(entity)
            .loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        // With no arrangement or no user id the map stays empty, so every get on it returns null.
        if (arrange == null || bosUserId == null) {
            return user;
        }
        // Only the first judge row whose user matches is used; bosUserId is unboxed here, after
        // the null check above.
        arrange.getDynamicObjectCollection("examerentity").stream()
            .filter(row -> row.getLong("entityexamerbosuser.id") == bosUserId).findFirst().ifPresent(row -> {
                user.put("bosuser", String.valueOf(bosUserId));
                user.put("name", row.getString("examername"));
                user.put("number", row.getString("examernum"));
            });
        return user;
    }

    /**
     * 列表行回填处理人姓名和编号：处理人是该申请认证评审安排（CM）中的评委时取评委的姓名和编号，否则保留行上的值
     *
     * @param row 含 handler、cerapply 的列表行
     */
    public static void setHandlerFromArrangement(DynamicObject row) {
        long bosUserId = row.getLong("handler.id");
        Map<String, String> user = getCommOrgUserInfo(row.getLong("cerapply.id"), "CM", bosUserId);
        // Overwrites only when the lookup returned this same user. With no arrangement or no
        // matching judge, bosuser is null and the row keeps its own name and number.
        if (HRStringUtils.equals(String.valueOf(bosUserId), user.get("bosuser"))) {
            row.set("handler.name", user.get("name"));
            row.set("handler.number", user.get("number"));
        }
    }
}
