/*
 * Fills a certificate application header card from custom parameters and forwards clicks on two of
 * its controls to the parent form. Application number, standard, level, submit date and result
 * name are written as label text, each empty when its parameter is absent. Clicking the
 * application number asks the parent to run viewcerinfo; clicking the level asks it to run
 * viewstddetail.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * describe: 证书申请头
 */
public final class HeadCerApplyInfoPlugin extends HRDataBaseEdit {


    /**
     * Both click targets are registered here; click below dispatches on the source key, so a
     * control added here also needs a branch there.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        Button viewCerInfo = this.getView().getControl("cerapply_value");
        viewCerInfo.addClickListener(this);
        Button viewStandard = this.getView().getControl("cerlevel_value");
        viewStandard.addClickListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // The cast holds because only the two Buttons above are registered for clicks.
        Button source = (Button) evt.getSource();
        if (source.getKey().equals("cerapply_value")) {
            // 查看证书
            IFormView parentView = this.getView().getParentView();
            // With no parent view, as when the card is opened on its own, the click does nothing.
            // After the parent runs the operation, sendFormAction(parentView) is called so the
            // parent's resulting changes go out with this view's response.
            if (null != parentView) {
                parentView.invokeOperation("viewcerinfo");
                this.getView().sendFormAction(parentView);
            }
        } else if (source.getKey().equals("cerlevel_value")) {
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {
                parentView.invokeOperation("viewstddetail");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object cerApplyNo = customParams.get("cerApplyNo");
        Label cerApplyValueLabel = this.getView().getControl("cerapply_value");
        // Each label gets its parameter's toString, or an empty string when the parameter is
        // absent, so every label is always given text.
        if (null != cerApplyNo) {
            cerApplyValueLabel.setText(cerApplyNo.toString());
        } else {
            cerApplyValueLabel.setText("");
        }
        Object cerStandName = customParams.get("cerStandName");
        Label cerStandValueLabel = this.getView().getControl("cerstand_value");
        if (null != cerStandName) {
            cerStandValueLabel.setText(cerStandName.toString());
        } else {
            cerStandValueLabel.setText("");
        }
        Object cerLevelName = customParams.get("cerLevelName");
        Label cerLevelValue = this.getView().getControl("cerlevel_value");
        if (null != cerLevelName) {
            cerLevelValue.setText(cerLevelName.toString());
        } else {
            cerLevelValue.setText("");
        }
        Object cerApplyDate = customParams.get("cerApplyDate");
        Label submitTimeValue = this.getView().getControl("submittime_value");
        if (null != cerApplyDate) {
            submitTimeValue.setText(cerApplyDate.toString());
        } else {
            submitTimeValue.setText("");
        }
        Object applyResultName = customParams.get("applyResultName");
        Label applyResultLavelValue = this.getView().getControl("applyresult_value");
        if (null != applyResultName) {
            applyResultLavelValue.setText(applyResultName.toString());
        } else {
            applyResultLavelValue.setText("");
        }
    }

}
