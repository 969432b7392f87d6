/*
 * Confirmation dialog for passing, failing or rejecting a qualification application.
 * beforeBindData reads the caller's btn_type and qualnames parameters and fills the qualtip label
 * with the matching prompt. For the fail and reject cases it also makes the review opinion
 * mandatory. When the btnok operation succeeds, afterDoOperation hands the opinion back to the
 * opener as the details entry and closes the dialog. The list's closedCallBack then turns that
 * entry into the qualopinion option of the real operation.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 资质认证申请单确认/拒绝弹窗
 */
public final class QualDialogPlugin extends HRDataBaseEdit {
    private static final String LABEL_QUALTIP = "qualtip";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin itself is registered as the click listener, so clicks on btnok reach this
        // plugin's handlers.
        Button btn  = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String,Object>  customParams = parameter.getCustomParams();
        String btn = String.valueOf(customParams.get("btn_type"));
        String name = customParams.get("qualnames") == null ? "" : String.valueOf(customParams.get("qualnames"));
        // With no qualification names there is no prompt to build, so the label keeps its default
        // text and no field is made mandatory.
        if (HRStringUtils.isEmpty(name)){
            return;
        }
        showTips(name,btn);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful btnok operation returns data and closes the dialog; a failed one
        // leaves the dialog open so the opinion can be corrected.
        if("btnok".equals(afterDoOperationEventArgs.getOperateKey())&&afterDoOperationEventArgs.getOperationResult().isSuccess()){
            Map<String,Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose",Boolean.TRUE);
            returnMap.put("details",this.getModel().getDataEntity().get("qualopinion")); //审核意见
            // Return data is set before closing so that it is available when the parent handles
            // the close.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    private void showTips(String name,String btn){
        String tips = "";
        if ("billpass_dono".equals(btn)){
            tips = ResManager.loadKDString("将要通过“{0}”的认证资格审查，确认继续？","QualDialogPlugin_1","tdc-caqm-formplugin",new  Object[]{name});
        }
        // Failing or rejecting requires an opinion, so the field is made mandatory here, before
        // data is bound. Passing leaves it optional, and any other btn_type leaves the tip blank.
        if ("billnopass_dono".equals(btn)){
            final FieldEdit qualopinionEdit = (FieldEdit) this.getControl("qualopinion");
            qualopinionEdit.setMustInput(true);
            tips = ResManager.loadKDString("选择“审查不通过”后，“{0}”的认证申请将被终止，确认继续？","QualDialogPlugin_3","tdc-caqm-formplugin",new  Object[]{name});
        }
        if ("reject_dono".equals(btn)){
            final FieldEdit qualopinionEdit = (FieldEdit) this.getControl("qualopinion");
            qualopinionEdit.setMustInput(true);
            tips = ResManager.loadKDString("将要驳回“{0}”的认证申请至上一流程环节，确认继续？","QualDialogPlugin_5","tdc-caqm-formplugin",new  Object[]{name});
        }
        this.setLabel(LABEL_QUALTIP,tips);
    }
    private void  setLabel(String label, String text) {
        Label control = this.getView().getControl(label);
        // Does nothing when the form has no such label control.
        if (!HRObjectUtils.isEmpty(control)){
            control.setText(text);
        }
    }
}
