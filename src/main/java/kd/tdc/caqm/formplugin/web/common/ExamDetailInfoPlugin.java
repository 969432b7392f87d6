/*
 * Fills a read-only review detail form from the parameters it is opened with: exdetail_tag picks
 * an appeal review bill, an application review bill or a meeting resolution bill (apply or
 * appeal), and id names the bill to load. Each path reads its bill, fills reviewer name, number,
 * result and opinion through setHeadMsg, then shows per-ability-item results, either as
 * CapGroupInfo groups embedded through caqm_empselfassview in the examassview panel or, for
 * resolutions, as rows given to customcontrolap. A review still in EXAMINE_NO status has its
 * result, opinion and item options blanked.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CerStandardInfoService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;

/**
 * describe:评审详情页面插件
 */
public final class ExamDetailInfoPlugin extends HRDataBaseEdit {
    private final static String[] fields = new String[]{"examabilityitem", "goallevel",
            "examratingresult"};
    private final static String ENTITYENTRY = "entryentity";
    private final static String EXAM_ABILITYITEM = "examabilityitem";
    private final static String GOAL_LEVEL = "goallevel";
    private final static String EXAM_RATINGRESULT = "examratingresult";

    /**
     * Runs before binding, so every value and caption is set before the form renders. A missing
     * exdetail_tag becomes the text "null" through String.valueOf and matches no branch, leaving
     * the form empty; the tags are tested one after another, but one value can match only one of
     * them.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final ResoApplicationService resoService = new ResoApplicationService();
        final IAppealResoApplicationService appResoService = IAppealResoApplicationService.getInstance();
        final ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        final ApplyApplicationService applyService = new ApplyApplicationService();
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = parameter.getCustomParams();
        // 评审详情标识
        final String tag = String.valueOf(customParams.get("exdetail_tag"));
        // 评审id
        Object billId = customParams.get("id");
        // Data is loaded first and the two captions are relabelled afterward; the relabelling
        // happens even when no bill is found, because the loader returns early only from itself.
        if ("exdetail_tag_appeal".equals(tag)) {
            this.setAppealExamDetailData(billId);
            // 申诉评审
            final Label resultLabAp = this.getControl("labelap2");
            resultLabAp.setText(ResManager.loadKDString("复核结果:", "ExamDetailInfoPlugin_0", "tdc-caqm-formplugin"));
            final Label opinionLabAp = this.getControl("labelap3");
            opinionLabAp.setText(ResManager.loadKDString("复核意见:", "ExamDetailInfoPlugin_1", "tdc-caqm-formplugin"));
        }
        if ("exdetail_tag_apply".equals(tag)) {
            this.setApplyExamDetailData(billId);
        }
        // Both resolution tags share this branch and differ only in the service queried, the judge
        // type passed on ("CM" for apply, "APP" for appeal) and the field names of result and
        // status, which keyMap maps from the generic keys result, opinion and status read by
        // setHeadMsg.
        if ("reso_detail_tag_apply".equals(tag) || "reso_detail_tag_appeal".equals(tag)) {
            // 评审结果点击查看会议决议的详情
            Map<String, String> keyMap = new HashMap<>(16);
            String type;
            DynamicObject resoBill;
            if ("reso_detail_tag_apply".equals(tag)) {
                type = "CM";
                keyMap.put("result", "resoresult");
                keyMap.put("opinion", "opinion");
                keyMap.put("status", "resostatus");
                resoBill = resoService.queryOne(
                        "cerapply,dealuser,resoresult,opinion,resostatus,itemresoentry.resoitem,itemresoentry.option",
                        billId);
            } else {
                type = "APP";
                keyMap.put("result", "appealresoresult");
                keyMap.put("opinion", "opinion");
                keyMap.put("status", "appealresostatus");
                resoBill = appResoService.queryOne(
                        "cerapply,dealuser,appealresoresult,opinion,appealresostatus,itemresoentry.resoitem,itemresoentry.option",
                        billId);
            }
            // A missing resolution bill leaves the whole form unfilled, captions included, unlike
            // the appeal review branch.
            if (resoBill == null) {
                return;
            }
            // 设值能力项
            DynamicObjectCollection itemResoEntry = resoBill.getDynamicObjectCollection("itemresoentry");
            // The item control is filled only when the resolution has item rows; the header below
            // is filled either way.
            if (itemResoEntry.size() > 0) {
                // Maps each resolved item's id to its chosen option; if two rows name the same
                // item, the merge function keeps the first row's option.
                Map<Long, String> itemResoResMap = itemResoEntry.stream().collect(
                        Collectors.toMap(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("resoitem")),
                                row -> row.getString("option"), (v1, v2) -> v1));
                Long applyId = resoBill.getLong("cerapply.id");
                DynamicObject applyBill = applyService.queryApplyById("cerstand.id,cerlevel.id", applyId);
                // Without an application bill both ids fall back to 0, and the requirement lookup
                // below is still made with them.
                Long standId = applyBill != null ? applyBill.getLong("cerstand.id") : 0L;
                Long levelId = applyBill != null ? applyBill.getLong("cerlevel.id") : 0L;
                DynamicObject requireEntityObj =
                        new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
                DynamicObject assessForm = requireEntityObj.getDynamicObject("assessform");
                // The returned rows go to the custom control under data, with pageStatus set to
                // view.
                List<Map<String, Object>> list = examResoService.buildResoCusCtrlData(standId, levelId, assessForm,
                        false, itemResoResMap);
                Map<String, Object> map = new HashMap<>(16);
                map.put("data", list);
                map.put("pageStatus", "view");
                CustomControl customControl = this.getControl("customcontrolap");
                customControl.setData(map);
            }
            this.setHeadMsg(resoBill, type, keyMap);
            // 会议决议
            final Label resultLabAp = this.getControl("labelap2");
            resultLabAp.setText(ResManager.loadKDString("决议结果:", "ExamDetailInfoPlugin_2", "tdc-caqm-formplugin"));
            final Label opinionLabAp = this.getControl("labelap3");
            opinionLabAp.setText(ResManager.loadKDString("综合意见:", "ExamDetailInfoPlugin_3", "tdc-caqm-formplugin"));
        }
    }

    /**
     * 设置申诉评审详情数据
     */
    private void setAppealExamDetailData(Object examineId) {
        // Loads the appeal review with its application's standard and level, handler and per-item
        // entry rows in one query; a missing bill leaves the form unfilled.
        AppealExamApplicationService APPEALEXAMINE_SERVICE = new AppealExamApplicationService();
        final DynamicObject appealExamineBill = APPEALEXAMINE_SERVICE.queryOneById(
                "id,cerapply,cerapply.cerstand,cerapply.cerlevel,handler,appealexamentry,appealexamentry.examabilityitem"
                        + ",appealexamentry.goallevel,appealexamentry.examratingresult,appealexamentry.option"
                        + ",appealexamresult,appealexamopinion,appealexamstatus",
                examineId);
        if (appealExamineBill == null) {
            return;
        }
        // Appeal reviews keep result, opinion and status under their own field names, so
        // setHeadMsg gets this mapping together with judge type "APP".
        Map<String, String> keyMap = new HashMap<>(3);
        keyMap.put("result", "appealexamresult");
        keyMap.put("opinion", "appealexamopinion");
        keyMap.put("status", "appealexamstatus");
        this.setHeadMsg(appealExamineBill, "APP", keyMap);
        // 评审项结果
        Long standId = appealExamineBill.getLong("cerapply.cerstand.id");
        Long levelId = appealExamineBill.getLong("cerapply.cerlevel.id");
        DynamicObjectCollection dynamicObjectCollection =
                appealExamineBill.getDynamicObjectCollection("appealexamentry");
        Map<Long, String> examratingresultMap = new HashMap<>(dynamicObjectCollection.size());
        // 是否待评审
        boolean waitExam = ExamineStatusEnum.EXAMINE_NO.getNumber().equals(appealExamineBill.getString(keyMap.get("status")));
        // Each row's option becomes the rating of its ability item; while the review is waiting
        // every option is replaced by an empty string, so no interim rating shows. A later row for
        // the same item id overwrites an earlier one.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String examratingresult = dynamicObject.getString("option");
            examratingresult = StringUtils.isEmpty(examratingresult) || waitExam ? "" : examratingresult;
            examratingresultMap.put(dynamicObject.getLong("examabilityitem.id"), examratingresult);
        }
        // Groups and items come from the standard and level, queried with the isexaminerassess
        // key, so rows for items outside this list are never shown, while listed items with no row
        // get a null rating.
        List<CapGroupInfo> capGroupInfoList =
                CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isexaminerassess");
        // Ratings must be written into the items before showPage, because showPage serializes the
        // list as it stands at that moment.
        this.setExamResultValue(examratingresultMap, capGroupInfoList, standId, levelId);
        this.showPage(capGroupInfoList);
    }

    /**
     * Looks up the qualification requirement of the standard and level once, takes its assessform,
     * and for every item of every group formats that item's rating (null when it had no row) into
     * a fresh map through formatSelfOrExamTextShow with false as last argument, storing the map on
     * the item. Items are changed in place, so the caller's list carries the values afterward.
     */
    private void setExamResultValue(Map<Long, String> examratingresultMap, List<CapGroupInfo> capGroupInfoList,
                                    Long standId, Long levelId) {
        DynamicObject requireEntityObj =
                new QualiStandardDomainService().queryQualiRequireEntity(standId, levelId);
        DynamicObject assessForm = requireEntityObj.getDynamicObject("assessform");
        capGroupInfoList.stream().flatMap(group -> group.getCapItemInfos().stream()).forEach(itemInfo -> {
            String ratingResult = examratingresultMap.get(itemInfo.getCapItemId());
            Map<String, Object> map = new HashMap<>(10);
            CerApplyFormService.formatSelfOrExamTextShow(assessForm, ratingResult, map, false);
            itemInfo.setEntityValue(map);
        });
    }

    /**
     * 设置申请评审详情数据
     */
    private void setApplyExamDetailData(Object examineId) {
        // Same flow as the appeal loader for an ordinary review bill: result, opinion and status
        // live in examineresult, examineopinion and examinestatus, and the judge type is "CM".
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        final DynamicObject examineBill = EXAMINE_SERVICE.queryOneById("id,cerapply,examinestatus,cerapply.cerstand,cerapply.cerlevel,handler,"
                + "examineresult,examschedule.cergroup,examentry,examentry.examabilityitem,examentry.goallevel,"
                + "examentry.examratingresult,examentry.option,examineopinion", examineId);
        if (examineBill == null) {
            return;
        }
        Map<String, String> keyMap = new HashMap<>(3);
        keyMap.put("result", "examineresult");
        keyMap.put("opinion", "examineopinion");
        keyMap.put("status", "examinestatus");
        this.setHeadMsg(examineBill, "CM", keyMap);
        Long standId = examineBill.getLong("cerapply.cerstand.id");
        Long levelId = examineBill.getLong("cerapply.cerlevel.id");
        final DynamicObjectCollection dynamicObjectCollection = examineBill.getDynamicObjectCollection("examentry");
        Map<Long, String> examratingresultMap = new HashMap<>(dynamicObjectCollection.size());
        // 是否待评审
        boolean waitExam = ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineBill.getString(keyMap.get("status")));
        // As in the appeal loader, a waiting review shows an empty option for every item.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String examratingresult = dynamicObject.getString("option");
            examratingresult = StringUtils.isEmpty(examratingresult) || waitExam ? "" : examratingresult;
            examratingresultMap.put(dynamicObject.getLong("examabilityitem.id"), examratingresult);
        }
        List<CapGroupInfo> capGroupInfoList =
                CerStandardInfoService.queryQualiCapRankEntry(standId, levelId, "isexaminerassess");
        this.setExamResultValue(examratingresultMap, capGroupInfoList, standId, levelId);
        this.showPage(capGroupInfoList);
    }

    /**
     * 设置评审头信息
     */
    private void setHeadMsg(DynamicObject dyObj, String type, Map<String, String> keyMap) {
        // Fills the header from any of the three bill kinds; keyMap gives the bill's own names for
        // result, opinion and status, and type is passed straight to getJudgeInfo.
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        DynamicObject bosUserIDym;
        // Resolution bills carry the acting user in dealuser and review bills in handler; the
        // choice is made by checking the bill's entity type for a dealuser property, not by the
        // type argument.
        if (dyObj.getDataEntityType().getProperties().containsKey("dealuser")) {
            bosUserIDym = dyObj.getDynamicObject("dealuser");
        } else {
            bosUserIDym = dyObj.getDynamicObject("handler");
        }
        Long applyId = dyObj.getLong("cerapply.id");
        // The returned map supplies name and number, written to examername and examernum.
        Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, type);
        this.getModel().setValue("examername", judgeInfoMap.get("name"));
        this.getModel().setValue("examernum", judgeInfoMap.get("number"));

        // A waiting review shows "-" as result and opinion whatever is stored; otherwise an empty
        // opinion also becomes "-", while an empty result stays empty so setResultVisible shows
        // noresult.
        boolean waitExam = ExamineStatusEnum.EXAMINE_NO.getNumber().equals(dyObj.getString(keyMap.get("status")));
        // 评审结果
        String examineresult = waitExam ? "-" : dyObj.getString(keyMap.get("result"));
        this.setResultVisible(examineresult);
        // 评审意见
        String opinion = dyObj.getString(keyMap.get("opinion"));
        opinion = HRStringUtils.isNotEmpty(opinion) && !waitExam ? opinion : "-";
        this.getModel().setValue("examineopinion", opinion);
    }

    /**
     * Embeds caqm_empselfassview in view status inside a newly created examassview flex panel,
     * passing the groups serialized to a Base64 string under data and caqm_cerexamine as
     * pagesource; updateControlMetadata then sends the control built from that panel under the
     * same key.
     */
    public void showPage(List<CapGroupInfo> capGroupInfoList) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        final FlexPanelAp allItemsPanel = CerStandardInfoService.newFlexPanelAp("examassview");
        final Map<String, Object> customMap = new HashMap<>(2);
        customMap.put("pagesource", "caqm_cerexamine");
        customMap.put("data", SerializationUtils.serializeToBase64(capGroupInfoList));
        FORM_SERVICE.commShowForm("caqm_empselfassview", customMap, this, OperationStatus.VIEW,
                ShowType.InContainer, null, allItemsPanel.getKey(), new FormShowParameter());
        this.getView().updateControlMetadata(allItemsPanel.getKey(), allItemsPanel.createControl());
    }

    /**
     * Hides all three result markers first so at most one is visible: an empty result shows
     * noresult, the PASS number shows pass, the NO_PASS number shows nopass, and any other value
     * leaves all three hidden.
     */
    private void setResultVisible(String result) {
        this.getView().setVisible(Boolean.FALSE, "nopass", "pass", "noresult");
        if (HRStringUtils.isEmpty(result)) {
            this.getView().setVisible(Boolean.TRUE, "noresult");
        } else {
            if (result.equals(ExamineResultEnum.PASS.getNumber())) {
                this.getView().setVisible(Boolean.TRUE, "pass");
            } else if (result.equals(ExamineResultEnum.NO_PASS.getNumber())) {
                this.getView().setVisible(Boolean.TRUE, "nopass");
            }
        }
    }


    @Override
    public void customEvent(final CustomEventArgs e) {
        super.customEvent(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        final String eventName = e.getEventName();
        switch (eventName) {
            // The event argument is the item id as text; Long.parseLong throws
            // NumberFormatException if it is not a decimal number. Other events are ignored after
            // the base class sees them.
            case "viewItemDetail":
                // 查看能力项定义
                FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()), this.getView());
                break;
            default:
        }
    }
}
