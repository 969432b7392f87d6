/*
 * Drives the appeal review form: after binding it fills a current-examination entry from completed
 * appeal examinations, fills a previous-examination entry when judges are configured, and shows
 * the earlier resolution, attachments and header cards. It also sets button, panel and AI-button
 * visibility. Built entry rows and attachments are serialized into the page cache under HISEXAM,
 * CURREXAM and ATTACHMENT, so recovery() can rebind them after save or consent without querying
 * again. afterDoOperation routes operation keys to tab switching, the pass/fail buttons that write
 * appealresoresult, the examination detail dialog and the AI process. Custom events go to
 * ExamResoCommApplicationService.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.AIConfigService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealExamResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 资格申诉复核插件
 **/
public final class CerAppealResoPlugin extends HRDataBaseEdit implements EntryGridBindDataListener {

    /**
     * Used only to log the early exit in afterBindData when the bill has no linked application.
     */
    private static final Log logger = LogFactory.getLog(CerAppealResoPlugin.class);

    /**
     * 复核与申请人员工列表 参数字段
     */
    private static final String[] currExamEntryFields =
            {"currexamstatus", "currexamname", "currexamernum", "currcergrp", "currexamresult", "currexamopinion",
                    "currexamineid"};

    /**
     * 申请上次复核信息列表 参数字段
     */
    private static final String[] hisExamEntryFields =
            {"hisexamstatus", "hisexamname", "hisexamernum", "hiscergrp", "hisexamresult", "hisexamopinion",
                    "hisexamineid"};

    /**
     * Page-cache key for the Base64-serialized previous-examination rows; showHisExamineEntry
     * writes it and recovery reads it back into hisexamentry.
     */
    private static final String HISEXAM = "HISEXAM";

    /**
     * Page-cache key for the Base64-serialized current-examination rows; showCurrExamineEntry
     * writes it and recovery reads it back into currexamentry.
     */
    private static final String CURREXAM = "CURREXAM";

    /**
     * Page-cache key for the attachment list; bindAttachMent and initAttach write it only when
     * attachments exist, and recovery rebinds the panel from it.
     */
    private static final String ATTACHMENT = "ATTACHMENT";

    /**
     * This one key serves three uses: the attachment panel control, the attachment field passed to
     * AttachmentServiceHelper.getAttachments, and one of the properties exempted from change
     * prompts before closing.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    /**
     * Runs before the form loads its data, so a "formPkId" custom parameter from the opener can
     * redirect which record is loaded; a missing or empty parameter leaves the original PK in
     * place.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 处理真实PK
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // The source is cast to BillShowParameter and the parameter to String, so a caller must
        // pass the id as a string.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    /**
     * Colours result cells from whatever entry rows the model already holds; afterBindData applies
     * the colours again after the entries are rebuilt.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        setExamResultFontColor();

    }

    /**
     * Loads everything the form displays in a fixed order: current examinations, previous
     * examinations, previous resolution, attachments, header cards, then visibility and colour
     * rules and AI-button state. Later steps depend on the entries filled earlier.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载复核与申请人员工列表
        ExamineApplicationService APPLYEXAM_SERVICE = new ExamineApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        AppealExamApplicationService APPEALEXAM_SERVICE = new AppealExamApplicationService();
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        // Every query below is keyed by the linked application's id; a zero id means no
        // application is linked.
        long applyId = getModel().getDataEntity().getLong("cerapply.id");
        String billNo = getModel().getDataEntity().getString("billno");
        // With no application the method logs and returns before anything is bound, so the
        // entries, cards and buttons keep their defaults.
        if (applyId == 0L) {
            logger.info(MessageFormat.format("CerResolutionPlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        // 查询复核信息
        DynamicObject[] examineArrays = APPEALEXAM_SERVICE.queryFromBillNoByFilter(
                "id, cerapply," + "appealexamstatus, handler.name, handler.number, "
                        + "appealexamresult, appealexamopinion, cerappealarr.appealgroup", billNo);
        // Only appeal examinations whose status equals EXAMINE_DONE reach the entry, so the counts
        // and pass rate reflect finished examinations only.
        List<DynamicObject> examList = Arrays.stream(examineArrays).filter(
                (dynamicObject) -> AppealExamStatusEnum.EXAMINE_DONE.getNumber()
                        .equals(dynamicObject.getString("appealexamstatus"))).collect(Collectors.toList());

        // Also caches the rows and renders the current resolution panel, so the entry is filled
        // before the colour and AI-button checks further down read it.
        showCurrExamineEntry(examList);

        // 获取评委人员配置
        Boolean needExam = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // 历史评审信息
        DynamicObject[] applyExamArrays = APPLYEXAM_SERVICE.queryByApplyIds(
                "id,cerapply, examinestatus, handler.name, handler.number, " + "examineresult, examineopinion, "
                        + "examschedule.cergroup", getModel().getDataEntity().getLong("cerapply.id"));

        // The previous-examination entry is filled only when the application has judges configured
        // and examination records exist; otherwise its total and grid are hidden.
        if (needExam && !ArrayUtils.isEmpty(applyExamArrays)) {
            if (needExam) {
                // Keeps only records with status EXAMINE_DONE, mirroring the filter used for the
                // current entry.
                List<DynamicObject> applyExamList = Arrays.stream(applyExamArrays).filter(
                        (dynamicObject) -> ExamineStatusEnum.EXAMINE_DONE.getNumber()
                                .equals(dynamicObject.getString("examinestatus"))).collect(Collectors.toList());

                showHisExamineEntry(applyExamList, applyId);
            }
        } else {
            // Hides both the totals area and the grid so that no empty previous-examination
            // section shows.
            getView().setVisible(Boolean.FALSE, "hisexamtotal", "hisexamentry");
        }

        // 复核结果
        showHisResoInfo(applyId);

        //技术文件材料列表
        bindAttachMent();
        // 头部申请业务信息
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById(
                "id,person,employee,cerresult,actvchain,selfassresult,description,entryentity,"
                        + "entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,"
                        + "entryentity.attachname,entryentity.attachurl,entryentity.size,entryentity.templatename,"
                        + "entryentity.attachmentfield,"
                        + "entryentity.templateurl", applyId);
        // Before the header cards are built, the loaded application object's id is overwritten
        // with the appeal id (cerappeal.id), so the cards receive the appeal id instead of the
        // application id.
        applyBill.set("id", getModel().getDataEntity().getLong("cerappeal.id"));
        showHeadInfo(applyBill);
        // 按钮条件显隐
        buttonShowAndHide();

        //当前复核信息
        flexShowAndHide();

        // 设置考核结果字体颜色
        setExamResultFontColor();

        // 初始化附件
        initAttach();

        // 加载必填复核项
        examResoService.loadRequireResoItems(this, getModel().getDataEntity(true));
        // 申请人/当前复核评审活动列表同步
        setExamFlexVisible();

        // 控制AI生成按钮的显隐
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        // 是否启用资格申请AI评审
        String isAiResolution = paramApplicationService.getConfigParamByNumber(
                CommCfgParamEnum.CAQM_AICONFIG_ISAIRESOLUTION.getNumber());
        // The AI button is visible only when the configuration parameter equals "1"; any other
        // value, including empty, hides it.
        this.getView().setVisible(HRStringUtils.equals(isAiResolution, "1") ? Boolean.TRUE : Boolean.FALSE,
                "btnairesolution");
        // When AI is on, the button stays disabled until a review result is chosen; the passres
        // and failres handlers in exchangeTab enable it later.
        if (HRStringUtils.equals(isAiResolution, "1")) {
            String result = (String) getModel().getValue("appealresoresult");
            if (HRStringUtils.isEmpty(result)) {
                this.getView().setEnable(Boolean.FALSE, "btnairesolution");
            } else {
                this.getView().setEnable(Boolean.TRUE, "btnairesolution");
            }
        }
        // 当前复核列表为空，隐藏 AI 生成按钮
        DynamicObjectCollection currExamEntry = getModel().getDataEntity(true).getDynamicObjectCollection("currexamentry");
        // A form with no current-examination rows has no opinions to send, so the button is hidden
        // here even when the configuration enables it.
        if (HRCollUtil.isEmpty(currExamEntry)) {
            this.getView().setVisible(Boolean.FALSE, "btnairesolution");
        }

        // Runs last, so the bill message area reflects the review and bill status after everything
        // else is bound.
        showBillMsgFlex();
    }

    /**
     * Chooses which timestamps and handler fields show in billmsgflex. For example, status
     * RESOLUTION_NO shows only appealtime, while RESOLUTION_DONE or RESOLUTION_STOP together with
     * billstatus "B" shows handler and handletime.
     */
    private void showBillMsgFlex() {
        String resoStatus = this.getModel().getDataEntity().getString("appealresostatus");
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        //状态为空 -> 不显示
        if (HRStringUtils.isEmpty(resoStatus)) {
            // The whole area is hidden only when the review status is empty; any other status
            // keeps the area visible.
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        }
        //状态不为空，初始化隐藏
        this.getView().setVisible(Boolean.FALSE, "appealtime", "handler", "handletime");

        //复核状态为待复核-》申请时间
        if (AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
            this.getView().setVisible(Boolean.TRUE, "appealtime");
        } else {
            //复核状态为已复核或复核终止且单据状态为已提交
            if (CommUtils.anyMatchStr(resoStatus, AppealResoStatusEnum.RESOLUTION_DONE.getNumber(),
                    AppealResoStatusEnum.RESOLUTION_STOP.getNumber()) && "B".equals(billStatus)) {
                // When the status is done or stopped but billstatus is not "B", all three fields
                // remain hidden while the area itself stays visible.
                this.getView().setVisible(Boolean.TRUE, "handler", "handletime");
            }
        }
    }

    /**
     * 绑定附件
     */
    private void bindAttachMent() {
        // Fetches the attachments stored against the appeal bill (entity caqm_cerappealbill, keyed
        // by cerappeal.id) for the panel's field.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill",
                getModel().getDataEntity().get("cerappeal.id"), ATTACHMENT_PANEL);
        IFormView view = getView();
        // An empty list binds nothing and leaves any earlier ATTACHMENT cache entry untouched.
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = view.getControl(ATTACHMENT_PANEL);
            attachmentPanel.bindData(attachments);
            // The cached copy lets recovery rebind the panel after save or consent without
            // fetching again.
            getPageCache().put(ATTACHMENT, SerializationUtils.serializeToBase64(attachments));
        }
    }

    /**
     * 显示复核信息与申请人员工列表
     *
     * @param examList 复核信息
     */
    private void showCurrExamineEntry(List<DynamicObject> examList) {
        // Turns each finished appeal examination into a row map keyed by currExamEntryFields,
        // caches the rows, sets the count, pass and rate labels, binds the entry, then renders the
        // current resolution panel.
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        List<Map<String, Object>> paramsList = new ArrayList<>();
        // 准备数据并绑定
        examList.forEach((dynamicObject) -> {
            Map<String, Object> parmsMap = new HashMap<>(8);
            // 获取申请人名字及工号
            DynamicObject bosUserIDym = dynamicObject.getDynamicObject("handler");
            Long applyId = dynamicObject.getLong("cerapply.id");
            // The "APP" flag is passed when resolving the handler's displayed name and number; the
            // previous-examination paths pass "CM" for the same lookup.
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
            parmsMap.put("currexamstatus", dynamicObject.get("appealexamstatus"));
            parmsMap.put("currexamname", judgeInfoMap.get("name"));
            parmsMap.put("currexamernum", judgeInfoMap.get("number"));
            // The group id is read through the arrangement's appealgroup reference that was
            // requested in the query field list.
            parmsMap.put("currcergrp", dynamicObject.get("cerappealarr.appealgroup.id"));
            parmsMap.put("currexamresult", dynamicObject.get("appealexamresult"));
            parmsMap.put("currexamopinion", dynamicObject.get("appealexamopinion"));
            parmsMap.put("currexamineid", dynamicObject.get("id"));
            paramsList.add(parmsMap);
        });
        // 初始缓存list
        getPageCache().put(CURREXAM, SerializationUtils.serializeToBase64(paramsList));

        // Counts rows whose appealexamresult equals AppealExamResultEnum.PASS. For example, three
        // finished examinations with two passes show 3 in labcurrexmnum and 2 in labcurrpasser.
        long passNum = examList.stream().filter(
                (dynamicObject) -> AppealExamResultEnum.PASS.getNumber()
                        .equals(dynamicObject.getString("appealexamresult"))).count();
        CommonUtils.setLableVal(getView(), "labcurrpassrate", CommonUtils.caculateAppealRadio(examList));
        CommonUtils.setLableVal(getView(), "labcurrexmnum", String.valueOf(examList.size()));
        CommonUtils.setLableVal(getView(), "labcurrpasser", String.valueOf(passNum));

        APPLY_SERVICE.setDataForEntry(this.getView(), "currexamentry", currExamEntryFields, paramsList);

        showCurrentResoInfo();

    }

    /**
     * 显示当前复核结果区域
     */
    private void showCurrentResoInfo(){
        // Builds the current resolution panel from the bill's own fields, joining the dealuser's
        // name and number as the arrangement records them with a space, and opens
        // caqm_showresoinfo in the showcurrresoinfo container.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        DynamicObject appResoBill = getModel().getDataEntity();
        Map<String, String> judge = new ArrangeApplicationService().getJudgeInfo(appResoBill.getLong("cerapply.id"),
                appResoBill.getDynamicObject("dealuser"), "APP");
        String handlerName = judge.get("name");
        String handlerNumber = judge.get("number");
        String resoResult = appResoBill.getString("appealresoresult");
        Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(resoResult,
                CommUtils.appendStr(handlerName, " ", handlerNumber), appResoBill.getString("opinion"),
                "APP", appResoBill.getLong("id"));
        // The label flag is always set here, whereas the previous-resolution panel sets it only
        // when the service reports the detail label as not visible.
        customParams.put("hideLabel", "1");
        FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showcurrresoinfo", customParams);
    }

    /**
     * 加载申请上次复核结果
     *
     * @param examList 上次复核信息
     * @param applyId  申请记录id
     */
    private void showHisExamineEntry(List<DynamicObject> examList, long applyId) {
        // Same flow as showCurrExamineEntry for the application's original examinations, but the
        // application id comes from the caller rather than from each record.
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        List<Map<String, Object>> paramsList = new ArrayList<>();
        // 准备数据并绑定
        examList.forEach((dynamicObject) -> {
            Map<String, Object> parmsMap = new HashMap<>(8);
            // 获取申请人名字及工号
            DynamicObject bosUserIDym = dynamicObject.getDynamicObject("handler");
            // Uses the "CM" flag and the caller's applyId, not a per-row application id.
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
            parmsMap.put("hisexamstatus", dynamicObject.get("examinestatus"));
            parmsMap.put("hisexamname", judgeInfoMap.get("name"));
            parmsMap.put("hisexamernum", judgeInfoMap.get("number"));
            parmsMap.put("hiscergrp", dynamicObject.get("examschedule.cergroup.id"));
            parmsMap.put("hisexamresult", dynamicObject.get("examineresult"));
            parmsMap.put("hisexamopinion", dynamicObject.get("examineopinion"));
            parmsMap.put("hisexamineid", dynamicObject.get("id"));
            paramsList.add(parmsMap);
        });
        // 初始缓存list
        getPageCache().put(HISEXAM, SerializationUtils.serializeToBase64(paramsList));

        // Counts passes with ExamineResultEnum.PASS, the certificate-examination enum, because
        // these rows come from the original examination records rather than the appeal ones.
        long passNum = examList.stream().filter(
                (dynamicObject) -> ExamineResultEnum.PASS.getNumber()
                        .equals(dynamicObject.getString("examineresult"))).count();
        // The pass rate comes from CommonUtils.caculateRadio, not the appeal variant used for the
        // current entry.
        CommonUtils.setLableVal(getView(), "labhispassrate", CommonUtils.caculateRadio(examList));
        CommonUtils.setLableVal(getView(), "labhisexmnum", String.valueOf(examList.size()));
        CommonUtils.setLableVal(getView(), "labhispasser", String.valueOf(passNum));

        APPLY_SERVICE.setDataForEntry(this.getView(), "hisexamentry", hisExamEntryFields, paramsList);
    }

    /**
     * 显示申请对应复核信息
     *
     * @param applyId 申请记录id
     */
    private void showHisResoInfo(long applyId) {
        // Loads the resolution records for the application and shows the first one in the
        // hisresoer, hiscerresult and hisopinion fields and in the showhisresoinfo panel.
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        DynamicObject[] resyDy = RESO_SERVICE.queryDatasByBillNo(
                "id,resoresult,resostatus,dealuser,opinion,itemresoentry", applyId);
        // With no resolution records, the fields stay as loaded and no panel is opened.
        if (ArrayUtils.isNotEmpty(resyDy)) {
            // Only the first returned record is used; any further records are ignored.
            DynamicObject resoBill = resyDy[0];
            DynamicObject bosUserIDym = resoBill.getDynamicObject("dealuser");
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
            // The reviewer is shown as "name number", joined with a single space.
            getModel().setValue("hisresoer",
                    CommUtils.appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")));
            getModel().setValue("hiscerresult", resoBill.get("resoresult"));
            getModel().setValue("hisopinion", resoBill.get("opinion"));

            // Marks the three fields just written by code so that, following the existing comment
            // on setPropertyNotShowChangeNotify, no data-changed prompt arises from them.
            FORM_SERVICE.setPropertyNotDataChanged(getModel(), "hisresoer", "hiscerresult", "hisopinion");
            Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(
                    resoBill.getString("resoresult"),
                    CommUtils.appendStr(judgeInfoMap.get("name"), " ", judgeInfoMap.get("number")),
                    resoBill.getString("opinion"), "CM", resoBill.getLong("id"));
            boolean visible = RESO_SERVICE.getResoDetailLabelVisible(resoBill);
            // The label flag is added only when the service says the detail label should be
            // hidden; otherwise the panel shows it.
            if (!visible) {
                customParams.put("hideLabel", "1");
            }
            FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showhisresoinfo", customParams);
        }

    }

    /**
     * 加载头部信息
     */
    private void showHeadInfo(DynamicObject applyBill) {
        // Opens three cards into three containers: the bill header, the certificate base info
        // built from applyBill, and the application info with its result name from
        // buildCerApplyResultName.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // 加载单据头部
        FORM_SERVICE.showHeadbillCard(getView(), "caqm_appealhead", "caqm_appealreso",
                "billinfopaneledit");
        // 加载资格证书基础信息卡片
        FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", applyBill,
                "personinfocardedit");
        // 加载资格申请业务信息卡片
        FORM_SERVICE.showCerApplyInfo(getView(), "caqm_cerapplyinfo", "cerapplyinfopaneledit",
                buildCerApplyResultName(applyBill));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each operation key is checked separately; the tab, visibility and attachment steps
        // further down run for every operation.
        super.afterDoOperation(afterDoOperationEventArgs);

        // After consent, a successful operation refreshes the form; recovery runs whether it
        // succeeded or not, rebinding the entries and attachments from the page cache.
        if (afterDoOperationEventArgs.getOperateKey().equals("consent")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
            recovery();

        }
        // The grid operations open the examination detail for the focused row, after rebinding the
        // attachment panel.
        if (afterDoOperationEventArgs.getOperateKey().equals("currexamentry")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                bindAttachMent();
                showExamineForm("currexamentry", "currexamineid");
            }
        }
        if (afterDoOperationEventArgs.getOperateKey().equals("hisexamentry")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                bindAttachMent();
                showExamineForm("hisexamentry", "hisexamineid");
            }
        }
        // Save follows the same refresh-then-recover pattern as consent.
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
            recovery();
        }
        // Runs for every operation; only tab and pass/fail keys have an effect inside it.
        exchangeTab(afterDoOperationEventArgs);

        // 操作结束后重新渲染控件/还原默认值
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After save or consent, the edit and show panels are re-chosen from billstatus and the
        // result colours are reapplied to the rebuilt rows.
        if ("save".equals(operateKey) || "consent".equals(operateKey)){
            flexShowAndHide();
            setExamResultFontColor();
        }

        // The attachment panel is refetched after every operation, whatever its key.
        initAttach();

        if (operateKey.equals("airesolution")) {
            aiResolution();
        }
    }

    /**
     * Sends the current examiners' opinions and the chosen review result name to an assistant
     * process. Nothing happens when the current entry has no rows.
     */
    private void aiResolution() {
        DynamicObjectCollection currExamEntry = getModel().getDataEntity(true).getDynamicObjectCollection("currexamentry");
        if (HRCollUtil.isNotEmpty(currExamEntry)) {
            // 封装辨明意见历史数据
            Map<String, String> examineOpinionData = new HashMap<>(currExamEntry.size());
            // Builds a name-to-opinion map, skipping rows with an empty examiner name. Duplicate
            // names overwrite, so rows (A,"ok"), (B,"no"), (A,"fine") give {A:"fine", B:"no"}.
            for (DynamicObject entry : currExamEntry) {
                String examineName = entry.getString("currexamname");
                String examineOpinion = entry.getString("currexamopinion");
                if (HRStringUtils.isNotEmpty(examineName)) {
                    examineOpinionData.put(examineName, examineOpinion);
                }
            }
            // 获取复核意见对应的名字
            Map<String, String> comboPropValueMap = new HashMap<>(16);
            // Reads the combo items of appealresoresult so the stored value can be sent as its
            // localized display name.
            DynamicProperty property = getModel().getDataEntityType().getProperty("appealresoresult");
            if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                for (ValueMapItem comboItem : comboItems) {
                    comboPropValueMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                }
            }
            // resultName stays "" when the property is not a combo or no result is chosen; a value
            // missing from the combo items yields null from the map.
            String resultName = "";
            String result = (String) getModel().getValue("appealresoresult");
            if (!CollectionUtils.isEmpty(comboPropValueMap) && HRStringUtils.isNotEmpty(result)) {
                resultName = comboPropValueMap.get(result);
            }
            // The main view's page id is used rather than this form's page id when starting the
            // process.
            String rootPageId = this.getView().getMainView().getPageId();
            // 自动化流程 ID
            long processId = new AIConfigService().getResolutionProcessId();
            // 流程入参
            String paramData = SerializationUtils.toJsonString(examineOpinionData);
            Map<String, Object> params = new HashMap<>(16);
            params.put("examineOpinion", paramData);
            params.put("resolutionResult", resultName);
            // 启动流程
            GPTService gptService = new GPTService();
            gptService.openAssistantStartProcess(rootPageId, processId, params);
        }
    }

    /**
     * Rebinds the previous and current entries and the attachment panel from their cached Base64
     * lists. Each key is handled independently, and an empty cache entry is skipped.
     */
    private void recovery() {
        if (!HRStringUtils.isEmpty(getPageCache().get(HISEXAM))) {
            List<Map<String, Object>> list =
                    (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get(HISEXAM));
            // Restores through CommonUtils.setDataForEntry with the same field order used when the
            // rows were first bound.
            CommonUtils.setDataForEntry(this.getView(), "hisexamentry", hisExamEntryFields, list);
        }
        if (!HRStringUtils.isEmpty(getPageCache().get(CURREXAM))) {
            List<Map<String, Object>> list =
                    (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CURREXAM));
            CommonUtils.setDataForEntry(this.getView(), "currexamentry", currExamEntryFields, list);
        }
        if (!HRStringUtils.isEmpty(getPageCache().get(ATTACHMENT))) {
            List<Map<String, Object>> list =
                    (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get(ATTACHMENT));
            AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENT_PANEL);
            attachmentPanel.bindData(list);
        }

    }

    /**
     * Before closing, marks the code-filled fields as unchanged so they do not count as edits.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        setPropertyNotShowChangeNotify();
    }

    /**
     * 设置字段不提示数据已变更
     */
    private void setPropertyNotShowChangeNotify() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // Covers both entries, the tab flag visiblecontrol, the attachment panel and the appeal
        // fields.
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), "currexamentry", "hisexamentry", "visiblecontrol", "appealer"
                , ATTACHMENT_PANEL, "appealreason");
    }

    /**
     * 复核详情
     */
    private void showExamineForm(String entryName, String idParm) {
        // Takes the focused row of the named entry and reads its id column, which is named by
        // idParm (currexamineid or hisexamineid).
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
        long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        // 差异化标识 当前复核 exdetail_tag_appeal    申请人复核 exdetail_tag_apply
        if ("currexamentry".equals(entryName)) {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_appeal");
            formShowParameter.setCaption(ResManager.loadKDString("复核详情", "CerAppealResoPlugin_0", "tdc-caqm-formplugin"));
        } else {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        }
        // Opens caqm_arrangedetail read-only and modal, passing the examination record id as the
        // "id" parameter.
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * 构建申请复核结果名称
     *
     * @param applyBill 申请记录
     * @return 申请复核结果名称
     */
    private String buildCerApplyResultName(DynamicObject applyBill) {
        // Maps the application's cerresult to the PASS or NO_PASS display name from
        // AppealResoResultEnum; any other value, or a null bill, yields an empty string.
        if (null != applyBill) {
            String applyResultResult = applyBill.getString("cerresult");
            if (AppealResoResultEnum.PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.PASS.getName();
            } else if (AppealResoResultEnum.NO_PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.NO_PASS.getName();
            }
        }
        return "";
    }

    /**
     * 页签切换
     */
    private void exchangeTab(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Switches between the applicant tab and the review tab, and handles the pass/fail
        // buttons, each of which swaps a button for its "1" twin and writes the result.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "changeappealinfo":
            case "changeselfinfo":
                // 申请信息
                getModel().setValue("visiblecontrol", Boolean.FALSE);
                this.getView().setVisible(Boolean.TRUE, "selfviewflex");
                // The attachments are refetched when the applicant view is shown, because that
                // view holds the attachment panel.
                initAttach();
                this.getView().setVisible(Boolean.FALSE, "showcurrresoinfo", "showhisresoinfo", "currexaminfoflex",
                        "resolutioninfo", "hisexaminfoflex");
                break;
            case "changeexamine":
                // 复核信息
                getModel().setValue("visiblecontrol", Boolean.TRUE);
                this.getView().setVisible(Boolean.FALSE, "selfviewflex");
                // After showing the review panels, flexShowAndHide and setExamFlexVisible hide
                // whatever the bill status and judge configuration disallow, so this order
                // matters.
                this.getView().setVisible(Boolean.TRUE, "showcurrresoinfo", "showhisresoinfo", "currexaminfoflex",
                        "resolutioninfo", "hisexaminfoflex");
                //是否可编辑
                flexShowAndHide();
                //申请人以及当前复核历史列表展示
                setExamFlexVisible();
                // 当前复核结果信息展示
                showCurrentResoInfo();
                break;
            case "passres":
                // 复核通过
                clickResButton(new String[]{"passres", "failres1"}, new String[]{"passres1", "failres"}, "10");
                this.getView().setEnable(Boolean.TRUE, "btnairesolution");
                break;
            case "failres":
                // 复核不通过
                clickResButton(new String[]{"passres1", "failres"}, new String[]{"passres", "failres1"}, "20");
                this.getView().setEnable(Boolean.TRUE, "btnairesolution");
                break;
            default:
                break;
        }
    }

    /**
     * 申请人以及当前复核历史列表展示
     */
    private void setExamFlexVisible() {
        // Sets section visibility straight from the two judge configurations: appeal-arrangement
        // judges control currexaminfoflex, and application judges control the previous-examination
        // total and grid.
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        long applyId = getModel().getDataEntity().getLong("cerapply.id");
        // 获取评委人员配置
        Boolean needExam = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // 获取当前复核人员配置
        Boolean needAppealExam = APPEALARR_SERVICE.queryJudgesevalByApplyId(applyId);

        this.getView().setVisible(needAppealExam, "currexaminfoflex");
        this.getView().setVisible(needExam, "hisexamtotal", "hisexamentry");
    }

    /**
     * 初始化附件
     */
    private void initAttach() {
        // Same fetch, bind and cache as bindAttachMent, and likewise leaves the panel and cache
        // untouched when no attachments come back.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill",
                getModel().getDataEntity().get("cerappeal.id"), ATTACHMENT_PANEL);
        IFormView view = getView();
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = view.getControl(ATTACHMENT_PANEL);
            attachmentPanel.bindData(attachments);
            getPageCache().put(ATTACHMENT, SerializationUtils.serializeToBase64(attachments));
        }
    }

    /**
     * 是否可编辑
     */
    private void flexShowAndHide() {
        // billstatus "A" shows the editable resolution panel and the examination edit area; any
        // other status, including empty, shows the read-only panel and hides both edit areas.
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if (HRStringUtils.equals(billStatus, "A")) {
            this.getView().setVisible(Boolean.TRUE, "editcurrresoinfo");
            this.getView().setVisible(Boolean.FALSE, "showcurrresoinfo");

            //评审活动添加、删除、查看框显隐
            this.getView().setVisible(Boolean.TRUE, "exameditflex");
        } else {
            this.getView().setVisible(Boolean.TRUE, "showcurrresoinfo");
            this.getView().setVisible(Boolean.FALSE, "editcurrresoinfo");
            this.getView().setVisible(Boolean.FALSE, "exameditflex");
        }
    }

    /**
     * 显示视图
     *
     * @param targetFlex 展示目标控件容器
     * @return FlexPanelAp
     */
    private FlexPanelAp showEntryView(String targetFlex, String targetPage, String preFix) {
        // Builds a column flex panel filled from the page-cache entries "data" and "itemCache"
        // plus preFix; missing data returns the empty panel.
        String itemCache = getPageCache().get("itemCache" + preFix);
        String data = getPageCache().get("data");
        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder(targetFlex).build();
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");
        allItemsPanel.setWrap(false);
        if (HRStringUtils.isEmpty(data)) {
            return allItemsPanel;
        }
        // "data" must hold a JSON list of group maps; each map becomes one nested panel through
        // formatSingleSelfAss.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) (Object) SerializationUtils.fromJsonString(
                data, List.class);

        dataList.forEach((groupInfo) -> formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, targetPage));
        return allItemsPanel;
    }

    /**
     * Adds a panel named by the group's topGroupId and opens targetPage inside it with the host
     * form's status, passing the group as JSON and the item cache; an empty item cache adds
     * nothing.
     */
    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo,
                                     String itemCache, String targetPage) {
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
        FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(topGroupId).setName(topGroupId).build();
        itemPanel.setWrap(false);
        // 添加item to allItemPanel
        allItemsPanel.getItems().add(itemPanel);
        // 打开 item info form
        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId(targetPage);
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        itemShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache", itemCache);

        this.getView().showForm(itemShowParameter);
    }

    /**
     * 按钮显示隐藏
     * 选中哪个按钮 其显示为失效
     */
    private void buttonShowAndHide() {
        // Chooses the button pair from the stored result. Empty shows passres and failres, "10"
        // shows passres1 and failres, and any other value shows passres and failres1.
        String res = getModel().getDataEntity().getString("appealresoresult");
        if (HRStringUtils.isEmpty(res)) {
            this.getView().setVisible(Boolean.TRUE, "passres", "failres");
            this.getView().setVisible(Boolean.FALSE, "passres1", "failres1");
        } else {
            if (HRStringUtils.equals(res, "10")) {
                this.getView().setVisible(Boolean.TRUE, "passres1", "failres");
                this.getView().setVisible(Boolean.FALSE, "passres", "failres1");
            } else {
                this.getView().setVisible(Boolean.TRUE, "passres", "failres1");
                this.getView().setVisible(Boolean.FALSE, "passres1", "failres");
            }
        }
    }

    /**
     * 点击按钮 初始化界面
     */
    private void clickResButton(String[] falseFields, String[] trueFields, String res) {
        // The hidden and shown sets are given by the caller; the result is written to the model
        // last, after the buttons change.
        this.getView().setVisible(Boolean.FALSE, falseFields);
        this.getView().setVisible(Boolean.TRUE, trueFields);
        getModel().setValue("appealresoresult", res);
    }

    /**
     * 设置考核结果字体颜色
     *
     */
    private void setExamResultFontColor() {
        // Colours the result cell of rows whose result is "10" with the first colour and "20" with
        // the second, in both entries; an empty entry is skipped.
        DynamicObjectCollection currexamentry = getModel().getDataEntity(true).getDynamicObjectCollection("currexamentry");
        if (HRCollUtil.isNotEmpty(currexamentry)) {
            CerApplyFormService.changeEntryEntityColor(this, currexamentry, "currexamentry",
                    "10",
                    "currexamresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, currexamentry, "currexamentry",
                    "20",
                    "currexamresult", "#FB2323");
        }

        DynamicObjectCollection hisexamentry = getModel().getDataEntity(true).getDynamicObjectCollection("hisexamentry");
        if (HRCollUtil.isNotEmpty(hisexamentry)) {
            CerApplyFormService.changeEntryEntityColor(this, hisexamentry, "hisexamentry",
                    "10",
                    "hisexamresult", "#1ba854");
            CerApplyFormService.changeEntryEntityColor(this, hisexamentry, "hisexamentry",
                    "20",
                    "hisexamresult", "#FB2323");
        }

    }

    /**
     * All custom events from child forms or controls go to ExamResoCommApplicationService together
     * with this plugin instance.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        examResoService.handleCustomEvent(e, this);
    }

}
