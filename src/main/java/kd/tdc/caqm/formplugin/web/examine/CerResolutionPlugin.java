/*
 * Runs the edit form for handling an objection raised against a certification application. On
 * binding, it loads data tied to the linked application: the self-assessment, header cards,
 * reviewer rows, plan pass rates and material attachments. It also shows result and bill-info
 * sections that depend on the objection status. Pass/no-pass clicks write resoresult, restyle both
 * buttons and unlock the AI button. Reviewer rows and material lists are kept Base64-serialized in
 * the page cache, so afterDoOperation can rebuild the grids and attachment panel through recovery
 * after every operation. When the AI option is enabled, a successful airesolution operation sends
 * each reviewer's opinion and the chosen result label to an assistant process.
 */
package kd.tdc.caqm.formplugin.web.examine;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.AIConfigService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

/** 资格认证-异议处理插件**/
public final class CerResolutionPlugin extends HRDataBaseEdit implements HyperLinkClickListener {
    /**
     * Written to only in afterBindData, when the bill has no linked application id.
     */
    private static final Log logger = LogFactory.getLog(CerResolutionPlugin.class);
    /*** 材料信息**/
    private static final String[] CERSCHEME_FIELD =
            new String[] {"cermaterial", "materialdesc", "materialid", "templatename", "ismustupload",
                    "templateurl", "attachname", "attachurl", "submitmsg"};
    /*** 审核人**/
    private static final String[] examineEntryFields =
            new String[] {"examineid", "examinestatus", "examinename", "exernum", "cergroup", "examineresult",
                    "examineopinion"};
    /**
     * Page-cache key for the serialized reviewer rows: showExamineEntry writes them and recovery
     * reads them back to refill examentry.
     */
    private static final String CACHE_EXAMABILITY = "examability";
    /**
     * Page-cache key for the serialized material list. initCerMaterial and bindAttachMent write
     * the same literal "material", and bindAttachMent overwrites the entry-grid list with the
     * attachment-panel list whenever the application has attachments.
     */
    private static final String CACHE_MATERIAL = "material";
    /**
     * Flag key read by recovery: "1" binds the cached list to the attachment panel, and any other
     * value refills entryentity. initCerMaterial always finishes by storing "1".
     */
    private static final String CACHE_ISMATEPANEL = "ismaterial";
    /**
     * Key of the attachment panel control, also used as the panel key when fetching the
     * application bill's attachments.
     */
    private static final String MATERIALPANEL = "attachmentpanel";

    /**
     * Wires the handlers this plugin implements: hyperlinks in the material grid, clicks on the
     * plan label and the two result buttons, and item clicks on the advcontoolbarap toolbar.
     * getControl can return null here, so the grid and label listeners are added only when the
     * control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        Label viewStdLabel = (Label)getView().getControl("plandetail");
        if (viewStdLabel != null) {
            viewStdLabel.addClickListener(this);
        }
        this.addClickListeners("pass", "nopass");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Dispatches on the clicked control's key; each branch handles one of the controls registered
     * in registerListener.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control)evt.getSource();
        final String key = control.getKey();
        // Opens the certification plan modally in view mode. The plan id is the pk id of the opened
        // bill and also travels as custom param formPkId.
        if ("plandetail".equals(key)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("caqm_cerplan");
            showParameter.setPkId(getModel().getDataEntity().getString("cerapply.cerplan.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("formPkId", getModel().getDataEntity().getString("cerapply.cerplan.id"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
        // Stores the PASS number in resoresult and highlights the pass button. It then enables
        // btnairesolution, which afterBindData keeps disabled while resoresult is empty.
        if (HRStringUtils.equals("pass", key)) {
            this.getModel().setValue("resoresult", ExamineResultEnum.PASS.getNumber());
            passBtnStyle();
            getView().setEnable(Boolean.TRUE, new String[] {"btnairesolution"});
        }
        // Mirrors the pass branch with the NO_PASS number and the no-pass styling; the AI button
        // is enabled in the same way.
        if (HRStringUtils.equals("nopass", key)) {
            this.getModel().setValue("resoresult", ExamineResultEnum.NO_PASS.getNumber());
            noPassBtnStyle();
            getView().setEnable(Boolean.TRUE, new String[] {"btnairesolution"});
        }
    }

    /**
     * Runs for the bill opened from the plan label: when formPkId carries a non-empty id, it
     * becomes the pk id so that record is loaded. Without the param, the pk id is left unchanged.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * Fills the header standard info, then locks finished objections. A resolution in stop or done
     * status switches the view to VIEW, hides the edit, submit and baritemap toolbar items, and
     * disables the result, opinion and both entry grids.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置表头标准信息
        CerApplyFormService.setHeadStandMsg(this, this.getModel());
        String resoStatus = this.getModel().getDataEntity().getString("resostatus");
        if (ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus)
                || ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus)) {
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.FALSE, new String[] {"bar_edit", "bar_submit"});
            getView().setVisible(Boolean.FALSE, new String[] {"bar_edit", "baritemap"});
            getView().setEnable(Boolean.FALSE,
                    new String[] {"resoresult", "opinion", "entryentity", "examentry"});
            return;
        }
    }

    /**
     * Builds the whole page after binding, in a fixed order. Several steps read the examine array
     * loaded midway, and the AI button state is settled last. The services are created fresh on
     * each call and are not shared with the other methods.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化各种参数
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();
        // 默认选中Tab
        Tab arrangetabap = this.getControl("resolutiontabap");
        // Activates the resolution tab before the early return, so it is selected even when
        // nothing else loads.
        arrangetabap.activeTab("resolutiontab");
        long applyId = getModel().getDataEntity().getLong("cerapply.id");

        // getLong returns 0 when the bill has no linked application. In that case it logs "applyId
        // is 0" and skips every later section.
        if (applyId == 0) {
            logger.info(MessageFormat.format("CerResolutionPlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        //加载自评信息
        DynamicObject empSelfInfo = EMPSELF_SERVICE.queryByApplyId("id,selfassentry.id", applyId);
        if (HRObjectUtils.isEmpty(empSelfInfo)) {
            this.getView().setVisible(false, "selfassesspanel");
        } else {
            // The list always holds exactly one collection here, so the test below comes down to
            // whether that selfassentry collection has zero rows.
            List<DynamicObjectCollection> selfassentry =
                    Collections.singleton(empSelfInfo).stream().map(apply -> apply.getDynamicObjectCollection("selfassentry"))
                            .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(selfassentry) || selfassentry.get(0).size() == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"selfassesspanel"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[] {"selfassesspanel"});
                CerApplyFormService.showSelfAssEntity(applyId, false, this, "examassview");
            }
        }

        //加载申请表头信息
        DynamicObject applyBill = APPLY_SERVICE
                .queryApplyById(
                        "id,isempcer,employee,actvchain,selfassresult,description,entryentity,entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,"
                                + "entryentity.attachname,entryentity.attachurl,entryentity.size,entryentity.templatename,"
                                + "entryentity.attachmentfield,entryentity.templateurl,"
                                + "terminater,terminatetime",
                        applyId);
        //加载人力中台-人员信息卡片
        String currentFormId = getView().getFormShowParameter().getFormId();
        // The caqm_cerresolution_ly form variant shows only the person info card. Other forms go
        // through showHeadInfo, which renders the header bill card as well.
        if ("caqm_cerresolution_ly".equals(currentFormId)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"headbillinfo", "headbillinfo"});
            CaqmFormService headFormService = new CaqmFormService();
            headFormService.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill,
                    "personinfocardedit");
        } else {
            //申请单信息
            showHeadInfo(applyBill);
        }

        //加载此证书申请的审核安排信息
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // Loads the reviewer records of this application with the handler, result, opinion and
        // schedule group fields that showExamineEntry maps into rows. showPlanInfo uses the same
        // array for its counts even when the reviewer section stays hidden.
        DynamicObject[] examineArrays = EXAMINE_SERVICE.queryOriginalArrayForApply(
                "id,cerapply, examinestatus, handler.name, handler.number, examineresult, "
                        + "examineopinion, examschedule.cergroup",
                applyId);

        //若评委可评审且有审核数据，加载审核人分录，否则不展示审核信息
        if (judgesEval && !HRArrayUtils.isEmpty(examineArrays)) {
            // Reviewer info appears only when queryJudgesevalByApplyId reports judges may evaluate
            // and at least one examine record exists.
            this.getView().setVisible(Boolean.TRUE, new String[] {"examineinfo"});
            showExamineEntry(examineArrays);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"examineinfo"});
        }

        //加载流程步骤计划
        if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerapply.cerplan.id"))) {
            // Without a plan id the floating plan panel is hidden and no pass-rate labels are set.
            this.getView().setVisible(false, "floatflex");
        } else {
            showPlanInfo(examineArrays);
        }
        // 初始化附件框信息
        this.initCerMaterial(applyBill);
        //显示流程步骤框
        FORM_SERVICE.showCerPlan(this.getModel(), this.getView());
        // 加载异议申请信息和异议申请处理信息
        String resoStatus = this.getModel().getDataEntity().getString("resostatus");
        // Both result sections are hidden first, and then exactly one is shown. The editable
        // resultflexedit is shown while the objection is still open. The read-only resultflex is
        // shown once it is done or stopped.
        this.getView().setVisible(Boolean.FALSE, new String[] {"resultflexedit", "resultflex"});
        if (!ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus)
                && !ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"resultflexedit"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"resultflex"});
            // Maps source fields to the read-only view controls that showApplyResolution fills for
            // a finished objection.
            Map<String, String> controlMap = new HashMap<>(3);
            controlMap.put("handler", "resoerperson");
            controlMap.put("resoresult", "resoresultview");
            controlMap.put("opinion", "opinionview");
            controlMap.put("resultflex", "resultflex");
            CerApplyFormService.showApplyResolution(this, applyId, controlMap);
        }
        //显示单据信息
        showBillMsgFlex();
        //根据处理结果设置按钮样式
        String resoResult = this.getModel().getDataEntity().getString("resoresult");
        // Restores the button highlight from the saved resoresult, so a reopened bill shows the
        // earlier choice. An empty or other value leaves both buttons unstyled.
        if (HRStringUtils.isNotEmpty(resoResult)
                && ExamineResultEnum.PASS.getNumber().equals(resoResult)) {
            passBtnStyle();
        } else if (HRStringUtils.isNotEmpty(resoResult)
                && ExamineResultEnum.NO_PASS.getNumber().equals(resoResult)) {
            noPassBtnStyle();
        }
        //必传材料
        examResoService.loadRequireResoItems(this, this.getModel().getDataEntity(true));

        // 审核意见智能处理
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        // The AI button is visible only when the config parameter equals "1", and enabled only
        // once resoresult has a value. The pass and nopass clicks enable it later.
        String isAiResolution = paramApplicationService
                .getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISAIRESOLUTION.getNumber());
        getView().setVisible(HRStringUtils.equals(isAiResolution, "1") ? Boolean.TRUE : Boolean.FALSE, "btnairesolution");
        if (HRStringUtils.equals(isAiResolution, "1")) {
            String result = (String)getModel().getValue("resoresult");
            // 初始状态禁用, 不可触发操作
            if (HRStringUtils.isEmpty(result)) {
                getView().setEnable(Boolean.FALSE, "btnairesolution");
            } else {
                getView().setEnable(Boolean.TRUE, "btnairesolution");
            }
        }
        // Whatever the config value, the AI button is hidden when examentry has no rows;
        // aiResolution does nothing for an empty collection.
        DynamicObjectCollection examEntry = getModel().getDataEntity(true).getDynamicObjectCollection("examentry");
        if (HRCollUtil.isEmpty(examEntry)) {
            getView().setVisible(Boolean.FALSE, "btnairesolution");
        }
    }

    /**
     * @see ExamResoCommApplicationService#handleCustomEvent(CustomEventArgs, HRDataBaseEdit)
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Passes every custom event to ExamResoCommApplicationService after the base handling.
        super.customEvent(e);
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        examResoService.handleCustomEvent(e, this);
    }

    /**
     * 单据状态
     **/
    private void showBillMsgFlex() {
        // Fills the bill-info flex from the application's submit and termination fields. If the
        // application is not found, it returns and leaves the flex visibility unchanged.
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject applyObj = APPLY_SERVICE.queryApplyById("submiter,submittime,"
                + "terminater,terminatetime,terreason", applyId);
        if (HRObjectUtils.isEmpty(applyObj)) {
            return;
        }
        String resoStatus = this.getModel().getDataEntity().getString("resostatus");
        // 异议申请状态为空,隐藏单据信息
        if (HRStringUtils.isEmpty(resoStatus)) {
            // An empty objection status hides the whole bill-info flex.
            this.getView().setVisible(Boolean.FALSE, new String[] {"billmsgflex"});
            return;
        }
        // All submit, deal and terminate fields are hidden first, so only the group matching the
        // status becomes visible below.
        this.getView().setVisible(Boolean.TRUE, new String[] {"billmsgflex"});
        //先隐藏提交、处理、终止信息
        this.getView().setVisible(Boolean.FALSE,
                new String[] {"submiter", "submittime", "dealuser", "dealtime", "terminater",
                        "terminatetime", "terreason"});
        // RESOLUTION_NO copies submitter and submit time from the application. DONE only reveals
        // dealuser and dealtime with whatever values the model holds. STOP copies the terminator,
        // time and reason.
        if (ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resoStatus)) {
            //提交人和提交时间
            this.getModel().setValue("submiter", applyObj.get("submiter"));
            this.getModel().setValue("submittime", applyObj.get("submittime"));
            this.getView().setVisible(Boolean.TRUE, new String[] {"submiter", "submittime"});
            return;
        } else if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoStatus)) {
            //处理人和处理时间
            this.getView().setVisible(Boolean.TRUE, new String[] {"dealuser", "dealtime"});
        } else if (ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus)) {
            this.getModel().setValue("terminater", applyObj.get("terminater"));
            this.getModel().setValue("terminatetime", applyObj.get("terminatetime"));
            this.getModel().setValue("terreason", applyObj.get("terreason"));
            this.getView().setVisible(Boolean.TRUE,
                    new String[] {"terminater", "terminatetime", "terreason"});
        }
    }

    /**
     * 同意按钮样式
     **/
    public void passBtnStyle() {
        // Gives the pass button the highlight colors for both border and text and resets nopass to
        // the neutral pair. noPassBtnStyle is the exact mirror, so each call leaves exactly one
        // button highlighted.
        CerApplyFormService.setBorderColorAndForeColor(this, "pass", "#1ba854", "#1ba854");
        CerApplyFormService.setBorderColorAndForeColor(this, "nopass", "#c8ccd4", "#333333");
    }

    /**
     * 不同意按钮样式
     **/
    public void noPassBtnStyle() {
        // Highlights nopass and resets pass to the neutral colors used by passBtnStyle.
        CerApplyFormService.setBorderColorAndForeColor(this, "nopass", "#FB2323", "#FB2323");
        CerApplyFormService.setBorderColorAndForeColor(this, "pass", "#c8ccd4", "#333333");
    }

    /**
     * 初始化附件框信息
     **/
    private void initCerMaterial(DynamicObject applyBill) {
        // Fills the material grid and attachment panel. The grid is hidden, then shown only when
        // the application has attachment data rows; those rows are written with CERSCHEME_FIELD
        // and cached with flag "0". The panel is then always shown and bound, and the flag ends as
        // "1".
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        this.getView().setVisible(Boolean.FALSE, new String[] {"entryentity"});
        // applyBill must be non-null here; afterBindData calls this only after the application id
        // check.
        List<Map<String, Object>> list = APPLY_SERVICE.selectApplyAttachData(applyBill.getLong("id"));
        if (!CollectionUtils.isEmpty(list)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"entryentity"});
            APPLY_SERVICE.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, list);
            this.getPageCache().put("material", SerializationUtils.serializeToBase64(list));
            this.getPageCache().put("ismaterial", "0");
        }
        this.getView().setVisible(Boolean.TRUE, new String[] {MATERIALPANEL});
        bindAttachMent();
        // Forces the panel path in recovery. If bindAttachMent found no attachments, the cache
        // still holds the grid rows, and recovery then binds only those with a size value.
        this.getPageCache().put("ismaterial", "1");
    }

    /**
     * 绑定申请单附件到附件面板
     */
    private void bindAttachMent() {
        // Fetches attachments of the caqm_cerapplybill record matching cerapply.id in the panel
        // named by MATERIALPANEL. An empty result leaves both the panel and the cached material
        // list untouched.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
            "caqm_cerapplybill",
                this.getModel().getDataEntity().get("cerapply.id"), MATERIALPANEL);
        if (attachments.size() == 0) {
            return;
        }
        AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
        attachmentPanel.bindData(attachments);
        // Replaces the cached material list, so recovery rebinds these same attachments after
        // later operations.
        getPageCache().put("material", SerializationUtils.serializeToBase64(attachments));
    }

    /**
     * The viewstandard toolbar item rebinds the application attachments to the panel.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("viewstandard".equals(evt.getItemKey())) {
            bindAttachMent();
        }
    }

    /**
     * 通过率和参评考评的状态
     **/
    public void showPlanInfo(DynamicObject[] examineArrays) {
        // passNum counts examine records whose examineresult equals the PASS number. For example,
        // three records with two passes set passnum to "2".
        ScheduleApplicationService PLAN_EXTSERVICE = new ScheduleApplicationService();
        long passNum = Arrays.stream(examineArrays).filter(
                dy -> ExamineResultEnum.PASS.getNumber().equals(dy.getString("examineresult"))).count();
        long planId = getModel().getDataEntity().getLong("cerapply.cerplan.id");
        //通过率
        DynamicObject planDy = PLAN_EXTSERVICE.queryById(
                "id,cerstandardentry,cerstandardentry.epassrate,cerstandardentry.cerstand,cerstandardentry.celevel", planId);
        if (planDy != null) {
            DynamicObjectCollection cersandColl = planDy.getDynamicObjectCollection("cerstandardentry");
            if (!CollectionUtils.isEmpty(cersandColl)) {
                long cerstandId = this.getModel().getDataEntity().getLong("cerstand.id");
                long cerLevelId = this.getModel().getDataEntity().getDynamicObject("cerlevel").getLong("id");
                // Joins epassrate of all matching entries with no separator. One match of "80"
                // shows "80%", and no match shows "-".
                String rateStr = cersandColl.stream()
                        .filter(cerinfo -> cerinfo.getLong("cerstand.id") == cerstandId
                                && (cerinfo.getLong("celevel.qualirankinfo") == cerLevelId))
                        .map(cerinfo -> cerinfo.getString("epassrate"))
                        .collect(Collectors.joining());
                CommonUtils.setLableVal(this.getView(), "labelpassradio",
                        HRStringUtils.isEmpty(rateStr) ? "-" : rateStr + "%");
            }
        } else {
            // A missing plan blanks the expected-rate label. A plan with no standard entries
            // leaves it unchanged.
            CommonUtils.setLableVal(this.getView(), "labelpassradio", "");
        }

        // Pass count and current ratio are set whether or not the plan was found.
        CommonUtils.setLableVal(this.getView(), "passnum", String.valueOf(passNum));
        CommonUtils.setLableVal(this.getView(), "labelcurrpassradio",
                CommonUtils.caculateRadio(Arrays.asList(examineArrays)));
    }

    /**
     * 加载审核数据
     **/
    private void showExamineEntry(DynamicObject[] examineArrays) {
        //初始化服务
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // Turns each examine record into one row map keyed by examineEntryFields names. Judge name
        // and number come from getJudgeInfo with the "CM" argument. cergroup is the group id, or 0
        // when the schedule has no group.
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        List<Map<String, Object>> paramsList = new ArrayList<>();
        Arrays.stream(examineArrays).forEach(dynamicObject -> {
            Map<String, Object> parmsMap = new HashMap<>(8);
            final DynamicObject cerGroupObj = dynamicObject.getDynamicObject("examschedule.cergroup");
            final DynamicObject bosObj = dynamicObject.getDynamicObject("handler");

            //评委编号，姓名，考评状态，审核结果，审核人，审核意见
            Long applyId = dynamicObject.getLong("cerapply.id");
            //1，评委编号，姓名
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosObj, "CM");
            parmsMap.put("examinename", judgeInfoMap.get("name"));
            parmsMap.put("exernum", judgeInfoMap.get("number"));
            //2，流程步骤名称
            if (!HRObjectUtils.isEmpty(cerGroupObj)) {
                parmsMap.put("cergroup", cerGroupObj.getLong("id"));
            } else {
                parmsMap.put("cergroup", (long)0);
            }
            //3，考评状态
            parmsMap.put("examinestatus", dynamicObject.get("examinestatus"));
            //4，审核结果
            parmsMap.put("examineresult", dynamicObject.get("examineresult"));
            //5，审核意见
            parmsMap.put("examineopinion", dynamicObject.get("examineopinion"));
            //6,id
            parmsMap.put("examineid", dynamicObject.get("id"));
            paramsList.add(parmsMap);
        });
        //加载审核人信息
        long passNum = Arrays.stream(examineArrays).filter(
                dynamicObject -> ExamineResultEnum.PASS.getNumber()
                        .equals(dynamicObject.getString("examineresult"))).count();
        //通过率
        CommonUtils.setLableVal(this.getView(), "labpassrate",
                CommonUtils.caculateRadio(Arrays.asList(examineArrays)));
        //考评人数
        CommonUtils.setLableVal(this.getView(), "labexmnum",
                String.valueOf(this.getModel().getDataEntity().get("examinenum")));
        //合格人数
        CommonUtils.setLableVal(this.getView(), "labpasser", String.valueOf(passNum));
        // Writes the rows to examentry and caches the same list, so recovery can refill the grid
        // after operations. Coloring runs afterwards because it reads the rows back from the
        // model.
        APPLY_SERVICE.setDataForEntry(this.getView(), "examentry", examineEntryFields, paramsList);
        this.getPageCache().put(CACHE_EXAMABILITY, SerializationUtils.serializeToBase64(paramsList));
        //设置颜色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("examentry");
        // Colors examentry rows whose examineresult equals the PASS number with the same color
        // passBtnStyle uses for the pass button.
        CerApplyFormService.changeEntryEntityColor(this, examentry, "examentry",
                ExamineResultEnum.PASS.getNumber(), "examineresult", "#1ba854");
    }

    /**
     * 作用:评审申请信息
     **/
    private void showHeadInfo(DynamicObject applyBill) {
        // Shows the header area and renders both the caqm_headbillinfo bill card and the person
        // info card for the application.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        this.getView().setVisible(Boolean.TRUE, new String[] {"headbillinfo", "headbillinfo"});
        // 加载表头单据信息
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_cerresolution",
                "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill,
                "personinfocardedit");
    }

    /**
     * Any hyperlink in the material grid downloads the template of the clicked row. The full
     * attachment URL gets fId and appId query params appended, and rows without a templateurl do
     * nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String templateUrl =
                ((DynamicObject)entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
        if (!HRObjectUtils.isEmpty(templateUrl)) {
            String urlText = UrlService.getAttachmentFullUrl(templateUrl);
            this.getView().download(urlText + "&fId=" + "caqm_cerresolution" + "&appId=" + "caqm");
        }
    }

    /**
     * 回溯:从页面缓存恢复审核数据和材料信息
     **/
    private void recovery() {
        //设置审核数据
        List<Map<String, Object>> examabilityList =
                this.getPageCache().get(CACHE_EXAMABILITY) == null ? new ArrayList<>()
                        : (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(
                                this.getPageCache().get(CACHE_EXAMABILITY));
        // Refills the reviewer grid from the cached rows; nothing happens when the cache key is
        // absent or the list is empty.
        if (!CollectionUtils.isEmpty(examabilityList)) {
            CommonUtils.setDataForEntry(this.getView(), "examentry", examineEntryFields, examabilityList);
        }
        String serialMaterial = this.getPageCache().get(CACHE_MATERIAL);
        if (!HRStringUtils.isEmpty(serialMaterial)) {
            List<Map<String, Object>> materialList =
                    (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(serialMaterial);
            if (!CollectionUtils.isEmpty(materialList)) {
                // With the panel flag at "1", the cached list goes to the attachment panel;
                // otherwise it refills entryentity using the material field names.
                if ("1".equals(this.getPageCache().get(CACHE_ISMATEPANEL))) {
                    AttachmentPanel attachmentPanel = this.getView().getControl(MATERIALPANEL);
                    // 材料需传,对于数据库存放没有附件的需要过滤掉
                    List<Map<String, Object>> bindMaterialList = new ArrayList<>(materialList.size());
                    for (Map<String, Object> material : materialList) {
                        // Only maps with a size value are bound, so grid rows that describe a
                        // material without a stored file are kept off the panel.
                        if (material.get("size") != null) {
                            bindMaterialList.add(material);
                        }
                    }
                    if (HRCollUtil.isNotEmpty(bindMaterialList)) {
                        attachmentPanel.bindData(bindMaterialList);
                    }
                } else {
                    CommonUtils.setDataForEntry(this.getView(), "entryentity", CERSCHEME_FIELD, materialList);
                }
            }
        }
    }

    /**
     * Handles operation results. Successful consent or resosave refresh the view. A successful
     * watchexamdetail rebinds attachments and opens the current reviewer row's detail. recovery
     * and recoloring then run after every operation, whether it succeeded or not.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 同意
        if (operateKey.equals("consent") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 保存
        if (operateKey.equals("resosave") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
        // 查看考评明细
        if (operateKey.equals("watchexamdetail") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.bindAttachMent();
            showExamineForm("examentry", "examineid");
        }
        // Rebuilds the grids and panel from the page cache after every operation, regardless of
        // its key or result.
        this.recovery();
        // 恢复后重新加载颜色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("examentry");
        if (HRCollUtil.isNotEmpty(examentry)) {
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examentry",
                    ExamineResultEnum.PASS.getNumber(), "examineresult", "#1ba854");
        }
        // Runs last, so the assistant receives the examentry collection as refilled by recovery.
        if (operateKey.equals("airesolution") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            aiResolution(examentry);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Before closing, it hands the names of the fields and entries this plugin fills in code
        // to setPropertyNotDataChanged.
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        List<String> propertyNameList =
                Lists.newArrayList(new String[] {"abilityitem", "selfassentry", "selfsummary", "cermaterial",
                        "materialdesc", "materialid", "templatename", "ismustupload", "templateurl",
                        "attachname", "attachurl", "entryentity", "examentry", "examinestatus",
                        "examinename", "exernum", "cergroup", "examineresult", "examineopinion",
                        "examineid", "ratingresult", "empgoallevel", "submiter", "submittime",
                        "applytypeview", "cerstandview", "resoresult", "cerplanview", "terminater",
                        "terminatetime", "terreason"});
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(),
                propertyNameList.toArray(new String[0]));
    }

    /**
     * Takes the current row of the named entry, reads its id column and opens caqm_arrangedetail
     * modally in view mode with that id. The exdetail_tag param marks the call as coming from an
     * application.
     */
    private void showExamineForm(String entryName, String idParm) {
        // 调起考评明细信息
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置考评明细标识
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Does nothing for an empty entry. It maps each reviewer name to that reviewer's opinion; rows
     * without a name are skipped, and a repeated name keeps the later opinion.
     */
    private void aiResolution(DynamicObjectCollection examEntry) {
        if (HRCollUtil.isNotEmpty(examEntry)) {
            Map<String, String> examineOpinionData = new HashMap<>(examEntry.size());
            for (DynamicObject entry : examEntry) {
                String examineName = entry.getString("examinename");
                String examineOpinion = entry.getString("examineopinion");
                if (HRStringUtils.isNotEmpty(examineName)) {
                    examineOpinionData.put(examineName, examineOpinion);
                }
            }
            // 处理结果下拉项
            Map<String, String> comboPropValueMap = new HashMap<>(16);
            // Builds a value-to-caption map from the resoresult combo items, so the assistant gets
            // the localized label rather than the stored number.
            DynamicProperty property = getModel().getDataEntityType().getProperty("resoresult");
            if (property instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp)property).getComboItems();
                for (ValueMapItem comboItem : comboItems) {
                    comboPropValueMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
                }
            }
            String resultName = "";
            String result = (String)getModel().getValue("resoresult");
            // resultName stays "" when the combo map is empty or no result is chosen; a value
            // missing from the map yields null.
            if (!CollectionUtils.isEmpty(comboPropValueMap) && HRStringUtils.isNotEmpty(result)) {
                resultName = comboPropValueMap.get(result);
            }
            // The assistant process id comes from AIConfigService. The opinions are sent as a JSON
            // string under examineOpinion and the result label under resolutionResult, and the
            // process starts on the main view's page id.
            long processId = new AIConfigService().getResolutionProcessId();
            String paramData = SerializationUtils.toJsonString(examineOpinionData);
            String rootPageId = getView().getMainView().getPageId();
            Map<String, Object> params = new HashMap<>(16);
            params.put("examineOpinion", paramData);
            params.put("resolutionResult", resultName);
            GPTService gptService = new GPTService();
            gptService.openAssistantStartProcess(rootPageId, processId, params);
        }
    }
}
