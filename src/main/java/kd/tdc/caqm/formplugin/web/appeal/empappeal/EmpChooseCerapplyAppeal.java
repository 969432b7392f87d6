/*
 * Backs a dialog in which the logged-in employee picks one of their own certification applications
 * before an appeal bill opens. beforeF7Select restricts the cerapply lookup to that employee, and
 * beforeDoOperation blocks btnok while no application is chosen. afterDoOperation then opens
 * caqm_cerappealbill from the parent view with the chosen id and closes the dialog.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AppealFormService;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @desc: <p> 员工选择认证单 </p>
 */
public final class EmpChooseCerapplyAppeal extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The plugin registers itself as the F7 listener, which is why it implements
        // BeforeF7SelectListener.
        BasedataEdit cerapply = this.getControl("cerapply");
        cerapply.addBeforeF7SelectListener(this);

        addClickListeners("btnok");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 按当前登录员工过滤可选的认证申请单
        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        if (HRMapUtils.isNotEmpty(empIdByUserIdMap)){
            Object employeeObj = empIdByUserIdMap.get("employee");
            // A mapping without an employee entry passes -1, while no mapping at all passes 0; in
            // both cases AppealFormService builds the filters from that id and an empty list.
            Long employeeId   = (employeeObj == null ? -1L : Long.parseLong(employeeObj.toString()));
            beforeF7SelectEvent.getCustomQFilters().addAll(AppealFormService.filterEmpCerApply(Collections.emptyList(), employeeId));
        } else {
            beforeF7SelectEvent.getCustomQFilters().addAll(AppealFormService.filterEmpCerApply(Collections.emptyList(), 0L));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        if ("btnok".equals(opKey)) {
            DynamicObject cerapplyObj = this.getModel().getDataEntity().getDynamicObject("cerapply");
            if (HRObjectUtils.isEmpty(cerapplyObj)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“认证申请单”。", "EmpChooseCerapplyAppeal_0",
                        "tdc-caqm-formplugin"));
                // Cancelling stops the operation, so the appeal bill in afterDoOperation is not
                // opened.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            // 打开相应的申诉表单.
            Long cerapplyId = this.getModel().getDataEntity().getLong("cerapply.id");
            // 设置自定义参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("fromsource", "caqm_empcerapplyappeal");
            customParams.put("cerapply", cerapplyId);

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("caqm_cerappealbill");
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // The bill is shown from the parent view as a main tab, because this dialog is closed
            // right afterwards.
            this.getView().getParentView().showForm(showParameter);
            // Sends the showForm queued on the parent view to the client before the dialog is
            // closed.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }

    }
}
