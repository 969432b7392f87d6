/*
 * Runs the certification application bill form. During beforeBindData it decides which panels,
 * fields and toolbar buttons to show. It bases this on the bill's cerstatus, its workflow activity
 * chain actvchain, its appeal and result-change data, and the parent view. Choosing a talent
 * record through the record F7, which is filtered to the bill's org and datastatus "1", clears the
 * dependent fields, attachments and material entry, then fills employee, position, organization
 * and supervisor data. beforeDoOperation checks save and submit and stamps status and plan flags.
 * afterDoOperation refreshes the view, sends the submit message, opens detail forms and chains the
 * termination operations, and closedCallBack turns a confirmed "termination" close into
 * terminate_don and terminate_flow.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealDealApplicationService;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * 申办表单插件
 */
public final class CerApplyPlugin extends HRDataBaseEdit implements HyperLinkClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Used by hyperLinkClick to log template URLs and by showHeadInfo to log a draft bill that has
     * no employee.
     */
    private static final Log logger = LogFactory.getLog(CerApplyPlugin.class);

    private static final String[] ATTACH_FIELD = {"cermaterial", "templatename", "templateurl", "materialid", "ismustupload", "attachname", "attachurl", "materialdesc"};

    @Override
    public void registerListener(EventObject e) {
        // The record and cerstand controls are cast and used without a null check, so the form
        // must contain both. The entry grid and the detailsresultlabel label are optional.
        super.registerListener(e);

        // 绑定HyperLinkClick事件监听器
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            // Hyperlinks in entryentity are handled by hyperLinkClick, which downloads the clicked
            // row's template file.
            entryGrid.addHyperClickListener(this);
        }
        this.addClickListeners("terminate", "viewcerstand");
        
        Label topAppeal = (Label)getView().getControl("detailsresultlabel");
        if (topAppeal != null){
            // Clicks on this label reach click(), which opens the latest appeal handling bill.
            topAppeal.addClickListener(this);
        }
        BasedataEdit talent = (BasedataEdit) this.getView().getControl("record");
        // record gets both F7 hooks: beforeF7Select narrows the list it offers, and afterF7Select
        // reacts to the chosen value.
        talent.addBeforeF7SelectListener(this);
        talent.addAfterF7SelectListener(this);
        
        BasedataEdit cerstand = (BasedataEdit) this.getView().getControl("cerstand");
        cerstand.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Both services are fetched on every click, but only the detailsresultlabel branch uses
        // them.
        super.click(evt);
        IEmpAppealApplicationService empAppealApplicationService = IEmpAppealApplicationService.getInstance();
        IAppealDealApplicationService appealDealApplicationService = IAppealDealApplicationService.getInstance();
        Control control = (Control) evt.getSource();
        // Opens the standard detail form as a read-only modal. No bill id or custom parameter is
        // passed to it.
        if ("viewcerstand".equals(control.getKey())) {//打开证书标准详情
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("caqm_cerstddetail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
        // Follows the chain cerappealid → appeal bill → latest appeal handling bill. If either
        // lookup comes back empty, the method returns without opening anything.
        if ("detailsresultlabel".equals(control.getKey())){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // getLong yields 0 when cerappealid is unset, and the appeal lookup then finds
            // nothing.
            long cerAppealId = dataEntity.getLong("cerappealid");
            DynamicObject appealInfo = empAppealApplicationService.queryAppealById("id", cerAppealId);
            if(HRObjectUtils.isEmpty(appealInfo)){
                return;
            }
            DynamicObject appealDeal = appealDealApplicationService.queryLatestByAppealId("id",appealInfo.getLong("id"));
            if(HRObjectUtils.isEmpty(appealDeal)) {
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("caqm_appealdeal");
            billShowParameter.setPkId(appealDeal.getLong("id"));
            billShowParameter.setCaption(ResManager.loadKDString("申诉受理","CerApplyPlugin_6","tdc-caqm-formplugin"));
            // The handling bill opens in a new main tab, not as a modal, so it stays open after
            // this form closes.
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // A new bill starts with the applicant content flex hidden. propertyChanged shows it again
        // once a record is chosen.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        // showHeadInfo runs first because it fixes the head, person card and read-only state that
        // the later steps assume.
        showHeadInfo();
        // These five panels are hidden as a baseline before dynamicShowPanel shows only those
        // whose activity appears in actvchain. Reversing the two calls would hide panels the chain
        // had just revealed.
        this.getView().setVisible(Boolean.FALSE, "selfassesspanel", "qualexam", "examineinfopanel", "resopanel", "publicityflex");
        dynamicShowPanel();
        // Button, audit, appeal, status and material visibility are each decided independently
        // from the same data entity. Their order matters only where two of them touch the same
        // key.
        showButton();
        showAuditPanel();
        resChgInfoVisibleCtrl();
        showTopAppealPanel();
        showBillMsgFlex();
        showCermaterialpanel();
        /**
         * 如果该答辩记录已生效并适用于当前台账下的其他申报，则需要隐藏“查看结果详情（除了当前申报）”按钮
         */
        boolean visible =  RESO_SERVICE.getResoDetailLabelVisible(this.getModel().getDataEntity().getLong("id"));
        this.getView().setVisible(visible, "showresodetail");
    }

    /**
     * 控制诉申复议和变更成绩信息展示
     */
    private void resChgInfoVisibleCtrl() {
        // Shows the appeal fields only when isappreal is "1" and the appeal bill behind
        // cerappealid still exists. Shows the result-change fields only when chgresultuser is
        // filled. The enclosing flex is hidden only when both groups are hidden.
        IEmpAppealApplicationService empAppealApplicationService = IEmpAppealApplicationService.getInstance();
        DynamicObject cerApplyBill = this.getModel().getDataEntity();

        String isAppeal = cerApplyBill.getString("isappreal");
        Long cerAppealId = cerApplyBill.getLong("cerappealid");

        // Any value other than "1" counts as no appeal, including null and the '0' that setPlan
        // writes on every save or submit.
        boolean notExistAppeal = !"1".equals(isAppeal);

        if (notExistAppeal) {
            this.getView().setVisible(Boolean.FALSE, "appealbillno", "appealtime", "appealstatus", "appealresult");
        } else {
            // The appeal's billno, appealtime, appealstatus and appealresult are copied into this
            // form's own display fields, so they show without further lookups.
            DynamicObject appealBill = empAppealApplicationService.queryAppealById("billno,handletime,appealstatus,appealresult,appealtime", cerAppealId);
            if (appealBill != null) {
                this.getModel().setValue("appealbillno", appealBill.getString("billno"));
                this.getModel().setValue("appealtime", appealBill.getDate("appealtime"));
                this.getModel().setValue("appealstatus", appealBill.getString("appealstatus"));
                this.getModel().setValue("appealresult", appealBill.getString("appealresult"));
            } else {
                // A dangling cerappealid is treated as no appeal, so the reschginfoflex test below
                // can still hide the whole flex.
                notExistAppeal = true;
                this.getView().setVisible(Boolean.FALSE, "appealbillno", "appealtime", "appealstatus", "appealresult");
            }
        }

        DynamicObject chgResultUser = cerApplyBill.getDynamicObject("chgresultuser");
        boolean notChangeResult = HRObjectUtils.isEmpty(chgResultUser);

        if (notChangeResult) {
            this.getView().setVisible(Boolean.FALSE, "chgresultuser", "chgresulttime", "cerresult", "chgresultreason");
        }

        // For example, with no appeal but a filled chgresultuser, only the four appeal fields are
        // hidden and the flex stays visible.
        if (notExistAppeal && notChangeResult) {
            this.getView().setVisible(Boolean.FALSE, "reschginfoflex");
        }
    }

    /**
     * 控制申请材料，和申请材料附件信息 ， 在该单据返回时 控制展示申报材料附件信息，如无需手动展开 [审批中] [做成功] [做成功和已终止]不需要展开， 对于被驳回和已提交的需要做下展开操作
     */
    private void showCermaterialpanel() {
        // Bills that are in approval, done or terminated get the material containers collapsed.
        // Every other status, including empty and SUBMIT_NO, takes the call with the extra false
        // argument.
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        if (CommUtils.anyMatchStr(cerStatus,
                CerStatusEnum.CER_IN.getNumber(),
                CerStatusEnum.CER_DONE.getNumber(),
                CerStatusEnum.CER_TERMINATE.getNumber())) {
            AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel");
        } else {
            AttachmentUtils.containerCollapse(this, "attachmentpanel", "cermaterialpanel", false);
        }
    }

    /**
     * 展示单据的状态信息 记录单据的审核过程和时间
     */
    private void showBillMsgFlex() {
        new ResoApplicationService();
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        // An empty cerstatus means the bill has never been saved, so the whole status panel is
        // hidden and none of the fields below are touched.
        if (HRStringUtils.isEmpty(cerStatus)) {
            this.getView().setVisible(Boolean.FALSE, "billmsgflex");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "billmsgflex");
        // All six state fields are hidden first, then only the pair or trio that belongs to the
        // current status is shown again. Statuses outside the three branches keep them all hidden.
        this.getView().setVisible(false, "submiter", "submittime", "procendtime", "terminater", "terminatetime", "terreason");
        DynamicObject org=this.getModel().getDataEntity().getDynamicObject("org");
        if(!HRObjectUtils.isEmpty(org))
        {
            // orgview is a display copy of the org name and is only written when org is set.
            // beforeClosed lists it among the fields passed to setPropertyNotDataChanged.
            this.getModel().setValue("orgview", org.getString("name"));
        }

        if (CerStatusEnum.CER_IN.getNumber().equals(cerStatus)){//审批中
            this.getView().setVisible(true, "submiter", "submittime");

        }else if (CerStatusEnum.CER_DONE.getNumber().equals(cerStatus)){//已完成
            Date date = this.getModel().getDataEntity().getDate("modifytime");
            // For a completed bill the end time shown is the bill's modifytime. Any later change
            // to the bill would move this displayed value.
            this.getModel().setValue("procendtime", date);
            this.getView().setVisible(true, "submiter", "procendtime");

        }else if (CerStatusEnum.CER_TERMINATE.getNumber().equals(cerStatus)){//已终止
            // The terminator, time and reason are only shown here. They are filled by the
            // terminate operations, not by this plugin.
            this.getView().setVisible(true, "terminater", "terminatetime", "terreason");

        }
    }

    /**
     * 申报主数据表单属性更新监听
     *
     * @param e 属性更新参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of record is handled. Changing the applicant resets everything that
        // depended on the previous applicant, so no attachments, entry rows or cached plan data
        // carry over.
        super.propertyChanged(e);

        CaqmFormService FORM_SERVICE = new CaqmFormService();
        String changeName = e.getProperty().getName();
        if (HRStringUtils.equals(changeName, "record")) {
            /* 申报人 */
            Object talentFile = this.getModel().getValue("record");

            // A null record hides the applicant content again, which matches the state
            // createNewData sets up.
            boolean contentVisible = talentFile != null;
            this.getView().setVisible(contentVisible, "flexpanelap2");

            // Fills employee, position, organization and supervisor from the new record before the
            // apply fields are cleared below.
            constructPersonInfo();

            /* 申报类型，证书标准，证书类别 */
            this.setControlIsNull("applytype", "cerstand", "cerlevel", "cerplan");
            // cerstand and cerlevel stay locked after a record change. This plugin never unlocks
            // them.
            this.setControlEnable(false, "cerstand", "cerlevel");

            this.getView().setVisible(false, "limitexdate", "directapply", "limitlowtenure");

            // 设置考核计划不锁单标记
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "cerplan");

            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            // An empty bindData clears what the panel displays. The next call removes the stored
            // attachments of this bill through the attachment service, keyed by entity number and
            // primary key.
            attachmentPanel.bindData(new ArrayList<>());
            // bindData方法不能删除关联的附件，需要调用附件接口进行删除
            AttachmentServiceHelper.remove("caqm_cerapplybill", this.getModel().getDataEntity().getPkValue());
            List<Map<String, Object>> attachList = attachmentPanel.getAttachmentData();
            // Anything the panel still lists after the service removal is removed entry by entry.
            // An empty or null list skips this.
            if (!CollectionUtils.isEmpty(attachList)) {
                attachList.forEach(attachmentPanel::remove);
            }

            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            // Deleting all rows of the material entry needs the concrete AbstractFormDataModel.
            // updateCache then stores the emptied model.
            model.deleteEntryData("entryentity");
            this.getModel().updateCache();

            // These page cache keys hold plan, apply type and source state for the previous
            // applicant. Removing them makes later reads start fresh.
            this.getPageCache().batchRemove(Lists.newArrayList("changePlan", "changePlanOld", "applyType", "applyTypeOld", "cacheSourceId"));
        }
    }

    /**
     * Applies one enable flag to every given key; an empty key list does nothing.
     */
    private void setControlEnable(Boolean bo, String... controlKeys) {
        for (String key : controlKeys) {
            this.getView().setEnable(bo, key);
        }
    }

    private void setControlIsNull(String... controlKeys) {
        // Values are cleared between beginInit and endInit, and updateView afterwards pushes the
        // cleared values to the client in one refresh.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        for (String key : controlKeys) {
            this.getModel().setValue(key, null);
        }
        model.endInit();
        this.getView().updateView();
    }
    private boolean validateEmpTips(){
        // isempcer "2" marks a bill that the current user did not start. The tip is shown here,
        // and both save and submit cancel the operation when this returns true.
        if("2".equals(getModel().getDataEntity().getString("isempcer"))){
            getView().showTipNotification(ResManager.loadKDString("当前认证申请单非本人发起，请重新打开页面。","CerApplyPlugin_5","tdc-caqm-formplugin"));
            return true;
        }
        return false;
    }
    /**
     * 操作校验
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;

            String operateKey = button.getOperateKey();
            // viewchart only opens the workflow chart for this page and bill id. The operation
            // itself is not cancelled.
            if (HRStringUtils.equals(operateKey, "viewchart")) {
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getModel().getDataEntity().getLong("id"));
            }

            /*保存时设置申报单状态和设置员工信息*/
            if (HRStringUtils.equals(operateKey, "save")) {
                // Save checks, in order: the isempcer rule, then writes cerstatus SUBMIT_NO, then
                // requires an employee, then sets the plan flags.
                if(validateEmpTips()){
                    args.setCancel(true);
                    return;
                }
                this.getModel().getDataEntity().set("cerstatus", CerStatusEnum.SUBMIT_NO.getNumber());
                // An empty employee.id means no applicant was resolved from the record. The tip
                // names the employee field and the save is cancelled.
                if (HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("employee.id"))) {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“员工”。", "CerApplyPlugin_1", "tdc-caqm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if(permVerification(args)){
                    return;
                }
                // setPlan derives isplan from cerplan right before the data is saved.
                setPlan();
            }

            /* 提交时验证是否配置工作流 */
            if (HRStringUtils.equals(operateKey, "submit")) {
                // Submit repeats the isempcer check, so a bill opened by another user can be
                // neither saved nor submitted.
                if(validateEmpTips()){
                    args.setCancel(true);
                    return;
                }
                if(permVerification(args)){
                    return;
                }
                setPlan();
                // Submit is cancelled unless a process definition exists for caqm_cerapplybill and
                // at least one enabled process matches this entity for the submit operation.
                // Because of the short-circuit, the enabled-process query runs only when a
                // definition exists.
                if (!WorkflowServiceHelper.existProcDefByEntityNumber("caqm_cerapplybill")
                        || CollectionUtils.isEmpty(WorkflowServiceHelper.getEnabledProcesses(this.getModel().getDataEntity(), "submit"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到已有的认证工作流，请先完成相关流程配置。", "CerApplyPlugin_4", "tdc-caqm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                setPlan();
            }
        }
    }

    private boolean permVerification(BeforeDoOperationEventArgs args){
        this.getModel().getDataEntity().getLong("employee.id");
        return false;
    }

    /**
     * 设置考核计划判断字段
     */
    private void setPlan() {
        // isplan is '1' when a cerplan is set and '0' otherwise. isappreal is reset to '0' on
        // every save or submit, and resChgInfoVisibleCtrl treats that as no appeal.
        if (!HRObjectUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObject("cerplan"))) {
            this.getModel().getDataEntity().set("isplan", '1');
        } else {
            this.getModel().getDataEntity().set("isplan", '0');
        }
        this.getModel().getDataEntity().set("isappreal", '0');
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs 操作后参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Every successful branch below acts on its own operation key, and a failed operation only
        // does the user lookup.
        super.afterDoOperation(afterDoOperationEventArgs);
        ResoApplicationService RESO_SERVICE = new ResoApplicationService();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        MessageService MESSAGE_SERVICE = new MessageService();
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        DynamicObject applyInfo = this.getModel().getDataEntity();
        long applyId = applyInfo.getLong("id");

        long employeeId = applyInfo.getLong("employee.id");
        // The employee-to-user lookup runs for every operation, not only submit. When no mapping
        // exists, the message recipient passed below is null.
        Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(employeeId));

        if (afterDoOperationEventArgs.getOperateKey().equals("save")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // A successful save reloads the form, so beforeBindData runs again against the stored
            // bill and hides the save, submit and edit buttons once the status has moved past
            // SUBMIT_NO.
            this.getView().invokeOperation("refresh");
        }

        if (afterDoOperationEventArgs.getOperateKey().equals("submit")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
            /**
             * 员工：提交认证申请
             *    收件人：申请人
             */
            MESSAGE_SERVICE.sendTemplateMessage(applyId, userIdByEmpIdMap.get(employeeId), "caqm_empapplybill", "caqm_apply");
        }

        if (afterDoOperationEventArgs.getOperateKey().equals("watchexamdetail")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // Opens the exam detail for whichever examentry row is current when the operation
            // finishes.
            showExamineForm("examentry", "examineid");
        }

        if ("terminate_don".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // After terminate_don succeeds, terminate_flow is run directly through
            // OperationServiceHelper on this bill's primary key. ishasright and
            // skipCheckDataPermission are set to "true" in the option, and the form is then
            // refreshed.
            OperateOption terminateOption = OperateOption.create();
            terminateOption.setVariableValue("ishasright", "true");
            terminateOption.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerapplybill", new Object[]{this.getModel().getDataEntity().getPkValue()}, terminateOption);
            this.getView().invokeOperation("refresh");
        }

        if ("terminate_bill".equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Opens the terminate dialog with the bill id, the employee name and this plugin's
            // class name. closedCallBack reacts to a "termination" close action.
            FORM_SERVICE.showTerminateDialog(this.getView(), this.getModel().getDataEntity().getLong("id"),
                    this.getModel().getDataEntity().getString("employee.name"), this.getClass().getName());
        }

        if("showresodetail".equals(afterDoOperationEventArgs.getOperateKey()) &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()){
            // Finds the reso bill linked to this application. If there is none, the method ends
            // without showing anything.
            DynamicObject resoBill = RESO_SERVICE.queryByApplyIds("id", applyId);
            if (resoBill == null) {
                return;
            }
            long resoBillId = resoBill.getLong("id");
            examResoService.showCerResoDetail(this.getView(), resoBillId);
        }

    }

    /**
     * 展示考试安排登记页面
     *
     * @param entryName
     * @param idParm
     */
    private void showExamineForm(String entryName, String idParm) {
        // A current row must exist in the entry, because its index is used directly to pick the
        // row that holds the examine bill id.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        // The exdetail_tag parameter set to exdetail_tag_apply and the examine bill id are what
        // the caqm_arrangedetail form receives. It opens read-only as a modal.
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only entryentity registers this listener. The clicked row index selects the row, and its
        // templateurl is used whichever hyperlink column was clicked.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String attachurl = entryEntity.get(hyperLinkClickEvent.getRowIndex()).getString("templateurl");
        logger.info("CerApplyPlugin hyperLinkClick attachurl ===== " + attachurl);
        // An empty templateurl skips the download, so rows without a template do nothing on click.
        if (!HRObjectUtils.isEmpty(attachurl)) {
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            logger.info("CerApplyPlugin hyperLinkClick urlText ===== " + urlText);
            // The full attachment URL gets fId=caqm_cerapplybill and appId=caqm appended before
            // the client downloads it.
            this.getView().download(urlText + "&fId=" + "caqm_cerapplybill" + "&appId=caqm");
        }

    }

    /*弹窗关闭回调事件*/
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // Only the "termination" action is handled. Any other callback falls through after the
        // base handling.
        String actionId = closedCallBackEvent.getActionId();
        if ("termination".equals(actionId)) {
            Map<String, Object> returnMap = FORM_SERVICE.castMap(closedCallBackEvent.getReturnData(), String.class);
            // A dialog closed without data, or with an empty map, leaves the bill unchanged.
            if (Objects.isNull(returnMap) || returnMap.isEmpty()) {
                return;
            }

            Boolean isTermination = (Boolean) returnMap.get("isClose");
            // isClose must be exactly Boolean TRUE. A missing key or false both stop here.
            if (Objects.isNull(isTermination) || !isTermination) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            // The reason is passed as a string, so a map without terreason yields the text "null".
            // For example {isClose=true, terreason="x"} runs terminate_don with terreason "x".
            operateOption.setVariableValue("terreason", String.valueOf(returnMap.get("terreason")));
            this.getView().invokeOperation("terminate_don", operateOption);
            // afterDoOperation runs terminate_flow after a successful terminate_don.
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The source is cast to BillShowParameter and formPkId to String, so this form must open
        // as a bill and that parameter, when present, must be a string.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        // A non-empty formPkId replaces the primary key, so the bill loads that record instead of
        // the one it was opened with.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * 申报人信息拼入
     */
    private void constructPersonInfo() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        new HrpiService();
        IDataModel model = this.getModel();
        // Reads record from the data entity. When no record is set, employee is cleared and
        // nothing else changes.
        DynamicObject talentFile = model.getDataEntity(true).getDynamicObject("record");
        if (HRObjectUtils.isEmpty(talentFile)) {
            this.getModel().setValue("employee", null);
            return;
        }
        DynamicObject employee = talentFile.getDynamicObject("employee");
        // employee is written even when the record has none, so a record without an employee
        // leaves employee empty and stops here.
        model.setValue("employee", employee);
        if (HRObjectUtils.isEmpty(employee)) {
            return;
        }

        long employeeId = employee.getLong("id");
        // 获取员工信息
        Map<Long, Map<String, Object>> employeeMap = IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));
        if (HRMapUtils.isEmpty(employeeMap)) {
            return;
        }
        Map<String, Object> personInfo = employeeMap.get(employeeId);
        if (HRMapUtils.isEmpty(personInfo)) {
            return;
        }

        // The *_id values from the card map go straight into the history base data fields, and
        // comserviceyear goes into companyage.
        model.setValue("positionhis", personInfo.get("position_id"));
        model.setValue("jobhis", personInfo.get("job_id"));
        model.setValue("adminorghis", personInfo.get("adminorg_id"));
        model.setValue("companyhis", personInfo.get("company_id"));
        model.setValue("companyage", personInfo.get("comserviceyear"));

        Long empposorgrelId = (Long) personInfo.get("empposorgrel_id");
        // A null or zero empposorgrel_id skips the supervisor lookup entirely.
        if (null != empposorgrelId && 0L != empposorgrelId) {
            Map<Long, List<Map<String, Object>>> superiorInfoMap = IEmployeeService.getInstance().querySuperiorByEmpPosOrgRelId(Collections.singletonList(empposorgrelId));
            List<Map<String, Object>> superMapList = superiorInfoMap.get(empposorgrelId);
            if (HRCollUtil.isNotEmpty(superMapList)) {
                // Only the first superior in the list is used, and its employee id is mapped to a
                // user id, because supervisor holds a user.
                long superEmployeeId = (Long) superMapList.get(0).get("employee.id");
                // 查询归属组织中直接上级
                Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(superEmployeeId));
                // When the superior has no user mapping, supervisor keeps its previous value.
                if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                    model.setValue("supervisor", userIdByEmpIdMap.get(superEmployeeId));
                }
            }
        }
        // 设置控件状态不改变
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "employee", "positionhis", "jobhis", "adminorghis", "companyhis", "companyage");
    }

    /**
     * 根据单据明细展示页面基础信息
     */
    private void showHeadInfo() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // Draft bills (empty or SUBMIT_NO status) show the editable head and a person card only
        // when an employee exists. Submitted bills show the read-only head, the standard panel and
        // the bill head card.
        String cerStatus = this.getModel().getDataEntity().getString("cerstatus");
        if (HRStringUtils.isEmpty(cerStatus) || CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)){
            this.getView().setVisible(Boolean.FALSE, "headflexview", "standflex", "flexpanelap13", "viewhisflex");
            DynamicObject employee = this.getModel().getDataEntity().getDynamicObject("employee");
            if (HRObjectUtils.isEmpty(employee)) {
                logger.info(MessageFormat.format("CerApplyPlugin showPersonInfo is fail, person is {0}", employee));
                this.getView().setVisible(Boolean.FALSE, "personinfocardview");
            } else {
                this.getView().setVisible(Boolean.TRUE, "personinfocardview", "personandbtnflex", "cerplanpanel");
                // The person card is rendered only after its container is made visible, using the
                // caqm_certificatebaseinfo form.
                FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personinfocardview");
            }
        }else {
            IFormView parentView = this.getView().getParentView();
            // The history flex is shown only when the parent view is a bos_list form, and hidden
            // when there is no parent view.
            Boolean hisFilexVisible = parentView != null && parentView.getFormShowParameter() != null && "bos_list".equals(parentView.getFormShowParameter().getFormId()) ? Boolean.TRUE : Boolean.FALSE;
            this.getView().setVisible(hisFilexVisible, "viewhisflex");
            this.getView().setVisible(Boolean.FALSE, "headbillinfo", "personinfocardedit", "personandbtnflex", "cerplanpanel");
            this.getView().setVisible(Boolean.TRUE, "personinfocardview", "standflex", "flexpanelap13");
            // For submitted bills the application, material and attachment panels are disabled, so
            // only the workflow-driven panels stay interactive.
            this.getView().setEnable(Boolean.FALSE, "cerapplypanel", "cermaterialpanel", "attachmentpanel");
            FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personinfocardview");
            FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_applyhead", "caqm_cerapplybill", "billinfopanel");
            if (!HRStringUtils.isEmpty(cerStatus) && !CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)){//已提交的申报单
                this.getView().setVisible(Boolean.FALSE, "placeholderflex");
            }else {
                this.getView().setVisible(Boolean.TRUE, "placeholderflex");
            }
            // 展示证书基础信息面板
            CerApplyFormService.setHeadStandMsg(this, this.getModel());
        }
    }

    /**
     * 展示审批信息
     */
    private void showExamineInfo(long applyId, AbstractFormPlugin plugin) {
        // examineinfopanel is always shown here. When judge evaluation is off for the application,
        // only the examentry grid is hidden and no rows are loaded.
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        this.getView().setVisible(Boolean.TRUE, "examineinfopanel");
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        if (!judgesEval) {
            this.getView().setVisible(Boolean.FALSE, "examentry");
            return;
        }
        DynamicObject[] examineArrays = EXAMINE_SERVICE.queryOriginalArrayForApply(
                "id, examinestatus, handler,handler.name, examschedule.cergroup, examineresult, examineopinion,billstatus", applyId);
        List<Map<String, Object>> paramsList = new ArrayList<>();
        /* 隐藏查看审批明细按钮 */
        EntryGrid operateField = (EntryGrid) plugin.getControl("examentry");
        if (HRArrayUtils.isNotEmpty(examineArrays)) {
            // Row i of examentry is built from examineArrays[i] and paramsList keeps that order.
            // This is why hideOperateItems can address the grid row by the same index i.
            for (int i = 0; i < examineArrays.length; i++) {
                DynamicObject dynamicObject = examineArrays[i];
                Map<String, Object> parmsMap = new HashMap<>(8);
                DynamicObject handler = dynamicObject.getDynamicObject("handler");
                // The group id is read through examschedule.cergroup.id and stored as the cergroup
                // value of the row.
                Long groupId = dynamicObject.getLong("examschedule.cergroup.id");
                // Judge name and number come from the arrangement service for this application and
                // handler, with the mode "CM".
                Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, handler, "CM");
                /* 姓名 */
                parmsMap.put("examinename", judgeInfoMap.get("name"));
                /* 工号 */
                parmsMap.put("exernum", judgeInfoMap.get("number"));
                /* 审批组 */
                parmsMap.put("cergroup", groupId);
                /* 审批状态 */
                parmsMap.put("examinestatus", dynamicObject.get("examinestatus"));
                /* 评委考核状态 为未审批、审批结果为空、审批意见为空、隐藏查看审批明细按钮*/
                if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(dynamicObject.getString("examinestatus"))
                        || "A".equals(dynamicObject.getString("billstatus"))) {
                    // An examine that is still unapproved, or has billstatus "A", shows blank
                    // result and opinion, and its watchexamdetail action is hidden for that row.
                    parmsMap.put("examineresult", "");
                    parmsMap.put("examineopinion", "");
                    operateField.hideOperateItems("operationcolumnap", i, Lists.newArrayList("watchexamdetail"));
                } else {
                    parmsMap.put("examineresult", dynamicObject.get("examineresult"));
                    parmsMap.put("examineopinion", dynamicObject.get("examineopinion"));
                }
                // examineid is the value showExamineForm later reads to open the exam detail.
                parmsMap.put("examineid", dynamicObject.get("id"));
                paramsList.add(parmsMap);
            }
        }
        // The seven keys name the entry fields that setDataForEntry fills from paramsList.
        CommonUtils.setDataForEntry(this.getView(), "examentry", new String[]{"examinestatus", "examinename", "exernum", "cergroup", "examineresult", "examineopinion", "examineid"}, paramsList);
        // 根据字段值去设置单元格前景颜色
        DynamicObjectCollection examentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examentry");
        if (HRCollUtil.isNotEmpty(examentry)) {
            // Cells whose examineresult equals the PASS number are drawn in green. An empty entry
            // skips the colouring.
            CerApplyFormService.changeEntryEntityColor(this, examentry, "examentry", ExamineResultEnum.PASS.getNumber(), "examineresult", "#1ba854");
        }
    }

    /**
     * 展示员工自评信息
     *
     * @param curActIsSelfAsses 当前节点是否是员工自评节点
     */
    private void showSelfAssess(boolean curActIsSelfAsses){
        // Whether the panel shows is decided by the form service from the bill id and whether
        // self-assessment is the current node.
        Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(this.getModel().getDataEntity().getLong("id"), curActIsSelfAsses, this,"examassview");
        this.getView().setVisible(showSelfFlex,"selfassesspanel");

    }
    /**
     * 展示资格审查信息
     */
    private void showQualExam(){
        // The panel is shown even when no qualification record exists. In that case its fields
        // simply stay empty.
        this.getView().setVisible(Boolean.TRUE,"qualexam");
        long applyId = this.getModel().getDataEntity().getLong("id");
        QualApplicationService QUAL_SERVICE = new QualApplicationService();
        DynamicObject qualDy = QUAL_SERVICE.queryByApplyId("id , dealuser , qualresult , qualopinion", applyId);
        if(HRObjectUtils.isEmpty(qualDy)){
            return;
        }
        this.getModel().setValue("qualhandler",qualDy.get("dealuser"));
        this.getModel().setValue("qualresult",qualDy.get("qualresult"));
        this.getModel().setValue("qualopinion",qualDy.get("qualopinion"));
        // The values are copied in by the plugin, so the model is marked unchanged afterwards and
        // the copy is not treated as an edit.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * 按流程节点链展示对应面板
     */
    private void dynamicShowPanel(){
        String actvChain = this.getModel().getDataEntity().getString("actvchain");
        long applyId = this.getModel().getDataEntity().getLong("id");
        /*如果为自助认证则展示自评信息*/
        if ("3".equals(this.getModel().getDataEntity().getString("isempcer"))){
            showSelfAssess(false);
        }
        // 没有流程节点链时不需要往下走
        if (HRStringUtils.isEmpty(actvChain)){
            return;
        }
        // Nodes are separated by "->". For "caqm_empselfassess->caqm_qualexamine" the last node is
        // caqm_qualexamine, so self-assessment is shown as not current and the qualification panel
        // is filled.
        String[] actvArr = actvChain.split("->");
        String lastActv = "";
        // The guard covers a chain such as "->", which split turns into an empty array. lastActv
        // then stays "".
        if (HRArrayUtils.isNotEmpty(actvArr)){
            lastActv = actvArr[actvArr.length-1];
        }
        // The lambda needs an effectively final copy of the last node.
        String finalLastActv = lastActv;
        Arrays.stream(actvArr).forEach(actvStr -> {

            // Each node in the chain reveals its own panel. Nodes not listed here are ignored, and
            // the order of nodes only matters for the last-node test.
            switch (actvStr){
                case "caqm_empselfassess":
                    boolean curActIsSelfAsses = finalLastActv.equals(actvStr);
                    //当前节点是否是员工自评节点
                    showSelfAssess(curActIsSelfAsses);
                    break;

                case "caqm_qualexamine":
                    showQualExam();
                    break;
                case "caqm_examschedule":
                    showExamineInfo(applyId,this);

                    //展示答辩信息
                    Map<String, String> controlMap = new HashMap<>(3);
                    controlMap.put("handler","handler");
                    controlMap.put("resoresult","resoresult");
                    controlMap.put("opinion","opinion");
                    controlMap.put("resultflex","resultflex");

                    if (CerApplyFormService.isShowResoMsg(this,applyId,controlMap)){
                        CerApplyFormService.showApplyResolution(this,applyId,controlMap);
                    }
                    break;
                case "caqm_publicityresult":
                    // The publicity flex visibility comes from the form service for this
                    // application, with false as its second argument.
                    Boolean visible =  CerApplyFormService.showPublicityFlex(applyId,false);
                    this.getView().setVisible(visible,"publicityflex");
                    break;
            }
        });
    }

    /**
     * 展示审核信息
     */
    private void showAuditPanel(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String actvChain = dataEntity.getString("actvchain");
        // The last node is taken with ">" as separator. An empty chain gives "", which never
        // matches the audit node.
        String lastActvChain = HRStringUtils.isEmpty(actvChain) ?"" : CommonUtils.getLastChainNode(actvChain, ">");
        // Without a parent view auditpanel keeps its designed visibility. With one, it shows only
        // for the caqm app when the last node is caqm_cerauditflowbill.
        if (!HRObjectUtils.isEmpty(this.getView().getParentView())){
            FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
            if ("caqm".equals(formShowParameter.getAppId()) && "caqm_cerauditflowbill".equals(lastActvChain)) {
                this.getView().setVisible(Boolean.TRUE, "auditpanel");
            }else {
                this.getView().setVisible(Boolean.FALSE, "auditpanel");
            }
        }
    }

    /**
     * 展示申办信息面板头部提示信息
     */
    private void showTopAppealPanel(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Date appealTime = dataEntity.getDate("appealtime");
        Date chgResultTime = dataEntity.getDate("chgresulttime");
        boolean notExistAppeal = HRObjectUtils.isEmpty(appealTime);
        // A missing appealtime hides the appeal tip. A missing chgresulttime hides the change tip,
        // and otherwise chgreasonlabel shows the stored reason.
        if (notExistAppeal){
            this.getView().setVisible(Boolean.FALSE,"appealpanelap");
        }
        boolean notChangeResult = HRObjectUtils.isEmpty(chgResultTime);
        if (notChangeResult){
            this.getView().setVisible(Boolean.FALSE,"chgresulttips");
        }else {
            String chgResultReason = dataEntity.getString("chgresultreason");
            Label chgReasonLabel = getControl("chgreasonlabel");
            chgReasonLabel.setText(chgResultReason);
        }
        if (notExistAppeal || notChangeResult){
            return;
        }

        // 申诉和成绩变更都存在时，只展示较新的一个
        boolean appealIsLast = appealTime.after(chgResultTime);
        this.getView().setVisible(appealIsLast,"appealpanelap");
        this.getView().setVisible(!appealIsLast,"chgresulttips");
    }

    private void showButton(){
        // terminate is visible only while the bill is in approval (CER_IN).
        if (!CerStatusEnum.CER_IN.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus")) ){
            this.getView().setVisible(Boolean.FALSE,"terminate");
        }else {
            this.getView().setVisible(Boolean.TRUE,"terminate");
        }
        // Once a bill has a status other than empty or SUBMIT_NO, save, submit and edit are
        // hidden. Draft bills keep them as designed.
        boolean isNotNew = !HRStringUtils.isEmpty(this.getModel().getDataEntity().getString("cerstatus")) && !CerStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().getString("cerstatus"));
        if (isNotNew){
            this.getView().setVisible(Boolean.FALSE,"bar_save","bar_submit","bar_edit");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the record F7 is narrowed. The filters are appended to the event's own list, so
        // filters set elsewhere still apply.
        if(HRStringUtils.equals(name, "record")){
            /* 同申报组织 */
            QFilter orgFilter = new QFilter("org","=",this.getModel().getDataEntity().get("org.id"));
            /* 数据状态为有效 */
            QFilter dataStatusQfilter = new QFilter("datastatus","=","1");
            List<QFilter> list = beforeF7SelectEvent.getCustomQFilters();
            list.add(orgFilter);
            list.add(dataStatusQfilter);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the record F7 is handled, and the method returns when no talent record is set.
        if ("record".equals(key)) {
            /* 申报人 */
            DynamicObject talentFile = this.getModel().getDataEntity().getDynamicObject("record");
            if (talentFile == null){
                return;
            }
            talentFile.getLong("employee.id");
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The base close handling runs first. The fields that this plugin fills itself, employee
        // and orgview, plus handletime and entryentity, are then passed to
        // setPropertyNotDataChanged.
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // 设置控件状态不改变
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), "employee", "orgview", "handletime", "entryentity");
    }

}
