/*
 * Drives the edit form for replying to a qualification appeal, assembling read-only context from
 * related bills around the reply fields. Before binding, it fills the examination entry from the
 * examine bills and caches those rows in the page cache as Base64, then fills the resolution
 * section and the appeal reason. After binding, it loads the appeal's attachments and renders the
 * header, person and application cards. After save or submit, the entry is rebuilt from the page
 * cache. Once the reply is no longer unsubmitted, saving, submitting and the reply panel are
 * blocked.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealcomm;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 *
  * 资质申诉回复审核-CerAppealCommPlugin
  *
 */
public final class CerAppealCommPlugin extends HRDataBaseEdit implements EntryGridBindDataListener {

    /**
     * Used only in afterBindData, to log a reply that has no linked application.
     */
    private static final Log logger = LogFactory.getLog(CerAppealCommPlugin.class);

    private static final String EXAMINENAME = "examinename";
    private static final String EXERNUM = "exernum";
    private static final String CERGRP = "cergroup";
    private static final String EXAMINERESULT = "examineresult";
    private static final String EXAMOPION = "examineopinion";
    private static final String EXAMID = "examineid";
    /**
     * Column order of the examination entry, used both when the entry is filled in
     * constructExamineInfo and when recovery restores it, so the map keys built there must match
     * these names.
     */
    private static final String[] EXAMENTRYFIELD = {"examinestatus", EXAMINENAME, EXERNUM, CERGRP, EXAMINERESULT, EXAMOPION, EXAMID};
    private static final String EXAMENTRY = "examentry";



    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        // When the caller passes a non-empty String custom parameter formPkId, it becomes the
        // primary key the bill loads; otherwise the key already on the show parameter is kept.
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // These run before binding so that the values written into the data entity are present
        // when controls bind. constructExamineInfo also writes the page cache that recovery later
        // reads.
        constructExamineInfo();
        constructResoInfo();
        constructAppealInfo();

        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection(EXAMENTRY);
        // Coloring runs only when the entry has rows: rows whose examineresult is "10" get
        // #1ba854, rows with "20" get #FB2323, and any other value is left unchanged.
        if (HRCollUtil.isNotEmpty(examentry)) {
            CerApplyFormService.changeEntryEntityColor(this, examentry, EXAMENTRY, "10", EXAMINERESULT, "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, examentry, EXAMENTRY, "20", EXAMINERESULT, "#FB2323");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        long applyId = getModel().getDataEntity().getLong("cerapply.id");
        // getLong yields 0 when no application is linked; the method then logs and returns, so the
        // appeal reason, attachments and cards below are never set.
        if (applyId == 0L) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        // Copies the appeal reason from the referenced appeal bill onto this reply's own field;
        // getDataEntity(true) is used so that the referenced appeal's properties are loaded.
        getModel().getDataEntity().set("appealreason",getModel().getDataEntity(true).get("cerappeal.appealreason"));
        // Attachments are read from the appeal bill's attachmentpanel, keyed by the appeal id, and
        // bound into this form's panel of the same key only when at least one exists.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill",getModel().getDataEntity().get("cerappeal.id"), "attachmentpanel");
        IFormView view = this.getView();
        if(attachments.size() != 0) {
            AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,person,person.id,employee,cerresult", applyId);
        // The loaded application object gets the appeal id as its id before it reaches
        // showHeadInfo, so the person card receives the appeal's id together with the
        // application's person, employee and result.
        applyBill.set("id", getModel().getDataEntity().getLong("cerappeal.id"));
        showHeadInfo(applyBill);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Save and submit are handled the same way: refresh happens only on success, but recovery
        // runs whether or not the operation succeeded, refilling the examination entry from the
        // page cache.
        if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            recovery();
        }
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            recovery();
        }
        // A successful watchexam rebinds the appeal attachments and opens the examination detail
        // for the selected entry row.
        if (afterDoOperationEventArgs.getOperateKey().equals("watchexam")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill",getModel().getDataEntity().get("cerappeal.id"), "attachmentpanel");
            IFormView view = this.getView();
            if(attachments.size() != 0) {
                AttachmentPanel attachmentPanel = (AttachmentPanel) view.getControl("attachmentpanel");
                attachmentPanel.bindData(attachments);
            }
            showExamineForm();
        }
        // This runs after every operation key, not just the three above, copying the appeal's
        // attachmentpanel data into this form's attachmentpanel.
        DynamicObject cerappealData = getModel().getDataEntity().getDynamicObject("cerappeal");
        new AttachmentUtils().panelDataToOtherPanel(this,"caqm_cerappealbill",cerappealData.get("id"),"attachmentpanel", "attachmentpanel");

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Excludes the display-only fields from change detection so that closing the form does not
        // prompt about them.
        setPropertyNotShowChangeNotify();
    }

    @Override
    public void afterLoadData(EventObject e) {

    }


    /*
     * 下面是自定义的方法
     */

    /**
     * 设置表单指定字段不弹出值变化提醒
     */
    private void setPropertyNotShowChangeNotify() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // Covers the examination entry columns, the his* and curr* examination fields, appealer
        // and examinestatus; some names appear both as constants and as literals.
        List<String> propertyNameList = Lists.newArrayList(EXAMINENAME, EXERNUM, CERGRP, EXAMINERESULT, EXAMOPION, EXAMID,
                "hisexamname", "hisexamernum", "hiscergrp", "hisexamresult", "hisexamopinion",
                "hisexamineid", "currexamstatus", "currexamname", "currexamernum", "currcergrp",
                "currexamresult", "currexamopinion", "currexamineid", "examinename", "exernum", "cergroup",
                "examineresult", "examineopinion", "examineid", "appealer", "examinestatus");
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }


    private void recovery(){
        // Does nothing when the cache is missing or empty, which happens whenever
        // constructExamineInfo hid the entry instead of filling it.
        String cacheStr = this.getPageCache().get(EXAMENTRY);
        if (!HRStringUtils.isEmpty(cacheStr)) {
            List<Map<String, Object>> examabilityList = (List<Map<String, Object>>) SerializationUtils
                    .deSerializeFromBase64(cacheStr);
            if (!CollectionUtils.isEmpty(examabilityList)) {
                CommonUtils.setDataForEntry(getView(), EXAMENTRY, EXAMENTRYFIELD, examabilityList);

            }
        }
    }

    /**
     * 查看历史复审评审结果
     */
    private void showExamineForm() {
        // The selected row's examineid is passed as the id parameter to caqm_arrangedetail, which
        // opens as a modal in view status with exdetail_tag set to exdetail_tag_apply.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(EXAMENTRY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EXAMENTRY);
        long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong(EXAMID);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示单据头尾，申请人员信息等基础信息
     *
     * @param applyBill
     */
    private void showHeadInfo(DynamicObject applyBill) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.showHeadbillCard(getView(), "caqm_appealhead", "caqm_appealcommbill", "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
        // The application info card is given the display name of the application's cerresult, or
        // an empty string when that result is neither pass nor no-pass.
        FORM_SERVICE.showCerApplyInfo(getView(), "caqm_cerapplyinfo", "cerapplyinfopaneledit", buildCerApplyResultName(applyBill));
        // 判断当前状态不是未提交
        if (!AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(getModel().getDataEntity().getString("commstatus"))) {
            // 只允许查看
            this.getView().setVisible(false, "bar_save", "bar_submit");
            this.getView().setEnable(false, "commresultpanel");
        }
    }

    /**
     * 构造评审信息分录
     */
    private void constructExamineInfo() {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        // The entry is built only when judge evaluation is on for the application and at least one
        // examine bill exists; otherwise it is hidden and nothing is cached.
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        DynamicObject[] dynamicObjects = EXAMINE_SERVICE.queryByApplyIds("id, examinestatus, handler.name, handler.number, examineresult, examineopinion, examschedule.cergroup", applyId);
        if (judgesEval && !ArrayUtils.isEmpty(dynamicObjects)) {
            List<Map<String, Object>> list = new ArrayList<>(16);
            Stream.of(dynamicObjects).forEach(examBill -> {
                Map<String, Object> map = new HashMap<>();
                DynamicObject handler = examBill.getDynamicObject("handler");
                // The judge's name and number shown come from getJudgeInfo with "CM", not from the
                // handler.name and handler.number columns queried above.
                Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, handler, "CM");
                map.put(EXAMINENAME, judgeInfoMap.get("name"));
                map.put(EXERNUM, judgeInfoMap.get("number"));
                map.put("examinestatus", examBill.get("examinestatus"));
                // Stores the group's id, not the group object, as the entry's cergroup value.
                map.put(CERGRP, examBill.get("examschedule.cergroup.id"));
                map.put(EXAMINERESULT, examBill.get("examineresult"));
                map.put(EXAMOPION, examBill.get("examineopinion"));
                map.put(EXAMID, examBill.get("id"));
                list.add(map);
            });
            CommonUtils.setDataForEntry(getView(), EXAMENTRY, EXAMENTRYFIELD, list);
            // The same row maps are serialized so that recovery can rebuild the entry after save
            // or submit.
            getPageCache().put(EXAMENTRY, SerializationUtils.serializeToBase64(list));
        } else {
            getView().setVisible(false, EXAMENTRY);
        }
    }

    /**
     * 复评处理结果
     */
    private void constructResoInfo() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject cerResoBill = RESOLUTE_SERVICE.queryByApplyIds("id,resoresult,opinion,dealuser,resostatus,itemresoentry", applyId);
        // With no resolution bill for the application, the whole cerexaminepanel is hidden and
        // none of the resolution fields are set.
        if (HRObjectUtils.isEmpty(cerResoBill)) {
            getView().setVisible(false, "cerexaminepanel");
            return;
        }
        DynamicObject bosUserIDym = cerResoBill.getDynamicObject("dealuser");
        Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
        getModel().getDataEntity().set("resoresult", cerResoBill.getString("resoresult"));
        // currresoer is the judge name and number from getJudgeInfo joined by a space, while the
        // card parameters below use the dealuser's own name and number.
        getModel().getDataEntity().set("currresoer",CommUtils.appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")));
        getModel().getDataEntity().set("resoopinion",cerResoBill.get("opinion"));
        String handlerName = cerResoBill.getString("dealuser.name");
        String handlerNumber = cerResoBill.getString("dealuser.number");
        Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(cerResoBill.getString("resoresult"), CommUtils.appendStr(handlerName, " ", handlerNumber), cerResoBill.getString("opinion"), "CM", cerResoBill.getLong("id"));
        boolean visible = RESOLUTE_SERVICE.getResoDetailLabelVisible(cerResoBill);
        if(!visible){
            // The card is told to hide its detail label whenever the resolution service reports
            // that label as not visible.
            customParams.put("hideLabel","1");

        }
        FORM_SERVICE.showResoInfo(getView(), "caqm_showresoinfo", "showresoinfo", customParams);
        if(cerResoBill != null){
            String resoResult = cerResoBill.getString("resoresult");
            // Visibility follows resoresult: PASS shows showresoinfo with its pass sub-panel,
            // NO_PASS shows it with the no-pass sub-panel, and any other value hides showresoinfo
            // and shows editresoinfo instead.
            if(AppealResoResultEnum.PASS.getNumber().equals(resoResult)){
                getView().setVisible(true, "showresoinfo");
                getView().setVisible(true, "showresoinfo_pass");
                getView().setVisible(false, "showresoinfo_nopass");
                getView().setVisible(false, "editresoinfo");
            }else if(AppealResoResultEnum.NO_PASS.getNumber().equals(resoResult)){
                getView().setVisible(true, "showresoinfo");
                getView().setVisible(false, "showresoinfo_pass");
                getView().setVisible(true, "showresoinfo_nopass");
                getView().setVisible(false, "editresoinfo");
            }else{
                getView().setVisible(false, "showresoinfo");
                getView().setVisible(true, "editresoinfo");
            }
        }else{
            getView().setVisible(false, "showresoinfo");
            getView().setVisible(false, "editresoinfo");
        }

    }

    private void constructAppealInfo(){
        // Sets the appeal reason through the model and then clears the dirty flag, so this copied
        // value alone does not mark the form as changed; afterBindData writes the same field again
        // with set.
        getModel().setValue("appealreason",getModel().getDataEntity().getString("cerappeal.appealreason"));
        getModel().setDataChanged(false);
    }

    /**
     * Maps the application's cerresult to the enum's display name. For example, a value equal to
     * PASS's number returns PASS's name, while a null bill or any other value returns an empty
     * string.
     */
    private String buildCerApplyResultName(DynamicObject applyBill) {
        if(null != applyBill){
            String applyResultResult = applyBill.getString("cerresult");
            if(AppealResoResultEnum.PASS.getNumber().equals(applyResultResult)){
                return AppealResoResultEnum.PASS.getName();
            }else if(AppealResoResultEnum.NO_PASS.getNumber().equals(applyResultResult)){
                return AppealResoResultEnum.NO_PASS.getName();
            }
        }
        return "";
    }
}
