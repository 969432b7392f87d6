/*
 * Fills a header form with the employee referenced by the parent view's data entity: name, number,
 * photo, profile fields and up to two direct superiors. Card fields come from
 * IEmployeeService.getCardField keyed by the employee id, and each empty profile field hides its
 * flex container instead of showing a blank. Superiors are fetched in a second lookup through the
 * empposorgrel_id found in the card data. Everything runs in beforeBindData, so the parent view
 * must already hold a data entity with an employee reference.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.common.constants.qualification.CommConstants;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 头部人员信息显示
 *
 */
public final class PersonInfoHeadShowPlugin extends HRDataBaseEdit implements CommConstants {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Filling the model in beforeBindData lets the values set here be bound to the controls
        // when the form is first shown.
        this.initData();
    }

    /**
     * 设置人员信息及其直接上级信息
     */
    private void initData() {
        HrpiService HRPI_SERVICE = new HrpiService();
        // 获取父界面传递过来的人员
        DynamicObject personDy =
                getView().getParentView().getModel().getDataEntity();
        Long employeeId = personDy.getLong("employee.id");
        // An employee id of 0 means the parent record has no employee; the header is then left
        // with its defaults.
        if (employeeId.longValue() == 0) {
            return;
        }
        Map<Long, Map<String, Object>> employeeMap =
                IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));
        // Stops if the card lookup returned nothing or has no entry for this id, leaving every
        // field and flex at its default.
        if (HRMapUtils.isEmpty(employeeMap)) {
            return;
        }
        Map<String, Object> personInfo = employeeMap.get(employeeId);
        if (HRMapUtils.isEmpty(personInfo)) {
            return;
        }
        String name = (String) personInfo.get("name");
        getModel().setValue("name", name);
        String number = (String) personInfo.get("number");
        getModel().setValue("number", number);
        String headSculpture = (String) personInfo.get("headsculpture");
        // The photo is set only when a path exists, and HRImageUrlUtil turns that path into a full
        // URL.
        if (HRStringUtils.isNotEmpty(headSculpture)) {
            Image image = getControl("imageap");
            image.setUrl(HRImageUrlUtil.getImageFullUrl(headSculpture));
        }
        /**
         * 个人信息
         */
        String gender = (String) personInfo.get("gender");
        // Each profile field follows the same rule: an empty value hides its flex container,
        // otherwise the value goes into the model field of the same name.
        if (HRStringUtils.isEmpty(gender)) {
            getView().setVisible(Boolean.FALSE, "genderflex");
        } else {
            getModel().setValue("gender", gender);
        }
        String company = (String) personInfo.get("company");
        if (HRStringUtils.isEmpty(company)) {
            getView().setVisible(Boolean.FALSE, "companyflex");
        } else {
            getModel().setValue("company", company);
        }
        String adminOrg = (String) personInfo.get("adminorg");
        if (HRStringUtils.isEmpty(adminOrg)) {
            getView().setVisible(Boolean.FALSE, "adminorgflex");
        } else {
            getModel().setValue("adminorg", adminOrg);
        }
        String position = (String) personInfo.get("position");
        if (HRStringUtils.isEmpty(position)) {
            getView().setVisible(Boolean.FALSE, "positionflex");
        } else {
            getModel().setValue("position", position);
        }
        String education = (String) personInfo.get("education");
        if (!HRStringUtils.isEmpty(education)) {
            getModel().setValue("education", education);
        } else {
            getView().setVisible(Boolean.FALSE, "educationflex");
        }
        // comserviceyear is read as a BigDecimal; a null value hides companyageflex.
        BigDecimal compangAge = (BigDecimal) personInfo.get("comserviceyear");
        if (compangAge == null) {
            getView().setVisible(Boolean.FALSE, "companyageflex");
        } else {
            String compangAgeUnit = ResManager.loadKDString("年", "PersonInfoPlugin_0"
                    , "tdc-caqm-formplugin", new Object[] {});
            // Years are shown with one decimal, rounded half-down, followed by the localized unit;
            // 3.25 becomes 3.2 and 3.26 becomes 3.3.
            getModel().setValue("companyage",
                    compangAge.setScale(1, BigDecimal.ROUND_HALF_DOWN) + compangAgeUnit);
        }
        /**
         * 直接上级信息
         */
        Long empposorgrelId =
                (Long) personInfo.get("empposorgrel_id");
        // Without a relation id no superior can be looked up, so both superior blocks and their
        // separators are hidden and the method ends.
        if (null == empposorgrelId || empposorgrelId == 0L) {
            getView().setVisible(Boolean.FALSE, "superierflex", "splitflex",
                    "superierflex1", "splitflex1");
            return;
        }

        // 获取人员的直接上级
        Map<Long, List<Map<String, Object>>> superiorInfoMap =
                IEmployeeService.getInstance().querySuperiorByEmpPosOrgRelId(
                        Collections.singletonList(empposorgrelId));
        List<Map<String, Object>> superMapList = superiorInfoMap.get(empposorgrelId);
        // 根据上级名字是否为空过滤
        if (HRCollUtil.isNotEmpty(superMapList)) {
            // Keeps only superiors with a non-empty employee.name, so the shown entries never have
            // a blank name; if the first of three has no name, the second and third are shown.
            superMapList = superMapList.stream()
                    .filter(map -> HRStringUtils.isNotEmpty(map.get("employee.name")))
                    .collect(Collectors.toList());
        }
        // If the lookup returned no superiors, or filtering removed them all, the else branch
        // hides both superior blocks and their separators.
        if (HRCollUtil.isNotEmpty(superMapList)) {
            Map<String, Object> firstSuperMap = superMapList.get(0);
            String superiorName = (String) firstSuperMap.get("employee.name");
            getModel().setValue("superiorname", superiorName);
            String superiorPictrue =
                    (String) firstSuperMap.get("employee.headsculpture");
            if (HRStringUtils.isNotEmpty(superiorPictrue)) {
                Image image = (Image) this.getControl("superiorimageap");
                image.setUrl(HRImageUrlUtil.getImageFullUrl(superiorPictrue));
            }
            // At most two superiors are shown and any beyond the second are ignored; with only
            // one, the second block, its separator and its image are hidden.
            if (superMapList.size() > 1) {
                Map<String, Object> secondSuperMap = superMapList.get(1);
                String superiorName1 = (String) secondSuperMap.get("employee.name");
                getModel().setValue("superiorname1", superiorName1);
                String superiorPictrue1 =
                        (String) secondSuperMap.get("employee.headsculpture");
                if (HRStringUtils.isNotEmpty(superiorPictrue1)) {
                    Image image1 = (Image) this.getControl("superiorimageap1");
                    image1.setUrl(HRImageUrlUtil.getImageFullUrl(superiorPictrue1));
                }
            } else {
                // 第二个上级为空时不显示
                getView().setVisible(Boolean.FALSE, "superierflex1", "splitflex1", "superiorimageap1");
            }
        } else {
            // 上级为空时不显示
            getView().setVisible(Boolean.FALSE, "superierflex", "splitflex", "superierflex1", "splitflex1");
        }
    }
}
