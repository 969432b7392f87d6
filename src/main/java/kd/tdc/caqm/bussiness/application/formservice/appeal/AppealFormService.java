package kd.tdc.caqm.bussiness.application.formservice.appeal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;

/**
 * 申诉界面服务：申诉单据上认证申请及复核决议的显示
 */
public final class AppealFormService {

    private AppealFormService() {
    }

    /**
     * 单据头的申请类型、认证计划、标准、等级显示值，取单据所属认证申请的
     */
    public static void setHeadStandMsg(AbstractFormPlugin plugin, IDataModel model) {
        CerApplyFormService.setHeadStandMsg(plugin, model);
    }

    /**
     * 显示复核决议人（复核安排中评委的姓名与工号，没有时取用户的），缓存其姓名，显示决议结果区与变更决议人按钮
     *
     * @param plugin 复核安排单插件
     * @param applyId 认证申请 id
     * @param controlMap 控件标识：handler、resultflex
     */
    public static void showAppealResolution(AbstractFormPlugin plugin, long applyId, Map<String, String> controlMap) {
        DynamicObject user = plugin.getModel().getDataEntity().getDynamicObject("resoluteuser");
        if (user == null) {
            return;
        }
        Map<String, String> judge = new ArrangeApplicationService().getJudgeInfo(applyId, user, "APP");
        String name = judge.get("name") == null || judge.get("name").isEmpty() ? user.getString("name")
            : judge.get("name");
        String number = judge.get("number") == null || judge.get("number").isEmpty() ? user.getString("number")
            : judge.get("number");
        CommonUtils.setLableVal(plugin.getView(), controlMap.get("handler"), name + " " + number);
        plugin.getView().getPageCache().put("currentResoerName", name);
        plugin.getView().setVisible(Boolean.TRUE, controlMap.get("resultflex"), "changeresoer");
    }
}
