/*
 * Shows an employee's profile card in a form opened with the custom parameters employeeId and
 * cerapply. beforeBindData checks for existing records for the employee, then fills the card from
 * IEmployeeService.getCardField, including one direct superior. When an application id is given,
 * it then overwrites company, admin org and position with the historical values stored on the
 * application or its appeal. Empty fields hide both the field control and its v-prefixed partner.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.cerapplybill.ICerApplyBillApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.constants.qualification.CommConstants;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 人员信息显示
 *
 */
public final class PersonInfoPlugin extends HRDataBaseEdit implements CommConstants {

    /**
     * Records the superior name and number found for the card.
     */
    private static final Log logger = LogFactory.getLog(PersonInfoPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        RecordApplicationService RECORD_SERVICE =
                new RecordApplicationService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // employeeId is read from the employeeId custom parameter through HRJSONUtils.
        Long employeeId =
                HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employeeId"));
        DynamicObject[] dynamicObjects = RECORD_SERVICE.queryRecordByEmpId("id",
                employeeId);
        // If the employee has no record, viewhispanel is hidden; setCerInfo runs the same query
        // again.
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            this.getView().setVisible(Boolean.FALSE, "viewhispanel");
        }
        this.getModel().setValue("employee", employeeId);
        // The cerapply parameter must be present because toString is called on it directly; an
        // empty value or "0" means there is no application.
        String applyId = formShowParameter.getCustomParam("cerapply").toString();
        // 当前已获取的证书
        this.setCerInfo(employeeId);
        // setPersonInfo must run before showPersonEemp so that the historical company, admin org
        // and position from the application replace the current ones written here.
        this.setPersonInfo(employeeId);
        // 人员调岗以及申（诉）信息
        if(HRStringUtils.isNotEmpty(applyId) && !"0".equals(applyId)){
            // applyId is parsed as a long; non-numeric text would throw NumberFormatException.
            this.showPersonEemp(Long.parseLong(applyId));
        }
    }

    /**
     * Hides the currcer area and the labelap label when the employee has no record; the records
     * themselves are not displayed here.
     */
    private void setCerInfo(long employeeId) {
        // 当前已获取的证书
        DynamicObject[] recordDy = this.getApplyRecord(employeeId);
        if (ArrayUtils.isEmpty(recordDy)) {
            this.getView().setVisible(Boolean.FALSE, "currcer", "labelap");
        }
    }

    private void setPersonInfo(long employeeId) {
        // 人员信息(个人信息和直接上级信息)
        Map<Long, Map<String, Object>> employeeMap =
                IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));

        // Returns when the card data holds no entry for this employee, leaving the form's defaults
        // in place.
        Map<String, Object> personInfoMap = employeeMap.get(employeeId);
        if (HRMapUtils.isEmpty(personInfoMap)) {
            return;
        }
        String name = (String) personInfoMap.get("name");
        // The employee number is read from the empnumber key.
        String number = (String) personInfoMap.get("empnumber");
        String headSculpture = (String) personInfoMap.get("headsculpture");
        /**
         * 个人信息
         */
        String gender = (String) personInfoMap.get("gender");
        String company = (String) personInfoMap.get("company");
        String adminOrg = (String) personInfoMap.get("adminorg");
        String position = (String) personInfoMap.get("position");
        BigDecimal compangAge = (BigDecimal) personInfoMap.get("comserviceyear");

        this.getModel().setValue("employee", employeeId);
        this.getModel().setValue("name", name);
        this.getModel().setValue("empnumber", number);
        if (!HRStringUtils.isEmpty(headSculpture)) {
            Image image = (Image) this.getControl("imageap");
            image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        }
        if (HRStringUtils.isEmpty(gender)) {
            getView().setVisible(Boolean.FALSE, "gender", "vgender");
        } else {
            this.getModel().setValue("gender", gender);
        }
        if (HRStringUtils.isEmpty(company)) {
            getView().setVisible(Boolean.FALSE, "company", "vcompany");
        } else {
            // Company, admin org, position and service years are written to labels through
            // CommonUtils.setLableVal instead of the model; an empty value hides the field
            // together with its v-prefixed partner.
            CommonUtils.setLableVal(this.getView(), "company", company);
        }
        if (HRStringUtils.isEmpty(adminOrg)) {
            getView().setVisible(Boolean.FALSE, "adminorg", "vadminorg");
        } else {
            CommonUtils.setLableVal(this.getView(), "adminorg", adminOrg);
        }
        if (HRStringUtils.isEmpty(position)) {
            getView().setVisible(Boolean.FALSE, "position", "vposition");
        } else {
            CommonUtils.setLableVal(this.getView(), "position", position);
        }
        if (compangAge == null) {
            getView().setVisible(Boolean.FALSE, "companyage", "vcompanyage");
        } else {
            String compangAgeUnit = ResManager.loadKDString("年", "PersonInfoPlugin_0"
                    , "tdc-caqm-formplugin", new Object[] {});
            // Service years get one decimal with half-down rounding plus the localized unit; 10.05
            // becomes 10.0 and 10.06 becomes 10.1.
            CommonUtils.setLableVal(this.getView(), "companyage",
                    compangAge.setScale(1, BigDecimal.ROUND_HALF_DOWN) + compangAgeUnit);
        }

        String eduction = (String) personInfoMap.get("education");
        if (!HRStringUtils.isEmpty(eduction)) {
            this.getModel().setValue("education", eduction);
        } else {
            getView().setVisible(Boolean.FALSE, "education", "veducation");
        }

        /**
         * 直接上级信息
         */
        getView().setVisible(Boolean.FALSE, "directorsupflex");
        List<Map<String, Object>> superInfoList =
                (List<Map<String, Object>>) personInfoMap.get("superiorinfo");
        if (HRCollUtil.isEmpty(superInfoList)) {
            return;
        }
        // Only the first superior in the list is used.
        Map<String, Object> superInfo = superInfoList.get(0);
        if (HRMapUtils.isEmpty(superInfo)) {
            return;
        }
        String superiorName = (String) superInfo.get("name");
        String superiorNumber = (String) superInfo.get("number");
        String supHeadSculpture = (String) superInfo.get("headsculpture");
        CommonUtils.setLableVal(this.getView(), "supname", superiorName);
        CommonUtils.setLableVal(this.getView(), "supno", superiorNumber);
        Image image = (Image) this.getControl("supimageap");
        // The superior photo URL is set even when the path is empty, unlike the employee photo
        // above.
        image.setUrl(HRImageUrlUtil.getImageFullUrl(supHeadSculpture));
        logger.info("suprior ==== " + superiorName + " = " + superiorNumber);
        // Shown only after the name, number and photo have been set.
        this.getView().setVisible(Boolean.TRUE, "directorsupflex");
    }

    /**
     * Queries the employee's records, selecting only id; an empty array means there is no record.
     */
    private DynamicObject[] getApplyRecord(Long employeeId) {
        RecordApplicationService RECORD_SERVICE =
                new RecordApplicationService();
        return RECORD_SERVICE.queryRecordByEmpId("id", employeeId);

    }

    /**
     * 根据申请id显示人员调岗信息
     * @param applyId 申请id
     */
    private void showPersonEemp(Long applyId) {
        // Only the three historical reference fields are loaded, for both the application and the
        // appeal.
        String selectProperties = String.join(",", "companyhis", "adminorghis",
                "positionhis");
        DynamicObject applyBill = ICerApplyBillApplicationService.getInstance()
                .queryOne(selectProperties, applyId);
        // 查询申诉信息
        DynamicObject appealBill = IEmpAppealApplicationService.getInstance()
                .queryByApplyId(selectProperties, applyId);
        // An appeal linked to the application takes precedence; the application bill is used only
        // when no appeal exists, and if neither exists the current values stay.
        applyBill = appealBill != null ? appealBill : applyBill;
        if (applyBill == null) {
            return;
        }
        DynamicObject bCompanyHis = applyBill.getDynamicObject("companyhis");
        DynamicObject bAdminOrgHis = applyBill.getDynamicObject("adminorghis");
        DynamicObject bPositionHis = applyBill.getDynamicObject("positionhis");

        // A missing historical reference shows "-" instead of hiding the label, so a found
        // application always fills all three fields.
        CommonUtils.setLableVal(this.getView(), "position",
                HRObjectUtils.isEmpty(bPositionHis) ? "-"
                        : bPositionHis.getString("name"));
        CommonUtils.setLableVal(this.getView(), "adminorg",
                HRObjectUtils.isEmpty(bAdminOrgHis) ? "-"
                        : bAdminOrgHis.getString("name"));
        CommonUtils.setLableVal(this.getView(), "company",
                HRObjectUtils.isEmpty(bCompanyHis) ? "-"
                        : bCompanyHis.getString("name"));
    }
}
