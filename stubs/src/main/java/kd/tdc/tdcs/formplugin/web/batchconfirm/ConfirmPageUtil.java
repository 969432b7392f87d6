/*
 * Stand-in for the shared talent services' batch confirm pages: the show parameters of the
 * tdcs_batchconfirm page (counts, their labels, a closing line and an Excel sheet of the rows), of
 * the tdcs_sigreasonconfirm page (the same with the caption of one reason field, lbl_details) and
 * of the tdcs_allrightconfirm page (one tip), all modal.
 */
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public final class ConfirmPageUtil {

    private ConfirmPageUtil() {
    }

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
            String noFitNumLbl, String noFitLbl, String finalLbl, String excelName,
            List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) {
        FormShowParameter page = page("tdcs_batchconfirm");
        page.setCustomParam("lbl_allnum", allNumLbl);
        page.setCustomParam("lbl_fitnum", fitNumLbl);
        page.setCustomParam("lbl_fit", fitLbl);
        page.setCustomParam("lbl_nofitnum", noFitNumLbl);
        page.setCustomParam("lbl_nofit", noFitLbl);
        page.setCustomParam("lbl_final", finalLbl);
        page.setCustomParam("excelName", excelName);
        page.setCustomParam("exportData", exportDataList);
        page.setCustomParam("headData", headDataList);
        return page;
    }

    public static FormShowParameter getSigReasonConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
            String noFitNumLbl, String noFitLbl, String excelName, List<Map<String, Object>> exportDataList,
            List<HRExportHeadObject> headDataList, String details, String finalLbl) {
        FormShowParameter page = getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl,
                excelName, exportDataList, headDataList);
        page.setFormId("tdcs_sigreasonconfirm");
        page.setCustomParam("lbl_details", details);
        return page;
    }

    public static FormShowParameter getAllRightConfirmPage(String reason) {
        FormShowParameter page = page("tdcs_allrightconfirm");
        page.setCustomParam("lbl_tips", reason);
        return page;
    }

    private static FormShowParameter page(String formId) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId(formId);
        page.getOpenStyle().setShowType(ShowType.Modal);
        return page;
    }
}
