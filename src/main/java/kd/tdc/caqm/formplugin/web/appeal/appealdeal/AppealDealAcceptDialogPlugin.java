/*
 * Shows a confirmation dialog for accepting an appeal. Before binding, it reads the "appealer"
 * custom parameter from the show parameters and writes a localized confirmation message with that
 * name into the "name" label. Clicking the OK button returns a map holding isClose=true to the
 * parent view and then closes the dialog.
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
 * 接受申诉弹框页面插件
 *
 */
public final class AppealDealAcceptDialogPlugin extends HRDataBaseEdit {

    private static final String LABEL_NAME = "name";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the click listener of btnok is what makes click() below run
        // when that button is pressed.
        final Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String name = Objects.toString(customParams.get("appealer"), null);
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        // The {0} placeholder in the resource text is filled with the appealer name passed as the
        // last argument.
        String labelValue = ResManager.loadKDString(
                "接受申诉后，“{0}”的申诉流程将进入下一阶段，确认继续？",
                "AppealDealAcceptDialogPlugin_0",
                "tdc-caqm-formplugin",
                name);
        CommonUtils.setLableVal(this.getView(), LABEL_NAME, labelValue);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        // Only the btnok key is handled; clicks from any other control do nothing beyond the
        // superclass handling.
        if (HRStringUtils.equals("btnok", control.getKey())) {
            final Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            // The data is returned before close() so the parent receives the isClose flag from
            // this dialog.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }

    }
}
