/*
 * Stand-in for the HR base platform's licence notice: the show parameter of the modal notice page
 * hbp_certnotice with the notice type and message as custom parameters.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {

    private HRCertCommonHelper() {
    }

    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_certnotice");
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("noticeType", noticeType);
        parameter.setCustomParam("message", message);
        return parameter;
    }
}
