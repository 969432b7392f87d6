/*
 * Shows a confirmation dialog for rejecting an appeal. Before binding, a localized warning
 * containing the "appealer" custom parameter is written into the "tips" label. When OK is clicked,
 * the dialog returns isClose=true and the entered refuseopinion text to the parent view, then
 * closes.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;

/**
 * 拒绝申诉弹框页面插件
 *
 */
public final class AppealDealRejectDialogPlugin extends HRDataBaseEdit {
    private static final String LABEL_TIPS = "tips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as btnok's click listener is what lets click() below handle that
        // button.
        final Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String name = Objects.toString(customParams.get("appealer"), null);
        // An empty name leaves the tips label unchanged.
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        showTips(name);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        if (HRStringUtils.equals("btnok", control.getKey())) {
            final Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            // The refusal opinion is read from this dialog's own data entity and returned as is;
            // this method does not check that it was filled in.
            returnMap.put("refuseopinion",getModel().getDataEntity().getString("refuseopinion"));
            this.getView().returnDataToParent(returnMap);
            // Closing after returning data ensures the parent gets both the close flag and the
            // opinion.
            this.getView().close();
        }

    }

    private void showTips(String name) {
        String tips = ResManager.loadKDString(
                "拒绝申诉后， 将终止“{0}”的申诉流程，且“{0}”不可再次申诉，确认继续？",
                "AppealDealRejectDialogPlugin_0",
                "tdc-caqm-formplugin",
                name);
        CommonUtils.setLableVal(this.getView(), LABEL_TIPS, tips);
    }
}
