package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.TalentService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AppealFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.cerapplybill.ICerApplyBillApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.bussiness.domain.appeal.service.IAppealDealDomainService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealExamResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * @Description: 员工申诉表单插件
 */
public final class EmpAppealPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Written to only in constructPersonInfo, when no talent file is found for the current user's
     * employee.
     */
    private static final Log logger = LogFactory.getLog(EmpAppealPlugin.class);

    /**
     * Entry and field keys on this form; the ones in use feed setCurrExamInfo and the
     * setPropertyNotDataChanged list in showExaminePanel.
     */
    private static final String HISEXAMINE_ENTRY = "hisexaminfoentry";
    private static final String CURREXAMINE_ENTRY = "currexaminfoentry";
    private static final String APPEALRESULT = "appealresult";
    private static final String CURROPINION = "curropinion";
    private static final String HISEXAMRESULT = "hisexamresult";
    private static final String HISEXAMINFO = "hisexinfo";
    private static final String HISRESOINFO = "hisopinion";
    private static final String RESOOPINION = "resoopinion";
    private static final String RESORESULT = "resoresult";
    private static final String CURREXAMRESULT = "currexamresult";
    private static final String CURREXAMINFO = "currexinfo";
    private static final String CACHE_APPLYEXAMABILITY = "cacheApplyExamine";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener of the cerapply field, so beforeF7Select can
        // filter the list and attach the close callback that reopens the form.
        BasedataEdit person = (BasedataEdit) this.getView().getControl("cerapply");
        person.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // When the caller passes a formPkId custom param, the bill is bound to that primary key
        // before the controls load, so an existing appeal record opens instead of a new one.
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "fromsource" is present only when closedCallBack reopened the form after an application
        // was picked; the chosen id then arrives in "cerapply".
        if (formShowParameter.getCustomParam("fromsource") != null) {
            getModel().setValue("cerapply", formShowParameter.getCustomParam("cerapply"));
        }
        // 员工信息构造
        constructPersonInfo();
        // This runs after constructPersonInfo on purpose: constructPersonInfo sets org from the
        // talent file, and here the chosen application's org overwrites it.
        if (formShowParameter.getCustomParam("fromsource") != null) {
            Object applyIdParam = formShowParameter.getCustomParam("cerapply");
            // 根据认证申请单ID，查询基础字段信息
            if (applyIdParam != null) {
                ICerApplyBillApplicationService CERAPPLY_SERVICE = ICerApplyBillApplicationService.getInstance();
                // Only the org field is loaded; the id is a string because closedCallBack stores
                // it with toString, hence Long.valueOf.
                DynamicObject applyBill = CERAPPLY_SERVICE.queryOne("org",Long.valueOf(applyIdParam.toString()));
                if (applyBill != null) {
                    getModel().setValue("org", applyBill.get("org"));
                }
            }
        }

        // 复审次数与表头信息楼层展示
        showExaminePanel();
        // The setValue calls above would otherwise leave the model dirty, and closing an untouched
        // form would prompt about unsaved changes.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EmpAppealApplicationService APPEAL_SERVICE = new EmpAppealApplicationService();
        DynamicObject cerApply = getModel().getDataEntity().getDynamicObject("cerapply");
        if ( cerApply != null) {
            // Standard and level ids are copied from the chosen application for the header; with
            // no application chosen these fields stay empty.
            getModel().setValue("cerstand", cerApply.getLong("cerstand.id"));
            getModel().setValue("cerlevel", cerApply.getLong("cerlevel.id"));
        }
        // 申诉头信息展示
        showHeadInfo();
        // 展示默认图片
        showDefaultPic();
        // 初审结果与复审结果列表的展示
        DynamicObjectCollection examentry = getModel().getDataEntity(true).getDynamicObjectCollection("examentry");
        // Rows whose examineresult equals AppealExamResultEnum.PASS get a green background
        // (#1ba854); other rows keep their default colour.
        if (HRCollUtil.isNotEmpty(examentry)) {
            // 动态根据字段设置单据体某行字段的背景色
            CerApplyFormService.changeEntryEntityColor(
                    this,examentry,"examentry",AppealExamResultEnum.PASS.getNumber(),"examineresult","#1ba854");
        }
        // Same colouring for the current appeal review entry, keyed on currexamresult.
        DynamicObjectCollection currexaminfoentry = getModel().getDataEntity(true).getDynamicObjectCollection("currexaminfoentry");
        if (HRCollUtil.isNotEmpty(currexaminfoentry)) {
            // 动态根据字段设置单据体某行字段的背景色
            CerApplyFormService.changeEntryEntityColor(
                    this,currexaminfoentry,"currexaminfoentry",AppealExamResultEnum.PASS.getNumber(),"currexamresult","#1ba854");
        }
        // 申诉基础信息
        if(cerApply != null){
            // Appeals already stored for this application; only the first one supplies the reason
            // and the attachments.
            DynamicObject[] dynamicObjects = APPEAL_SERVICE.queryAppealByApplybillId("id,appealreason",cerApply.getLong("id"));
            if(HRArrayUtils.isNotEmpty(dynamicObjects)){
                // afterDoOperation stores "yes" here after a successful save, submit or unsubmit,
                // so the bind that follows keeps the reason on the bill.
                String fromcando = this.getView().getPageCache().get("fromcando");
                String appealStatus = getModel().getDataEntity().getString("appealstatus");
                // 申诉单为未提交状态，且不是本单据操作触发的afterBindData，设置申诉原因
                if (EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus) && !"yes".equals(fromcando)) {
                    getModel().setValue("appealreason", dynamicObjects[0].getString("appealreason"));
                }
                // Cleared once read, so a later bind that does not follow an operation loads the
                // stored reason again.
                this.getView().getPageCache().put("fromcando","");
                // 附件信息
                new AttachmentUtils().panelDataToOtherPanel(this, "caqm_cerappealbill", dynamicObjects[0].getLong("id"), "attachmentpanel", "attachmentpanel");
            }
        }
        // 申诉跟踪
        showBillMsgFlex();
        // 驳回信息
        long appealId = getModel().getDataEntity().getLong("id");
        // An unsaved bill has id 0 and cannot have a rejection, so the lookup is skipped.
        if (appealId != 0L) {
            String dealFields = String.join(",", "dealuser", "dealtime");
            // Only dealuser and dealtime of the latest rejection are loaded; they fill rejecttime
            // and rejecthandler, which beforeClosed keeps out of change tracking.
            DynamicObject latestDeal = IAppealDealDomainService.getInstance().queryLatestRejectByAppealId(dealFields, appealId);
            if (latestDeal != null) {
                getModel().setValue("rejecttime", latestDeal.getDate("dealtime"));
                DynamicObject dealUser = latestDeal.getDynamicObject("dealuser");
                if (dealUser != null) {
                    getModel().setValue("rejecthandler", dealUser.getLong("id"));
                }
            }
        }
    }

    /**
     * 申诉跟踪楼层
     */
    private void showBillMsgFlex() {
        // The tracking floor depends on appealstatus only; an empty status, as on a bill never
        // saved, hides the whole floor.
        IAppealResoApplicationService APPEALRESO_SERVICE = IAppealResoApplicationService.getInstance();
        // 申诉单状态
        String appealStatus = getModel().getDataEntity().getString("appealstatus");
        // 申诉单为空，申诉跟踪楼层不显示
        if (HRStringUtils.isEmpty(appealStatus)) {
            getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        }
        // All detail fields are hidden first, and then only the field group for the current status
        // is shown again, so no fields from another status stay visible.
        getView().setVisible(Boolean.TRUE, "billmsgflex");
        // 默认只显示楼层，不显示详细信息
        getView().setVisible(Boolean.FALSE, new String[]{"appealtime", "handler", "handletime", "processendtime", "refuseopinion"});
        // 申诉中，显示申诉时间
        if (EmpAppealStatusEnum.APPEAL_IN.getNumber().equals(appealStatus)) {
            getView().setVisible(Boolean.TRUE, "appealtime");
        } else if (EmpAppealStatusEnum.APPEAL_DONE.getNumber().equals(appealStatus)) {
            // 已处理，显示处理完成时间
            DynamicObject[] dynamicObjects = APPEALRESO_SERVICE.queryDataByApplyIds("id,dealtime", Lists.newArrayList(getModel().getDataEntity().getLong("cerapply.id")));
            // The end time comes from the first resolution record of the application; if none
            // exists, processendtime stays hidden.
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                getModel().setValue("processendtime", dynamicObjects[0].getDate("dealtime"));
                getView().setVisible(Boolean.TRUE, "processendtime");
            }
        } else if (EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber().equals(appealStatus)) {
            // 已终止，显示拒绝时间、拒绝人和拒绝原因
            getView().setVisible(Boolean.TRUE, new String[]{"handler", "handletime", "refuseopinion"});
        }
    }

    /**
     * 默认展示图片
     */
    private void showDefaultPic() {
        // The picture panel and the standard, level and result fields start hidden, and each is
        // shown again only under the conditions below.
        RecordApplicationService recordApplicationService = new RecordApplicationService();
        getView().setVisible(Boolean.FALSE, new String[]{"pictureplnel", "cerstand", "cerlevel", "applyresult"});
        // 查询员工未通过的认证记录
        DynamicObject[] recordArrays = recordApplicationService.queryRecordByEmpId("cerresult", getModel().getDataEntity().getLong("employee.id"));
        // Keeps only the employee's records whose cerresult equals CER_NOPASS; for example,
        // records with results PASS and NOPASS leave one item.
        List<DynamicObject> records  = Arrays.stream(recordArrays).filter(record -> CerResultEnum.CER_NOPASS.getNumber().equals(record.getString("cerresult"))).collect(Collectors.toList());
        // An employee with no failed certification sees the placeholder picture instead of the
        // title and content panels.
        if (CollectionUtils.isEmpty(records)) {
            getView().setVisible(Boolean.TRUE, new String[]{"pictureplnel"});
            getView().setVisible(Boolean.FALSE, new String[]{"titlepanelflex", "contentpanelflex"});
        }
        // 当选择申请单后，进行页面的显示
        if (getModel().getDataEntity().get("cerapply") != null) {
            // These fields depend only on an application being chosen, whatever the picture branch
            // above did.
            getView().setVisible(Boolean.TRUE, new String[]{"cerstand", "cerlevel", "applyresult"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IEmpAppealApplicationService appealApplicationService = IEmpAppealApplicationService.getInstance();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            OperateOption option = button.getOption();
            // Save is cancelled when no certification application is chosen.
            if (HRStringUtils.equals(operateKey, "save") && getModel().getDataEntity().get("cerapply") == null) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写“认证申请单”。", "EmpAppealPlugin_0", "tdc-caqm-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 终止申诉时，且数据flag为非校验状态，将校验标示置为true
            if (HRStringUtils.equals(operateKey, "unsubmit") && !option.containsVariable("onlyvalidate")) {
                // The first unsubmit pass is marked validate-only; afterDoOperation then asks for
                // confirmation, and confirmCallBack runs the real pass with "false". The
                // containsVariable check stops that second pass's "false" from being reset to
                // "true".
                option.setVariableValue("onlyvalidate", "true");
            }
            // 申诉表主键ID
            long appealId = getModel().getDataEntity().getLong("id");
            if (HRStringUtils.equals(operateKey, "submit")) {
                // 校验是否有可用的工作流，且相同的认证申请单下，只能有一条申诉申请
                if (!WorkflowServiceHelper.existProcDefByEntityNumber("caqm_cerappealbill") || HRCollUtil.isEmpty(WorkflowServiceHelper.getEnabledProcesses(getModel().getDataEntity(), "submit"))) {
                    // Submit is cancelled when no process is defined for caqm_cerappealbill or
                    // when no enabled process matches this bill's submit.
                    getView().showErrorNotification(ResManager.loadKDString("未能匹配到已有的认证工作流，请联系您的HR。", "EmpApplyPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                long applyId = getModel().getDataEntity().getLong("cerapply.id");
                // Loads the appeal already tied to the same application, if there is one.
                DynamicObject appeal = appealApplicationService.queryByApplyId("appealstatus", applyId);
                // Submit goes on only when no appeal exists or the found one is this same bill
                // still unsubmitted. Example: a stored appeal with id 100 and a new bill with id 0
                // differ, so submit is cancelled; the same id with status APPEAL_IN is cancelled
                // too.
                if (appeal != null && (appeal.getLong("id") != appealId || !HRStringUtils.equals(appeal.getString("appealstatus"), EmpAppealStatusEnum.SUBMIT_NO.getNumber()))) {
                    getView().showTipNotification(ResManager.loadKDString("您已提起过该申请单的申诉流程，请勿重复发起。", "EmpAppealPlugin_1", "tdc-caqm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Reacts only to the confirm dialog opened for unsubmit, and only when the user agreed.
        if ("unsubmit".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // A fresh option with onlyvalidate "false" makes the operation do the real withdrawal,
            // and afterDoOperation does not prompt again.
            OperateOption option = OperateOption.create();
            option.setVariableValue("onlyvalidate", "false");
            IFormView formView = getView();
            // The callback id doubles as the operation key, so this re-invokes unsubmit.
            OperationResult operationResult = formView.invokeOperation(callBackId, option);
            // On success the form reloads from storage so status-driven panels update; on failure
            // the operation's messages are shown instead.
            if (operationResult.isSuccess()) {
                // 执行成功刷新表单视图
                formView.invokeOperation("refresh");
            } else {
                // 否则提示操作失败
                getView().showOperationResult(operationResult);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed operations, or those with no result, skip all handling below.
        if (operationResult != null && operationResult.isSuccess()) {
            if (HRStringUtils.equals(operateKey, "unsubmit")) {
                FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
                OperateOption option = formOperate.getOption();
                // A missing variable counts as "false", so only the validate-only pass opens the
                // confirm dialog; its success message is hidden and the dirty flag cleared so the
                // dialog is the only feedback.
                if (HRStringUtils.equals(option.getVariableValue("onlyvalidate", "false"), "true")) {
                    this.getView().showConfirm(ResManager.loadKDString("将终止并撤回认证申诉，确认继续？", "EmpAppealPlugin_3", "tdc-caqm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("unsubmit", this));
                    operationResult.setShowMessage(false);
                    getModel().setDataChanged(false);
                }
            }
            // 保存，提交，撤回
            if (CommUtils.anyMatchStr(operateKey, new String[]{"save", "submit", "unsubmit"})) {
                // The validate-only unsubmit pass also reaches this refresh, since its result is a
                // success too.
                this.getView().invokeOperation("refresh");
                // Marks the coming bind as following this form's own operation, so afterBindData
                // does not replace the appeal reason with the stored one.
                this.getView().getPageCache().put("fromcando","yes");
                getModel().setDataChanged(false);
            }
            // 更换认证按钮
            if ("changeapply".equals(operateKey)) {
                // The change button simulates a click on the application F7, which goes through
                // beforeF7Select's filter and close callback.
                BasedataEdit applyBaseEdit = (BasedataEdit) this.getControl("cerapply");
                applyBaseEdit.click();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (beforeF7SelectEvent.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
            if (HRStringUtils.equals(source.getKey(), "cerapply")) {
                // 过滤员工可申诉的认证申请单
                Long cerApplyId = getModel().getDataEntity().getLong("cerapply.id");
                // A missing application or employee reads as 0 here; both ids are passed to
                // AppealFormService to limit the list to applications this employee may appeal.
                Long employeeId = getModel().getDataEntity().getLong("employee.id");
                beforeF7SelectEvent.getCustomQFilters().addAll(AppealFormService.filterEmpCerApply(
                        Lists.newArrayList(cerApplyId), employeeId));

                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Action id "cerapply" sends the user's choice to closedCallBack.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "cerapply"));
            }
        }
    }

    /**
     * 选择认证申请单后，在当前页面重新打开申诉单
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cerapply".equals(actionId)) {
            // Empty when the list was closed without a selection, in which case the form stays as
            // it is.
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            // 如果主键ID为空，不执行逻辑
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // The current custom params map is reused, so a formPkId already in it carries over
            // and loadCustomControlMetas binds the reopened form to the same record; only the
            // first selected id is used.
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("fromsource", "caqm_empcerapplyappeal");
            customParams.put("cerapply", primaryIds.get(0).toString());

            // The appeal bill reopens in edit state inside the current form, and beforeBindData
            // then sees fromsource and applies the chosen application.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("caqm_cerappealbill");
            showParameter.setCustomParams(customParams);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(showParameter);
        }
    }

    /**
     * 表头信息的展示
     */
    private void showHeadInfo(){
        // Fills the standard header fields, then the application and person cards, and finally
        // sets the change button's visibility.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // 表头标准信息
        AppealFormService.setHeadStandMsg(this,getModel());
        // 申请单信息、员工信息
        FORM_SERVICE.showHeadbillCard(getView(), "caqm_appealhead", "caqm_cerappealbill", "billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", "personinfocardedit");
        // 展示更换申请按钮
        showChangeapplyBtn();
    }

    /**
     * 申请更换按钮的控制
     */
    public void showChangeapplyBtn(){
        // The change button is hidden once the appeal is in progress, done or terminated; an empty
        // or unsubmitted status falls through to the checks below.
        String appealStatus = getModel().getDataEntity().getString("appealstatus");
        if (HRStringUtils.isNotEmpty(appealStatus) && CommUtils.anyMatchStr(appealStatus,
                new String[]{EmpAppealStatusEnum.APPEAL_IN.getNumber(), EmpAppealStatusEnum.APPEAL_DONE.getNumber(), EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()})) {
            getView().setVisible(Boolean.FALSE, new String[]{"changeapply"});
            return;
        }
        // 从认证失败结果页面打开时隐藏按钮，其他情况显示按钮
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        // Opened from the certification failure result page, the application is fixed, so the
        // button is hidden.
        if("caqm_cerfailresult".equals(parentFormId)){
            getView().setVisible(Boolean.FALSE, new String[]{"changeapply"});
            return;
        }
        getView().setVisible(Boolean.TRUE, new String[]{"changeapply"});
    }

    /**
     * 展示评审信息
     */
    private void showExaminePanel(){
        // Builds every review area in order: the first review entry, the application resolution,
        // the appeal review entry and the appeal resolution.
        AppealExamApplicationService APPEALEXAMINE_SERVICE = new AppealExamApplicationService();
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        // 评审信息楼层隐藏
        getView().setVisible(Boolean.FALSE, new String[]{"appelexampanel"});
        // 单据体的初审结果隐藏
        getView().setVisible(Boolean.FALSE, new String[]{"examentry"});
        // 如果申请单为空，直接隐藏
        if (getModel().getDataEntity().get("cerapply") == null){
            // With no application chosen, the review floor and the first review entry both stay
            // hidden.
            return;
        }
        // 查询初审是否设置评委信息
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        // The first review entry is filled only when the application's arrangement uses
        // independent judges.
        Boolean judegesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // 设置了独立评委，查询所有的申请单评审信息
        if (judegesEval) {
            // The examine status and handler fields are loaded as well, but only the result and
            // opinion reach the entry.
            DynamicObject[] applyExamArrs = EXAMINE_SERVICE.queryByApplyIds("id, examinestatus, handler.name, handler.number, examineresult, examineopinion", applyId);
            if (ArrayUtils.isNotEmpty(applyExamArrs)) {
                getView().setVisible(Boolean.TRUE, new String[]{"examentry"});
                setApplyExamInfo(applyExamArrs);
            }
        }
        // 设置申请单评审结果信息
        setApplyResoInfo();
        // 查询申诉后的评审信息
        long appealId = getModel().getDataEntity().getLong("id");
        // Starts empty, so the current review entry stays hidden when the appeal arrangement has
        // no independent judges or the bill is unsaved (id 0).
        DynamicObject[] appealExamArrs = new DynamicObject[] {};
        Boolean appealJudegesEval = APPEALARR_SERVICE.queryJudgesevalByApplyId(applyId);
        if (appealJudegesEval && appealId != 0L) {
            appealExamArrs = APPEALEXAMINE_SERVICE.queryByAppealId("id, appealexamstatus, handler.name, handler.number, appealexamresult, appealexamopinion", appealId);
        }
        // 有评审结果时显示
        getView().setVisible(ArrayUtils.isNotEmpty(appealExamArrs), new String[]{"currexaminfoentry"});
        if (ArrayUtils.isNotEmpty(appealExamArrs)) {
            setCurrExamInfo(appealExamArrs);
        }
        // 设置申诉评审信息
        setAppealResoInfo();
        // 构造所有的字段，设置当前视图不弹出界面修改提示
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{HISEXAMINE_ENTRY, CURREXAMINE_ENTRY, APPEALRESULT, CURROPINION, HISRESOINFO, RESOOPINION, RESORESULT});
    }

    /**
     * 设置当前申诉复审情况
     * @param dynamicObjects
     */
    private void setCurrExamInfo(DynamicObject[] dynamicObjects){
        List<Map<String,Object>> list = new ArrayList<>(16);
        // Records with an empty appealexamresult are skipped; for example, three records with one
        // empty result give two rows.
        Arrays.stream(dynamicObjects).filter(exam -> !HRStringUtils.isEmpty(exam.getString("appealexamresult"))).forEach(examBill -> {
            Map<String, Object> map = new HashMap<>();
            map.put(CURREXAMRESULT, examBill.get("appealexamresult"));
            map.put(CURREXAMINFO, examBill.get("appealexamopinion"));
            list.add(map);
        });
        // The built rows replace the currexaminfoentry data in result and opinion columns.
        CommonUtils.setDataForEntry(getView(), CURREXAMINE_ENTRY, new String[]{CURREXAMRESULT, CURREXAMINFO}, list);
    }

    /**
     * 查询申诉评审结果信息
     */
    private void setAppealResoInfo(){
        IAppealResoApplicationService APPEALRESO_SERVICE = IAppealResoApplicationService.getInstance();
        // Looked up by this appeal's id, which is 0 for an unsaved bill.
        DynamicObject dynamicObject = APPEALRESO_SERVICE.queryResoByAppealId("id,appealresostatus,appealresoresult,opinion,dealuser", getModel().getDataEntity().getLong("id"));
        // 如果申诉评审结果不为空，并且处理状态不为|申诉处理未确定|，显示申诉结果确定楼层
        if (dynamicObject != null && !HRStringUtils.isEmpty(dynamicObject.getString("appealresoresult")) && !AppealResoStatusEnum.RESOLUTION_NO.getNumber().equals(dynamicObject.getString("appealresostatus"))) {
            // The appeal result floor is shown only when a result exists and the resolution status
            // is not RESOLUTION_NO.
            getView().setVisible(Boolean.TRUE, new String[]{"appelexampanel"});
            String resoeResult = dynamicObject.getString("appealresoresult");
            // A PASS result shows the pass panel and writes the opinion to curropinion1; any other
            // result shows the no-pass panel and writes it to curropinion.
            if (AppealResoResultEnum.PASS.getNumber().equals(resoeResult)) {
                getView().setVisible(Boolean.TRUE, new String[]{"appealresultpass"});
                getView().setVisible(Boolean.FALSE, new String[]{"appealresultnopass"});
                getModel().getDataEntity().set("curropinion1", dynamicObject.get("opinion"));
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"appealresultpass"});
                getView().setVisible(Boolean.TRUE, new String[]{"appealresultnopass"});
                getModel().getDataEntity().set("curropinion", dynamicObject.get("opinion"));
            }
            // The result code is written for both branches so the appealresult field always
            // matches the visible panel.
            getModel().getDataEntity().set("appealresult", dynamicObject.get("appealresoresult"));
        } else{
            // Without a settled result, the whole appeal review floor stays hidden.
            getView().setVisible(Boolean.FALSE, new String[]{"appelexampanel"});
        }
    }

    /**
     * 设置申请单评审信息
     * @param dynamicObjects
     */
    private void setApplyExamInfo(DynamicObject[] dynamicObjects){
        List<Map<String,Object>> list = new ArrayList<>(16);
        // Only reviews with a non-empty examineresult become rows, each holding the result and
        // opinion.
        Stream.of(dynamicObjects).filter(exam -> HRStringUtils.isNotEmpty(exam.getString("examineresult"))).forEach(examBill -> {
            Map<String, Object> map = new HashMap<>();
            map.put("examineresult", examBill.get("examineresult"));
            map.put("examineopinion", examBill.get("examineopinion"));
            list.add(map);
        });
        // The rows replace the examentry data.
        CommonUtils.setDataForEntry(getView(), "examentry", new String[]{"examineresult", "examineopinion"}, list);
        setApplyResoInfo();
    }

    /**
     * 申请单评审信息
     */
    private void setApplyResoInfo(){
        // The resolution is looked up by the chosen application's id; only its opinion is copied
        // into resoopinion.
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        DynamicObject dynamicObject = RESOLUTE_SERVICE.queryByApplyIds("id,resoresult,opinion",
                getModel().getDataEntity().getLong("cerapply.id"));
        if (dynamicObject != null) {
            getModel().setValue(RESOOPINION, dynamicObject.get("opinion"));
        } else{
            // With no resolution record, the certification review panel is hidden.
            getView().setVisible(Boolean.FALSE, "cerexaminepanel");
        }
    }

    /**
     * 设置员工信息
     */
    private void constructPersonInfo(){
        TalentService TALENT_SERVICE = new TalentService();
        IDataModel model = getModel();
        // A bill that already has an employee takes it from its application again (0 when the
        // application has none) and skips the current-user lookup.
        if (!StringUtils.isEmpty(getModel().getDataEntity().getString("employee"))) {
            DynamicObject applyBill = getModel().getDataEntity().getDynamicObject("cerapply");
            model.setValue("employee", HRObjectUtils.isEmpty(applyBill.get("employee")) ? 0L : applyBill.get("employee"));
            getModel().setDataChanged(false);
            return;
        }
        // 获取员工ID
        Map<String, Object> empIdByUserIdMap = new ExternalService().getyEmployeeIdByUserIdList(Collections.singletonList(RequestContext.get().getCurrUserId()));
        // A current user with no linked employee leaves the employee fields empty.
        if (HRMapUtils.isEmpty(empIdByUserIdMap)) {
            return;
        }
        // The employee id is read from the map under key "employee" and used to find talent files.
        DynamicObject[] talentFiles = TALENT_SERVICE.getTalentByEmpId((Long) empIdByUserIdMap.get("employee"));
        //人才档案中查不到员工，记录日志
        if (HRArrayUtils.isEmpty(talentFiles)) {
            logger.info("===========EmpAppealPlugin=== no talent===");
            return;
        }
        // Only the first talent file is used.
        DynamicObject talentFile = talentFiles[0];
        DynamicObject employee = talentFile.getDynamicObject("employee");
        model.setValue("employee", employee);

        long employeeId = employee.getLong("id");

        // Card fields are keyed by employee id; a missing map or a missing entry stops here, and
        // employee stays set from the talent file.
        Map<Long, Map<String, Object>> employeeMap = IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));
        if (HRMapUtils.isEmpty(employeeMap)) {
            return;
        }
        Map<String, Object> personInfo = employeeMap.get(employeeId);
        if (HRMapUtils.isEmpty(personInfo)) {
            return;
        }

        if (HRMapUtils.isNotEmpty(personInfo)) {
            // Position, job, admin org, company and years of service are copied from the card as
            // history values.
            model.setValue("positionhis", personInfo.get("position_id"));
            model.setValue("jobhis", personInfo.get("job_id"));
            model.setValue("adminorghis", personInfo.get("adminorg_id"));
            model.setValue("companyhis", personInfo.get("company_id"));
            model.setValue("companyage", personInfo.get("comserviceyear"));
        }
        // Org is taken from the talent file; when the form was reopened with an application,
        // beforeBindData later replaces it with the application's org.
        model.setValue("employee", HRObjectUtils.isEmpty(talentFile.get("employee")) ? 0L : talentFile.get("employee"));
        model.setValue("org", talentFile.get("org"));
        // Clears the dirty flag so these automatic values do not prompt on close.
        getModel().setDataChanged(false);
    }

    /**
     * 页面关闭事件
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // These display-only fields are filled during binding, so they are kept out of change
        // detection before closing.
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), new String[]{"applyresult", "cerstand", "cerlevel", "cerstandview", "processendtime", "rejecttime", "rejecthandler"});
    }

}
