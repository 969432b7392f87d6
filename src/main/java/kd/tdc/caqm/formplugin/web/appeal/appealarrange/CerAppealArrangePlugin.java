/*
 * Drives the appeal review arrangement form from setup through reviewer and resolver changes. An
 * unstarted bill stays editable: reviewers are capped at 20 rows and the resolver at one, and both
 * are chosen through pickers. A started bill switches to view mode and shows a grid of review
 * tasks with completion counts, a completion rate and the resolution result. Picks travel from
 * click() through beforeF7Select, which sets filters and a close callback ID, to closedCallBack,
 * which writes entry rows and text fields and parks pending change data in the page cache. A
 * reviewer or resolver change on a started bill takes several requests that depend on that cache:
 * the operation stores the row index, the picker return stores the new person, propertyChanged
 * opens a confirm, and confirmCallBack checks status and saves inside a transaction or runs the
 * change operation. Whether appealgroup.id is non-zero decides everywhere between group-member
 * pickers and plain user pickers.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AppealFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealExamResultEnum;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionResultEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.OperationServiceUtil;

/**
 * @Description 复核安排单表单插件
 */
public final class CerAppealArrangePlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Logger used for the missing apply ID message in afterBindData, the picker return payloads in
     * closedCallBack and generateExamer, parse failures in parseLongOrZero, and exceptions in the
     * reviewer-change transaction before it is marked for rollback.
     */
    private static final Log LOG = LogFactory.getLog(CerAppealArrangePlugin.class);

    // 审批流程字段
    private static final String[] CERSCHEME_FIELD = {
            // 复核状态
            "examstatus",
            // 复核时间
            "handlingtime",
            // 评委
            "judgename",
            // 评委编号
            "judgenum",
            //证书委员会
            "incergroup",
            // 复核结论
            "entryexresult",
            // 复核意见
            "entryexopioion",
            // 复核单id
            "examineid",
            // 评委旧名
            "judgenameold",
            //证书组分录ID
            "cergroupentryid"
    };

    // 材料信息分录字段
    private static final String[] ENTRYENTITY_FIELD = {
            // 材料类型
            "cermaterial",
            // 材料描述
            "materialdesc",
            // 受理依据id
            "materialid",
            // 附件名称
            "templatename",
            // 是否必须上传
            "ismustupload",
            // 附件模版地址
            "templateurl",
            // 附件名称
            "attachname",
            // 附件地址
            "attachurl",
            // 提交材料及签名要求
            "submitmsg"
    };

    //用户id
    private static final String IDS = "ids";

    //变更评委姓名
    private static final String JUDGENAME = "judgeName";

    //旧评委姓名
    private static final String OLDJUDGENAME = "oldJudgeName";

    //评委编号
    private static final String JUDGENUM = "judgeNum";

    //缓存变更评委选中行索引
    private static final String CACHE_CHANGE_JUDGE_ROW_INDEX = "changeJudgeRowIndex";

    //确认变更评委
    private static final String BEGINCHANGEJUDGE = "beginChangeJudge";

    //证书组评审人员
    private static final String F7_EXAMERCHANGE = "examerchangef7";

    //bos评审人员
    private static final String BOSF7_EXAMERCHANGE = "bosexamerchangef7";

    /**
     * Reviewer row cap: setAddLapView hides the add-reviewer card once examerentity holds 20 rows,
     * the plain user reviewer callback rejects a pick of more than 20 IDs outright, and
     * generateExamer keeps only the first 20 built rows.
     */
    private static final int EXAMERCOUNT_LIMIT = 20;

    /**
     * Resolver row cap used with setAddLapView on resoentry: the add-resolver card is hidden as
     * soon as one resolver row exists and reappears when the entry is emptied, for example by the
     * delereso operation.
     */
    private static final int RESOERCOUNT_LIMIT = 1;

    /**
     * Picker list field compared with the appeal group's ID, so group reviewer, group resolver and
     * group change pickers list only records belonging to the bill's current group.
     */
    private static final String EXAMER_BOID = "boid";

    /**
     * 缓存的决议人员
     */
    private static final String CACHE_RESOER = "cacheresoer";

    //证书组复核人员
    private static final String EXAMERF7 = "examerf7";

    //证书组决议人员
    private static final String RESOERF7 = "resolutemem";

    //BOS复核人员
    private static final String BOS_EXAMERF7 = "bos_examerf7";

    //BOS决议人员
    private static final String BOS_RESOERF7 = "resoluteuser";

    //change的bosuserid
    private static final String CACHE_ENTRY = "cacheEntry";

    /**
     * Connects the reviewer and resolver panel cards, vectors and labels to click(), and all six
     * pickers (group reviewer, group resolver, group change, plain user change, plain reviewer,
     * plain resolver) to beforeF7Select, so that each picker is filtered and given its close
     * callback ID before it opens. The casts assume every key names a control of that type on the
     * form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container addexamer = this.getView().getControl("addexamer");
        Container addresoer = this.getView().getControl("addresoer");
        Vector examerVector = this.getView().getControl("examervector");
        Vector resoerVector = this.getView().getControl("resorvector");
        Label addExamerLabel = (Label)this.getView().getControl("addexamerlabel");
        Label addResoerLabel = (Label)this.getView().getControl("addresoerlabel");

        addexamer.addClickListener(this);
        addresoer.addClickListener(this);
        examerVector.addClickListener(this);
        resoerVector.addClickListener(this);
        addExamerLabel.addClickListener(this);
        addResoerLabel.addClickListener(this);
        // 监听证书组复核人和决议人
        BasedataEdit examerItems = (BasedataEdit)this.getControl(EXAMERF7);
        examerItems.addBeforeF7SelectListener(this);
        BasedataEdit resoerItems = (BasedataEdit)this.getControl(RESOERF7);
        resoerItems.addBeforeF7SelectListener(this);
        //监听变更人
        BasedataEdit examerChangeF7 = this.getControl(F7_EXAMERCHANGE);
        examerChangeF7.addBeforeF7SelectListener(this);
        //listener BOS变更
        BasedataEdit bosPerson = this.getControl(BOSF7_EXAMERCHANGE);
        bosPerson.addBeforeF7SelectListener(this);
        //监听监听BOS复核人和决议人
        BasedataEdit bosExamer = (BasedataEdit)this.getControl(BOS_EXAMERF7);
        bosExamer.addBeforeF7SelectListener(this);
        BasedataEdit bosResoer = (BasedataEdit)this.getControl(BOS_RESOERF7);
        bosResoer.addBeforeF7SelectListener(this);
    }

    /**
     * 根据自定义参数formPkId设置单据主键
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is cast to BillShowParameter, so this plugin expects to be opened as a
        // bill. A non-empty formPkId custom parameter replaces the primary key the bill will load;
        // a missing or empty one leaves the key that came with the show parameter.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * 数据绑定之前事件
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An unstarted arrangement stays editable: the reviewer add card follows the 20-row cap
        // and the resolver entry is rebuilt from the header fields. Any other status locks the
        // form to view mode, fills the review task grid with counters, and trims the operation
        // column per task status.
        if (AppealArrangeStatusEnum.START_NO.getNumber().equals(this.getModel().getDataEntity().getString("arrangestatus"))) {
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            this.editResoControll();
        } else {
            // 非编辑状态
            this.getView().setStatus(OperationStatus.VIEW);
            // 显示评审信息
            this.showExamineInfo();
            // 显示操作列
            this.showOperateColumn();
        }
        // Applies to every status: when the bill needs no reviewer evaluation, resetExamerMsg
        // clears both reviewer pickers, examertxt, the change pickers and the reviewer entry, and
        // the reviewer title and entry panels are hidden.
        boolean judgesEval = this.getModel().getDataEntity().getBoolean("judgeseval");
        if(!judgesEval){
            // 判断是否需评审信息 !judgesEval的时候隐藏“评委信息”,清空评委信息和分录
            this.resetExamerMsg();
            this.getView().setVisible(false, new String[]{"examertitleflex","examerentryflex"});
        }
        // The setValue and entry writes above would leave the model marked as changed, so the flag
        // is cleared to keep opening the bill from counting as an edit.
        this.getModel().setDataChanged(false);
    }



    /**
     * 查询当前安排单各评委的证书组分录ID
     *
     * @return 评委证书组分录ID集合
     */
    private List<Map<String,Object>> getAppealExamerData() {
        // Reads the saved bill rather than the in-memory model, so reviewer rows added since the
        // last save are not included. Each saved reviewer row becomes a map holding only its
        // cergroupviewid, in saved row order; a bill that cannot be found yields an empty list.
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        DynamicObject arrBill = APPEALARR_SERVICE.queryOne("id,examerentity.cergroupviewid", this.getModel().getDataEntity().getPkValue());

        List<Map<String,Object>> newresorList = new ArrayList<>(16);
        if (arrBill != null) {
            DynamicObjectCollection arrColl = arrBill.getDynamicObjectCollection("examerentity");
            for(DynamicObject arrExamer : arrColl){
                Map<String,Object> mapReso = new HashMap<>(8);
                mapReso.put("cergroupviewid",arrExamer.get("cergroupviewid"));
                newresorList.add(mapReso);
            }
        }
        return newresorList;
    }

    /**
     * 数据绑定之后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 服务初始化
        IAppealResoApplicationService RESO_SERVICE = IAppealResoApplicationService.getInstance();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();

        // 默认激活安排页签
        Tab arrangetabap = this.getControl("tabap");
        // The arrangement tab is activated on every bind, including after a refresh, so the user
        // always lands on it when the data is reloaded.
        arrangetabap.activeTab("arrangetab");

        // 构建人员信息
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        // Without a linked apply bill nothing below runs: no resolver cache, header cards,
        // attachments, status panel, resolution link or resolver panel. The info line records the
        // zero ID.
        if (applyId == 0) {
            LOG.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        // Only id and employee are loaded from the apply bill; this object is handed to the header
        // person card further down.
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById("id,employee", applyId);

        // 缓存决议人
        this.cacheResor();

        // 显示头部数据
        applyBill.set("id", this.getModel().getDataEntity().getLong("cerappeal.id"));
        // The apply object had its id replaced by the appeal bill's ID on the line above, so the
        // header cards receive the appeal bill's ID together with the applicant's employee.
        this.showHeadInfo(applyBill);

        // The cast and the get("id") call assume every arrangement links an appeal bill. The
        // appeal bill's attachments are copied from its attachmentpanel into this form's panel
        // with the same key.
        DynamicObject appeal = this.getModel().getDataEntity().getDynamicObject("cerappeal");
        AttachmentUtils attachmentUtils = new AttachmentUtils();
        //将复审登记的申请附件显示到表单
        attachmentUtils.panelDataToOtherPanel(this,"caqm_cerappealbill",appeal.get("id"),"attachmentpanel","attachmentpanel");
        // Copying attachments writes to the model, so the changed flag is cleared again to keep
        // the freshly opened bill clean.
        getModel().setDataChanged(false);

        // 显示复审单据信息
        this.showBillMsgFlex();

        // The resolution detail link is shown only when the resolution service reports it visible
        // for this appeal bill's ID; afterDoOperation's showresodetail branch relies on a
        // resolution record existing.
        boolean visible = RESO_SERVICE.getAppResoDetailLabelVisible(this.getModel().getDataEntity().getLong("cerappeal.id"));
        this.getView().setVisible(visible, new String[]{"showresodetail"});
        // Resolver name, result and opinion appear only after the arrangement has started; an
        // unstarted bill edits its resolver through the resolver entry built in editResoControll
        // instead.
        if(!AppealArrangeStatusEnum.START_NO.getNumber().equals(this.getModel().getDataEntity().getString("arrangestatus"))){
            this.showResoerInfo();
        }
    }

    /**
     * 显示复审单据信息
     */
    private void showBillMsgFlex() {
        // A bill with no arrangement status yet hides the whole bill status panel and skips the
        // per-status fields.
        String arrangeStatus = this.getModel().getDataEntity().getString("arrangestatus");
        if (HRStringUtils.isEmpty(arrangeStatus)) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"billmsgflex"});
            return;
        }
        // All four time and handler fields start hidden and are revealed by status: not started
        // shows appealtime; every other status shows dealuser, plus dealtime for reviewing,
        // resolving or done, or handletime for terminated; any remaining status shows dealuser
        // alone.
        this.getView().setVisible(Boolean.TRUE,new String[]{"billmsgflex"});

        //先隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"appealtime", "handletime", "dealuser", "dealtime"});
        //当前复审状态为 未开始
        if (CommUtils.anyMatchStr(arrangeStatus, new String[]{AppealArrangeStatusEnum.START_NO.getNumber() })) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"appealtime"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"dealuser"});
            //当前单据状态为 评审中/决议中
            if (CommUtils.anyMatchStr(arrangeStatus, new String[]{
                    AppealArrangeStatusEnum.EXAMINE_IN.getNumber(),
                    AppealArrangeStatusEnum.RESO_IN.getNumber()})) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"dealtime"});
            }
            //当前复审状态为 已完成
            else if (AppealArrangeStatusEnum.HAS_DONE.getNumber().equals(arrangeStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"dealtime"});
            }
            //当前单据状态为 已终止
            else if (AppealArrangeStatusEnum.APPEAL_TERMINATE.getNumber().equals(arrangeStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"handletime"});
            }
        }
    }

    /**
     * 处理决议人控制
     */
    private void editResoControll() {
        // Group bills rebuild the resolver row from the cttresoer or empresoer header fields;
        // group-less bills rebuild it from the plain user in resoluteuser. Either way the
        // add-resolver card then follows the one-row cap and the model is marked unchanged.
        if (this.cerGroupIsNotEmpty()) {
            this.haveGroupInitResoentry();
        } else {
            this.noGroupInitResoentry();
        }
        this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        this.getModel().setDataChanged(false);
    }

    /**
     * 存在认证组时，根据已选决议人初始化决议人分录
     */
    private void haveGroupInitResoentry() {
        // Priority is cttresoer over empresoer. A cttresoer flagged isemp takes name and number
        // from its linked employee, one not flagged takes them from itself, and both store their
        // ID in resoctteeper; an empresoer stores its ID in resoemployee. With none set the map
        // stays empty.
        List<Map<String,Object>> newresorList = new ArrayList<>(2);
        Map<String,Object> mapReso = new HashMap<>(2);
        if (this.getModel().getDataEntity().get("cttresoer") != null && this.getModel().getDataEntity().getBoolean("cttresoer.isemp")) {
            mapReso.put("resoername", this.getModel().getDataEntity().getString("cttresoer.employee.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("cttresoer.employee.empnumber"));
            mapReso.put("resoctteeper", this.getModel().getDataEntity().getLong("cttresoer.id"));
        } else if (this.getModel().getDataEntity().get("cttresoer") != null && !this.getModel().getDataEntity().getBoolean("cttresoer.isemp")) {
            mapReso.put("resoername", this.getModel().getDataEntity().getString("cttresoer.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("cttresoer.number"));
            mapReso.put("resoctteeper", this.getModel().getDataEntity().getLong("cttresoer.id"));
        } else if (this.getModel().getDataEntity().get("empresoer") != null) {
            mapReso.put("resoername", this.getModel().getDataEntity().getString("empresoer.name"));
            mapReso.put("resoernum", this.getModel().getDataEntity().getString("empresoer.empnumber"));
            mapReso.put("resoemployee", this.getModel().getDataEntity().getLong("empresoer.id"));
            mapReso.put("resoname", this.getModel().getDataEntity().getString("empresoer.name"));
        }
        // An empty map means no resolver is set on the header, so the existing resoentry rows are
        // left untouched rather than cleared.
        if (!CollectionUtils.isEmpty(mapReso)) {
            newresorList.add(mapReso);
            // Only the four listed column keys are written; a cttresoer row leaves resoemployee
            // empty and an empresoer row leaves resoctteeper empty.
            CommonUtils.setDataForEntry(this.getView(), "resoentry", new String[]{"resoername", "resoernum", "resoemployee", "resoctteeper"}, newresorList);
            DynamicObjectCollection roesoerEntryCol = (DynamicObjectCollection)this.getModel().getValue("resoentry");
            // Each rebuilt row's data state is marked business-changed with change flag 1, so the
            // framework treats these programmatically set rows as edited rather than as loaded
            // data.
            for (int i = 0; i < roesoerEntryCol.size(); ++i) {
                (this.getModel().getEntryEntity("resoentry").get(i)).getDataEntityState().setBizChanged(true);
                ((DynamicObject)this.getModel().getEntryEntity("resoentry").get(i)).getDataEntityState().setBizChangeFlags(new long[]{1L});
            }
        }
    }

    /**
     * 显示评审信息
     */
    private void showExamineInfo() {
        // 服务初始化
        AppealExamApplicationService EXAM_SERVICE = new AppealExamApplicationService();

        //显示复审安排单信息
        this.getModel().setValue("reviewform1", this.getModel().getValue("reviewform"));
        this.getModel().setValue("reviewbegintime1", this.getModel().getValue("reviewbegintime"));
        this.getModel().setValue("reviewduration1", this.getModel().getValue("reviewduration"));
        this.getModel().setValue("reviewlocation1", this.getModel().getValue("reviewlocation"));
        this.getModel().setValue("appealgroup1", this.getModel().getValue("appealgroup"));
        // judgeseval is mirrored into judgeseval1 like the other view-mode copies above, and its
        // value decides whether any review task information is shown at all.
        Boolean judgesValue = this.getModel().getDataEntity().getBoolean("judgeseval");
        this.getModel().setValue("judgeseval1", judgesValue);

        // Without reviewer evaluation there are no review tasks to show: the count label and task
        // grid are hidden and the counters, rate and picker sync below are skipped.
        if(!judgesValue){
            this.getView().setVisible(Boolean.FALSE,new String[]{"exmaercount","examinentity"});
            return;
        }

        // The cast assumes a Long primary key. Every task bill created for this arrangement is
        // loaded with exactly the fields setExamineEntry reads.
        Long arrangeId = (Long)this.getModel().getDataEntity().getPkValue();
        DynamicObject[] examineInfo = EXAM_SERVICE.queryExamineByArrId("id,billno,cerapply,appealexamstatus,createtime,handler,appealexamresult,appealexamopinion,cergroupentry,dealduration,examentryid", arrangeId);
        // The maps are keyed by task grid column names and keep the order of the loaded task
        // bills, one map per task.
        List<Map<String, Object>> examineEntryList = this.setExamineEntry(examineInfo, this.getModel().getDataEntity());

        // 获取分录数据
        CommonUtils.setDataForEntry(this.getView(), "examinentity", CERSCHEME_FIELD, examineEntryList);
        //将审批结果设为颜色
        DynamicObjectCollection examentry=this.getModel().getDataEntity(true).getDynamicObjectCollection("examinentity");
        // Rows whose result column equals the PASS number get their result cell colored green; all
        // other results keep the default color.
        if(HRCollUtil.isNotEmpty(examentry)){
            CerApplyFormService.changeEntryEntityColor(this,examentry,"examinentity",
                    AppealExamResultEnum.PASS.getNumber(),"entryexresult","#1ba854");
        }
        //评委显示变更姓名
        DynamicObjectCollection examerObjs = this.getModel().getEntryEntity("examerentity");
        // Maps each reviewer row's group view ID to its unique key, keeping the first row when two
        // rows share a view ID. Task rows whose cergroupentryid matches a key get it in
        // examerukview; unmatched rows keep their current value.
        if(HRCollUtil.isNotEmpty(examerObjs)){
            Map<Long, String> map = examerObjs.stream()
                    .collect(Collectors.toMap(
                            k -> k.getLong("cergroupviewid"),
                            v -> v.getString("exameruk"), (k1, k2) -> k1));
            for(DynamicObject dynamicObject : examentry){
                Long cergroupentryid = dynamicObject.getLong("cergroupentryid");
                if(map.get(cergroupentryid) != null){
                    dynamicObject.set("examerukview",map.get(cergroupentryid));
                }
            }
        }
        // 评审任务总数
        Label judgetotalCount = this.getView().getControl("judgetotalcount");
        // The task total is the number of task bills loaded, since setExamineEntry makes exactly
        // one row per bill.
        judgetotalCount.setText(String.valueOf(examineEntryList.size()));
        // 评审任务完成人数
        Label completedCount = this.getView().getControl("completedcount");
        DynamicObjectCollection examinEntity = this.getModel().getEntryEntity("examinentity");
        // Completed tasks are rows whose examstatus equals the certificate EXAMINE_DONE number;
        // examstatus holds the appeal task status copied in setExamineEntry.
        int completeTem = (int) examinEntity.stream()
                .filter(entry -> (ExamineStatusEnum.EXAMINE_DONE.getNumber()
                        .equals(entry.get("examstatus")))).count();
        completedCount.setText(String.valueOf(completeTem));

        // 完成率
        if (examineEntryList.size() == 0) {
            // With no tasks the rate would divide by zero, so the method stops here: finishrate
            // keeps its current text and the reviewer picker is not synced.
            return;
        }
        BigDecimal b1 = new BigDecimal(completeTem);
        // Rate is completed divided by total, rounded half up to three decimals, times 100, with
        // one decimal kept: 2 of 3 gives 0.667, then 66.700, then 66.7, shown as 66.7%; 3 of 3
        // gives 100.0%.
        BigDecimal divide = b1.divide(new BigDecimal(examineEntryList.size()),3, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(1);
        Label finishRate = this.getView().getControl("finishrate");

        finishRate.setText(String.valueOf(divide)+"%");

        // Pre-selects the reviewer picker with the current reviewer rows so a reopened picker
        // shows them as chosen: group bills use cergroupviewid, group-less bills the plain user ID
        // in entityexamerbosuser.
        if(this.cerGroupIsNotEmpty()) {
            // 根据评委分录同步复核人员F7的选中值
            this.updateEntryMaterials(this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"),"examerf7","cergroupviewid");
        }else{
            this.updateEntryMaterials(this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"),"bos_examerf7","entityexamerbosuser.id");
        }
    }
    /**
     * 从数据库重新加载决议人
     */
    private void refreshResoluteUser() {
        // Reloads only the resolver user from the saved bill so the form shows what the
        // changeresoersure operation stored; a bill that cannot be found leaves the field as it
        // is.
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        final DynamicObject latestData = APPEALARR_SERVICE.queryOne("resoluteuser", pkValue);
        if (latestData != null) {
            DynamicObject newResoUser = latestData.getDynamicObject("resoluteuser");
            // beginInit and endInit wrap the write so it raises no propertyChanged, which would
            // otherwise open another resolver change confirm.
            this.getModel().beginInit();
            this.getModel().setValue("resoluteuser", newResoUser != null ? newResoUser.getPkValue() : null);
            this.getModel().endInit();
        }
    }

    /**
     * 显示决议人信息及决议结果
     */
    private void showResoerInfo() {
        // controlMap ties display slots to this form's control keys, so the shared appeal display
        // can fill the handler label resoerperson, the result and opinion labels and the result
        // panel.
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        Map<String,String> controlMap = new HashMap<>(3);
        controlMap.put("handler", "resoerperson");
        controlMap.put("resoresult","resoresult");
        controlMap.put("opinion","opinion");
        controlMap.put("resultflex","resultflex");
        AppealFormService.showAppealResolution(this, applyId,controlMap);

        // The first resolution record for this apply bill supplies status, result and opinion;
        // with no record only what the shared display wrote remains.
        IAppealResoApplicationService resoService = IAppealResoApplicationService.getInstance();
        DynamicObject[] resydyArr = resoService.queryDataByApplyIds("id,appealresoresult,appealresostatus,opinion", Lists.newArrayList(applyId));
        if (HRArrayUtils.isNotEmpty(resydyArr)) {
            this.showResoResult(resydyArr[0],controlMap);
        }
    }

    /**
     * 显示本地决议人信息
     * @param controlMap
     */
    private void showLocalResoerInfo(Map<String,String> controlMap) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long applyId = dataEntity.getLong("cerapply.id");
        DynamicObject bosUserObj = dataEntity.getDynamicObject("resoluteuser");
        String name = "";
        String number = "";
        // The name and number first come from the judge info lookup for the resolver user on this
        // apply bill. When that yields no name, the saved bill's resolver user name and number are
        // read instead, provided a resolver user ID is set.
        if(bosUserObj != null){
            ArrangeApplicationService ARRANGE_SERVICE_TEM = new ArrangeApplicationService();
            Map<String, String> judgeInfo = ARRANGE_SERVICE_TEM.getJudgeInfo(applyId, bosUserObj,"APP");
            name = judgeInfo.get("name");
            number = judgeInfo.get("number");
        }
        if (HRStringUtils.isEmpty(name)){
            long resoUserId = dataEntity.getLong("resoluteuser.id");
            if (resoUserId != 0L){
                IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
                DynamicObject userObj = APPEALARR_SERVICE.queryOne(String.join(",", "resoluteuser.name", "resoluteuser.number"), dataEntity.getPkValue());
                if (userObj != null){
                    DynamicObject resoUser = userObj.getDynamicObject("resoluteuser");
                    if (resoUser != null){
                        name = resoUser.getString("name");
                        number = resoUser.getString("number");
                    }
                }
            }
        }
        // The handler label reads name, a space, then number. When both are empty the label and
        // the cached currentResoerName are left unchanged; propertyChanged uses that cached name
        // as the old name in the resolver change confirm.
        if (HRStringUtils.isNotEmpty(name) || HRStringUtils.isNotEmpty(number)) {
            String handler = CommUtils.appendStr(new String[]{name, " ", number});
            CommonUtils.setLableVal(controlMap.get("handler"), handler, this.getView());
            //缓存当前决议人姓名
            this.getView().getPageCache().put("currentResoerName",name);
        }
        //默认色彩
        CerApplyFormService.dynamicSetColor(this,null,null,"eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG4gIGJveC1zaGFkb3c6IDBweCAxcHggOHB4IDFweCByZ2JhKDIyNiwyMzEsMjM5LDEpO1xufVxuIn0=",controlMap.get("resultflex"));
        //显示变更决议人按钮
        this.getView().setVisible(Boolean.TRUE,new String[]{"changeresoer"});
    }

    /**
     * 显示决议结果
     *
     * @param resydy
     * @param controlMap
     */
    private void showResoResult(DynamicObject resydy, Map<String,String> controlMap) {
        // Results appear only once the resolution is done or stopped; for earlier statuses the
        // result, opinion and change-resolver button are left as they were.
        String resoerStatus = resydy.getString("appealresostatus");
        if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoerStatus) || ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoerStatus)) {
            if (HRStringUtils.isNotEmpty(resydy.getString("appealresoresult"))) {
                // Only the PASS number counts as passed, shown in green on a light green panel;
                // any other non-empty result is shown as not passed in red on a light red panel.
                // An empty result sets neither label nor colors.
                if (ResolutionResultEnum.PASS.getNumber().equals(resydy.get("appealresoresult"))) {
                    CommonUtils.setLableVal(controlMap.get("resoresult"), ResManager.loadKDString("通过", "ResolutionResultEnum_0", "tdc-caqm-business", new Object[0]), this.getView());
                    // 流程结果区背景色设置为浅绿色
                    CerApplyFormService.dynamicSetColor(this, null, "#F2FFF5", "eyJ0eXBlIjowLCJjb250ZW50IjoiJCAge1xuYm94LXNoYWRvdzogMHB4IDJweCA0cHggMXB4IHJnYmEoMjI1LDI0NywyMzAsMSk7XG7CoH1cbiJ9", controlMap.get("resultflex"));
                    // 流程结果字体设置为绿色
                    CerApplyFormService.dynamicSetColor(this, "#1ba854", null, null, controlMap.get("resoresult"));
                } else {
                    CommonUtils.setLableVal(controlMap.get("resoresult"), ResManager.loadKDString("不通过", "ResolutionResultEnum_1", "tdc-caqm-business", new Object[0]), this.getView());
                    // 流程结果区背景色设置为浅红色
                    CerApplyFormService.dynamicSetColor(this, null, "#fff2f4", "eyJ0eXBlIjowLCJjb250ZW50IjoiXHQkIHtcbiAgYm94LXNoYWRvdzogMHB4IDJweCA0cHggMXB4IHJnYmEoMjU1LDIzNywyNDAsMSk7XG59In0=", controlMap.get("resultflex"));
                    // 流程结果字体设置为红色
                    CerApplyFormService.dynamicSetColor(this, "#FB2323", null, null, controlMap.get("resoresult"));
                }
            }

            // Once the resolution is done or stopped the opinion is shown and the change-resolver
            // button hidden, whether or not a result was recorded.
            CommonUtils.setLableVal(controlMap.get("opinion"), resydy.getString("opinion"), this.getView());
            //隐藏变更决议人按钮
            this.getView().setVisible(Boolean.FALSE,new String[]{"changeresoer"});
        }
    }

    /**
     * 构建评审分录模型数据
     *
     * @param examineBills
     * @param arrBill
     * @return
     */
    public List<Map<String, Object>> setExamineEntry(DynamicObject[] examineBills, DynamicObject arrBill) {

        // Builds one map per task bill, in the given order, keyed by the examinentity column
        // names; group-less rows also carry entityexamerbosuser. The arrBill argument supplies
        // only the group ID, while the group test reads the form model.
        IAppealArrangeApplicationService ARRANGE_SERVICE = IAppealArrangeApplicationService.getInstance();

        // 获取证书组ID
        Long cerGroupId = arrBill.getLong("appealgroup.id");
        List<Map<String, Object>> list = new ArrayList<>();
        Arrays.stream(examineBills).forEach(examBill -> {
            Map<String, Object> map = new HashMap<>(16);
            // 存在认证组时通过评委信息服务获取姓名和编号
            if (this.cerGroupIsNotEmpty()) {
                // With a group, name and number come from the judge info lookup for the task
                // handler on that task's apply bill; judgenameold starts equal to the name, and
                // the group entry ID is kept so task rows can be matched to reviewer rows.
                DynamicObject bosUserIDym = examBill.getDynamicObject("handler");
                Long applyId = examBill.getLong("cerapply.id");
                Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
                map.put("judgename", judgeInfoMap.get("name"));
                map.put("judgenum", judgeInfoMap.get("number"));
                map.put("judgenameold", judgeInfoMap.get("name"));
                map.put("cergroupentryid", examBill.getLong("cergroupentry.id"));
            } else {
                // Without a group, the handler user's own name and number are used; a task with no
                // handler gets no name, number or user ID columns.
                DynamicObject handlerObj = examBill.getDynamicObject("handler");
                if (handlerObj != null) {
                    map.put("judgename", handlerObj.getString("name"));
                    map.put("judgenum", handlerObj.getString("number"));
                    map.put("judgenameold", handlerObj.getString("name"));
                    map.put("entityexamerbosuser", handlerObj.getLong("id"));
                }
            }

            // incergroup takes the appeal group ID, which is 0 on a group-less bill.
            map.put("incergroup", cerGroupId);

            // 复核状态
            String exStatus = examBill.getString("appealexamstatus");
            map.put("examstatus", exStatus);

            // 处理时长 处理为：处理时长、评审单创建时间至当前时间的时长（天）
            if (examBill.getInt("dealduration") != 0) {
                // A non-zero stored duration is shown unchanged; a zero duration falls through to
                // a live count from the creation time.
                map.put("handlingtime", examBill.getInt("dealduration"));
            } else {
                // Live count is whole days since creation, truncated, plus one: created 30 hours
                // ago converts to 1 day and is shown as 2; created an hour ago converts to 0 and
                // is shown as 1.
                TimeUnit time = TimeUnit.DAYS;
                long days = time.convert(System.currentTimeMillis() - examBill.getDate("createtime").getTime(),
                        TimeUnit.MILLISECONDS);
                map.put("handlingtime", days + 1L);
            }

            // 复核结论
            map.put("entryexresult", HRStringUtils.equals(exStatus, "10") ? "" : examBill.getString("appealexamresult"));
            // 复核意见
            map.put("entryexopioion", HRStringUtils.equals(exStatus, "10") ? "" : examBill.getString("appealexamopinion"));

            // 复核单id
            map.put("examineid", examBill.getLong("id"));

            // Status "10" blanks the result and opinion columns even when values are stored. The
            // task bill ID in examineid is what view details and the reviewer change later read.
            list.add(map);
        });
        return list;
    }

    /**
     * 按复核状态隐藏评审分录的操作列
     */
    private void showOperateColumn() {
        // Trims the operation column per row by task status: not started hides view details and
        // leaves change reviewer; the certificate terminate status hides both; every other status
        // hides change reviewer. A reviewer can therefore be changed from this grid only on a task
        // not yet started.
        DynamicObjectCollection examineEntry = this.getModel().getEntryEntity("examinentity");
        EntryGrid operateField = this.getControl("examinentity");

        for (int i = 0; i < examineEntry.size(); i++) {
            if (AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(((DynamicObject)examineEntry.get(i)).get("examstatus"))) {
                // 未开始隐藏查看详情
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"viewdetails"}));
            } else if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber().equals(((DynamicObject)examineEntry.get(i)).get("examstatus"))) {
                // 已终止隐藏变更评委,查看详情
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"changeexamer"}));
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"viewdetails"}));
            } else {
                // 隐藏变更评委
                operateField.hideOperateItems("operate", i, Lists.newArrayList(new String[]{"changeexamer"}));
            }
        }
    }

    /**
     * 操作事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // 服务初始化
        IAppealResoApplicationService RESO_SERVICE = IAppealResoApplicationService.getInstance();
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        IAppealArrangeApplicationService ARRANGE_SERVICE = IAppealArrangeApplicationService.getInstance();
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();
        // success defaults to true when the operation has no result object, so the per-key
        // branches below also run for operations that report none.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = true;
        if(afterDoOperationEventArgs.getOperationResult() != null) {
            success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        if (HRStringUtils.equals(operateKey, "startreview")) {
            // A failed start rebuilds the resolver entry from the page cache that
            // beforeDoOperation filled, resets the add-resolver card and marks the model clean
            // before leaving.
            if(!success) {
                this.recoveryDate();
                this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
                this.getModel().setDataChanged(false);
                return;
            }
            FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
            OperateOption option = formOperate.getOption();
            // The first startreview pass carries onlyvalidate=true from beforeDoOperation, so
            // nothing has been started yet: this branch only opens a confirm, and the real start
            // runs in confirmCallBack on Yes.
            if(HRStringUtils.equals(option.getVariableValue("onlyvalidate", "false"), "true")) {
                long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
                // The arrangement record returned for this apply ID supplies the judgeseval and
                // resocontent to compare with this bill.
                DynamicObject cerArrange = ARRANGE_SERVICE.queryByApplyId("judgeseval,resocontent", applyId);

                String confirmMsg = ResManager.loadKDString("将要启动“{0}”的复核，确认继续？",
                        "CerAppealArrangePlugin_1", "tdc-caqm-formplugin",
                        new Object[] {this.getModel().getDataEntity().getString("employee.name")});
                // No record means nothing to compare, so the plain confirm opens without a
                // warning.
                if(cerArrange == null) {
                    this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("startreview", this));
                } else {
                    String appResoContent = this.getModel().getDataEntity().getString("resocontent");
                    boolean appJudgesEval = this.getModel().getDataEntity().getBoolean("judgeseval");
                    // 当复核安排流程与认证申请流程存在差异时，强提示用户当前申请中的流程差异
                    boolean cerJudgesEval = cerArrange.getBoolean("judgeseval");
                    String cerResoContent = cerArrange.getString("resocontent");
                    // Both judgeseval and resocontent must match for the plain confirm; any
                    // difference opens the same confirm with the difference warning as detail
                    // text. All three variants call back with startreview.
                    if(appJudgesEval == cerJudgesEval && appResoContent.equals(cerResoContent)) {
                        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("startreview", this));
                    } else {
                        String tips = ResManager.loadKDString("“需评委评价”或“决议内容”的选择与认证申请时的考核安排流程存在差异。", "CerAppealArrangePlugin_6",
                                "tdc-caqm-formplugin", new Object[] {this.getModel().getDataEntity().getString("employee.name")});
                        this.getView().showConfirm(confirmMsg, tips, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener("startreview", this));
                    }
                }
                // The validation pass's own success message is suppressed and the resolver entry
                // restored, so the user sees only the confirm box and an unchanged form.
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if(operationResult != null && operationResult.isSuccess()) {
                    // 设置无结果消息
                    operationResult.setShowMessage(false);
                    this.recoveryDate();
                    this.getModel().setDataChanged(false);
                }
                return;
            } else {
                // After a start that ran without validation-only mode, the form refreshes and the
                // resolver entry is rebuilt from the page cache.
                this.getView().invokeOperation("refresh");
                this.recoveryDate();
            }
        }

        // 删除评委后限制增行
        if ("deleexam".equals(operateKey)) {
            // After deleting reviewer rows the add card may reappear; examertxt is rebuilt from
            // the remaining names joined with ";", or set to a single space when no rows remain.
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            // 清除评委txt
            DynamicObjectCollection dynamicObjects =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (HRCollUtil.isNotEmpty(dynamicObjects)) {
                List<String> nameList = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("examername"))
                        .collect(Collectors.toList());
                this.getView().getModel().setValue("examertxt", nameList.stream().collect(Collectors.joining(";")));
            } else {
                this.getView().getModel().setValue("examertxt", " ");
            }
        }

        //删除决议人清空决议人
        if ("delereso".equals(operateKey)) {
            //清空姓名
            this.getModel().setValue("cttresoer", null);
            // Clears every resolver source, meaning member, employee, plain user, text and group
            // picker, and empties the cached copy so recoveryDate has nothing to restore and the
            // entry stays empty.
            this.getModel().setValue("empresoer", null);
            this.getModel().setValue("resortxt", "");

            this.getModel().setValue(RESOERF7, "");
            this.getModel().setValue("resoluteuser", "");
            this.getPageCache().put(CACHE_RESOER, null);
            //清空分录
            this.getModel().deleteEntryData("resoentry");
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            this.getModel().setValue(RESOERF7, "");
            this.getPageCache().put(CACHE_RESOER, null);
            //清空分录
            this.getModel().deleteEntryData("resoentry");
            // resortxt is marked not changed so that clearing it alone does not count as an edit
            // of the bill.
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"resortxt"});
        }

        //复核安排单保存
        if ("arrangesave".equals(operateKey)) {
            // After a successful save that kept resolver rows, the entry is rebuilt from the
            // header fields; with no rows, or after a failed save, it is rebuilt from the page
            // cache, the add card reset and the model marked clean.
            if(success ){
                if(!CollectionUtils.isEmpty(this.getModel().getDataEntity().getDynamicObjectCollection("resoentry"))){
                    this.editResoControll();
                }else {
                    this.recoveryDate();
                    this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
                    this.getModel().setDataChanged(false);
                }
            }else{
                this.recoveryDate();
                this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
                this.getModel().setDataChanged(false);
            }
        }

        // 查看复核详情
        if (HRStringUtils.equals(operateKey, "viewdetails") && success) {
            // Opens the detail page for the task in the focused examinentity row, using the task
            // ID held in examineid.
            this.showExamineForm("examinentity", "examineid");
        }

        // 查看复审详情
        if (HRStringUtils.equals(operateKey, "showresodetail") && success) {
            // The resolution bill is looked up by the appeal bill's ID and its ID passed to the
            // shared detail display; the link is visible only when afterBindData found it should
            // be.
            DynamicObject cerAppealBill = this.getModel().getDataEntity().getDynamicObject("cerappeal");
            DynamicObject appResoBill =
                    RESO_SERVICE.queryResoByAppealId("id", HRDyObjectPropUtil.getId(cerAppealBill));
            long resoBillId = appResoBill.getLong("id");
            examResoService.showAppResoDetail(this.getView(), resoBillId);
        }

        // 变更评委
        if (HRStringUtils.equals(operateKey, "changeexamer") && success) {
            // 缓存变更评委选中行索引
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("examinentity");
            // The focused task row index is stored as text because the picker return,
            // propertyChanged and confirmCallBack run in later requests and read it back to know
            // which task is being reassigned.
            this.getView().getPageCache().put(CACHE_CHANGE_JUDGE_ROW_INDEX,
                    String.valueOf(entryCurrentRowIndex));
            //判断是否显示证书组变更评委
            if (this.cerGroupIsNotEmpty()) {
                //触发证书组F7
                BasedataEdit personEntry = this.getView().getControl("examerchangef7");
                // Clicking the change picker from code opens it; its close callback caches the
                // picked reviewer and setting its value raises the confirm in propertyChanged.
                personEntry.click();
            } else {
                //触发BOSF7
                BasedataEdit bosPersonEntry = this.getView().getControl(BOSF7_EXAMERCHANGE);
                bosPersonEntry.click();
            }
        }

        // 变更决议人
        if (HRStringUtils.equals(operateKey, "changeresoer") && success) {
            // The resolver picker matches the bill type: the group member picker with a group, the
            // plain user picker without one. beforeF7Select routes their returns to the change
            // flow because the bill has started.
            if (this.cerGroupIsNotEmpty()) {
                BasedataEdit resoer = this.getView().getControl(RESOERF7);
                resoer.click();
            } else {
                BasedataEdit bosResoer = this.getControl(BOS_RESOERF7);
                bosResoer.click();
            }
        }

        //确认变更决议人
        if (HRStringUtils.equals(operateKey, "changeresoersure") && success) {
            //刷新界面
            refreshResoluteUser();
            // The resolver is reloaded from the saved bill before the panel is redrawn, so the
            // panel shows the stored resolver after the change operation.
            this.showResoerInfo();
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "ExamArrangePlugin_4",
                    "tdc-caqm-formplugin", new Object[0]));
        }

        // Runs after every operation, whatever its key or result, copying the appeal bill's
        // attachments into this form's panel again; it assumes the appeal bill link is set.
        DynamicObject cerappealData = this.getModel().getDataEntity().getDynamicObject("cerappeal");
        AttachmentUtils attachmentUtils = new AttachmentUtils();
        //将复审登记的申请附件显示到表单
        attachmentUtils.panelDataToOtherPanel(this,"caqm_cerappealbill",cerappealData.get("id"),"attachmentpanel","attachmentpanel");
    }

    /**
     * 清空临时字段的修改状态，并防止产生变更记录形成脏数据
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE=new CaqmFormService();
        // Temporary picker, text and entry fields are marked not changed before closing, so values
        // written by pickers and display code do not produce a save prompt or change records.
        List<String> propertyNameList = Lists.newArrayList("resoername", "resoernum", "resoemployee", "resoemployee.id",
                "ratingresult", "resortxt", "empresoer", "examerchangef7", BOSF7_EXAMERCHANGE, "examer_entry",
                "bos_examer_entry", "resoer_entry", "bos_resoer_entry","all_examer_entry", "all_resoer_entry",
                "examerentity");
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }
    /**
     * 恢复数据
     */
    private void recoveryDate(){
        // An empty cache, as after delereso, leaves resoentry as it is. Cached maps hold the
        // resolver's name, number, employee, delegate and user, so rebuilt rows keep them.
        String cache = this.getPageCache().get(CACHE_RESOER);
        if(HRStringUtils.isEmpty(cache)){
            return;
        }
        List<Map<String, Object>> resoEntry = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cache);
        CommonUtils.setDataForEntry(this.getView(),"resoentry", new String[]{"resoername","resoernum","resoemployee","resoctteeper","entityresoerrbosuser"}, resoEntry);
    }

    /**
     * 操作执行之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate button = (FormOperate) source;
            String operateKey = button.getOperateKey();
            OperateOption option = button.getOption();
            // The first startreview is forced into validation-only mode; an option that already
            // carries onlyvalidate keeps its value.
            if(HRStringUtils.equals(operateKey, "startreview") && !option.containsVariable("onlyvalidate")) {
                option.setVariableValue("onlyvalidate", "true");
            }
            //缓存决议人信息
            if(HRStringUtils.equals(operateKey,"startreview") || HRStringUtils.equals(operateKey, "arrangesave")){
                // Before start or save, an empty resolver entry also clears the group resolver
                // picker; otherwise the current rows are cached so afterDoOperation can restore
                // them if the operation fails.
                if(CollectionUtils.isEmpty(this.getModel().getDataEntity(true).getDynamicObjectCollection("resoentry"))){
                    this.getModel().setValue(RESOERF7,null);
                }else{
                    this.cacheResor();
                }
            }
        }
    }

    /**
     * 将确定的决议人放到缓存中
     */
    private void cacheResor() {
        // An empty entry returns without touching the cache, so an earlier cached list survives.
        // Each row is reduced to name, number and the employee, delegate and user IDs, then the
        // list is serialized to Base64 text in the page cache.
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("resoentry");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        List<Map<String, Object>> list = Lists.newArrayList();
        for (DynamicObject reso : dynamicObjects) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("resoername", reso.get("resoername"));
            map.put("resoernum", reso.get("resoernum"));
            map.put("resoemployee", reso.get("resoemployee.id"));
            map.put("resoctteeper", reso.get("resoctteeper.id"));
            map.put("entityresoerrbosuser", reso.get("entityresoerrbosuser.id"));
            list.add(map);
        }
        this.getPageCache().put(CACHE_RESOER, SerializationUtils.serializeToBase64(list));
    }

    /**
     * 显示复核详情页面
     * @param entryName
     * @param idParm
     */
    private void showExamineForm(String entryName, String idParm) {
        // Reads the ID from the focused row of the given entry; the detail form opens modally in
        // view mode with exdetail_tag set to exdetail_tag_appeal and the ID in its id parameter.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);

        long examineBillId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_appeal");
        formShowParameter.setCaption(ResManager.loadKDString("复核详情", "CerAppealArrangePlugin_5", "tdc-caqm-formplugin", new Object[0]));
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 确认框回调
     *
     * @param messageBoxClosedEvent
     **/
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // 服务初始化
        IAppealResoApplicationService appealResoApplicationService = IAppealResoApplicationService.getInstance();
        AppealExamApplicationService EXAM_SERVICE = new AppealExamApplicationService();
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        CaqmFormService FORM_SERVICE = new CaqmFormService();

        // Handles five confirm outcomes by callback ID and result: reviewer change Yes or Cancel,
        // start review Yes, and resolver change Yes or Cancel. Paths that do not return early
        // finish by marking the model unchanged.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 根据索引获取分录bosuser
            int entryCurrentRowIndex = Integer.parseInt((String)this.getView().getPageCache().get(CACHE_CHANGE_JUDGE_ROW_INDEX));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("examinentity");
            long examineBillId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong("examineid");
            DynamicObject examDy = EXAM_SERVICE.queryOneById("id,appealexamstatus", examineBillId);
            //查出来的状态不是未开始，变更不成功
            if (!HRObjectUtils.isEmpty(examDy)
                    && !AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examDy.getString("appealexamstatus"))) {
                // The error names the old reviewer that propertyChanged cached under OLDJUDGENAME.
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成复核评价。", "CerAppealArrangePlugin_3", "tdc-caqm-formplugin", new Object[]{this.getView().getPageCache().get(OLDJUDGENAME)}));
                return;
            }
            // 更新选中行的评委名称、评委编号
            List<String> nameList =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity").stream()
                            .map(dynamicObject -> dynamicObject.getString("examername")).collect(Collectors.toList());
            // examertxt is rebuilt from the in-memory reviewer names before the new reviewer is
            // written, so it still lists the old name here; the transaction below sets the final
            // text.
            this.getView().getModel().setValue("examertxt", nameList.stream().collect(Collectors.joining(";")));
            // CACHE_ENTRY holds the picked reviewer written by closedCallBack; without it there is
            // nothing to apply and the change stops after the text update.
            String entryCache = this.getPageCache().get(CACHE_ENTRY);
            if(HRStringUtils.isEmpty(entryCache)){
                return;
            }
            Map<String, String> parms = (Map<String, String>) SerializationUtils.deSerializeFromBase64(entryCache);
            // handlerId resolves to the user behind the new reviewer: a cached user ID is used
            // directly; otherwise the employee ID is mapped to its user, and an empty mapping
            // stops the change. With neither ID it stays 0.
            long handlerId = 0;
            //获取bosuser
            if(!HRStringUtils.isEmpty(parms.get("bosuserid"))){
                handlerId = Long.parseLong(parms.get("bosuserid"));
            }else if(!HRStringUtils.isEmpty(parms.get("examemployee"))){
                Map<Long, Long> userIdByEmpIdMap = new HashMap<>(16);
                List<Long> pids = new ArrayList<>();
                long employeeId = Long.parseLong(parms.get("examemployee"));
                pids.add(employeeId);
                ExternalService externalService = new ExternalService();
                userIdByEmpIdMap = externalService.getUserIdByEmpIdList(pids);
                if (HRMapUtils.isEmpty(userIdByEmpIdMap)) {
                    return;
                }
                handlerId = userIdByEmpIdMap.get(employeeId);
            }
            if(this.cerGroupIsNotEmpty()){
                //获取所有评委的id集合
                Long[] newEntryIds = new Long[entryEntity.size()];

                List<Map<String, Object>> examerData = this.getAppealExamerData();
                List<Long> cergroupviewidList = examerData.stream().map(v -> (Long) v.get("cergroupviewid")).collect(Collectors.toList());
                // For group bills the reviewer picker is reset to one ID per task row: the row's
                // cergroupentryid, or for a row holding 0 the saved reviewer view ID at the same
                // index, which assumes task rows and saved reviewer rows line up by position.
                for(int i = 0; i < entryEntity.size(); i++){
                    long id = ((DynamicObject) entryEntity.get(i)).getLong("cergroupentryid");
                    if(id == 0){
                        newEntryIds[i] = cergroupviewidList.get(i);
                    }else{
                        newEntryIds[i] = id;
                    }
                }
                //刷新证书组选中评委id
                this.getModel().setValue(EXAMERF7, newEntryIds);
            }
            DynamicObjectCollection examerEntity = this.getModel().getEntryEntity("examerentity");
            // Finds the reviewer row by matching the task's group entry ID against cergroupviewid;
            // without a match, as on group-less bills where both are 0 or unset, the task row
            // index is used as the reviewer row index.
            int examerRowIndex = -1;
            //获取当前变更人的对应组id
            long currentCerGroupEntryId = ((DynamicObject) entryEntity.get(entryCurrentRowIndex)).getLong("cergroupentryid");
            for(int i = 0; currentCerGroupEntryId != 0 && i < examerEntity.size(); i++){
                if(((DynamicObject) examerEntity.get(i)).getLong("cergroupviewid") == currentCerGroupEntryId){
                    examerRowIndex = i;
                    break;
                }
            }
            if (examerRowIndex == -1){
                examerRowIndex = entryCurrentRowIndex;
            }

            // The task row takes the new name and number, and judgenameold takes the new name as
            // well, so a later change of the same row shows it as the old name.
            this.getModel().setValue("judgename", this.getView().getPageCache().get(JUDGENAME),entryCurrentRowIndex);
            this.getModel().setValue("judgenum", this.getView().getPageCache().get(JUDGENUM),entryCurrentRowIndex);
            this.getModel().setValue("judgenameold", this.getView().getPageCache().get(JUDGENAME),entryCurrentRowIndex);
            this.getModel().setValue("examerukview",parms.get("uniquekey") ,entryCurrentRowIndex); //显示变更后姓名

            // The reviewer row takes every field from the cached map; keys the picker type did not
            // fill, such as ctteeper for employee picks or examemployee for member picks, write
            // null.
            this.getModel().setValue("examemployee", parms.get("examemployee"), examerRowIndex);
            this.getModel().setValue("ctteeper", parms.get("ctteeper"), examerRowIndex);
            this.getModel().setValue("isemp", parms.get("isemp"), examerRowIndex);
            this.getModel().setValue("cergroupviewid", parms.get("cergroupviewid"), examerRowIndex);
            this.getModel().setValue("examernum", parms.get("examernum"), examerRowIndex);
            this.getModel().setValue("examername", parms.get("examername"), examerRowIndex);
            this.getModel().setValue("entityexamerbosuser",parms.get("bosuserid"), examerRowIndex);
            this.getModel().setValue("exameruk", parms.get("uniquekey"), examerRowIndex);


            // 应以事务方式保存单据信息，更新成功后，提示用户变更成功
            TXHandle txHandle = TX.required();
            // The saved bill and the task handler are updated inside one required transaction; any
            // exception is logged, the transaction is marked for rollback, an error is shown and
            // the message is not resent.
            try {
                // 查询当前安排单的所有评委信息
                DynamicObject arrBill = APPEALARR_SERVICE.queryOne("id,examertxt,examerentity,examerentity.examemployee,examerentity.ctteeper,examerentity.isemp,examerentity.cergroupviewid,examerentity.examernum,examerentity.examername,examerentity.entityexamerbosuser,examerentity.exameruk",
                        this.getModel().getDataEntity().getPkValue());
                // Reviewer rows are taken from the saved bill, so only the matched row is
                // rewritten and the other rows keep their stored values regardless of the
                // in-memory entry.
                DynamicObjectCollection examerEntry = arrBill.getDynamicObjectCollection("examerentity");
                String newExamerTxt = "";
                List<String> examerNameList = Lists.newArrayListWithCapacity(examerEntry.size());
                // 遍历评委信息
                for (int i = 0; i < examerEntry.size(); ++i) {
                    DynamicObject examerDy = examerEntry.get(i);
                    // 如果当前是选中的评委行,更新评委信息
                    if (examerRowIndex == i) {
                        examerDy.set("examemployee", this.parseLongOrZero(parms.get("examemployee")));
                        examerDy.set("ctteeper", this.parseLongOrZero(parms.get("ctteeper")));
                        examerDy.set("isemp", parms.get("isemp"));
                        examerDy.set("cergroupviewid", this.parseLongOrZero(parms.get("cergroupviewid")));
                        examerDy.set("examernum", parms.get("examernum"));
                        examerDy.set("examername", parms.get("examername"));
                        examerDy.set("entityexamerbosuser",this.parseLongOrZero(parms.get("bosuserid")));
                        examerDy.set("exameruk", parms.get("uniquekey"));

                        examerNameList.add(parms.get("examername"));
                    } else {
                        // 将评审人名称，加入名称集合中
                        examerNameList.add(examerDy.getString("examername"));
                    }
                }

                // 更新arrbill的评委名称集合，用,号分割
                if (examerNameList.size() > 1) {
                    // The saved text joins names with "," while picker callbacks join with ";":
                    // three names give A,B,C, a single name is used as is, and no rows give an
                    // empty string.
                    newExamerTxt = StringUtils.join(examerNameList.toArray(new String[0]), ",");
                } else if (examerNameList.size() == 1) {
                    newExamerTxt = examerNameList.get(0);
                }

                this.getModel().setValue("examertxt", newExamerTxt);
                arrBill.set("examertxt", newExamerTxt);
                //保存修改后的评委信息
                APPEALARR_SERVICE.save(arrBill);
                //根据复核id更新复核评委信息
                EXAM_SERVICE.updateExamineHandler(examineBillId,handlerId);

                this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "ExamArrangePlugin_4",
                        "tdc-caqm-formplugin", new Object[0]));
            } catch (Exception exception) {
                LOG.error(exception);
                txHandle.markRollback();
                this.getView().showErrorNotification(ResManager.loadKDString("变更失败。", "CerAppealArrangePlugin_8",
                        "tdc-caqm-formplugin", new Object[0]));
                return;
            } finally {
                txHandle.close();
            }
            // 重置单据是否改变为未改变
            this.getModel().setDataChanged(false);
            // 重新发送消息
            this.resendMessage(examineBillId,handlerId);
        }
        // 取消变更
        if (BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            //判断是否显示证书组变更评委
            if (this.cerGroupIsNotEmpty()) {
                // Cancel clears the change picker of the bill's type without raising a change
                // event, so propertyChanged does not reopen the confirm; the cached change data is
                // left in the page cache.
                CommUtils.setValueNoChangedEvent(this.getView(), F7_EXAMERCHANGE, "");
            } else {
                CommUtils.setValueNoChangedEvent(this.getView(), BOSF7_EXAMERCHANGE, "");
            }
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{BOSF7_EXAMERCHANGE, F7_EXAMERCHANGE});
        }
        // 点击开启评审
        if (HRStringUtils.equals("startreview", callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 执行开启复核操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("onlyvalidate", "false");
            IFormView formView = this.getView();
            // The start runs on the full data entity. On success a bill that needs no reviewer
            // evaluation is sent through consent at once; a consent failure shows its result and
            // skips the success notice and refresh, and a start failure shows the start result.
            OperationResult operationResult =
                    OperationServiceUtil.executeOperate(new DynamicObject[]{this.getModel().getDataEntity(true)}, "startreview");
            // 确认操作成功后，刷新开启评审按钮
            if (operationResult.isSuccess()) {
                // 无需评委评价时自动执行同意操作
                boolean judgesEval = this.getModel().getDataEntity().getBoolean("judgeseval");
                if (!judgesEval) {
                    OperationResult consentResult =
                            OperationServiceUtil.executeOperate(new DynamicObject[]{this.getModel().getDataEntity(true)}, "consent");
                    // 提交失败，提示用户，后结束操作；提交成功，跳过，提示用户操作成功。
                    if (!consentResult.isSuccess()) {
                        this.getView().showOperationResult(consentResult);
                        return;
                    }
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "CerAppealArrangePlugin_7", "tdc-caqm-formplugin", new Object[0]));
                formView.invokeOperation("refresh");
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }

        //证书组确认变更决议人
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Before the resolver change runs, the resolution status for this apply bill is
            // checked: a done or stopped resolution restores the old resolver without events,
            // shows an error naming it and refreshes.
            Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
            DynamicObject[] resoDys = appealResoApplicationService.queryDataByApplyIds("appealresostatus", Lists.newArrayList(applyId));
            if (!HRArrayUtils.isEmpty(resoDys)) {
                String resoerStatus = resoDys[0].getString("appealresostatus");
                if (AppealResoStatusEnum.RESOLUTION_DONE.getNumber().equals(resoerStatus) || AppealResoStatusEnum.RESOLUTION_STOP.getNumber().equals(resoerStatus)) {
                    Map<String, Object> changeResoerMap = this.recoverResoerValue(Boolean.TRUE);
                    this.getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成结果决议或单据已终止。", "ExamArrangePlugin_7",
                            "tdc-caqm-formplugin", new Object[] { changeResoerMap.get("oldResoerName") }));
                    this.getView().invokeOperation("refresh");
                    return;
                }
            }
            // 手动触发操作
            OperateOption operateOption = OperateOption.create();
            // The cached change map is passed as an operation variable to changeresoersure;
            // afterDoOperation then reloads the resolver from the database and redraws the panel.
            operateOption.setVariableValue("changeResoerMapStr", this.getView().getPageCache().get("changeResoerMapStr"));
            this.getView().invokeOperation("changeresoersure", operateOption);
        }
        //取消变更
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // Cancel puts the old resolver ID back into the field that was changed, without
            // raising a change event.
            this.recoverResoerValue(Boolean.TRUE);
        }
        // 重置单据是否改变为未改变
        this.getModel().setDataChanged(false);
    }

    /**
     * 确认变更决议人时，恢复原值
     * @param iscover
     * @return changeResoerMap
     */
    private Map<String, Object> recoverResoerValue(Boolean iscover) {
        // Reads the change map filled by closedCallBack and propertyChanged. With iscover set, the
        // old resolver ID goes back into the group picker when the map records a group change, or
        // else into resoluteuser, inside beginInit so no new change event fires.
        IPageCache pageCache = this.getView().getPageCache();
        String changeResoerMapStr = pageCache.get("changeResoerMapStr");
        Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
        // 数据恢复
        if(iscover) {
            this.getModel().beginInit();
            if(changeResoerMap.get(RESOERF7) != null) {
                this.getModel().setValue(RESOERF7, changeResoerMap.get("oldResoerId"));
            } else if(changeResoerMap.get("resoluteuser") != null) {
                this.getModel().setValue("resoluteuser", changeResoerMap.get("oldResoerId"));
            }
        }
        this.getModel().endInit();
        return changeResoerMap;
    }

    /**
     * Treats the bill as group-based when appealgroup.id is non-zero; this one test chooses
     * between group-member and plain user pickers, entries, filters and lookups throughout the
     * form.
     */
    private boolean cerGroupIsNotEmpty(){
        Long groupId = this.getModel().getDataEntity().getLong("appealgroup.id");
        if (groupId != null && groupId != 0) {
            return true;
        }
        return false;
    }

    /**
     * Empty text and non-numeric text both become 0, the latter with a logged error, so missing
     * IDs in the cached change map are stored as 0: "42" gives 42, "" and "x" give 0.
     */
    private long parseLongOrZero(String value) {
        if (HRStringUtils.isEmpty(value)) {
            return 0l;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            LOG.error("parseLongOrZero NumberFormatException", e);
            return 0l;
        }
    }

    /**
     * Called after a reviewer change with the task bill ID and the resolved handler ID; the
     * existing message for that task is dismissed before the template message is sent to userId.
     */
    private void resendMessage(long examineBillId, long userId) {
        MsgMaintainApplicationService msgMaintainApplicationService = new MsgMaintainApplicationService();
        msgMaintainApplicationService.dismissingMsg(examineBillId,"caqm_appealexambill", "caqm_appealexam");
        MessageService messageService = new MessageService();
        messageService.sendTemplateMessage(examineBillId, userId,"caqm_appealexambill", "caqm_appealexam");

    }

    /**
     * 控件点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // isLock is true when the control's lock setting contains the form status text, ignoring
        // case; only the add-reviewer controls check it.
        String lock = control.getLock();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String opStatus = "";
        boolean isLock = false;
        if (!HRObjectUtils.isEmpty(operationStatus)) {
            opStatus = operationStatus.toString();
        }
        if (StringUtils.containsIgnoreCase(lock, opStatus)) {
            isLock = true;
        }
        // 点击确定按钮，返回员工ID并关闭
        if (HRStringUtils.equals("btnok", control.getKey())) {
            // The btnok branch returns the employee IDs of the entryentity rows to the parent view
            // under employeeIds, closes this form and skips the other handlers.
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            List<Long> idList = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity").stream()
                    .map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
            returnMap.put("employeeIds", idList);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
            return;
        }

        // Reviewer add controls first sync the picker selection with the current reviewer rows so
        // the reopened picker shows them, then open the picker for the bill type.
        if (("addexamer".equals(control.getKey()) || "examervector".equals(control.getKey()) || "addexamerlabel".equals(control.getKey())) && !isLock) {

            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            // 同步F7选中值后打开选择界面
            if(this.cerGroupIsNotEmpty()) {
                this.updateEntryMaterials(matchItemEntry,EXAMERF7,"cergroupviewid");
                BasedataEdit employee = this.getView().getControl(EXAMERF7);
                employee.click();
            }else{
                this.updateEntryMaterials(matchItemEntry,BOS_EXAMERF7,"entityexamerbosuser.id");
                BasedataEdit BosEmployee = this.getView().getControl(BOS_EXAMERF7);
                BosEmployee.click();
            }
        }

        // Resolver add controls are not gated by isLock; they sync the selection from resoentry
        // and open the resolver picker for the bill type the same way.
        if (("addresoer".equals(control.getKey()) || "resorvector".equals(control.getKey()) || "addresoerlabel".equals(control.getKey()))) {
            DynamicObjectCollection matchItemEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("resoentry");
            if(this.cerGroupIsNotEmpty()) {
                this.updateEntryMaterials(matchItemEntry,RESOERF7,"cergroupviewid");
                BasedataEdit employee = this.getView().getControl(RESOERF7);
                employee.click();
            }else{
                this.updateEntryMaterials(matchItemEntry,BOS_RESOERF7,"entityresoerrbosuser.id");
                BasedataEdit employee = this.getView().getControl(BOS_RESOERF7);
                employee.click();
            }
        }
    }

    /**
     * 限制增行按钮
     *
     * @param size
     * @param entieyKey
     * @param ctrlKey
     */
    private void setAddLapView(int size, String entieyKey, String ctrlKey) {
        // Hides the add card once the entry holds size rows or more, and shows it otherwise,
        // including for an empty entry: with size 1, a single row hides it.
        DynamicObjectCollection personColl =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(entieyKey);
        if (!CollectionUtils.isEmpty(personColl) && personColl.size() >= size) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ctrlKey});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{ctrlKey});
        }
    }

    /**
     * f7选择之前事件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each picker gets its filters here and a close callback whose action ID tells
        // closedCallBack how to treat the returned selection.
        BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Group pickers need an appeal group; without one a tip is shown and the picker is
        // cancelled before opening.
        if (EXAMERF7.equals(key) || RESOERF7.equals(key)) {
            DynamicObject cerGroup = this.getModel().getDataEntity().getDynamicObject("appealgroup");
            if(cerGroup == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择认证组。", "CerAppealArrangePlugin_0", "tdc-caqm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if(EXAMERF7.equals(key)) {
                // Reviewer choices are limited to rows whose boid equals this group's ID and
                // further narrowed by the shared reviewer filter for the group.
                QFilter qFilter = new QFilter(EXAMER_BOID, "=", cerGroup.getLong("id"));
                List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                qFilters.add(qFilter);
                qFilters.add(ArrangeService.filterExamer(cerGroup.getLong("id")));
                //注册F7返回事件
                formShowParameter.setCloseCallBack(new CloseCallBack(this, EXAMERF7));
            }
            if(RESOERF7.equals(key)) {
                // When a group resolver is already chosen its entry ID is excluded through
                // boentryid, so the same person cannot be picked again; otherwise only the group
                // filters apply.
                DynamicObject resoer = this.getModel().getDataEntity().getDynamicObject(RESOERF7);
                List<Long> ids = new ArrayList<>(8);
                if (!HRObjectUtils.isEmpty(resoer)) {
                    ids.add(resoer.getLong("id"));
                    List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                    QFilter filterGroup = new QFilter(EXAMER_BOID, "=", cerGroup.getLong("id"));
                    QFilter filterSelf = new QFilter("boentryid", "not in", ids);

                    qFilters.add(filterGroup);
                    qFilters.add(filterSelf);
                    qFilters.add(ArrangeService.filterExamer(cerGroup.getLong("id")));
                } else {
                    List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
                    QFilter filterGroup = new QFilter(EXAMER_BOID, "=", cerGroup.getLong("id"));
                    qFilters.add(filterGroup);
                    qFilters.add(ArrangeService.filterExamer(cerGroup.getLong("id")));
                }
                // 注册F7返回事件
                String arrageStatus = this.getModel().getDataEntity().getString("arrangestatus");
                // Before the start the return goes to generateResoer under RESOERF7; once started
                // the action ID changeresoer routes it into the resolver change flow.
                String actionId = AppealArrangeStatusEnum.START_NO.getNumber().equals(arrageStatus) ? RESOERF7 : "changeresoer";
                formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            }
        }

        // The group change picker filters through the list filter parameter: same group, none of
        // the saved reviewers' group view IDs, the shared reviewer filter, and no one whose name
        // and number match a current task row.
        if (F7_EXAMERCHANGE.equals(key)) {
            // 获取已安排评委的证书组分录ID
            Long[] examerEntryIds = this.getExamerEntryIds();
            // 过滤掉同认证组内已有评委的人员
            QFilter filterGroup = new QFilter(EXAMER_BOID, "=", this.getModel().getDataEntity().getLong("appealgroup.id"));
            // With no saved reviewers the excluded list is a single 0, so the not in condition
            // still gets a non-empty list.
            QFilter filterSelf = new QFilter("boentryid", "not in", Arrays.asList(examerEntryIds));
            List<QFilter> listFilter = formShowParameter.getListFilterParameter().getQFilters();
            listFilter.add(filterGroup);
            listFilter.add(filterSelf);

            DynamicObject cerGroup = this.getModel().getDataEntity().getDynamicObject("appealgroup");
            listFilter.add(ArrangeService.filterExamer(cerGroup.getLong("id")));

            //过滤与已选评委工号和姓名相同的人员
            QFilter empNumberFilter = ArrangeService.buildFilterByEmpNameAndNumber(this.getModel().getDataEntity().getDynamicObjectCollection("examinentity"));
            if(null != empNumberFilter) {
                listFilter.add(empNumberFilter);
            }

            //注册F7返回事件
            formShowParameter.setCloseCallBack(new CloseCallBack(this, F7_EXAMERCHANGE));
        }
        // Plain resolver picker: enabled users only, minus the current resolver user; the action
        // ID switches to changebosresoer once the bill has started.
        if (BOS_RESOERF7.equals(key)) {
        	// 只允许选择状态为启用的人员
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            // 不允许选择已选决议人
            DynamicObject bosResoerObj = this.getModel().getDataEntity().getDynamicObject(BOS_RESOERF7);
            if (bosResoerObj != null) {
                long bosResoerId = bosResoerObj.getLong("id");
                if (bosResoerId != 0) {
                    beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", Collections.singletonList(bosResoerId)));
                }
            }
            // 注册F7返回事件
            String arrageStatus = this.getModel().getDataEntity().getString("arrangestatus");
            String actionId = AppealArrangeStatusEnum.START_NO.getNumber().equals(arrageStatus) ? BOS_RESOERF7 : "changebosresoer";
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }
        // Plain reviewer picker: enabled users only; current reviewers are pre-selected by the
        // click handler rather than excluded.
        if (BOS_EXAMERF7.equals(key)) {
            // 只允许选择状态为启用的人员
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);

            //注册F7返回事件
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BOS_EXAMERF7 ));
        }
        // The plain change picker excludes every user on the saved reviewer rows and all disabled
        // users.
        if (BOSF7_EXAMERCHANGE.equals(key)) {
            // 过滤掉已安排的评委
            List<Long> list = this.getBosExamerEntryIds();
            // 增加过滤项
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "not in", list));
            // 只允许选择状态为启用的人员
            qFilters.add(new QFilter("isforbidden", "=", false));
            // 注册F7返回事件
            formShowParameter.setCloseCallBack(new CloseCallBack(this, BOSF7_EXAMERCHANGE));
        }
    }

    /**
     * Returns the group view IDs of the saved reviewer rows, or an array holding only 0 when there
     * are none; it assumes the bill can be found.
     */
    private Long[] getExamerEntryIds() {

        // 服务初始化
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        // 查询当前安排单的所有评委信息
        DynamicObject arrBill = APPEALARR_SERVICE.queryOne("id,examerentity,examerentity.cergroupviewid",
                this.getModel().getDataEntity().getPkValue());
        DynamicObjectCollection examerEntry = arrBill.getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isEmpty(examerEntry)) {
            return new Long[] {0L};
        }
        return examerEntry.stream().map(v -> v.getLong("cergroupviewid")).collect(Collectors.toList()).toArray(new Long[0]);
    }

    /**
     * Returns the plain user IDs of the saved reviewer rows, or a list holding only 0 when there
     * are none; it assumes the bill can be found.
     */
    private List<Long> getBosExamerEntryIds() {

        // 服务初始化
        IAppealArrangeApplicationService APPEALARR_SERVICE = IAppealArrangeApplicationService.getInstance();
        // 查询当前安排单的所有评委信息
        DynamicObject arrBill = APPEALARR_SERVICE.queryOne("id,examerentity,examerentity.entityexamerbosuser",
                this.getModel().getDataEntity().getPkValue());
        DynamicObjectCollection examerEntry = arrBill.getDynamicObjectCollection("examerentity");
        if (HRCollUtil.isEmpty(examerEntry)) {
            return Lists.newArrayList(0L);
        }
        return examerEntry.stream().map(v -> v.getLong("entityexamerbosuser.id"))
                .collect(Collectors.toList());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        BosService BOS_SERVICE = new BosService();
        // Routes each picker return by action ID; group reviewer and group resolver returns are
        // handed to their builders and return at once.
        String actionId = closedCallBackEvent.getActionId();
        if (EXAMERF7.equals(actionId)) {
            //证书组复核人员
            this.generateExamer(closedCallBackEvent);
            return;
        }

        if (RESOERF7.equals(actionId)) {
            this.generateResoer(closedCallBackEvent);
            return;
        }
        //变更人
        if(F7_EXAMERCHANGE.equals(actionId)){
            // Group change return: an empty return or an empty pkIds array ends here, and only the
            // first picked ID is used.
            Map<String,Object> returnData = (Map)closedCallBackEvent.getReturnData();
            if(HRObjectUtils.isEmpty(returnData)) {
                return;
            }

            //变更人ID
            Object[] pkIds = (Object[])returnData.get("pkIds");
            if (pkIds.length == 0) {
                return;
            }
            List<Map<String, String>> employeeList = (List)returnData.get("employee");
            List<Map<String,String>> ctteeperList = (List)returnData.get("ctteeper");
            LOG.info("return data employeeList  ========= " + employeeList);
            LOG.info("return data ctteeperList  ========= " + ctteeperList);
            // 获取当前选中行的评委
            Map<String, String> parmas = Maps.newHashMapWithExpectedSize(16);
            parmas.put("ids", String.valueOf(pkIds[0]));
            if(!CollectionUtils.isEmpty(employeeList)){
                parmas.put("examemployee", employeeList.get(0).get("employee") == null ? "" : employeeList.get(0).get("employee"));
                parmas.put("examername", employeeList.get(0).get("empLoyeeName") == null ? "" : employeeList.get(0).get("empLoyeeName"));
                parmas.put("examernum", employeeList.get(0).get("empLoyeeNum") == null ? "" : employeeList.get(0).get("empLoyeeNum"));
                parmas.put("isemp", "1");
                parmas.put("cergroupviewid", employeeList.get(0).get("entryid") == null ? "" : employeeList.get(0).get("entryid"));
                parmas.put("bosuserid","");
                parmas.put("uniquekey", employeeList.get(0).get("uniquekey"));


            }else if(!CollectionUtils.isEmpty(ctteeperList)){
                parmas.put("ctteeper", ctteeperList.get(0).get("ctteeper") == null ? "" : ctteeperList.get(0).get("ctteeper"));
                parmas.put("examername", ctteeperList.get(0).get("ctteeperName") == null ? "" : ctteeperList.get(0).get("ctteeperName"));
                parmas.put("examernum", ctteeperList.get(0).get("ctteeperNum") == null ? "" : ctteeperList.get(0).get("ctteeperNum"));
                parmas.put("isemp", "0");
                parmas.put("cergroupviewid", ctteeperList.get(0).get("entryid") == null ? "" : ctteeperList.get(0).get("entryid"));
                parmas.put("bosuserid", ctteeperList.get(0).get("ctteeperBosUserId") == null ? "" : ctteeperList.get(0).get("ctteeperBosUserId"));
                parmas.put("ctteeperEmpId", ctteeperList.get(0).get("ctteeperEmpId") == null ? "" : ctteeperList.get(0).get("ctteeperEmpId"));
            }
            // 缓存当前的评委信息
            this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(parmas));

            // 获取变更后的评委信息
            String resoerName = (String)returnData.get("name");
            // 剔除多余的';'
            resoerName = resoerName.replace(";","");
            // Every ";" is stripped from the returned name, so "A;" becomes "A"; the name and
            // number are cached for the confirm text and for the task row update.
            this.getView().getPageCache().put(JUDGENAME, resoerName);
            this.getView().getPageCache().put(JUDGENUM, (String)returnData.get("number"));
            // 当点击确定按钮时
            if ("btnok".equals(returnData.get("btn"))) {
                // 注册值改变事件
                this.getModel().setValue("examerchangef7", pkIds[0]);
                // Setting the picker value above raises propertyChanged, which opens the reviewer
                // change confirm; the picked record is then flagged business-changed.
                this.getModel().getDataEntity().getDynamicObject("examerchangef7").getDataEntityState().setBizChanged(true);
                this.getModel().getDataEntity().getDynamicObject("examerchangef7").getDataEntityState().setBizChangeFlags(new long[]{1L});
            }
        }

        if (BOS_EXAMERF7.equals(actionId) || BOS_RESOERF7.equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if(HRCollUtil.isEmpty(primaryIds)) {
                return;
            }

            List<Map<String, Object>> newExamerList = new ArrayList<>(8);
            if(BOS_EXAMERF7.equals(actionId)) {
                // More than 20 picked reviewers rejects the whole pick with a tip; nothing is
                // trimmed or written.
                if (primaryIds.size() > EXAMERCOUNT_LIMIT) {
                    // 最多可安排{0}位评委
                    this.getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin", new Object[]{EXAMERCOUNT_LIMIT}));
                    return;
                }
                // The picker takes all picked IDs, then each selected user becomes a reviewer row
                // with isemp "0" and its user ID, replacing the entry, while examertxt joins the
                // names with ";".
                getView().getModel().setValue(BOS_EXAMERF7, primaryIds.toArray(new Long[0]));

                DynamicObjectCollection bosExamerColl = this.getModel().getDataEntity().getDynamicObjectCollection("bos_examerf7");
                String appendName = "";
                for (DynamicObject dynamicObject : bosExamerColl) {
                    Map<String, Object> map = new HashMap<>(3);
                    String examername =  dynamicObject.getDynamicObject("fbasedataid").getString("name");
                    map.put("examername", examername);
                    map.put("examernum", dynamicObject.getDynamicObject("fbasedataid").getString("number"));
                    map.put("isemp", "0");
                    map.put("entityexamerbosuser", dynamicObject.getLong("fbasedataid_id"));
                    newExamerList.add(map);
                    appendName = HRStringUtils.isEmpty(appendName) ? examername : CommUtils.appendStr(new String[]{appendName,";",examername});
                }
                CommonUtils.setDataForEntry(this.getView(), "examerentity",
                        new String[] {"examername", "examernum", "isemp", "entityexamerbosuser" }, newExamerList);
                this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
                getView().getModel().setValue("examertxt", appendName);
                FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examertxt"});
                // The resolver entry is re-cached here as well, so a later failed save restores
                // the current resolver.
                this.cacheResor();
            }else{
                // Plain resolver pick: the first ID becomes resoluteuser and the one-row resolver
                // entry is rebuilt from that user, with its name copied into resortxt.
                getView().getModel().setValue(BOS_RESOERF7, primaryIds.get(0));
                DynamicObject dynamicObject = this.noGroupInitResoentry();
                if(dynamicObject != null) {
                    this.getModel().setValue("resortxt", dynamicObject.getString("name"));
                }
                this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            }
        }

        if (BOSF7_EXAMERCHANGE.equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if(HRCollUtil.isEmpty(primaryIds)) {
                return;
            }

            Map<String, String> parmas = Maps.newHashMapWithExpectedSize(16);

            // The picked user's name and number are looked up and cached as the reviewer change
            // data with isemp "0"; setting the picker value afterwards raises propertyChanged,
            // which opens the confirm.
            DynamicObject dynamicObject = BOS_SERVICE.getNameByUserId("id,name,number",
                    ((Long) primaryIds.get(0)).longValue());
            parmas.put("examername", dynamicObject.getString("name"));
            parmas.put("examernum", dynamicObject.getString("number"));
            parmas.put("isemp", "0");
            parmas.put("bosuserid", dynamicObject.getString("id"));
            //参考原entryF7变更人，用于在确定变更时使用
            getView().getPageCache().put(JUDGENAME, dynamicObject.getString("name"));
            getView().getPageCache().put(JUDGENUM, dynamicObject.getString("number"));
            getView().getPageCache().put("handlingtime", "1");

            this.getPageCache().put(CACHE_ENTRY, SerializationUtils.serializeToBase64(parmas));
            //设置F7变更人，用于在前端显示
            getView().getModel().setValue(BOSF7_EXAMERCHANGE, primaryIds.get(0));
        }

        //变更决议人
        if(HRStringUtils.equals("changeresoer",actionId)) {
            // Only a btnok return continues. When both lists hold a pick the member name wins for
            // resortxt, and the first pkId becomes the new group resolver.
            Map<String,Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

            //若点击取消或直接关闭，结束
            if(returnData == null || !"btnok".equals(returnData.get("btn"))){
                return;
            }

            // 获取返回的决议人信息、BOS决议人及非BOS决议人信息
            List<Map<String, String>> employeeList = (List<Map<String, String>>)returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>)returnData.get("ctteeper");
            Map<String,Object> changeResoerMap = new HashMap<>();

            String resoerTxt = "";
            if(HRCollUtil.isNotEmpty(employeeList)) {
                resoerTxt = employeeList.get(0).get("empLoyeeName");
                changeResoerMap.put("empresoer",employeeList.get(0).get("employee"));
            }

            if(HRCollUtil.isNotEmpty(ctteeperList)) {
                resoerTxt = ctteeperList.get(0).get("ctteeperName");
                changeResoerMap.put("cttresoer",ctteeperList.get(0).get("ctteeper"));
            }

            Object[] pkIdArray = (Object[])returnData.get("pkIds");
            if(HRArrayUtils.isEmpty(pkIdArray)) {
                return;
            }
            changeResoerMap.put(RESOERF7,pkIdArray[0]);
            changeResoerMap.put("resortxt",resoerTxt);

            // The change map is cached before setValue because setValue raises propertyChanged,
            // which reads this map, adds the old resolver ID and name, and opens the confirm.
            String changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
            this.getView().getPageCache().put("changeResoerMapStr", changeResoerMapStr);

            getModel().setValue(RESOERF7,pkIdArray[0]);
        }


        // The plain resolver change follows the same order: the map with the new resoluteuser is
        // cached first, then the field is set to raise the confirm.
        if(HRStringUtils.equals("changebosresoer",actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if(HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            Map<String, Object> changeBosResoerMap = new HashMap<>();
            changeBosResoerMap.put("resoluteuser", primaryIds.get(0));
            String changeBosResoerMapStr = SerializationUtils.serializeToBase64(changeBosResoerMap);
            this.getView().getPageCache().put("changeResoerMapStr", changeBosResoerMapStr);
            this.getView().getModel().setValue("resoluteuser", primaryIds.get(0));
        }

    }

    /**
     * 无证书组，但存在决议人时初始化决议人信息
     */
    private DynamicObject noGroupInitResoentry() {
        // Returns null and leaves resoentry untouched when no plain resolver user is set;
        // otherwise replaces the entry with one row built from that user and returns the user.
        List<Map<String, Object>> newExamerList = new ArrayList<>(8);
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("resoluteuser");
        if(dynamicObject == null) {
           return null;
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put("resoername", dynamicObject.getString("name"));
        map.put("resoernum", dynamicObject.getString("number"));
        map.put("entityresoerrbosuser", dynamicObject.getLong("id"));
        newExamerList.add(map);
        CommonUtils.setDataForEntry(this.getView(), "resoentry",
                new String[]{"resoername", "resoernum", "entityresoerrbosuser"}, newExamerList);
        return dynamicObject;
    }

    /**
     * Applies a group resolver pick on btnok: employee and member picks each add a row and set
     * empresoer or cttresoer, the first pkId becomes the group resolver, resoluteuser is set from
     * the derived user ID when non-zero, and the rows are flagged changed. Other returns change
     * nothing.
     */
    private void generateResoer(ClosedCallBackEvent closedCallBackEvent) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        Map<String,Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if( returnData == null) {
            return;
        }

        // 当点击确定按钮时
        if ("btnok".equals(returnData.get("btn"))) {
            List<Map<String, String>> employeeList = (List<Map<String, String>>)returnData.get("employee");
            List<Map<String,String>> ctteeperList = (List<Map<String, String>>)returnData.get("ctteeper");
            List<Map<String, Object>> newExamerList = new ArrayList<>();
            String resoerTxt = "";

            // 遍历决议人的当次选择结果
            if(!CollectionUtils.isEmpty(employeeList)) {

                Map<String, Object> map = new HashMap<>(16);
                map.put("resoemployee", employeeList.get(0).get("employee"));
                map.put("resoername", employeeList.get(0).get("empLoyeeName"));
                map.put("resoernum", employeeList.get(0).get("empLoyeeNum"));
                this.getModel().setValue("empresoer", employeeList.get(0).get("employee"));
                resoerTxt = employeeList.get(0).get("empLoyeeName");
                newExamerList.add(map);
            }
            if(!CollectionUtils.isEmpty(ctteeperList)) {
                Map<String,Object> map = new HashMap<>(16);
                map.put("resoctteeper",ctteeperList.get(0).get("ctteeper"));
                map.put("resoername",ctteeperList.get(0).get("ctteeperName"));
                map.put("resoernum",ctteeperList.get(0).get("ctteeperNum"));
                resoerTxt = ctteeperList.get(0).get("ctteeperName");
                newExamerList.add(map);
                this.getModel().setValue("cttresoer", ctteeperList.get(0).get("ctteeper"));            }

            Object[] pkIdArray = (Object[])returnData.get("pkIds");
            if(!ArrayUtils.isEmpty(pkIdArray)) {
                this.getModel().setValue(RESOERF7,pkIdArray[0]);
            }

            ResoApplicationService resoService = new ResoApplicationService();
            // The resolver's user ID is derived from the data entity after the picker value has
            // been set; 0 leaves resoluteuser unchanged.
            long resoUserId = resoService.getUserId(this.getModel().getDataEntity(), "resoluteuser");
            if (resoUserId != 0) {
                this.getModel().setValue("resoluteuser", resoUserId);
            }

            this.getModel().setValue("resortxt", resoerTxt);
            // 获取分录数据
            CommonUtils.setDataForEntry(this.getView(), "resoentry",
                    new String[]{"resoemployee","resoctteeper","resoername", "resoernum"}, newExamerList);

            DynamicObjectCollection roesoerEntryCol=(DynamicObjectCollection) this.getModel().getValue("resoentry");
            for(int i=0;i<roesoerEntryCol.size();i++){
                this.getModel().getEntryEntity("resoentry").get(i).getDataEntityState().setBizChanged(true);
                this.getModel().getEntryEntity("resoentry").get(i).getDataEntityState().setBizChangeFlags(new long[]{1L});
            }


            //限制复核决议人
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            //重置决议人是否有变化状态
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[] {"resortxt", "empresoer", "cttresoer"});
        }
    }


    /**
     * Applies a group reviewer pick on btnok: the picker takes the returned IDs, each employee and
     * member pick becomes a reviewer row, examertxt lists their names, and the entry replaces the
     * old one. Other returns change nothing.
     */
    private void generateExamer(ClosedCallBackEvent closedCallBackEvent) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        Map<String,Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if( returnData == null) {
            return;
        }

        // 当点击确定按钮时
        if ("btnok".equals(returnData.get("btn"))) {
            // 注册值改变事件
            getView().getModel().setValue(EXAMERF7, returnData.get("pkIds"));
            // More than 20 picked IDs shows the cap tip on the parent view and keeps the first 20.
            if (returnData.get("pkIds") != null) {
                Object[] pkIds = (Object[]) returnData.get("pkIds");
                if (pkIds.length > EXAMERCOUNT_LIMIT) {
                    // 最多可安排{0}位评委
                    getView().getParentView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin", new Object[]{EXAMERCOUNT_LIMIT}));
                    pkIds = ArrayUtils.subarray(pkIds, 0, EXAMERCOUNT_LIMIT);
                    getView().getModel().setValue(EXAMERF7, pkIds);
                }
            }
            // Employee picks become rows with isemp "1" and member picks rows with "0", employees
            // first; both keep the group view ID and unique key, and both lists are expected to be
            // present.
            List<Map<String, String>> employeeList = (List<Map<String, String>>)returnData.get("employee");
            List<Map<String,String>> ctteeperList = (List<Map<String, String>>)returnData.get("ctteeper");

            LOG.info("return data employeeList  ========= " + employeeList);
            LOG.info("return data ctteeperList  ========= " + ctteeperList);

            List<Map<String, Object>> newExamerList = new ArrayList<>(32);

            // 遍历评委的当次选择结果
            for (Map<String, String> employee : employeeList) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("examemployee", employee.get("employee"));
                map.put("examername", employee.get("empLoyeeName"));
                map.put("examernum", employee.get("empLoyeeNum"));
                map.put("isemp", "1");
                map.put("cergroupviewid", employee.get("entryid"));
                map.put("exameruk", employee.get("uniquekey"));
                newExamerList.add(map);
            }
            for (Map<String, String> stringStringMap : ctteeperList) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("ctteeper", stringStringMap.get("ctteeper"));
                map.put("examername", stringStringMap.get("ctteeperName"));
                map.put("examernum", stringStringMap.get("ctteeperNum"));
                map.put("isemp", "0");
                map.put("cergroupviewid", stringStringMap.get("entryid"));
                map.put("exameruk", stringStringMap.get("uniquekey"));
                newExamerList.add(map);
            }
            // 填充评委名称字段
            List<String> cttStr = employeeList.stream().filter(emp -> !HRStringUtils.isEmpty(emp.get("empLoyeeName")))
                    .map(ctteeper -> ctteeper.get("empLoyeeName")).collect(Collectors.toList());
            List<String> empStr = ctteeperList.stream().filter(ctt -> !HRStringUtils.isEmpty(ctt.get("ctteeperName")))
                    .map(ctteeper -> ctteeper.get("ctteeperName")).collect(Collectors.toList());
            // examertxt lists non-empty employee names followed by member names, joined with ";".
            cttStr.addAll(empStr);
            // 评委信息筛选后，最多安排20位
            if (newExamerList.size() > EXAMERCOUNT_LIMIT) {
                // The entry keeps the first 20 rows: with 15 employees and 8 members, all 15
                // employees and the first 5 members remain.
                newExamerList = newExamerList.subList(0, EXAMERCOUNT_LIMIT);
            }
            this.getView().getModel().setValue("examertxt", cttStr.stream().collect(Collectors.joining(";")));
            // 获取分录数据
            CommonUtils.setDataForEntry(this.getView(), "examerentity",
                    new String[]{"examemployee", "ctteeper", "isemp", "cergroupviewid", "examernum", "examername", "exameruk"}, newExamerList);

            //限制复核人
            this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            //重置复核人是否有变化状态
            FORM_SERVICE.setPropertyNotDataChanged(this.getModel(),new String[] {"examertxt"});
        }
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // 证书组改变时触发，重置安排的评委
        if(HRStringUtils.equals(changeName,"appealgroup")){
            // Changing the appeal group clears every reviewer and resolver field together with
            // both entries, because the pickers filter by group.
            this.resetExamerMsg();
            //清空决议人
            this.getModel().setValue("resolutemem", "");
            this.getModel().setValue("resoluteuser", "");
            this.getModel().setValue("resortxt", "");

            this.getModel().setValue("cttresoer", "");
            this.getModel().setValue("empresoer", "");
            //清空决议人分录
            this.getModel().deleteEntryData("resoentry");
            this.setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        }
        // 当变更评委字段发生改变时
        if (HRStringUtils.equals(changeName, F7_EXAMERCHANGE) || HRStringUtils.equals(changeName, BOSF7_EXAMERCHANGE)) {
            // 变更前
            int entryCurrentRowIndex = Integer.parseInt((String)this.getView().getPageCache().get(CACHE_CHANGE_JUDGE_ROW_INDEX));
            // The old name is the task row's judgenameold and the new name was cached by
            // closedCallBack; the old name is cached for the failure message in confirmCallBack.
            String judgeNameOld =
                    (String) ((DynamicObject)this.getModel().getEntryEntity("examinentity").get(entryCurrentRowIndex))
                            .getString("judgenameold");
            this.getView().getPageCache().put(OLDJUDGENAME, judgeNameOld);
            String judgeNameNew = (String)this.getView().getPageCache().get(JUDGENAME);
            // 弹出提示框
            this.getView().showConfirm(
                    ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "CerAppealArrangePlugin_2",
                            "tdc-caqm-formplugin", new Object[]{judgeNameOld, judgeNameNew}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BEGINCHANGEJUDGE));
        }
        // An empty plain reviewer selection deletes every reviewer row, keeping the entry in step
        // with the picker.
        if(BOS_EXAMERF7.equals(changeName)) {
            Object newValue =  e.getChangeSet()[0].getNewValue();
            // 如果是空值清空复核人分录
            if(newValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection newCollection = (MulBasedataDynamicObjectCollection)newValue;
                if(HRCollUtil.isEmpty(newCollection)) {
                    AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
                    model.deleteEntryData("examerentity");
                }
            }
        }

        // A resolver change opens a confirm only when both old and new values exist, so a first
        // pick or a clear asks nothing.
        if((HRStringUtils.equals(changeName, RESOERF7) || HRStringUtils.equals(changeName, "resoluteuser"))
                && !HRObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())){
            // 获取旧值
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject oldValue = (DynamicObject)changeSet[0].getOldValue();
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
            if(HRObjectUtils.isEmpty(oldValue) || HRObjectUtils.isEmpty(newValue)) {
                return;
            }
            //当前决议人姓名
            String oldName = this.getView().getPageCache().get("currentResoerName");
            // currentResoerName comes from the resolver panel display; without it the old name in
            // the confirm is empty.
            if(HRStringUtils.isEmpty(oldName)){
                oldName = "";
            }

            // Group resolvers are named by membername, plain users by name.
            String newName = cerGroupIsNotEmpty() ? newValue.getString("membername") : newValue.getString("name");
            this.getView().showConfirm(
                    ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "CerAppealArrangePlugin_2",
                            "tdc-caqm-formplugin", new Object[]{oldName, newName}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beginChangeResoer"));

            // 存放决议人ID和名称
            IPageCache pageCache = this.getView().getPageCache();
            // The change map cached by closedCallBack gains the old resolver's ID and name and,
            // when missing, resortxt; confirmCallBack and recoverResoerValue read it.
            String changeResoerMapStr = pageCache.get("changeResoerMapStr");
            Map<String, Object> changeResoerMap =(Map<String, Object>)SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
            changeResoerMap.put("oldResoerId", !HRObjectUtils.isEmpty(oldValue) ? oldValue.getLong("id") : 0L);
            changeResoerMap.put("oldResoerName", oldName);
            if (changeResoerMap.get("resortxt") == null){
                changeResoerMap.put("resortxt", newName);
            }
            changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
            pageCache.put("changeResoerMapStr",changeResoerMapStr);
        }

        // Toggling judgeseval clears all reviewers and shows the reviewer panels only when
        // evaluation is needed.
        if (HRStringUtils.equals(changeName,"judgeseval")) {
            this.resetExamerMsg();
           boolean needExamer = this.getModel().getDataEntity().getBoolean("judgeseval");
           // !judgesEval的时候隐藏“评委信息”,judgesEval的时候显示“评委信息”
            this.getView().setVisible(needExamer,new String[]{"examertitleflex","examerentryflex"});
        }
    }

    /**
     *  重置评审人员信息
     */
    private void resetExamerMsg() {
        // Clears both reviewer pickers, examertxt, both change pickers and the reviewer entry,
        // re-shows the add card for the now empty entry, and marks the entry not changed.
        CaqmFormService FORM_SERVICE=new CaqmFormService();
        // 清空评审人员
        this.getModel().setValue(EXAMERF7, "");
        this.getModel().setValue(BOS_EXAMERF7, "");
        // 清空文本段的评委
        this.getModel().setValue("examertxt", "");
        // 清空变更评委F7
        this.getModel().setValue(F7_EXAMERCHANGE, "");
        this.getModel().setValue(BOSF7_EXAMERCHANGE, "");
        //清空分录
        this.getModel().deleteEntryData("examerentity");
        this.setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), new String[]{"examerentity"});
    }
    /**
     * 根据人员分录刷新F7控件的选中值
     *
     * @param matchItemEntry 人员分录集合
     * @param updateControlName 待刷新的F7控件
     * @param selectControlName 分录中取ID的字段
     */
    private void updateEntryMaterials(final DynamicObjectCollection matchItemEntry, String updateControlName, String selectControlName) {
        // 服务初始化
        IAppealArrangeApplicationService ARRANGE_SERVICE = IAppealArrangeApplicationService.getInstance();
        // Collects IDs to pre-select: on group bills, rows with isemp "1" are looked up by unique
        // key within the group and their record IDs added first; then every row's
        // selectControlName value is appended.
        List<Long> alllist = new ArrayList<>(5);

        final Long groupId = this.getModel().getDataEntity().getLong("appealgroup.id");

        List<Long> uniqueIdList = new ArrayList<>(5);
        // 存在认证组时，按员工评委的唯一键查询对应记录ID
        if (HRCollUtil.isNotEmpty(matchItemEntry) && groupId != 0){
            List<String> examerukList = matchItemEntry.stream()
                    .filter(s -> "1".equals(s.getString("isemp")))
                    .map(s->s.getString("exameruk")).collect(Collectors.toList());

            if(HRCollUtil.isNotEmpty(examerukList)){
                final DynamicObject[] dynamicObjects = ARRANGE_SERVICE.queryByUniqueKey("id", groupId, examerukList);
                if(HRArrayUtils.isNotEmpty(dynamicObjects)){
                    uniqueIdList = Arrays.stream(dynamicObjects).map(d -> d.getLong("id")).collect(Collectors.toList());
                }

            }
        }
        if(HRCollUtil.isNotEmpty(uniqueIdList)){
            alllist.addAll(uniqueIdList);
        }
        List<Long> subList = matchItemEntry.stream().map(item -> item.getLong(selectControlName)).collect(Collectors.toList());
        if(HRCollUtil.isNotEmpty(subList)){
            alllist.addAll(subList);
        }
        // An empty list sets the picker to null, clearing any earlier selection.
        Long[] id = HRCollUtil.isEmpty(alllist) ? null : alllist.toArray(new Long[0]);
        getModel().setValue(updateControlName,id);

    }

    /**
     * 显示头部数据
     * @param applyBill
    */
    private void showHeadInfo(DynamicObject applyBill) {
        // Fills the header standard fields, the bill card and the person card; applyBill already
        // carries the appeal bill's ID together with the applicant's employee.
        CaqmFormService FORM_SERVICE=new CaqmFormService();
        // 显示抬头的图标，名称和icon
        AppealFormService.setHeadStandMsg(this, this.getModel());
        // 显示头里单据信息
        FORM_SERVICE.showHeadbillCard(this.getView(),"caqm_appealhead","caqm_appealarrange",
                "billinfopaneledit");
        // 刷新人员信息卡片
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill,
                "personinfocardedit");
    }
}
