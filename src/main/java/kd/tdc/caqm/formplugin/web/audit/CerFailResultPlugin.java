/*
 * Drives the popup that shows an employee the result of a certification application, keyed by the
 * "formPkId" custom parameter. Every handler reads that parameter, so it must be present and
 * numeric. Before binding, the application is loaded and one of two layouts is chosen. A message
 * or image shows a rich-text panel. Otherwise plain labels show the standard, level, direct
 * supervisor's name and, on the success form only, the effective date. The toolbar's appeal button
 * checks the current result and any existing appeal, then opens the appeal bill either as a new
 * bill or for editing.
 */
package kd.tdc.caqm.formplugin.web.audit;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.formplugin.web.common.RichTextVariableHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * 员工认证结果表单插件 - 展示认证结果弹框
 */
public final class CerFailResultPlugin extends HRCoreBaseBillEdit {

    /**
     * Renders the effective date as four-digit year, month and day joined by hyphens.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final Log logger = LogFactory.getLog(CerFailResultPlugin.class);
    /**
     * Toolbar key registered for click events; APPEALBTN is the item key matched inside itemClick.
     */
    private static final String APPEAL_TOOLBAR = "appealtoolbar";
    private static final String APPEALBTN = "appealbtn";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration, clicks on the appeal toolbar never reach itemClick.
        this.addItemClickListeners(APPEAL_TOOLBAR);

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Assumes the form was opened with a BillShowParameter. Copying formPkId into the primary
        // key makes the bill load that application; an empty value leaves the key as it was.
        BillShowParameter pp = (BillShowParameter) args.getSource();
        String pkId = (String) pp.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            pp.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        RecordApplicationService RECORD_SERVICE = new RecordApplicationService();
        HrpiService HRPI_SERVICE = new HrpiService();
        BosService BOS_SERVICE = new BosService();
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object formId = parameter.getFormId();
        // A missing "formPkId" throws a NullPointerException here, and a non-numeric one fails in
        // Long.parseLong.
        String formPkId = customParams.get("formPkId").toString();
        // cerstand and cerlevel are loaded as references so their ".name" values can be read for
        // the labels below; employee.id feeds the supervisor lookup.
        DynamicObject applyInfo = applyApplicationService.queryApplyById(
                "id,billno,cerstand,cerlevel,enabledate,cerplan,cerresult,employee.id,org,msgcontent,msgcontent_tag,imageurl",
                Long.parseLong(formPkId));
        // Returning here skips every visibility change, so the panels keep whatever state the form
        // layout gives them.
        if (HRObjectUtils.isEmpty(applyInfo)) {
            logger.info("applyInfo is empty,cannot show notification message");
            return;
        }
        String msgContent = applyInfo.getString("msgcontent_tag");//认证寄语
        String imageUrl = applyInfo.getString("imageurl");//图片链接
        // A non-empty message or a non-empty image URL selects the rich-text layout. Only when
        // both are empty are the default labels used.
        if (!HRStringUtils.isEmpty(msgContent) || !HRStringUtils.isEmpty(imageUrl)) {
            this.getView().setVisible(true, "htmlap");//富文本面板可见
            this.getView().setVisible(false, "defaultshowflextitle", "defaultshowlabel");//默认不可见

            // The tag-free text is passed alongside the original markup, and replaceRichText adds
            // the application id from the custom parameters.
            String pcText = removeHtmlTag(msgContent);
            String replaceStr = replaceRichText(msgContent, pcText);

            //认证寄语
            Html htmlAp = (Html) this.getControl("htmlap");//此为html控件
            htmlAp.setConent(replaceStr);

            //图片
            if (!HRStringUtils.isEmpty(imageUrl)) {
                // With an image URL the image control shows it. Without one, the whole picture
                // panel is hidden while the message stays visible.
                Image image = (Image) this.getControl("imageshow");
                image.setUrl(imageUrl);
            } else {
                //图片为空时，图片面板不可见
                this.getView().setVisible(false, "picpanelap");
            }

        } else {
            this.getView().setVisible(false, "htmlap");//富文本面板不可见
            this.getView().setVisible(true, "defaultshowflextitle", "defaultshowlabel");//默认可见
            if (!HRObjectUtils.isEmpty(applyInfo)) {
                Label devStand = (Label) this.getView().getControl("devstand");//考核标准
                devStand.setText(applyInfo.getString("cerstand.name"));
                Label resultLevel = (Label) this.getView().getControl("resultlevel");//认证结果
                resultLevel.setText(applyInfo.getString("cerlevel.name"));//设置值

                // The applicant's employee id is the starting point for finding the direct
                // supervisor, whose name fills the manager label.
                long employeeId = applyInfo.getLong("employee.id");
                Map<String, Object> supervisorMap = HRPI_SERVICE.getSupervisor(employeeId);//获取直接上级
                if (!supervisorMap.isEmpty()) {
                    // The supervisor is an employee id. It must be mapped to a system user id
                    // before the user's display name can be read.
                    long superiorEmployeeId = (Long) supervisorMap.get("employee.id");
                    // 通过上级员工id集合查询bos用户表获取上级id
                    Map<Long, Long> userIdByEmpIdSuperMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(superiorEmployeeId));
                    if (HRMapUtils.isNotEmpty(userIdByEmpIdSuperMap)) {
                        logger.info("CerFailResultPlugin-beforeBindData-superiorIds-size:" + userIdByEmpIdSuperMap.size());
                        logger.info("CerFailResultPlugin-beforeBindData-superiorIds-toString:" + userIdByEmpIdSuperMap.toString());

                        // The user id is looked up under the same superiorEmployeeId that was sent
                        // in the single-element list.
                        DynamicObject bosUserInfo = BOS_SERVICE.getNameByUserId(userIdByEmpIdSuperMap.get(superiorEmployeeId));//根据id获取上级姓名
                        Label managerName = (Label) this.getView().getControl("managername");//上级姓名
                        if (!HRObjectUtils.isEmpty(managerName)) {
                            // If the user record is empty, the label is set to an empty string
                            // instead of keeping any earlier text.
                            String bosUserName = HRObjectUtils.isEmpty(bosUserInfo) ? "" : bosUserInfo.getString("name");
                            managerName.setText(bosUserName);//设置值
                        }
                    }
                }
                //生效日期
                if ("caqm_cersucceedresult".equals(formId)) {
                    // Only the "caqm_cersucceedresult" form reaches this block, so other result
                    // forms never fill an effective date.
                    Label effectdateLabel = (Label) this.getView().getControl("effectdate");
                    // The certification record is found through the application id. When no record
                    // exists, the label is cleared in the else branch.
                    DynamicObject redordInfo = RECORD_SERVICE.querypRecordByApplyId("id,enabledate,disenabledate", applyInfo.getLong("id"));
                    if (redordInfo != null) {
                        Date enabledate = redordInfo.getDate("enabledate");
                        // A new SimpleDateFormat is built on each call. The class is not
                        // thread-safe, so it is not shared as a static field.
                        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                        String date = sdf.format(enabledate);
                        effectdateLabel.setText(date);//生效日期
                    } else {
                        effectdateLabel.setText("");
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears the model's changed flag after binding, so the work done while loading does not
        // count as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    private String removeHtmlTag(String rich) {
        return RichTextVariableHelper.removeHtmlTag(rich);
    }

    /**
     * The application id is read again from the custom parameters rather than passed in, so the
     * same "formPkId" rule applies here.
     */
    private String replaceRichText(String pcContent, String pcText) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        String formPkId = customParams.get("formPkId").toString();
        return RichTextVariableHelper.replaceRichText(pcContent, pcText, Long.parseLong(formPkId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        EmpAppealApplicationService empAppealApplicationService =  new EmpAppealApplicationService();
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();

        //点击按钮申诉
        if (APPEALBTN.equals(evt.getItemKey())) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = parameter.getCustomParams();
            String formPkId = customParams.get("formPkId").toString();
            // The result is reloaded on every click, so a result that changed after the popup
            // opened is still caught.
            DynamicObject applyInfo = applyApplicationService.queryApplyById("id,cerresult", Long.parseLong(formPkId));
            if (applyInfo == null) {
                return;
            }
            String cerResult = applyInfo.getString("cerresult");//认证结果
            // A result that has since become "pass" ends with a tip and opens no appeal form.
            if (CerResultEnum.CER_PASS.getNumber().equals(cerResult)) {
                this.getView().showTipNotification(ResManager.loadKDString("您的认证结果已更新为“通过”，无需申诉。", "CerFailResultPlugin_1",
                        "tdc-caqm-formplugin", new Object[0]));
                return;
            }
            // When several appeals exist for the application, only the first returned element
            // decides the outcome.
            DynamicObject[] appealDy = empAppealApplicationService.queryAppealByApplybillId("id,appealstatus", applyInfo.getLong("id"));
            if (ArrayUtils.isEmpty(appealDy)) {
                //无申诉单，跳转到申诉单新增页面
                this.showEmpAppealBill(0L, "fromsource", applyInfo.getLong("id"));
            } else {
                //申诉状态字段，当前单据对应的申诉单id、申诉状态
                String appealStatus = appealDy[0].getString("appealstatus");
                // With a blank status, a new appeal is opened. In progress, done or terminated
                // gives a duplicate warning. Not yet submitted reopens that appeal for editing.
                // Any other status does nothing.
                if (HRStringUtils.isEmpty(appealStatus)) {
                    //无申诉状态，跳转到申诉单新增页面
                    this.showEmpAppealBill(0L, "fromsource", applyInfo.getLong("id"));
                } else if (CommUtils.anyMatchStr(appealStatus, new String[]{EmpAppealStatusEnum.APPEAL_IN.getNumber(), EmpAppealStatusEnum.APPEAL_DONE.getNumber(),
                        EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()})) {
                    //申诉中、申诉完成、申诉终止态，已有申诉单，不可再提起申诉
                    this.getView().showTipNotification(ResManager.loadKDString("您已提起过该申请单的申诉流程，请勿重复发起。", "CerFailResultPlugin_0",
                            "tdc-caqm-formplugin", new Object[0]));
                } else if (EmpAppealStatusEnum.SUBMIT_NO.getNumber().equals(appealStatus)) {
                    //已有未提交的申诉单，打开编辑
                    this.showEmpAppealBill(appealDy[0].get("id"), "", "");
                }
            }
        }
    }

    /**
     * 展示员工申诉单
     *
     * @param appealId : 申诉单id
     * @param fromSource : 单据来源
     * @param cerApplyId : 认证申请单ID
     */
    private void showEmpAppealBill(Object appealId, String fromSource, Object cerApplyId) {
        // A non-empty fromSource chooses between new and edit. For example, showEmpAppealBill(0L,
        // "fromsource", id) opens a new bill linked through "cerapply", and appealId is ignored.
        // Calling it with an appeal id and two empty strings opens that appeal in edit mode
        // instead.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("caqm_cerappealbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Marks permission as already granted for the opened appeal form.
        showParameter.setHasRight(true);
        if (!HRStringUtils.isEmpty(fromSource)) {
            // The stored value is always the literal "fromsource", whatever non-empty string the
            // caller passed.
            showParameter.setCustomParam("fromsource", "fromsource");
            showParameter.setCustomParam("cerapply", cerApplyId);
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            showParameter.setPkId(appealId);
            showParameter.setStatus(OperationStatus.EDIT);
        }
        // Opens the appeal bill in a new main tab, as set on the open style above.
        this.getView().showForm(showParameter);
    }



}
