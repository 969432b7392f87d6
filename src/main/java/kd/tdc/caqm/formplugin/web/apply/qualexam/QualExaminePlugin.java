/*
 * Drives the edit form of a qualification examination bill whose header, cards and panels are
 * filled from its linked certificate application (`cerapply`). The `qualstatus` value decides
 * which panels, fields and buttons are shown. The decision flow has three steps. A successful
 * `billpass_dono`, `billnopass_dono` or `reject_dono` operation opens the modal `caqm_qualdialog`,
 * using the same key as its callback action. `closedCallBack` turns the dialog's returned
 * `details` into a `qualopinion` option and runs `consent`, `terminate` or `reject`.
 * `afterDoOperation` then reacts to that operation's outcome.
 */
package kd.tdc.caqm.formplugin.web.apply.qualexam;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ScheduleApplicationService;
import kd.tdc.caqm.common.constants.apply.ApplyConstants;
import kd.tdc.caqm.common.enums.certificate.QualExamStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Listens for hyperlink clicks on the `entryentity` grid, which downloads templates, and for
 * embedded forms about to be shown, which may be granted rights.
 */
public final class QualExaminePlugin extends HRDataBaseEdit implements HyperLinkClickListener,EmbedFormListener {
    private static final Log logger = LogFactory.getLog(QualExaminePlugin.class);

    private static final String PASS_DO="billpass_do";
    private static final String NOPASS_DO="billnopass_do";
    private static final String REJECT_DO="reject_do";
    /**
     * Key of the panel that `afterBindData` shows only when `qualstatus` equals the
     * `QUALEXAM_DONE` number.
     */
    private static final String PANEL_QUALINFO="qualpanel";


    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        // The grid may be absent from the layout, so the listener is added only when the control
        // exists.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs event) {
        super.loadCustomControlMetas(event);

        BillShowParameter billShowParameter = (BillShowParameter) event.getSource();
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        // A caller can open this form on a specific record through the `formPkId` custom
        // parameter; when it is missing or empty, the show parameter keeps its own pk id.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent beforeShowEmbedFormEvent) {
        FormShowParameter parameter = beforeShowEmbedFormEvent.getShowParameter();
        // Only the embedded `caqm_cerapplybill_mat_ly` form is marked as having rights; any other
        // embedded form keeps its default permission handling.
        if(parameter!=null&&"caqm_cerapplybill_mat_ly".equals(parameter.getFormId())){
            parameter.setHasRight(true);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);

        //显示即申请信息
        CaqmFormService FORM_SERVICE=new CaqmFormService();
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_qualexamine", "billinfopanelview");
        //显示人员信息
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personcardeditflex");

        String qualStatus=this.getModel().getDataEntity().getString("qualstatus");

        //申请单信息
        DynamicObject cerApply =(DynamicObject)this.getModel().getValue("cerapply");
        // Precondition: the bill references an application, because `cerApply` is read directly
        // here and below.
        CerApplyFormService.setHeadStandMsgByCerApplyBill(this, cerApply, this.getModel());

        Long cerplanId = cerApply.getLong("cerplan.id");
        // The plan label and field are shown only for a nonzero plan id, so an application with no
        // plan (id 0) hides both.
        if(cerplanId != null && cerplanId != 0){
            this.getView().setVisible(Boolean.TRUE,"cerplanviewlabelap","cerplanview");
        }else{
            this.getView().setVisible(Boolean.FALSE,"cerplanviewlabelap","cerplanview");
        }
        //这里模板的初始化
        this.initMaterialPanel();
        //这里面按钮的初始化
        this.initButton();

        ////////////自评信息 根据申请信息去控制是否可见
        EmpSelfApplicationService EMPSELF_SERVICE=new EmpSelfApplicationService();
        DynamicObject applyDynObj = EMPSELF_SERVICE.queryByApplyId("id", cerApply.getLong("id"));
        // The self-assessment panel is hidden when no self-assessment record exists for the
        // application id; otherwise `showSelfAssEntity` decides its visibility.
        if(HRObjectUtils.isEmpty(applyDynObj)){
            this.getView().setVisible(Boolean.FALSE, "selfassesspanel");
        }else{
            boolean ishowSelfssess = CerApplyFormService.showSelfAssEntity(cerApply.getLong("id"), false, this, "examassview");
            this.getView().setVisible(ishowSelfssess, "selfassesspanel");
        }


        if(QualExamStatusEnum.QUALEXAM_DONE.getNumber().equals(qualStatus)){
            this.getView().setVisible(Boolean.TRUE, PANEL_QUALINFO);
        }else{
            this.getView().setVisible(Boolean.FALSE, PANEL_QUALINFO);
        }
        // The header and card values written above would mark the model as changed, so the dirty
        // flag is cleared to make opening the bill not count as an edit.
        getModel().setDataChanged(false);
        showBillMsgFlex();
    }
    
    /**
     * 展示相关信息
     */
    private void showBillMsgFlex() {
        //对于申请相关信息
        DynamicObject cerapplyDy=(DynamicObject)this.getModel().getValue("cerapply");
        // Copies the application's submit and terminate details onto this bill without firing
        // change events, so no field-change handlers run for these display-only values.
        CommUtils.setValueNoChangedEvent(this.getView(), "submiter", cerapplyDy.get("submiter"));
        CommUtils.setValueNoChangedEvent(this.getView(), "submittime", cerapplyDy.get("submittime"));
        CommUtils.setValueNoChangedEvent(this.getView(), "terminater", cerapplyDy.get("terminater"));
        CommUtils.setValueNoChangedEvent(this.getView(), "terminatetime", cerapplyDy.get("terminatetime"));
        CommUtils.setValueNoChangedEvent(this.getView(), "terreason", cerapplyDy.get("terreason"));
        // Cleared again because the copies just above also touch the model.
        getModel().setDataChanged(false);

        String qualStatus=this.getModel().getDataEntity().getString("qualstatus");
        // A bill with no status hides the whole message flex and shows none of the copied fields.
        if(HRStringUtils.isEmpty(qualStatus)){
            this.getView().setVisible(Boolean.FALSE,"billmsgflex");
            return;
        }
        this.getView().setVisible(Boolean.TRUE,"billmsgflex");
        // Every field is hidden first and then one group is revealed per status. For example,
        // `QUALEXAM_STOP` shows only terminater, terminatetime and terreason. Any other status
        // leaves the flex visible but empty.
        this.getView().setVisible(Boolean.FALSE,"submiter","submittime","dealuser","dealtime","terminater","terminatetime","terreason");
        if(QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)){
            this.getView().setVisible(Boolean.TRUE,"submiter","submittime");
        }
        else if(QualExamStatusEnum.QUALEXAM_DONE.getNumber().equals(qualStatus)){
            this.getView().setVisible(Boolean.TRUE,"dealuser","dealtime");
        }else if(QualExamStatusEnum.QUALEXAM_STOP.getNumber().equals(qualStatus)){
            this.getView().setVisible(Boolean.TRUE,"terminater","terminatetime","terreason");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId=closedCallBackEvent.getActionId();
        Map<String, Object> result =(Map) closedCallBackEvent.getReturnData();
        // A null return means the dialog closed without data, and no operation is run.
        if(result==null){
            return;
        }
        //同意处理
        if("billpass_dono".equals(actionId)){
            OperateOption operateOption=OperateOption.create();
            // A missing `details` entry becomes an empty opinion; any other value is passed on as
            // its string form.
            operateOption.setVariableValue("qualopinion",result.get("details")==null?"":String.valueOf(result.get("details")));
            this.getView().invokeOperation("consent",operateOption);
            return;
        }
        //不同意处理
        if("billnopass_dono".equals(actionId)){
            OperateOption operateOption=OperateOption.create();
            operateOption.setVariableValue("qualopinion",result.get("details")==null?"":String.valueOf(result.get("details")));
            this.getView().invokeOperation("terminate",operateOption);
            return;
        }
        //驳回处理
        if("reject_dono".equals(actionId)){
            OperateOption operateOption=OperateOption.create();
            operateOption.setVariableValue("qualopinion",result.get("details")==null?"":String.valueOf(result.get("details")));
            this.getView().invokeOperation("reject",operateOption);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ScheduleApplicationService PLAN_SERVICE=new ScheduleApplicationService();
        String operateKey=afterDoOperationEventArgs.getOperateKey();
        // Each branch acts only when the operation succeeded; a failed operation leaves the form
        // untouched.
        if (operateKey.equals("consent") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        if (operateKey.equals("terminate") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // After a successful terminate the form is refreshed. The linked application's
            // workflow is then ended with `terminate_flow` on `caqm_cerapplybill`, passing its pk
            // value.
            this.getView().invokeOperation("refresh");
            DynamicObject cerapplyDy=(DynamicObject)this.getModel().getValue("cerapply");
            OperateOption terminateOption=OperateOption.create();
            // Both variables are set to `"true"` for the `terminate_flow` call on the application
            // bill.
            terminateOption.setVariableValue("ishasright", "true");
            terminateOption.setVariableValue("skipCheckDataPermission", "true");
            OperationServiceHelper.executeOperate("terminate_flow", "caqm_cerapplybill", new Object[] {cerapplyDy.getPkValue()}, terminateOption);
        }
        //驳回之后 关闭并退到上一个页面
        if (operateKey.equals("reject") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // A successful reject closes this form. When a parent view exists, it gets a success
            // notice and a refresh, and the form action is sent to it.
            this.getView().close();
            if(this.getView().getParentView() != null){
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功", "QualExaminePlugin_0", "tdc-caqm-opplugin", new Object[0]));
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            }

            //按照对应的操作 去 修改 计划的申请人数
            DynamicObject cerapplyDy=(DynamicObject)this.getModel().getValue("cerapply");
            Object cerPlanId = cerapplyDy.getLong("cerplan.id");
            // This block sits inside the reject branch, so only `reject` can reach it. The plan's
            // applicant count changes only if `reject` is in `updateApplyNumOpKeySet`, by the
            // amount `defaultApplyNum` gives for that key.
            if (ApplyConstants.updateApplyNumOpKeySet.contains(operateKey) && cerPlanId != null) {
                PLAN_SERVICE.updatePlanApplyNum(Lists.newArrayList(cerPlanId), PLAN_SERVICE.defaultApplyNum(operateKey));
            }
        }
        //弹出对话框 进行提醒
        if(operateKey.equals("billpass_dono") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showConfrimDialog("billpass_dono");
        }
        //弹出对话框 进行提醒
        if(operateKey.equals("billnopass_dono") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showConfrimDialog("billnopass_dono");
        }
        //弹出对话框 进行提醒
        if(operateKey.equals("reject_dono") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showConfrimDialog("reject_dono");
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //模板
        DynamicObjectCollection entryEntity=this.getModel().getEntryEntity("entryentity");
        // The clicked row index selects the entry row whose `templateurl` is downloaded.
        String attachurl = ((DynamicObject)entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
        //返回空字符串时 ，直接返回
        if(HRObjectUtils.isEmpty(attachurl)){
            return;
        }
        String urlText = UrlService.getAttachmentFullUrl(attachurl);
        // The resolved attachment url gets the form id `caqm_qualexamine` and app id `caqm`
        // appended as query parameters before the download.
        this.getView().download(urlText + "&fId=" + "caqm_qualexamine" +"&appId="+ "caqm");
    }

    /**
     * 这里进行展示对应的表单
     * @param btnType
     */
    private void showConfrimDialog(String btnType){
        // Opens `caqm_qualdialog` modally in edit mode. It passes the button key, the employee
        // name and this bill's pk value, and registers `btnType` as the callback action that
        // `closedCallBack` later matches.
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramMap=new HashMap<>();
        paramMap.put("btn_type", btnType);
        paramMap.put("qualnames", this.getModel().getDataEntity().getString("employee.name"));
        paramMap.put("qualids", this.getModel().getDataEntity().getPkValue());
        formShowParameter.setCustomParams(paramMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, btnType));
        formShowParameter.setFormId("caqm_qualdialog");
        this.getView().showForm(formShowParameter);
    }

    /**
     * 这里初始化 模板信息
     */
    private void initMaterialPanel(){
    }
    
    /**
     * 这里面按钮的初始化
     */
    private void initButton(){
        // The exampass, examnopass and reject buttons stay visible only while the status equals
        // the `QUALEXAM_NO` number; every other status, empty included, hides all three.
        String qualStatus=this.getModel().getDataEntity().getString("qualstatus");
        if(QualExamStatusEnum.QUALEXAM_NO.getNumber().equals(qualStatus)){

        }else{
            this.getView().setVisible(Boolean.FALSE,"exampass","examnopass","reject");
        }
    }
}
