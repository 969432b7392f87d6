/*
 * Shows review details in a popup as labels, choosing a block by the cerResultStr custom
 * parameter: pass, no-pass, or a waiting block when the value matches neither. Reviewer and
 * opinion text also come from custom parameters. The hideLabel parameter hides two labels in both
 * beforeBindData and afterBindData. On a successful showresodetail operation, opens the detail for
 * billId through the service matching the type parameter.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;

/**
 * 在弹窗中构造lable方式显示复审详情
 */
public final class ShowResoInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // All three values are optional; a missing reviewer or opinion clears the matching label.
        Object cerResultStr = customParams.get("cerResultStr");
        Object resoerStr = customParams.get("resoerStr");
        Object opinionStr = customParams.get("opinionStr");

        // The parameter is compared with the enum's number, so a value of another type or an
        // unknown number falls through to the waiting branch.
        if (AppealResoResultEnum.PASS.getNumber().equals(cerResultStr)) {
            // pass
            getView().setVisible(Boolean.TRUE, "showresoinfo");
            getView().setVisible(Boolean.TRUE, "showresoinfo_pass");
            getView().setVisible(Boolean.FALSE, "showresoinfo_nopass");
            getView().setVisible(Boolean.FALSE, "showresoinfo_wait");

            Label cerResultPassValueLabel =
                    this.getView().getControl("cerresult_passvalue");
            // The result label shows the enum's display name, not the raw number.
            cerResultPassValueLabel.setText(AppealResoResultEnum.PASS.getName());

            Label resoerPassValueLabel =
                    this.getView().getControl("resoer_passvalue");
            if (null != resoerStr) {
                resoerPassValueLabel.setText(resoerStr.toString());
            } else {
                // Set to empty so that an absent reviewer leaves no earlier text behind.
                resoerPassValueLabel.setText("");
            }

            Label resoOpinionPassValueLabel =
                    this.getView().getControl("resoopinion_passvalue");
            if (null != opinionStr) {
                resoOpinionPassValueLabel.setText(opinionStr.toString());
            } else {
                resoOpinionPassValueLabel.setText("");
            }
        } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(cerResultStr)) {
            // 不通过
            getView().setVisible(Boolean.TRUE, "showresoinfo");
            getView().setVisible(Boolean.FALSE, "showresoinfo_pass");
            getView().setVisible(Boolean.TRUE, "showresoinfo_nopass");
            getView().setVisible(Boolean.FALSE, "showresoinfo_wait");

            Label cerNoResultPassValueLabel =
                    this.getView().getControl("cerresult_nopassvalue");
            cerNoResultPassValueLabel.setText(AppealResoResultEnum.NO_PASS.getName());

            Label resoerNoPassValueLabel =
                    this.getView().getControl("resoer_nopassvalue");
            if (null != resoerStr) {
                resoerNoPassValueLabel.setText(resoerStr.toString());
            } else {
                resoerNoPassValueLabel.setText("");
            }

            Label resoOpinionNoPassValueLabel =
                    this.getView().getControl("resoopinion_nopassvalue");
            if (null != opinionStr) {
                resoOpinionNoPassValueLabel.setText(opinionStr.toString());
            } else {
                resoOpinionNoPassValueLabel.setText("");
            }
        } else {
            // 未复审
            getView().setVisible(Boolean.TRUE, "showresoinfo");
            getView().setVisible(Boolean.FALSE, "showresoinfo_pass");
            getView().setVisible(Boolean.FALSE, "showresoinfo_nopass");
            getView().setVisible(Boolean.TRUE, "showresoinfo_wait");

            // In the waiting branch only the reviewer is filled, and only when present; no result
            // or opinion labels are set.
            Label resoerPassValueLabel =
                    this.getView().getControl("resoer_waitvalue");
            if (null != resoerStr) {
                resoerPassValueLabel.setText(resoerStr.toString());
            }
        }
        Object hideLabel = customParams.get("hideLabel");
        // hideLabel must be exactly the string "1"; any other value keeps the labels.
        if ("1".equals(hideLabel)) {
            getView().setVisible(Boolean.FALSE, "labelap", "labelap1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams =
                this.getView().getFormShowParameter().getCustomParams();
        Object hideLabel = customParams.get("hideLabel");
        // Repeated after binding so the labels stay hidden once the bound values have been
        // applied.
        if ("1".equals(hideLabel)) {
            getView().setVisible(Boolean.FALSE, "labelap", "labelap1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The service is created on every operation, but it is used only for showresodetail.
        ExamResoCommApplicationService examResoService =
                new ExamResoCommApplicationService();
        // Acts only when the showresodetail operation succeeded.
        if ("showresodetail".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Map<String, Object> customParams =
                    this.getView().getFormShowParameter().getCustomParams();
            Object type = customParams.get("type");
            Object billId = customParams.get("billId");
            // CM opens the certificate review detail and APP the application review detail; any
            // other type does nothing. billId must be stored as a Long because it is cast
            // directly.
            if ("CM".equals(type)) {
                // 证书复审
                examResoService.showCerResoDetail(this.getView(), (Long) billId);
            }
            if ("APP".equals(type)) {
                examResoService.showAppResoDetail(this.getView(), (Long) billId);
            }
        }
    }
}
