/*
 * Runs the dialog for arranging who will communicate with an appellant. beforeBindData fills a
 * supervisor card and an org charger card from custom parameters, and records their employee ids
 * in the page cache. Further people are picked through the multi-select basedata field
 * "mulperson", and afterF7Select copies that selection into the "entryentity" rows. Cached cards,
 * entry rows or selections, and the communication records already stored for the appeal all count
 * toward a limit of 10 people. That limit decides whether the add button is shown, trims new
 * selections, and is checked again before the OK operation. After OK succeeds, afterDoOperation
 * returns every chosen employee id to the parent.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealDealApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * 申诉处理-沟通安排弹框页面插件
 *
 */
public final class AppealDealCommDialogPlugin extends HRDataBaseEdit implements AfterF7SelectListener {

    private static final Log logger = LogFactory.getLog(AppealDealCommDialogPlugin.class);
    private static final String LABEL_TIPS = "tips";
    private static final String ADD_PERSON_FLEX = "addpersonlapflex";
    private static final String ADDPERSON = "addperson";
    private static final String MULPERSON = "mulperson";
    private static final String DELETESUP = "deletesup";
    private static final String DELETECHARGER = "deletecharger";
    /**
     * These keys are used both as model field names and as page cache keys. A cache entry is
     * present only while its card is still selected, and calcPersons counts these entries.
     */
    private static final String FIELD_SUPPERON = "supemployee";
    private static final String FIELD_CHAPERON = "orgemployee";
    private static final String FLEX_CHARGER = "orgchargerinfoflex";
    private static final String FLEX_SUP = "supchargerinfoflex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
        Vector vector = this.getView().getControl(ADDPERSON);
        vector.addClickListener(this);
        Vector delteSup = this.getView().getControl(DELETESUP);
        delteSup.addClickListener(this);
        Vector deleteDir = this.getView().getControl(DELETECHARGER);
        deleteDir.addClickListener(this);

        // The after-F7 listener on mulperson is what routes finished selections into
        // afterF7Select.
        BasedataEdit cerMaterial = this.getView().getControl(MULPERSON);
        cerMaterial.addAfterF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String name = String.valueOf(customParams.get("appealer"));
        // Each parameter is cast to a list of maps. Only the first element of the sup and
        // orgCharger lists is used; the id is read from "employee" for sup and from "person" for
        // orgCharger.
        List<Map<String, Object>> orgChargerList = (List<Map<String, Object>>) customParams.get("orgCharger");
        List<Map<String, Object>> supList = (List<Map<String, Object>>) customParams.get("sup");
        List<Map<String, Object>> commHandlerList = (List<Map<String, Object>>) customParams.get("commHandler");
        logger.info("appeal deal charger dialog ============== " + orgChargerList);
        logger.info("appeal deal supdiect dialog ============== " + supList);
        if (!CollectionUtils.isEmpty(supList)) {
            Image image1 = this.getControl("supimg");
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(supList.get(0).get("headsculpture"))));
            CommonUtils.setLableVal(this.getView(), "supname", String.valueOf(supList.get(0).get("name")));
            CommonUtils.setLableVal(this.getView(), "subnum", String.valueOf(supList.get(0).get("number")));

            // The id is stored twice: in the model field and, as a string, in the page cache. The
            // cached copy is what calcPersons counts and what is added to the id lists on OK.
            getModel().setValue(FIELD_SUPPERON, supList.get(0).get("employee"));
            getPageCache().put(FIELD_SUPPERON, String.valueOf(supList.get(0).get("employee")));
        } else {
            // With no supervisor the card is hidden and nothing is cached, so the supervisor does
            // not count toward the limit of 10.
            this.getView().setVisible(Boolean.FALSE, FLEX_SUP);
        }

        if (!CollectionUtils.isEmpty(orgChargerList)) {
            Image image1 = this.getControl("orgchargerimg");
            image1.setUrl(HRImageUrlUtil.getImageFullUrl(String.valueOf(orgChargerList.get(0).get("headsculpture"))));
            CommonUtils.setLableVal(this.getView(), "chargername", String.valueOf(orgChargerList.get(0).get("name")));
            CommonUtils.setLableVal(this.getView(), "chargernum", String.valueOf(orgChargerList.get(0).get("number")));
            getModel().setValue(FIELD_CHAPERON, orgChargerList.get(0).get("person"));
            getPageCache().put(FIELD_CHAPERON, String.valueOf(orgChargerList.get(0).get("person")));
        } else {
            this.getView().setVisible(Boolean.FALSE, FLEX_CHARGER);
        }

        // The whole leader panel is hidden only when neither a supervisor nor a charger was
        // passed.
        if (CollectionUtils.isEmpty(orgChargerList) && CollectionUtils.isEmpty(supList)) {
            this.getView().setVisible(Boolean.FALSE, "leadershowpanel");
        }

        // Returning here skips the tips text and both add-button visibility updates.
        if (HRStringUtils.isEmpty(name)) {
            return;
        }
        showTips(name);
        // setAddLapView runs right after this and sets the add-button visibility again from the
        // entry row count, so the final state follows that count.
        if (!CollectionUtils.isEmpty(commHandlerList) && commHandlerList.size() >= 10) {
            this.getView().setVisible(Boolean.FALSE, ADD_PERSON_FLEX);
        }
        setAddLapView();
    }

    /**
     * Shows the add button while entryentity has fewer than 10 rows and hides it at 10 or more.
     * For example, 9 rows leave it visible and 10 hide it. Unlike setAddPersonFlexVisible, it
     * ignores cached cards and stored records.
     */
    private void setAddLapView() {
        DynamicObjectCollection personColl = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");

        if (CollectionUtils.isEmpty(personColl) || personColl.size() < 10) {

            this.getView().setVisible(Boolean.TRUE, ADD_PERSON_FLEX);
        } else {
            this.getView().setVisible(Boolean.FALSE, ADD_PERSON_FLEX);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        // Before the selector is opened with click(), mulperson is synced from the current entry
        // rows so that it matches what is already listed.
        if (ADDPERSON.equals(control.getKey())) {
            updateEntryMaterials();
            final BasedataEdit employee1 = this.getView().getControl(MULPERSON);
            employee1.click();
        }
        // Removing a card clears its model field, hides it and drops its cache key, so calcPersons
        // no longer counts it. The add-button visibility is then recomputed with the lower total.
        if (DELETESUP.equals(control.getKey())) {
            this.getModel().setValue(FIELD_SUPPERON, null);
            this.getView().setVisible(Boolean.FALSE, FLEX_SUP);
            getPageCache().remove(FIELD_SUPPERON);
            setAddPersonFlexVisible();
        }
        if (DELETECHARGER.equals(control.getKey())) {
            this.getModel().setValue(FIELD_CHAPERON, null);
            this.getView().setVisible(Boolean.FALSE, FLEX_CHARGER);
            getPageCache().remove(FIELD_CHAPERON);
            setAddPersonFlexVisible();
        }
    }


    /**
     * Collects employee.id from every entry row and writes the ids into mulperson. When the entry
     * is empty, the field is set to null instead.
     */
    private void updateEntryMaterials() {

        DynamicObjectCollection matchItemEntry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        List<Long> list = matchItemEntry.stream()
                .map(item -> item.getLong("employee.id"))
                .collect(Collectors.toList());

        if (list.size() > 0) {
            this.getModel().setValue(MULPERSON, list.toArray(new Object[list.size()]));
        } else {
            this.getModel().setValue(MULPERSON, null);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        if (afterF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
            //这里是沟通人员的
            if (MULPERSON.equals(source.getKey())) {
                //将现在选择的人员填入分录
                List<Map<String, Object>> mapList = new ArrayList<>(16);
                // Each row of the multi basedata collection refers to the chosen record through
                // "fbasedataid", and its id becomes the employee of a new entry row.
                DynamicObjectCollection employeeColl = getModel().getDataEntity().getDynamicObjectCollection(MULPERSON);
                for (DynamicObject person : employeeColl) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("employee", person.getDynamicObject("fbasedataid").get("id"));
                    mapList.add(map);
                }
                int hasHandler = 0;
                DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId(
                        "id,handler,commstatus,employee",
                        this.getView().getParentView().getModel().getDataEntity().getLong("cerappeal.id"));
                if (!ArrayUtils.isEmpty(commArrays)) {
                    hasHandler = (int) Arrays.stream(commArrays).filter(c -> !AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(c.getString("commstatus"))).count();
                }
                // Trims the selection so that stored records, cached cards and new picks total 10.
                // For example, 3 stored records, 2 cards and 7 picks give 12, which is at least
                // 10. The selection is cut to the first 10-3-2=5 picks and the add button is
                // hidden.
                if (!CollectionUtils.isEmpty(mapList) && (mapList.size() + calcPersons() + hasHandler) >= 10) {
                    mapList = mapList.subList(0, Math.max(0, 10 - hasHandler - calcPersons()));
                    this.getView().setVisible(Boolean.FALSE, ADD_PERSON_FLEX);

                } else {
                    this.getView().setVisible(Boolean.TRUE, ADD_PERSON_FLEX);
                }
                CommonUtils.setDataForEntry(this.getView(), "entryentity", new String[]{"employee"}, mapList);
            }

        }
    }

    /**
     * Recomputes the add-button visibility from cached cards, stored communication records and the
     * current mulperson selection. The button is hidden when the total reaches 10: for example, 1
     * card, 4 records and 5 selections hide it.
     */
    private void setAddPersonFlexVisible() {
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        int hasHandler = 0;
        DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId(
                "id,handler,commstatus,employee",
                this.getView().getParentView().getModel().getDataEntity().getLong("cerappeal.id"));
        if (!ArrayUtils.isEmpty(commArrays)) {
            hasHandler = (int) Arrays.stream(commArrays).filter(c -> !AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(c.getString("commstatus"))).count();
        }

        int otherNum = 0;
        DynamicObjectCollection personColl = getModel().getDataEntity().getDynamicObjectCollection(MULPERSON);
        if (HRCollUtil.isNotEmpty(personColl)) {
            otherNum = personColl.size();
        }
        if ((calcPersons() + hasHandler + otherNum) >= 10) {
            this.getView().setVisible(Boolean.FALSE, ADD_PERSON_FLEX);

        } else {
            this.getView().setVisible(Boolean.TRUE, ADD_PERSON_FLEX);
        }
    }

    /**
     * Returns 0, 1 or 2, depending on how many of the charger and supervisor cards still have a
     * page cache entry.
     */
    private int calcPersons() {
        int count = 0;
        if (getPageCache().get(FIELD_CHAPERON) != null) count++;
        if (getPageCache().get(FIELD_SUPPERON) != null) count++;
        return count;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IAppealDealApplicationService appealDealApplicationService = IAppealDealApplicationService.getInstance();
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            if ("btnok".equals(operateKey)) {
                //获取申诉最新状态 与当前界面的状态获取 不一致需要进行提示
                long appealId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
                DynamicObject dynamicObject = appealDealApplicationService.queryAppealById("cerappeal.dealstatus", appealId);
                if (!AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(dynamicObject.getString("cerappeal.dealstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "仅可在申诉单据为“待受理”时进行沟通安排。",
                            "AppealDealCommDialogPlugin_1",
                            "tdc-caqm-formplugin"));
                    // The operation is cancelled but the method does not return, so the checks
                    // below still run and may show more notifications.
                    args.setCancel(true);
                }

                long cerAppealId = this.getView().getParentView().getModel().getDataEntity().getLong("cerappeal.id");
                DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId(
                        "id,handler,commstatus,employee",
                        cerAppealId);
                // With no stored communication records only the at-least-one-person check runs
                // before the method returns, so the limit check and the duplicate-handler check
                // are skipped.
                if (ArrayUtils.isEmpty(commArrays)) {
                    if (getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size() + calcPersons() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请添加至少一位沟通人员。",
                                "AppealDealCommDialogPlugin_3",
                                "tdc-caqm-formplugin"));
                        args.setCancel(true);
                    }
                    return;
                }
                int hasSetSize = (int) Arrays.stream(commArrays).filter(c -> !AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(c.getString("commstatus"))).count();
                //当前已设置加现在要设置的 不能大于10个人
                int nowSetSize = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();

                // Stored records, entry rows and cached cards must not exceed 10. For example, 6 +
                // 3 + 2 = 11 cancels, while a total of exactly 10 passes.
                if (hasSetSize + nowSetSize + calcPersons() > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "当前已安排 {0} 人，最多可安排10人进行沟通。",
                            "AppealDealCommDialogPlugin_2",
                            "tdc-caqm-formplugin", hasSetSize));
                    args.setCancel(true);
                    return;
                }

                if (hasSetSize + getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请添加至少一位沟通人员。",
                            "AppealDealCommDialogPlugin_3",
                            "tdc-caqm-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // The ids to check are the entry-row employees plus any cached charger and
                // supervisor ids.
                List<Long> idList = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                        .stream()
                        .map(employee -> employee.getLong("employee.id")).collect(Collectors.toList());
                if (!HRStringUtils.isEmpty(getPageCache().get(FIELD_CHAPERON))) {
                    idList.add(Long.valueOf(getPageCache().get(FIELD_CHAPERON)));
                    logger.info("charger id ====== " + getPageCache().get(FIELD_CHAPERON));
                }
                if (!HRStringUtils.isEmpty(getPageCache().get(FIELD_SUPPERON))) {
                    idList.add(Long.valueOf(getPageCache().get(FIELD_SUPPERON)));
                    logger.info("superdir id ====== " + getPageCache().get(FIELD_SUPPERON));
                }
                // Employee ids are mapped to user ids. If the map is empty, the method returns
                // without cancelling.
                Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(idList);
                if (HRMapUtils.isEmpty(userIdByEmpIdMap)) {
                    logger.info("appeal comm handler id ====== " + userIdByEmpIdMap.values());
                    return;
                }
                List<String> nameList = new ArrayList<>(16);
                // Any stored record whose handler.id matches one of the mapped user ids is a
                // duplicate. The names of these handlers are joined with commas in the warning,
                // and the operation is cancelled.
                Arrays.stream(commArrays).forEach(dyComm -> {
                    if (userIdByEmpIdMap.values().contains(dyComm.get("handler.id"))) {
                        nameList.add(String.valueOf(dyComm.get("handler.name")));
                    }
                });
                if (!CollectionUtils.isEmpty(nameList)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "已安排“{0}”做沟通，请添加其他沟通人员。",
                            "AppealDealCommDialogPlugin_4",
                            "tdc-caqm-formplugin",
                            nameList.stream().collect(Collectors.joining(","))));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a row is deleted, the add-button visibility and the mulperson field are refreshed
        // to match the remaining rows.
        if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            setAddLapView();
            updateEntryMaterials();
        }
        // Runs only when OK succeeded. The ids are collected here as strings: the entry-row
        // employees first, then the cached charger and supervisor. They are returned to the parent
        // under "employeeIds" together with isClose.
        if ("btnok".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            List<String> idList = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                    .stream()
                    .map(employee -> employee.getString("employee.id")).collect(Collectors.toList());
            if (!HRStringUtils.isEmpty(getPageCache().get(FIELD_CHAPERON))) {
                idList.add(getPageCache().get(FIELD_CHAPERON));
            }
            if (!HRStringUtils.isEmpty(getPageCache().get(FIELD_SUPPERON))) {
                idList.add(getPageCache().get(FIELD_SUPPERON));
            }

            final Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            logger.info("AppealDealCommDialogPlugin handler id" + idList);
            returnMap.put("employeeIds", idList);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * Writes the localized instruction into the "tips" label, with the appellant name filling {0}.
     */
    private void showTips(String name) {
        String tips = ResManager.loadKDString(
                "请选择需要与“{0}”沟通的人员，最多可选10人。",
                "AppealDealCommDialogPlugin_0",
                "tdc-caqm-formplugin",
                name);
        CommonUtils.setLableVal(this.getView(), LABEL_TIPS, tips);
    }

}
