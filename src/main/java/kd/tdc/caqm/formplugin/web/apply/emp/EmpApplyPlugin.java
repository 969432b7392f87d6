/*
 * Drives the self-initiated certification application bill form. Before binding, it fills the
 * applicant's employee, talent record, org, position history and supervisor from the current user.
 * After binding, it shows or hides panels by certification status and by the activity chain stored
 * on the bill; that chain, split on "->", decides which results are displayed (qualification
 * review, exams, reconsideration, publicity, audit). Once both standard and level are set, a
 * self-assessment form is embedded in "selfassessflex" and its page id is cached under
 * "subempselfpageid". Submit reads that page's cached "data" to check every item is finished, and
 * save and submit both trigger its "emp_save". Submit is also cancelled unless an enabled workflow
 * process matches the bill.
 */
package kd.tdc.caqm.formplugin.web.apply.emp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealExamResultEnum;
import kd.tdc.caqm.common.enums.certificate.ApplyTypeEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

import org.apache.commons.collections.MapUtils;

/**
 * 人员自主取证申请
 */
public final class EmpApplyPlugin extends HRDataBaseEdit implements HyperLinkClickListener, UploadListener {

    private static final Log logger = LogFactory.getLog(EmpApplyPlugin.class);

    private static final String[] ATTACH_FIELD = {"cermaterial", "templatename", "templateurl", "materialid", "ismustupload", "attachname", "attachurl", "materialdesc"};

    /**
     * Field keys for the exam-result entry: the result is read from each exam record under
     * examineresult and written into the entry under examineresultlab, with examineopinion copied
     * unchanged.
     */
    private static String EXAMINERESULT = "examineresult";
    private static String EXAMINERESULT_LAB = "examineresultlab";
    private static String EXAMINEOPINION = "examineopinion";
    /**
     * Placeholder panel, shown only while either certification standard or level is still empty.
     */
    private static String DEFAULTPICPANEL = "defaultpic";
    /**
     * Self-assessment entry, disabled together with the advanced panel whenever the bill is shown
     * as submitted or as not self-initiated.
     */
    private static String ENTRY_SELF = "selfassentry";


    /**
     * Hooks the material entry's hyperlink cells to hyperLinkClick so template links download
     * files; the null check lets the plugin run on layouts without that grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Person info is filled first so the model already holds the applicant before afterBindData
     * reads it; showAuditPanel only depends on the stored activity chain.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        constructPersonInfo();
        showAuditPanel();
    }

    /**
     * Sets panel visibility for the loaded bill: material collapse by status, header layout,
     * chain-driven result panels, placeholder picture and finally the self-assessment panel.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String cerStatus = getModel().getDataEntity().getString("cerstatus");
        // 认证中、已取证、已终止的人员申请，折叠取证材料
        if (CommUtils.anyMatchStr(cerStatus, CerStatusEnum.CER_IN.getNumber(), CerStatusEnum.CER_DONE.getNumber(), CerStatusEnum.CER_TERMINATE.getNumber())) {
            AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel");
        } else {
            AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel", false);
        }
        // Hidden by default; showHeadInfo shows it again only when no employee is bound to the
        // bill.
        getView().setVisible(false, "pictureplnel");
        showHeadInfo();

        // All result panels start hidden so that dynamicShowPanel reveals only those whose
        // activity appears in the chain.
        getView().setVisible(false, "selfassesspanel", "qualexam", "examineinfopanel", "resopanel", "publicityflex");

        dynamicShowPanel();
        // The display methods above write values such as handlers and opinions into the model;
        // resetting the flag keeps these from counting as user edits.
        getModel().setDataChanged(false);
        // Runs after the reset because it only toggles visibility and writes no model values.
        showDefaultPic();

        // When status, standard and level are all present, a self-initiated bill ("isempcer" is
        // "1") whose chain lacks the self-assessment activity returns here, leaving the panel
        // hidden.
        if (!HRStringUtils.isEmpty(getModel().getDataEntity().getString("cerstatus"))
                && !HRObjectUtils.isEmpty(getModel().getDataEntity().getString("cerstand"))
                && !HRObjectUtils.isEmpty(getModel().getDataEntity().getString("cerlevel"))) {
            String actvChain = getModel().getDataEntity().getString("actvchain");
            String isEmp = getModel().getDataEntity().getString("isempcer");
            if ("1".equals(isEmp) && !actvChain.contains("caqm_empselfassess")) {
                return;
            }
            getView().setVisible(true, "selfassesspanel");
        }
        getView().setVisible(false, "selfassesspanel");
        // For any status other than not-submitted, the panel is shown only if a saved
        // self-assessment record with entries exists for this application.
        if (!CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
            // 已提交的申请存在自评分录时，显示自评面板
            EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();
            // The id is 0 for a bill that has never been saved, so no lookup is attempted then.
            Long pkId = (Long) getModel().getValue("id");
            if (null != pkId && 0 != pkId) {
                DynamicObject empSelfDy = EMPSELF_SERVICE.queryByApplyId("id,selfassentry", pkId);
                if (HRObjectUtils.isEmpty(empSelfDy) || HRObjectUtils.isEmpty(empSelfDy.get("selfassentry"))) { // 未查询到数据
                    return;
                }
                // The service fills the "selfassview" container and returns whether there is
                // anything to show, which drives the panel visibility.
                Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(getModel().getDataEntity().getLong("id"), false, this, "selfassview");
                getView().setVisible(showSelfFlex, "selfassesspanel");
            }
        }
    }


    /**
     * Toggles between the placeholder picture and the validity-date field; both standard and level
     * must be set to show the date, otherwise the placeholder returns.
     */
    private void showDefaultPic() {
        if (getModel().getDataEntity(true).getDynamicObject("cerstand") != null && getModel().getDataEntity(true).getDynamicObject("cerlevel") != null) {
            getView().setVisible(false, DEFAULTPICPANEL);
            getView().setVisible(true, "limitexdate");
        } else {
            getView().setVisible(true, DEFAULTPICPANEL);
            getView().setVisible(false, "limitexdate");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // Only changes to standard or level matter; with both set, a fresh self-assessment form is
        // embedded, and clearing either hides the assessment and date again.
        if (HRStringUtils.equals(changeName, "cerstand") || HRStringUtils.equals(changeName, "cerlevel")) {
            if (getModel().getDataEntity(true).getDynamicObject("cerstand") != null && getModel().getDataEntity(true).getDynamicObject("cerlevel") != null) {
                getView().setVisible(true, "selfassessflex", "limitexdate");
                getView().setVisible(false, DEFAULTPICPANEL);
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("caqm_empselfassessbyemp");
                // Copying the parent's status makes the embedded form open read-only when the bill
                // itself is only being viewed.
                OperationStatus status = getView().getFormShowParameter().getStatus();
                if (status != null) {
                    showParameter.setStatus(status);
                }
                // 设置嵌入的目标容器
                showParameter.getOpenStyle().setTargetKey("selfassessflex");
                // 设置以容器标签方式打开
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                // The generated id is prefixed and cached so later operations can find this sub
                // view; each re-embed overwrites the cached id, so only the latest form is used.
                showParameter.setPageId("caqm_empself" + showParameter.getPageId());
                getPageCache().put("subempselfpageid", showParameter.getPageId());
                getView().showForm(showParameter);
            } else {
                getView().setVisible(true, DEFAULTPICPANEL);
                getView().setVisible(false, "selfassesspanel", "limitexdate");
                getView().setVisible(false, "selfassessflex", "selfassesspanel", "limitexdate");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            // Opens the workflow chart for this bill's id in the current page; the operation
            // itself is not cancelled.
            if (HRStringUtils.equals(operateKey, "viewchart")) {
                WorkflowServiceHelper.viewFlowchart(getView().getPageId(), getModel().getDataEntity().getLong("id"));
            }
            if (HRStringUtils.equals(operateKey, "save")) {
                // Any save resets the bill to the not-submitted status, even one saved again after
                // an earlier draft.
                getModel().getDataEntity().set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
                // 点击保存时，若计划栏位值不为空时，赋值为1表示选择了计划的申请
                setPlan();
            }
            if (HRStringUtils.equals(operateKey, "submit")) {

                // The embedded self-assessment page keeps its answers as JSON under "data" in its
                // own page cache; without a cached id or live view, dataStr stays null.
                String subEmpSelfPageId = getPageCache().get("subempselfpageid");
                final IFormView subView = HRStringUtils.isNotEmpty(subEmpSelfPageId) ? this.getView().getView(subEmpSelfPageId) : null;
                String dataStr = null;
                if (subView != null) {
                    IPageCache pageCache = subView.getPageCache();
                    dataStr = pageCache.get("data");
                }
                // With no sub view or empty data the list is empty, completed stays true and the
                // check passes.
                List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() : SerializationUtils.fromJsonString(dataStr, List.class);
                boolean completed = true;
                // Each group holds "capItems"; one unfinished item stops both loops. Example:
                // [{capItems:[{finished:true},{finished:false}]}] sets completed to false, shows
                // the tip and cancels submit.
                for (Map<String, Object> groupInfo : dataList) {
                    List<Map<String, Object>> itemInfos = (List<Map<String, Object>>) groupInfo.get("capItems");
                    if (!completed) {
                        break;
                    }
                    for (Map<String, Object> itemDetail : itemInfos) {
                        if (!MapUtils.getBoolean(itemDetail, "finished")) {
                            completed = false;
                            break;
                        }
                    }
                }
                if (!completed) {
                    this.getView().showTipNotification(ResManager.loadKDString("请完成所有能力素质项的评估。", "EmpApplyPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 校验是否存在可用的认证工作流
                if (WorkflowServiceHelper.existProcDefByEntityNumber("caqm_empapplybill") && !CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(getModel().getDataEntity(), button.getOperateKey()))) {

                    // The plan flag is refreshed right before submit, just as on save, so it
                    // reflects the current plan field.
                    setPlan();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到已有的认证工作流，请联系您的HR。", "EmpApplyPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                verifyCert(args);
            }
        }
    }


    private boolean verifyCert(BeforeDoOperationEventArgs args) {
        long employeeId = getModel().getDataEntity().getLong("employee.id");
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("23I=2OCSI59N", "caqm_empapplybill", Lists.newArrayList(employeeId));
        String state = (String) certRstMap.get("STATE");
        if (!"NORMAL".equals(state)) {
            String message = ResManager.loadKDString("您的人才档案异常，无法执行该操作，请联系系统管理员。", "EmpApplyPlugin_2", "tdc-caqm-formplugin", new Object[0]);
            getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
            args.setCancelMessage(message);
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 保存或提交时，若计划栏位值不为空时，赋值为1表示选择了计划的申请
     */
    private void setPlan() {
        if (!HRObjectUtils.isEmpty(getModel().getDataEntity(true).getDynamicObject("cerplan"))) {
            getModel().getDataEntity().set("isplan", '1');
        } else {
            getModel().getDataEntity().set("isplan", '0');
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ActvGenerateExtService ACTV_EXTSERVICE = new ActvGenerateExtService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Viewing standard details reloads the form only for a not-submitted bill that is not
        // self-initiated; no further handling runs for this operation.
        if (HRStringUtils.equals(operateKey, "viewstddetail")) {
            String isEmpCer = getModel().getDataEntity().getString("isempcer");
            if ("0".equals(isEmpCer) && CerStatusEnum.SUBMIT_NO.getNumber().equals(getModel().getDataEntity().getString("cerstatus"))) {
                getView().invokeOperation("refresh");
            }
            return;
        }
        // After a successful submit, if a workflow instance was created (instanceid not 0), the
        // bill's activity is consented before the form refreshes.
        if (operateKey.equals("submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (getModel().getDataEntity().getLong("instanceid") != 0) {
                ACTV_EXTSERVICE.consentActv(getModel().getDataEntity().getLong("actvid"));

            }
            getView().invokeOperation("refresh");
        }
        // Save and submit both forward "emp_save" to the embedded self-assessment form so its
        // answers are stored with the bill; this happens whether or not the parent operation
        // succeeded.
        if (HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")) {
            final String subPageId = getPageCache().get("subempselfpageid");
            final IFormView subFormView = HRStringUtils.isNotEmpty(subPageId) ? getView().getView(subPageId) : null;
            if (subFormView != null) {
                subFormView.invokeOperation("emp_save");
            }
            getPageCache().remove("save");
            // After a successful submit the embedded editor is hidden and the form reloads, so the
            // submitted layout from afterBindData takes over.
            if (HRStringUtils.equals(operateKey, "submit") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().setVisible(false, "selfassessflex");
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 点击超链接下载模板附件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row index selects the entry row; only its templateurl is used, and rows
        // without a template URL download nothing.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");
        if (!HRObjectUtils.isEmpty(attachurl)) {
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            // The full attachment URL gets the bill form id and app id appended as query
            // parameters for the download request.
            getView().download(urlText + "&fId=" + "caqm_empapplybill" + "&appId=caqm");
        }
    }


    /**
     * 获取并设置人员信息
     */
    private void constructPersonInfo() {
        // Resolves the current user to an employee id (key "employee"), loads that employee's
        // primary talent record, then fills employee, record, org, supervisor and the position,
        // job, org, company and service-year history fields.
        TalentService TALENT_SERVICE = new TalentService();
        IDataModel model = getModel();
        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        // Users not linked to an employee get no person data, which later leads showHeadInfo to
        // the placeholder picture.
        if (CollectionUtils.isEmpty(empIdByUserIdMap)) {
            return;
        }
        DynamicObject talentFile = TALENT_SERVICE.getPrimaryTalentByEmpId((Long) empIdByUserIdMap.get("employee"));
        if (HRObjectUtils.isEmpty(talentFile)) {
            logger.info("===========EmpApplyPlugin=== no talent===");
            return;
        }
        DynamicObject employee = talentFile.getDynamicObject("employee");
        model.setValue("employee", employee);
        model.setValue("record", talentFile);
        // Org is taken from the talent record only when the bill has none, so an org already on
        // the bill is kept.
        if (HRObjectUtils.isEmpty(model.getValue("org"))) {
            model.setValue("org", talentFile.get("org.id"));
        }

        long employeeId = talentFile.getLong("employee.id");
        Map<Long, Map<String, Object>> employeeMap = IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));
        Map<String, Object> personInfo = employeeMap.get(employeeId);
        // Without card data neither the supervisor nor the history fields are filled, though
        // employee and record are already set.
        if (HRMapUtils.isEmpty(personInfo)) {
            return;
        }

        Long empposorgrelId = (Long) personInfo.get("empposorgrel_id");
        // A null or 0 position-org relation id skips the supervisor lookup only; the history
        // fields below are still written.
        if (null != empposorgrelId && 0 != empposorgrelId) {
            Map<Long, List<Map<String, Object>>> superiorInfoMap = IEmployeeService.getInstance().querySuperiorByEmpPosOrgRelId(Collections.singletonList(empposorgrelId));
            List<Map<String, Object>> superMapList = superiorInfoMap.get(empposorgrelId);
            if (HRCollUtil.isNotEmpty(superMapList)) {
                // Only the first superior returned is used; that employee id is mapped back to a
                // user id because the supervisor field takes a user.
                long superEmployeeId = (Long) superMapList.get(0).get("employee.id");
                ExternalService EXTERNAL_SERVICE = new ExternalService();
                Map<Long, Long> userIdByEmpIdMap = EXTERNAL_SERVICE.getUserIdByEmpIdList(Collections.singletonList(superEmployeeId));
                if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                    model.setValue("supervisor", userIdByEmpIdMap.get(superEmployeeId));
                }
            }
        }

        model.setValue("positionhis", personInfo.get("position_id"));
        model.setValue("jobhis", personInfo.get("job_id"));
        model.setValue("adminorghis", personInfo.get("adminorg_id"));
        model.setValue("companyhis", personInfo.get("company_id"));
        model.setValue("companyage", personInfo.get("comserviceyear"));
        // These defaults are written on every bind, so the flag is reset to keep opening the form
        // from looking like an edit.
        getModel().setDataChanged(false);
    }

    /**
     * 展示头人员单据信息
     */
    private void showHeadInfo() {
        // Chooses one of three header layouts: submitted bills show bill and person cards
        // read-only, bills that are not self-initiated open in view status with labels, and
        // editable drafts show the person card or a placeholder.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // 已提交的申请显示头部人员信息和单据信息
        if (!HRStringUtils.isEmpty(getModel().getDataEntity().getString("cerstatus")) && !CerStatusEnum.SUBMIT_NO.getNumber().equals(getModel().getDataEntity().getString("cerstatus"))) {
            getView().setVisible(false, "flexpanelap13");
            getView().setVisible(true, "flexpanelap14");
            getView().setVisible(false, "editheadbillinfo", "bar_save", "bar_submit");
            getView().setVisible(true, "headflexview");
            getView().setEnable(false, "advconchildpanelap", ENTRY_SELF);
            FORM_SERVICE.showHeadbillCard(getView(), "caqm_applyhead", "caqm_empapplybill", "billinfopanel");
            FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", "personinfocardedit");
            return;
        }
        getView().setVisible(true, "flexpanelap13");
        getView().setVisible(false, "flexpanelap14");
        String isEmpCer = getModel().getDataEntity().getString("isempcer");
        // 非员工自主取证的申请以查看状态展示
        if ("0".equals(isEmpCer)) {
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(false, "bar_save", "bar_submit");
            getView().setEnable(false, "advconchildpanelap", ENTRY_SELF);
            getView().setVisible(true, "headflexview");
            initApplyInfo();
            FORM_SERVICE.showHeadbillCard(getView(), "caqm_applyhead", "caqm_empapplybill", "billinfopanel");
            FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", "personinfocardedit");
            return;
        }
        logger.info("employee.id:{}", getModel().getDataEntity().getLong("employee.id"));
        // Employee id 0 means constructPersonInfo found no employee, so the placeholder picture
        // replaces the title and content panels.
        if (getModel().getDataEntity().getLong("employee.id") == 0) {
            getView().setVisible(true, "pictureplnel");
            getView().setVisible(false, "titlepanelflex", "contentpanelflex");
        } else {
            getView().setVisible(false, "headflexview");
            getView().setVisible(true, "personinfocardedit");
            FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", "personinfocardedit");
        }
    }

    /**
     * 展示考试信息
     *
     * @param applyId
     */
    private void showExamineInfo(long applyId) {
        // Loads the application's exams, keeps only those done or terminated, and copies result
        // and opinion into the display entry; the entry is visible only when the arrangement
        // enables judges' evaluation.
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        DynamicObject[] examineArrays = EXAMINE_SERVICE.queryOriginalArrayForApply("id,examinestatus,examineresult,examineopinion,option", applyId);
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        getView().setVisible(judgesEval, "examinfoentry");
        Arrays.stream(examineArrays).filter(exam -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(exam.getString("examinestatus")) || ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(exam.getString("examinestatus"))).forEach(dynamicObject -> {
            Map<String, Object> map = new HashMap<>(8);
            map.put(EXAMINERESULT_LAB, dynamicObject.get(EXAMINERESULT));
            map.put(EXAMINEOPINION, dynamicObject.get(EXAMINEOPINION));
            mapList.add(map);
        });
        // The entry is rebuilt from mapList, so an application with no finished exam ends up with
        // an empty entry.
        CommonUtils.setDataForEntry(getView(), "examinfoentry", new String[]{EXAMINERESULT_LAB, EXAMINEOPINION}, mapList);
        DynamicObjectCollection examentry = getModel().getDataEntity(true).getDynamicObjectCollection("examinfoentry");
        if (HRCollUtil.isNotEmpty(examentry)) {
            // 考试通过的结论以绿色标识
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examinfoentry", AppealExamResultEnum.PASS.getNumber(), EXAMINERESULT_LAB, "#1ba854");
        }
    }

    /**
     * 展示复议信息
     *
     * @param applyId
     */
    private void showResolution(long applyId) {
        // Only the first reconsideration record is used, and only when it has a result, is not in
        // the not-reconsidered status and its bill status is not "A"; otherwise the examine info
        // panel stays hidden.
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        DynamicObject[] resyDy = RESO_SERVICE.queryDatasByBillNo("id,resoresult,dealuser,resostatus,opinion,billstatus", applyId);
        getView().setVisible(false, "examflexpass", "examflexfail");
        if (!ArrayUtils.isEmpty(resyDy) && !HRStringUtils.isEmpty(resyDy[0].getString("resoresult")) && !ResolutionStatusEnum.RESOLUTION_NO.getNumber().equals(resyDy[0].get("resostatus")) && !"A".equals(resyDy[0].getString("billstatus"))) {
            getView().setVisible(true, "examineinfopanel");
            // Result details appear only for finished or stopped reconsiderations: "10" shows the
            // pass block, "20" shows the fail block, any other value shows neither, and the
            // handler is always filled.
            if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resyDy[0].get("resostatus")) || ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resyDy[0].get("resostatus"))) {
                getView().setVisible(true, "resopanel");
                String resoresult = resyDy[0].getString("resoresult");
                String opinion = resyDy[0].getString("opinion");
                if (HRStringUtils.equals(resoresult, "10")) {
                    getView().setVisible(true, "examflexpass");
                    getModel().setValue("examopinionpass", opinion);
                } else if (HRStringUtils.equals(resoresult, "20")) {
                    getView().setVisible(true, "examflexfail");
                    getModel().setValue("examopinionfail", opinion);
                }
                getModel().setValue("handler", resyDy[0].get("dealuser"));
            }
            // The values written above are marked unchanged so displaying them does not make the
            // bill dirty.
            FORM_SERVICE.setPropertyNotDataChanged(getModel(), "examopinionpass", "examopinionfail", "handler");
        } else {
            getView().setVisible(false, "examineinfopanel");
        }
    }

    /**
     * 展示资质审查
     */
    private void showQualExam() {
        // Shows the qualification review only when its record is done or terminated, copying
        // handler, result and opinion into the form; an application with no record leaves the
        // panel hidden.
        long applyId = getModel().getDataEntity().getLong("id");
        QualApplicationService QUAL_SERVICE = new QualApplicationService();
        DynamicObject qualDy = QUAL_SERVICE.queryByApplyId("id ,qualstatus , , dealuser , qualresult , qualopinion", applyId);
        if (HRObjectUtils.isEmpty(qualDy)) {
            return;
        }
        if (ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(qualDy.getString("qualstatus")) || ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(qualDy.getString("qualstatus"))) {
            getView().setVisible(true, "qualexam");
            getModel().setValue("qualhandler", qualDy.get("dealuser"));
            getModel().setValue("qualresult", qualDy.get("qualresult"));
            getModel().setValue("qualopinion", qualDy.get("qualopinion"));
            getModel().setDataChanged(Boolean.FALSE);
        }
    }

    /**
     * 动态展示单据界面
     */
    private void dynamicShowPanel() {
        // Walks the activity chain in order and shows each stage's results. Example:
        // "caqm_qualexamine->caqm_examschedule" shows the qualification review, then the exam info
        // and reconsideration; unknown entries are ignored.
        String actvChain = getModel().getDataEntity().getString("actvchain");
        long applyId = getModel().getDataEntity().getLong("id");

        if (HRStringUtils.isEmpty(actvChain)) {return;}
        String[] actvArr = actvChain.split("->");
        Arrays.stream(actvArr).forEach(actvStr -> {
            switch (actvStr) {
                // 展示资质审查的实际内容
                case "caqm_qualexamine":
                    showQualExam();
                    break;
                // 展示考试安排的内容
                case "caqm_examschedule":
                    showExamineInfo(applyId);
                    showResolution(applyId);
                    break;
                // 展示公示结果内容
                case "caqm_publicityresult":
                    // The publicity panel follows the service's answer for this application rather
                    // than the chain alone.
                    boolean visible = CerApplyFormService.showPublicityFlex(applyId, true);
                    getView().setVisible(visible, "publicityflex");
                    break;
                default:
                    break;
            }
        });
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // A "formPkId" custom parameter, when given, sets the primary key the form loads.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }


    /**
     * 活动链包含认证审核时显示审核面板
     */
    private void showAuditPanel() {
        // Matches whole chain elements split on "->", so the audit panel appears only when
        // "caqm_cerauditflowbill" is one of the activities exactly.
        DynamicObject dataEntity = getModel().getDataEntity();
        String actvChain = dataEntity.getString("actvchain");
        String[] splitChain = actvChain.split("->");
        List<String> chainList = Arrays.asList(splitChain);
        if (chainList.contains("caqm_cerauditflowbill")) {
            this.getView().setVisible(true, "auditpanel");
        } else {
            this.getView().setVisible(false, "auditpanel");
        }
    }

    /**
     * 展示自评分录
     */
    private void showSelfEntryView() {
        // The same service answer drives both the view container and its surrounding panel.
        Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(getModel().getDataEntity().getLong("id"), false, this, "selfassview");
        getView().setVisible(showSelfFlex, "selfassview");
        getView().setVisible(showSelfFlex, "selfassesspanel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Bills with status "A" or "G" embed the editable self-assessment form; all others show
     * read-only apply info and the saved self-assessment entries. Submitter, terminator and end
     * date labels are filled in every case.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if (!HRStringUtils.equals(billStatus, "A") && !HRStringUtils.equals(billStatus, "G")) {
            initApplyInfo();
            // 展示自评分录
            showSelfEntryView();
        } else { // 嵌入自主评估页面

            String isEmpCer = getModel().getDataEntity().getString("isempcer");
            // Embedding needs a self-initiated bill (any "isempcer" other than "0") with a level
            // selected; otherwise no assessment form is shown here.
            if (!"0".equals(isEmpCer) && getModel().getDataEntity().getLong("cerlevel.id") != 0) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("caqm_empselfassessbyemp");
                OperationStatus status = getView().getFormShowParameter().getStatus();
                if (status != null) {
                    showParameter.setStatus(status);
                }
                EmpSelfApplicationService appService = new EmpSelfApplicationService();
                DynamicObject cerapplyDy = getView().getModel().getDataEntity();
                Long cerApplyId = cerapplyDy.getLong("id");
                // For a saved application, an existing self-assessment record is opened by its
                // key; otherwise the embedded form opens without a key.
                if (null != cerApplyId && 0 != cerApplyId) {
                    DynamicObject empSelf = appService.queryByApplyId("id", cerApplyId);
                    if (!HRObjectUtils.isEmpty(empSelf)) {
                        showParameter.setPkId(empSelf.getPkValue());
                    }
                }
                // 设置嵌入的目标容器
                showParameter.getOpenStyle().setTargetKey("selfassessflex");
                // 设置以容器标签方式打开
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.setPageId("caqm_empself" + showParameter.getPageId());
                getPageCache().put("subempselfpageid", showParameter.getPageId());
                getView().showForm(showParameter);
            }
        }
        // 提交人绑定
        String submitterName = getModel().getDataEntity().getString("submiter.name");
        String submitterNumber = getModel().getDataEntity().getString("submiter.number");
        // Labels show name and number joined by a space, written without firing change events so
        // loading does not count as an edit.
        CommUtils.setValueNoChangedEvent(getView(), "submitter", submitterName + " " + submitterNumber);
        String handlerName = getModel().getDataEntity().getString("terminater.name");
        String handlerNumber = getModel().getDataEntity().getString("terminater.number");
        // 处理人绑定
        CommUtils.setValueNoChangedEvent(getView(), "terminatelabel", handlerName + " " + handlerNumber);
        // 结束时间绑定
        String cerStatus = getModel().getDataEntity().getString("cerstatus");
        // End date is the last modify time for certified bills and the terminate time for
        // terminated ones; other statuses leave it untouched.
        if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_DONE.getNumber())) {
            CommUtils.setValueNoChangedEvent(getView(), "enddate", getModel().getValue("modifytime"));
        } else if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_TERMINATE.getNumber())) {
            CommUtils.setValueNoChangedEvent(getView(), "enddate", getModel().getValue("terminatetime"));
        }
    }

    /**
     * Fills the read-only labels for apply type, plan, standard and level; for the non-plan apply
     * type the plan title and value labels are hidden instead.
     */
    private void initApplyInfo() {
        String applyType = getModel().getDataEntity().getString("applytype");
        Label labelapplytype = this.getControl("labelapplytype");
        labelapplytype.setText(ApplyTypeEnum.getEnumNameByVal(applyType));
        if (HRStringUtils.equals(applyType, ApplyTypeEnum.NOT_PLAN_APPLY.getNumber())) {
            getView().setVisible(false, "labeltitlecerplan", "labelcerplan");
        } else {
            Label labelcerplan = this.getControl("labelcerplan");
            labelcerplan.setText(getModel().getDataEntity().getString("cerplan.name"));
        }
        Label labelcerstand = this.getControl("labelcerstand");
        labelcerstand.setText(getModel().getDataEntity().getString("cerstand.name"));
        Label labelcerlevel = this.getControl("labelcerlevel");
        labelcerlevel.setText(getModel().getDataEntity().getString("cerlevel.name"));
    }

    /**
     * 关闭时不检查数据变更
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing never prompts about unsaved changes, so edits not yet saved are discarded
        // without a warning.
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }
}
