/*
 * Shows a generic bill header card whose values all arrive in the form's custom parameters, so
 * nothing is read from storage. Plain fields are copied to the model, every status marker and
 * termination field is hidden, the person and time captions are either replaced or hidden, and
 * then statusTip chooses which single status marker to reveal and fill with status.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 通用单据头信息卡片
 */
public final class HeadBillInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = parameter.getCustomParams();
        // String.valueOf turns any absent parameter into the text "null", which the model then
        // receives for that field.
        String billTypeName = String.valueOf(customParams.get("billtypename"));
        String billNo = String.valueOf(customParams.get("billno"));
        String orgName = String.valueOf(customParams.get("org"));

        String status = String.valueOf(customParams.get("status"));
        String statusTip = String.valueOf(customParams.get("statusTip"));
        String handler = String.valueOf(customParams.get("handlername"));
        String handlerTime = String.valueOf(customParams.get("handletime"));
        String terReason = String.valueOf(customParams.get("terreason"));
        String terminater = String.valueOf(customParams.get("terminater"));
        String terminateTime = String.valueOf(customParams.get("terminatetime"));

        this.getModel().setValue("billtypename", billTypeName);
        this.getModel().setValue("billno", billNo);
        this.getModel().setValue("org", orgName);
        this.getModel().setValue("handlername", handler);
        this.getModel().setValue("handletime", handlerTime);
        this.getModel().setValue("terreason", terReason);
        this.getModel().setValue("terminater", terminater);
        this.getModel().setValue("tertime", terminateTime);

        // Everything status-related starts hidden so that only the marker chosen by statusTip
        // below, if any, becomes visible.
        this.getView().setVisible(Boolean.FALSE, "status", "thridline", "tertimelab", "terminater", "terminaterlab",
                "tertime", "pass", "will", "terminate", "reject", "nopass");

        // Without personLabelTxt the submitter and time rows are hidden entirely; with it both
        // captions are replaced, and an absent timeLabelTxt shows as "null".
        if (ObjectUtils.isEmpty(customParams.get("personLabelTxt"))) {
            this.getView().setVisible(Boolean.FALSE, "cersublab", "cersubtimelab", "personLabelTxt", "timeLabelTxt",
                    "handlername", "handletime");
        } else {
            String personLabelTxt = String.valueOf(customParams.get("personLabelTxt"));
            String timeLabelTxt = String.valueOf(customParams.get("timeLabelTxt"));
            final Label cerSubLab = this.getView().getControl("cersublab");
            final Label cerSubTimeLab = this.getView().getControl("cersubtimelab");
            cerSubLab.setText(personLabelTxt);
            cerSubTimeLab.setText(timeLabelTxt);
        }

        // Each code reveals one marker and writes status into the field of the same key: 20
        // status, 30 pass, 50 nopass, 10 will, 40 terminate. An unknown or absent statusTip leaves
        // all markers hidden.
        switch (statusTip) {
            case "20":
                this.processIn(status);
                break;
            case "30":
                this.processDone(status);
                break;
            case "50":
                this.processReject(status);
                break;
            case "10":
                this.processWill(status);
                break;
            case "40":
                this.processTer(status);
                break;
            default:
        }
    }

    private void processIn(String status) {
        this.getView().setVisible(Boolean.TRUE, "status");
        this.getModel().setValue("status", status);
    }

    private void processDone(String status) {
        this.getView().setVisible(Boolean.TRUE, "pass");
        this.getModel().setValue("pass", status);
    }

    private void processReject(String status) {
        this.getView().setVisible(Boolean.TRUE, "nopass");
        this.getModel().setValue("nopass", status);
    }

    private void processWill(String status) {
        this.getView().setVisible(Boolean.TRUE, "will");
        this.getModel().setValue("will", status);
    }

    /**
     * Termination reveals the third line with terminator and termination time and their captions,
     * and hides the handler rows even when personLabelTxt had made them visible.
     */
    private void processTer(String status) {
        this.getView().setVisible(Boolean.TRUE, "thridline", "terminate", "terminater", "terminaterlab", "tertime",
                "tertimelab");
        this.getView().setVisible(Boolean.FALSE, "handletime", "handlername", "cersubtimelab", "cersublab");
        this.getModel().setValue("terminate", status);
    }
}
