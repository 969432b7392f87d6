/*
 * Runs the examination-arrangement bill form. It has two layouts. While examinestatus is
 * ARRANGE_START it shows an editable arrangement of judges and one resolution person. At any other
 * status it shows a read-only progress view of examine records, resolution result, bill metadata
 * and application materials. People are picked in F7 lists whose action ids route results through
 * closedCallBack. With a cergroup set, the lists hold scope members (employees or delegates);
 * without one, they hold platform users. Changing a judge or resolution person after the start
 * runs as a chain: an operation clicks a picker, closedCallBack caches the pick in the page cache,
 * propertyChanged asks for confirmation, and confirmCallBack applies or reverts it, so the page
 * cache is the state these handlers share and the order matters.
 */
package kd.tdc.caqm.formplugin.web.examine;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.LoadWaterMarkInfoEventArgs;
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
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmEntitySafeValue;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.formservice.examine.ArrangeService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamResoCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineResultEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * description: 考核安排表单插件
 *
 */
public final class ExamArrangePlugin extends HRDataBaseEdit implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final String                  SAVE               = "save";
    private static final String                  OP_STARTEXAM       = "startexam";
    /**
     * Callback id of the judge-change confirmation; confirmCallBack branches on it for both the
     * Yes and the Cancel answer.
     */
    private static final String                  BEGINCHANGEJUDGE   = "beginChangeJudge";
    /**
     * Page-cache key for the picked scope entry id as text; it is "0" for a platform-user pick,
     * and confirmCallBack parses it back with Long.parseLong.
     */
    private static final String                  IDS                = "ids";
    /**
     * JUDGENAME and JUDGENUM are page-cache keys filled by closedCallBack and later written into
     * judgename, judgenum and judgenameold of the changed examine row.
     */
    private static final String                  JUDGENAME          = "judgeName";
    private static final String                  JUDGENUM           = "judgeNum";
    /**
     * Page-cache key for the examinentity row index stored by the changeexamer operation;
     * propertyChanged and confirmCallBack both read it, so it must be set before the picker value
     * changes.
     */
    private static final String                  CACHE_CHANGE_JUDGE_ROW_INDEX = "changeJudgeRowIndex";
    /** 考核评委最多可安排个数 */
    private              int                     EXAMERCOUNT_LIMIT  = 20;
    /** 处分决议最多可安排个数 */
    private              int                     RESOERCOUNT_LIMIT  = 1;
    private static final Log                     logger             = LogFactory.getLog(ExamArrangePlugin.class);
    /** 字段分录字段 */
    private static final String[]                CERSCHEME_FIELD
            = new String[]{"examstatus", "handlingtime", "judgename", "judgenum", "incergroup",
            "examineresult", "examineopinion", "examineid","judgenameold","cergroupentryid"};
    /** 字段分录字段 */
    private static final String[]                ENTRYENTITY_FIELD
            = new String[]{"cermaterial", "materialdesc", "materialid", "templatename", "ismustupload", "templateurl",
            "attachname", "attachurl", "submitmsg"};

    /**
     * Wires the plugin as listener for material-grid hyperlinks, for F7 pre-selection on all six
     * pickers, and for clicks on the add controls. Only the entry grid is null-checked; every
     * other control key is dereferenced directly, so each one must exist on the form layout.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        // All pickers share this one listener; beforeF7Select tells them apart by the control key
        // of the event source.
        BasedataEdit examerItems = this.getControl("examer");
        examerItems.addBeforeF7SelectListener(this);
        BasedataEdit resoerItems = this.getControl("resoer");
        resoerItems.addBeforeF7SelectListener(this);
        BasedataEdit personEntry = this.getControl("personentry");
        personEntry.addBeforeF7SelectListener(this);
        BasedataEdit bosPerson = this.getControl("bosperson");
        bosPerson.addBeforeF7SelectListener(this);
        BasedataEdit bosExamer = this.getControl("bos_examer");
        bosExamer.addBeforeF7SelectListener(this);
        BasedataEdit bosResoer = this.getControl("bos_resoer");
        bosResoer.addBeforeF7SelectListener(this);
        // Clicks on these containers, vectors and labels reach click(), which opens the picker
        // that fits the current arrangement mode.
        Container addexamer = getView().getControl("addexamer");
        Container addresoer = getView().getControl("addresoer");
        Vector examerVector = getView().getControl("examervector");
        Vector resoerVector = getView().getControl("resorvector");
        Label addExamerLabel = getView().getControl("addexamerlabel");
        Label addResoerLabel = getView().getControl("addresoerlabel");
        addexamer.addClickListener(this);
        addresoer.addClickListener(this);
        examerVector.addClickListener(this);
        resoerVector.addClickListener(this);
        addExamerLabel.addClickListener(this);
        addResoerLabel.addClickListener(this);
        // The icon controls are registered by key through the inherited helper rather than fetched
        // one by one.
        addClickListeners("examericon");
        addClickListeners("resoericon");
    }

    /**
     * Sets the layout before binding. At ARRANGE_START the add-judge card and resolution row are
     * prepared for editing; at any other status the progress, operation column and resolution
     * result are shown instead. After that the judge sections follow judgeseval and the bill-info
     * strip is filled. The dirty flag is cleared last, so these programmatic setValue calls do not
     * make the form look edited.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(getModel().getDataEntity().getString("examinestatus"))) {
            setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            // 初始化处分决议页签
            editResoControll();
        } else {
            // The toolbar item is hidden for any status past ARRANGE_START.
            getView().setVisible(Boolean.FALSE, "baritemap");
            showExamineInfo();
            showOperateColumn();
            showResoerInfo();
        }

        // 如果判定负责评议委员会，则评委显示评委安排信息（审批时候，即使是编辑状态的也显示当前数据，点击新增按钮在新增）
        // 如果不负责-隐藏评委安排信息
        boolean judgesEval = getModel().getDataEntity().getBoolean("judgeseval");
        // With committee review on, an EDIT-mode form whose judge panel is empty is refilled from
        // the arrangement saved for the same application. The rows go only into the view entry and
        // are not saved here.
        if (judgesEval){
            // 评委安排界面在编辑状态的时候令其再次显示评委信息，但是不更新到数据库
            if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())
                    && CollectionUtils.isEmpty(getModel().getDataEntity(true).getDynamicObjectCollection("examerentity"))){
                // getExamerData returns an empty list when no saved arrangement exists, so the
                // entry is only written when there are saved rows.
                List<Map<String, Object>> newresorList = getExamerData();
                if (HRCollUtil.isNotEmpty(newresorList)){
                    CommonUtils.setDataForEntry(getView(), "examerentity",
                            new String[] { "examername", "examernum", "examemployee", "ctteeper", "cergroupviewid",
                                    "isemp" }, newresorList);
                }
            }
        }else {
            // Without committee review, every judge field and judge row is cleared, so the bill
            // keeps no judges.
            resetExamerMsg();
            // 不负责评议委员会-隐藏所有评委相关字段
            getView().setVisible(judgesEval, new String[]{"examertitleflex","examerentryflex"});
        }
        // Runs after the judge logic in both branches, so the bill-info strip always reflects the
        // current status.
        showBillMsgFlex();
        getModel().setDataChanged(false);
    }

    /**
     * Fills the bill-info strip from the linked application. It returns without change when the
     * application is missing and hides the strip when examinestatus is empty. Otherwise all seven
     * fields start hidden and only those fitting the status are shown. ARRANGE_START copies
     * submitter and submit time, checking/decision/complete show dealuser and dealtime from the
     * bill itself, and terminate copies the three termination fields. Any other status leaves the
     * strip visible with every field hidden.
     */
    private void showBillMsgFlex() {

        // 获取申请信息
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject applyObj = APPLY_SERVICE.queryApplyById("submiter,submittime,terminater,terminatetime,terreason",
                applyId);
        if (HRObjectUtils.isEmpty(applyObj)) {
            return;
        }
        // examinestatus alone decides which of the bill-info fields become visible below.
        String schStatus = getModel().getDataEntity().getString("examinestatus");
        if (HRStringUtils.isEmpty(schStatus)){
            getView().setVisible(false,"billmsgflex");
            return;
        }

        // 设置单据信息默认隐藏
        getView().setVisible(true,"billmsgflex");
        getView().setVisible(Boolean.FALSE, new String[]{"submiter","submittime","dealuser",
                "dealtime","terminater","terminatetime","terreason"});
        // Only ARRANGE_START writes submitter values into the model; the later states read their
        // values from the bill or the application.
        if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(schStatus)) {
            // 单据处于新建状态
            getModel().setValue("submiter",applyObj.get("submiter"));
            getModel().setValue("submittime", applyObj.get("submittime"));
            getView().setVisible(Boolean.TRUE, new String[]{"submiter","submittime"});
            return;
        }
        // These three states share one rule: only the handler and handling time are shown.
        if (CommUtils.anyMatchStr(schStatus, new String[] { ExamineArrangeEnum.ARRANGE_CHECKING.getNumber(),
                ExamineArrangeEnum.ARRANGE_DECISION.getNumber(), ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber() })) {
            // 单据处于审核中、处分决议中、已完成状态
            getView().setVisible(Boolean.TRUE, new String[]{"dealuser","dealtime"});
        } else if (CommUtils.anyMatchStr(schStatus, new String[] { ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber() })) {
            // 单据处于终止状态
            getModel().setValue("terminater",applyObj.get("terminater"));
            getModel().setValue("terminatetime", applyObj.get("terminatetime"));
            getModel().setValue("terreason",applyObj.get("terreason"));
            getView().setVisible(Boolean.TRUE, new String[]{"terminater","terminatetime","terreason"});
        }
    }

    /**
     * Loads the arrangement bill saved for this application and turns each examerentity row into a
     * map keyed by the six judge-panel field names. These are the same keys the panel writers use.
     * The result is never null: no saved bill or no rows gives an empty list. It refills the panel
     * on open and rebuilds the scope selection after a judge change.
     */
    private List<Map<String, Object>> getExamerData() {

        ArrangeApplicationService APPLYARR_SERVICE = new ArrangeApplicationService();
        DynamicObject arrBill = APPLYARR_SERVICE.queryByApplyId("id,cergroup,examerentity,"
                        + "examerentity.ctteeper,examerentity.examemployee,examerentity.cergroupviewid,"
                        + "examerentity.isemp,examerentity.examername,examerentity.examernum,"
                        + "cttresoer,empresoer",getModel().getDataEntity().getLong("cerapply.id"));
        List<Map<String, Object>> newresorList = new ArrayList<>(16);
        // A missing arrangement leaves the list empty rather than failing.
        if (arrBill != null) {
            DynamicObjectCollection arrColl = arrBill.getDynamicObjectCollection("examerentity");
            for (DynamicObject arrExamer:arrColl) {
                Map<String, Object> mapReso = new HashMap<>(8);
                mapReso.put("examername", arrExamer.get("examername"));
                mapReso.put("examernum", arrExamer.get("examernum"));
                mapReso.put("examemployee", arrExamer.get("examemployee"));
                mapReso.put("ctteeper", arrExamer.get("ctteeper"));
                mapReso.put("cergroupviewid", arrExamer.get("cergroupviewid"));
                mapReso.put("isemp", arrExamer.get("isemp"));
                newresorList.add(mapReso);
            }
        }
        return newresorList;
    }

    /**
     * Fills the read-only parts after binding. It activates the review tab, then, for a linked
     * application, renders the head cards, the approval plan, the self-assessment panel, materials
     * and attachments. It also colours passed examine rows and toggles the resolution-detail link.
     * Without an application it hides two panels, logs, and stops early.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();

        Tab arrangetabap = this.getControl("arrangetabap");
        // The review tab is made the active tab on every bind, whatever tab was open before.
        arrangetabap.activeTab("reviewmsgtab");

        DynamicObject arrangeInfo = getModel().getDataEntity();
        Long applyId = arrangeInfo.getLong("cerapply.id");
        // An arrangement with no application has id 0; nothing below can be queried, so only the
        // self-assessment and materials areas are hidden.
        if (applyId == 0L) {
            getView().setVisible(false, new String[]{"selfassesspanel","entryentity"});
            logger.info(MessageFormat.format("ExamArrangePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        DynamicObject applyBill = APPLY_SERVICE
                .queryApplyById("id,employee,selfassresult,description,cerduration,cerdurationunit,islimitexdate,"
                                + "entryentity,entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,"
                                + "entryentity.attachname,entryentity.attachurl,entryentity.templatename,"
                                + "entryentity.templateurl,terminater,terminatetime",
                        applyId);
        // 设置申请单基本信息
        showHeadInfo(applyBill);

        // The dirty flag is cleared right after the head info step, so values written there are
        // not treated as unsaved user edits.
        getModel().setDataChanged(false);
        // 显示审批方案
        FORM_SERVICE.showCerPlan(getModel(),getView());

        // 员工自评信息显示
        DynamicObject empSelfInfo = EMPSELF_SERVICE.queryByApplyId("id,selfassentry.id", applyId);
        if (HRObjectUtils.isEmpty(empSelfInfo)) {
            getView().setVisible(Boolean.FALSE, "selfassesspanel");
        } else {
            // The single self-assessment record is wrapped in a stream only to pull out its
            // selfassentry collection. The list therefore has exactly one element, and the panel
            // is shown only when that collection has rows.
            List<DynamicObjectCollection> selfassentry = Collections.singleton(empSelfInfo)
                    .stream().map(apply -> apply.getDynamicObjectCollection("selfassentry"))
                    .collect(Collectors.toList());
            if (HRCollUtil.isEmpty(selfassentry) || selfassentry.get(0).size() == 0) {
                getView().setVisible(false,"selfassesspanel");
            } else {
                getView().setVisible(Boolean.TRUE, "selfassesspanel");
                CerApplyFormService.showSelfAssEntity(applyId, false, this,"examassview");
            }
        }

        // 材料字段显示
        initCerMaterial(applyId);

        // 对考核结果中合格的数据做字体颜色变更
        DynamicObjectCollection examentry = getModel().getDataEntity(true).getDynamicObjectCollection("examinentity");
        // Rows whose examineresult equals the PASS number are drawn in green; other rows keep the
        // default colour.
        CerApplyFormService.changeEntryEntityColor(this, examentry, "examinentity",
                ExamineResultEnum.PASS.getNumber(), "examineresult", "#1ba854");

        // 处理详情
        boolean visible = RESOLUTE_SERVICE.getResoDetailLabelVisible(applyId);
        getView().setVisible(visible, "showresodetail");
    }

    /**
     * Narrows each picker's list before it opens and sets the close-callback action id that
     * closedCallBack dispatches on. Scope pickers (examer, resoer, personentry) are filtered by
     * the cergroup through ArrangeService. Platform-user pickers (bos_examer, bos_resoer,
     * bosperson) drop forbidden users. For resoer and bos_resoer the action id depends on status:
     * ARRANGE_START gives the first-assignment id, and any later status gives the change id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        // The cergroup id drives every scope filter below and is 0 when no scope is set.
        Long cerGroupId = getModel().getDataEntity().getLong("cergroup.id");
        // 评委政策范围过滤
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        if ("examer".equals(key)){
            ArrangeService.filterExamer(cerGroupId, formShowParameter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "examer"));
        }
        if ("resoer".equals(key)){
            // 处分决议人员政策范围过滤(屏蔽已安排处评委自己，操作后刷新使用此过滤器)
            DynamicObject resoer = getModel().getDataEntity().getDynamicObject("resoer");
            List<Long> ids = new ArrayList<>();
            if (!HRObjectUtils.isEmpty(resoer)) {
                ids.add(resoer.getLong("id"));
                ArrangeService.filterExamerAndSelf(cerGroupId, ids, formShowParameter,getModel().getDataEntity().getDynamicObjectCollection("examinentity"));
            }else {
                ArrangeService.filterExamer(cerGroupId, formShowParameter);
            }
            String examineStatus = getModel().getDataEntity().getString("examinestatus");
            String actionId = (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) ? "resoer" : "changeresoer";
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }
        // 安排人员人员政策范围过滤，屏蔽自己
        if ("personentry".equals(key)) {
            // getExamerEntryIds yields {0L} when no scope entries are selected, so the exclusion
            // list passed on is never empty.
            Long[] examerEntryIds = getExamerEntryIds();
            ArrangeService.filterExamerAndSelf(cerGroupId, Arrays.asList(examerEntryIds), formShowParameter,getModel().getDataEntity().getDynamicObjectCollection("examinentity"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "personentry"));
        }

        // 过滤禁用用户
        if ("bos_resoer".equals(key)) {
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);

            // 过滤已有的选择框
            Long bosResoerId = getModel().getDataEntity().getLong("bos_resoer.id");
            // A zero id means bos_resoer is empty; only a real current user is added to the not-in
            // filter.
            if (bosResoerId != 0) {
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("id", "not in", Collections.singletonList(bosResoerId)));
            }

            String examineStatus = getModel().getDataEntity().getString("examinestatus");
            String actionId = (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(examineStatus)) ? "bos_resoer" : "changebosresoer";
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        }

        // 过滤禁用用户
        if ("bos_examer".equals(key)) {
            QFilter statusQFilter = new QFilter("isforbidden", "=", false);
            beforeF7SelectEvent.addCustomQFilter(statusQFilter);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_examer"));
        }

        //BOS多选人员安排
        if ("bosperson".equals(key)) {
            // Collects the platform-user ids already in the judge panel, so the same user cannot
            // be picked twice.
            DynamicObjectCollection examerentity = getModel().getDataEntity().getDynamicObjectCollection("examerentity");
            List<Long> list = examerentity.stream().map(item -> item.getLong("entityexamerbosuser.id"))
                    .collect(Collectors.toList());
            // 过滤禁用用户、已选择人员
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("isforbidden","=",false));
            qFilters.add(new QFilter("id", "not in", list));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bosperson"));
        }
    }

    /**
     * Dispatches picker results by action id. The first-assignment branches (examer, resoer,
     * bos_examer, bos_resoer) write straight into the model and panels. The change branches
     * (personentry, bosperson, changeresoer, changebosresoer) only cache the choice and set the
     * picker field. That setValue fires propertyChanged and its confirmation dialog. Each branch
     * returns early when the list was not confirmed or returned nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        BosService BOS_SERVICE = new BosService();
        String actionId = closedCallBackEvent.getActionId();
        // 评委安排
        if ("examer".equals(actionId)) {
            // Only a result whose btn is btnok continues; any other button leaves the arrangement
            // as it was.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (!"btnok".equals(returnData.get("btn"))) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            // 将组装好评委数据信息添加到面板分录中(先去除原有的，后方法中已经删除)
            List<Map<String, Object>> newExamerList = new ArrayList<>();
            // 人员评委
            employeeList.stream().forEach(employee -> {
                // Employee judges get isemp "1" and their employee id; delegates below get isemp
                // "0" and their ctteeper id. Both kinds carry the scope entry id in cergroupviewid
                // and the uniquekey in exameruk, and updateEntryMaterials later uses these to
                // rebuild the scope selection.
                Map<String, Object> map = new HashMap<>(16);
                map.put("examemployee", employee.get("employee"));
                map.put("examername", employee.get("empLoyeeName"));
                map.put("examernum", employee.get("empLoyeeNum"));
                map.put("isemp", "1");
                map.put("cergroupviewid", employee.get("entryid"));
                map.put("exameruk", employee.get("uniquekey"));
                newExamerList.add(map);
            });
            // 委托评委
            ctteeperList.stream().forEach(ctteeper -> {
                Map<String, Object> map = new HashMap<>();
                map.put("ctteeper", ctteeper.get("ctteeper"));
                map.put("examername", ctteeper.get("ctteeperName"));
                map.put("examernum", ctteeper.get("ctteeperNum"));
                map.put("isemp", "0");
                map.put("cergroupviewid", ctteeper.get("entryid"));
                map.put("exameruk", ctteeper.get("uniquekey"));
                newExamerList.add(map);
            });

            // The limit is checked on the combined count. For example, 15 employees plus 6
            // delegates give 21 > 20, so a tip is shown and nothing is written.
            if (newExamerList.size() > EXAMERCOUNT_LIMIT){
                getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4", "tdc-caqm-formplugin",
                        EXAMERCOUNT_LIMIT));
                return;
            }

            // Non-empty names are gathered employees first, then delegates, and joined with ';'
            // into examertxt. For example, employees A and B with delegate C give "A;B;C".
            List<String> cttStr =
                    (employeeList.stream().filter(emp -> !HRStringUtils.isEmpty(emp.get("empLoyeeName")))
                            .map(ctteeper -> ctteeper.get("empLoyeeName"))).collect(Collectors.toList());
            List<String> empStr =
                    (ctteeperList.stream().filter(ctt -> !HRStringUtils.isEmpty(ctt.get("ctteeperName")))
                            .map(ctteeper -> ctteeper.get("ctteeperName"))).collect(Collectors.toList());
            cttStr.addAll(empStr);
            // examer receives the picked scope ids, so the multi-select matches the rows written
            // to the panel.
            getView().getModel().setValue("examer", returnData.get("pkIds"));
            getView().getModel().setValue("examertxt", cttStr.stream().collect(Collectors.joining(";")));
            CommonUtils.setDataForEntry(getView(), "examerentity",
                    new String[] { "examername", "examernum", "ctteeper", "examemployee", "cergroupviewid", "isemp",
                            "exameruk" },
                    newExamerList);
            // The count is recomputed after the rows are set, so the add card hides once the panel
            // reaches the limit.
            setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
        }

        // 处分决议处理
        if ("resoer".equals(actionId)) {
            // Only the first employee and the first delegate are used, matching the one-person
            // limit. If both lists have entries, two rows are written and resoertxt ends as the
            // delegate's name because that assignment comes last.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (!"btnok".equals(returnData.get("btn"))) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            List<Map<String, Object>> newExamerList = new ArrayList<>();
            // 1.人员名单：员工
            String resoerTxt = "";
            if (HRCollUtil.isNotEmpty(employeeList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("resoemployee", employeeList.get(0).get("employee"));
                map.put("resoername", employeeList.get(0).get("empLoyeeName"));
                map.put("resoernum", employeeList.get(0).get("empLoyeeNum"));
                resoerTxt = employeeList.get(0).get("empLoyeeName");
                // empresoer is set only from an employee pick and cttresoer only from a delegate
                // pick; neither branch clears the other field.
                getModel().setValue("empresoer", employeeList.get(0).get("employee"));
                newExamerList.add(map);
            }
            // 2.人员名单：委托人
            if (HRCollUtil.isNotEmpty(ctteeperList)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("resoctteeper", ctteeperList.get(0).get("ctteeper"));
                map.put("resoername", ctteeperList.get(0).get("ctteeperName"));
                map.put("resoernum", ctteeperList.get(0).get("ctteeperNum"));
                resoerTxt = ctteeperList.get(0).get("ctteeperName");
                newExamerList.add(map);
                getModel().setValue("cttresoer", ctteeperList.get(0).get("ctteeper"));
            }
            // resoer takes the first picked id; an empty pkIds array leaves its previous value in
            // place.
            Object[] pkIdArray = (Object[]) returnData.get("pkIds");
            if (!ArrayUtils.isEmpty(pkIdArray)) {
                getModel().setValue("resoer", pkIdArray[0]);
            }
            // 3.将组装好的评委、处分决议人员加入到面板分录对应位置下后台刷新(先去除原有的,接口方法已经处理)
            getModel().setValue("resoertxt", resoerTxt);
            CommonUtils.setDataForEntry(getView(), "resoentry",
                    new String[]{"resoemployee", "resoctteeper", "resoername", "resoernum"},
                    newExamerList);
            // 处分决议文本框
            setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        }

        // 评委变更处理
        if ("personentry".equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (HRObjectUtils.isEmpty(returnData)){
                return;
            }
            Object[] pkIds = (Object[])returnData.get("pkIds");
            if (pkIds.length == 0){
                return;
            }
            List<Map<String,String>> employeeList = (List<Map<String,String>>)returnData.get("employee");
            List<Map<String,String>> ctteeperList = (List<Map<String,String>>)returnData.get("ctteeper");
            // 点击的是《变更》进行储存这次选中的数据信息(可能是人员也可能是委托人)
            Map<String,String> parmas = Maps.newHashMapWithExpectedSize(16);
            // Only the first picked id is kept; confirmCallBack reads it as the new scope entry id
            // of the examine row.
            parmas.put(IDS, String.valueOf(pkIds[0]));
            for (String key : new String[]{"examemployee", "ctteeper", "bosuserid", "ctteeperEmpId", "uniquekey"}) {
                parmas.put(key, "");
            }
            // An employee pick takes precedence over a delegate pick. validateEmpty turns null
            // into "", so the cached map holds only strings.
            if (!CollectionUtils.isEmpty(employeeList)){
                parmas.put("examemployee", validateEmpty(employeeList.get(0).get("employee")));
                parmas.put("examername", validateEmpty(employeeList.get(0).get("empLoyeeName")));
                parmas.put("examernum", validateEmpty(employeeList.get(0).get("empLoyeeNum")));
                parmas.put("isemp", "1");
                parmas.put("cergroupviewid", validateEmpty(employeeList.get(0).get("entryid")));
                parmas.put("uniquekey", validateEmpty(employeeList.get(0).get("uniquekey")));
            }else if (!CollectionUtils.isEmpty(ctteeperList)){
                parmas.put("ctteeper", validateEmpty(ctteeperList.get(0).get("ctteeper")));
                parmas.put("examername", validateEmpty(ctteeperList.get(0).get("ctteeperName")));
                parmas.put("examernum", validateEmpty(ctteeperList.get(0).get("ctteeperNum")));
                parmas.put("isemp", "0");
                parmas.put("cergroupviewid", validateEmpty(ctteeperList.get(0).get("entryid")));
                parmas.put("bosuserid",validateEmpty(ctteeperList.get(0).get("ctteeperBosUserId")));
                parmas.put("ctteeperEmpId",validateEmpty(ctteeperList.get(0).get("ctteeperEmpId")));
            }
            // Each map entry becomes its own page-cache key. confirmCallBack later reads them all
            // back with getAll, together with the other keys this form stores.
            getPageCache().put(parmas);
            // 获取本次选中的评委名字
            String resoerName = (String)returnData.get("name");
            // Separators are removed from the returned name, for example "Li;" becomes "Li", so
            // the dialog shows a plain name.
            resoerName = resoerName.replace(";","");
            getView().getPageCache().put(JUDGENAME, resoerName);
            getView().getPageCache().put(JUDGENUM, (String)returnData.get("number"));
            // 点击变更时缓存处理次数
            getView().getPageCache().put("handlingtime", "1");
            if ("btnok".equals(returnData.get("btn"))){
                // 变更评委时：
                getModel().setValue("personentry", pkIds[0]);
                // The new reference is flagged as business-changed (flag array {1}), so the model
                // treats the programmatic value as a real change.
                getModel().getDataEntity().getDynamicObject("personentry").getDataEntityState().setBizChanged(true);
                getModel().getDataEntity().getDynamicObject("personentry").getDataEntityState().setBizChangeFlags(new long[] {1L});
            }
        }

        //BOS单点安排评委处理
        if ("bos_examer".equals(actionId) || "bos_resoer".equals(actionId)) {
            // A closed list with no selection ends the branch before any field is touched.
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            List<Map<String, Object>> newExamerList = new ArrayList<>(8);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            // 评委
            if ("bos_examer".equals(actionId)) {
                // The raw selection size is checked; for example, 21 picked users are rejected
                // before anything is written.
                if (primaryIds.size() > EXAMERCOUNT_LIMIT){
                    getView().showTipNotification(ResManager.loadKDString("最多可安排{0}位评委。", "CerAppealArrangePlugin_4",
                            "tdc-caqm-formplugin", EXAMERCOUNT_LIMIT));
                    return;
                }
                // bos_examer is set first and then read back, because only the stored collection
                // exposes each user's name and number through fbasedataid.
                getView().getModel().setValue("bos_examer", primaryIds.toArray(new Long[0]));
                DynamicObjectCollection bosExamerColl = getModel().getDataEntity().getDynamicObjectCollection("bos_examer");
                String appendName = "";
                for (DynamicObject dynamicObject : bosExamerColl) {
                    Map<String, Object> map = new HashMap<>(3);
                    String examername = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                    map.put("examername", examername);
                    map.put("examernum", dynamicObject.getDynamicObject("fbasedataid").getString("number"));
                    // 是否是员工
                    map.put("isemp", "0");
                    // 评委来源
                    map.put("entityexamerbosuser", dynamicObject.getLong("fbasedataid_id"));
                    newExamerList.add(map);
                    // Names are joined with ';' in selection order, and the first name is taken as
                    // is so no leading separator appears. For example, users A and B give "A;B".
                    appendName = HRStringUtils.isEmpty(appendName) ? examername :
                            CommUtils.appendStr(new String[]{appendName,";",examername});
                }
                // 重新给评委面板复制(先去除原有的，接口方法已经移除掉)
                CommonUtils.setDataForEntry(getView(), "examerentity",
                        new String[]{"examername", "examernum", "isemp", "entityexamerbosuser"},
                        newExamerList);
                // 显示评委文本框
                getView().getModel().setValue("examertxt", appendName);
                setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            } else {
                // 处分决议处理
                getView().getModel().setValue("bos_resoer", primaryIds.get(0));
                // Only the first selected user becomes the resolution person; noGroupInitResoentry
                // rebuilds the single resoentry row from that value and returns it for resoertxt.
                DynamicObject dynamicObject = noGroupInitResoentry();
                if (dynamicObject != null) {
                    getModel().setValue("resoertxt", dynamicObject.getString("name"));
                }

                // 处分决议输入框
                setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            }
        }

        //BOS多选评委处理
        if ("bosperson".equals(actionId)){
            // Change path for a platform-user judge. It caches the user's name, number and id with
            // ids "0", since there is no scope entry, and then sets bosperson. That property
            // change opens the confirmation.
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {return;}
            Map<String,String> parmas = Maps.newHashMapWithExpectedSize(16);
            parmas.put(IDS, "0");
            // 储存评委信息
            DynamicObject dynamicObject = BOS_SERVICE.getNameByUserId("id,name,number", (Long) primaryIds.get(0));
            parmas.put("examername", dynamicObject.getString("name"));
            parmas.put("examernum", dynamicObject.getString("number"));
            parmas.put("isemp", "0");
            // The id is cached in string form; confirmCallBack converts it back with Long.valueOf
            // and Long.parseLong.
            parmas.put("bosuserid", dynamicObject.getString("id"));
            getView().getPageCache().put(JUDGENAME, dynamicObject.getString("name"));
            getView().getPageCache().put(JUDGENUM, dynamicObject.getString("number"));
            // 点击变更时缓存处理次数
            getView().getPageCache().put("handlingtime", "1");
            getPageCache().put(parmas);
            getView().getModel().setValue("bosperson", primaryIds.get(0));
        }

        // 处分决议变更处理
        if ("changeresoer".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (!"btnok".equals(returnData.get("btn"))) {
                return;
            }
            List<Map<String, String>> employeeList = (List<Map<String, String>>) returnData.get("employee");
            List<Map<String, String>> ctteeperList = (List<Map<String, String>>) returnData.get("ctteeper");
            Map<String,Object> changeResoerMap = new HashMap<>(); // 储存临时的处分决议人员,前端使用

            // 1.人员名单：员工
            String resoerTxt = "";
            if (HRCollUtil.isNotEmpty(employeeList)) {
                resoerTxt = employeeList.get(0).get("empLoyeeName");
                changeResoerMap.put("empresoer", employeeList.get(0).get("employee"));
            }
            // 2.人员名单：委托人
            if (HRCollUtil.isNotEmpty(ctteeperList)) {
                resoerTxt = ctteeperList.get(0).get("ctteeperName");
                changeResoerMap.put("cttresoer", ctteeperList.get(0).get("ctteeper"));
            }
            // 3.处分决议人
            Object[] pkIdArray = (Object[]) returnData.get("pkIds");
            // With no picked id, nothing is cached and no change is pending.
            if (HRArrayUtils.isEmpty(pkIdArray)) {return;}
            changeResoerMap.put("resoer", pkIdArray[0]);

            // 文本框新值储存
            changeResoerMap.put("resoertxt", resoerTxt);
            // 加入缓存
            String changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
            // The map is cached before resoer is set, because setting resoer fires
            // propertyChanged, which reads this entry to add the old value and then opens the
            // confirmation.
            getView().getPageCache().put("changeResoerMapStr", changeResoerMapStr);// 将变更处分决议信息先缓存到数据中
            // 前端进行显示
            getModel().setValue("resoer", pkIdArray[0]);
            getModel().getDataEntity().getDynamicObject("resoer").getDataEntityState().setBizChanged(true);
            getModel().getDataEntity().getDynamicObject("resoer").getDataEntityState()
                    .setBizChangeFlags(new long[] {1L});
        }

        // 单点安排处分决议人变更处理
        if ("changebosresoer".equals(actionId)) {
            List<Object> primaryIds = ArrangeService.getCallBackSelectIds(closedCallBackEvent);
            if (HRCollUtil.isEmpty(primaryIds)) {
                return;
            }
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("bos_resoer");
            if (dynamicObject == null) {
                return;
            }
            // 储存变更处分决议人
            Map<String, Object> changeBosResoerMap = new HashMap<>();
            // Only the first selected user is kept as the new resolution person.
            changeBosResoerMap.put("bos_resoer", primaryIds.get(0));
            String changeBosResoerMapStr = SerializationUtils.serializeToBase64(changeBosResoerMap);
            getView().getPageCache().put("changeResoerMapStr", changeBosResoerMapStr);// 将变更处分决议人信息先缓存到数据中

            // 前端进行显示
            getView().getModel().setValue("bos_resoer", primaryIds.get(0));
            getModel().getDataEntity().getDynamicObject("bos_resoer").getDataEntityState().setBizChanged(true);
            getModel().getDataEntity().getDynamicObject("bos_resoer").getDataEntityState()
                    .setBizChangeFlags(new long[]{1L});
        }
    }

    /**
     * Writes the current bos_resoer user as the single resoentry row (name, number and user id)
     * and returns that user. When bos_resoer is empty it returns null and leaves the panel
     * unchanged. It is used without a cergroup, both on open and after a platform-user pick.
     */
    private DynamicObject noGroupInitResoentry() {
        List<Map<String, Object>> newExamerList = new ArrayList<>(8);
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("bos_resoer");
        if (dynamicObject == null) {return null;}
        Map<String, Object> map = new HashMap<>(3);
        map.put("resoername", dynamicObject.getString("name"));
        map.put("resoernum", dynamicObject.getString("number"));
        map.put("entityresoerrbosuser", dynamicObject.getLong("id"));
        newExamerList.add(map);
        CommonUtils.setDataForEntry(getView(), "resoentry",
                new String[]{"resoername", "resoernum", "entityresoerrbosuser"},
                newExamerList);
        return dynamicObject;
    }

    /**
     * Handles the answers to three confirmations raised elsewhere. For the judge change, Yes
     * applies the cached pick to the examine record, its handler, its messages and the judge
     * panel, and Cancel clears the picker. For the start prompt, Yes runs startexamop and then
     * refresh. For the resolution change, Yes checks state and invokes changeresoersure with the
     * cached map, and Cancel restores the old person.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        new HrpiService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 点击评委变更提示点确定计算处理
        if (BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 1.修改评委名单的判定人
            // 先获取评委节点
            int entryCurrentRowIndex = Integer.parseInt(getView().getPageCache().get(CACHE_CHANGE_JUDGE_ROW_INDEX));
            // The row holds examineid, the stored examine record behind this judge.
            DynamicObject entryCurrentRow = ((DynamicObject)getModel().getEntryEntity("examinentity").get(entryCurrentRowIndex));
            long examineId = entryCurrentRow.getLong("examineid");// 考核节点id
            // 数据存在性判断，以id为准
            DynamicObject examineInfo = EXAMINE_SERVICE.queryOneById("id,examinestatus", examineId);
            // The examine record is re-read by id. A record gone since the page opened is
            // rejected, and only EXAMINE_NO may still change judge.
            if (examineInfo == null) {
                getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                        "ExamArrangePlugin_6", "tdc-caqm-formplugin"));
                return;
            }
            if (!ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineInfo.getString("examinestatus"))) {
                getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成认证考核。",
                        "ExamArrangePlugin_5", "tdc-caqm-formplugin",entryCurrentRow.getString("judgenameold")));
                return;
            }
            // 获取当前评委考核信息id
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("examinentity");
            long examineBillId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong("examineid");// 考核节点id
            // 从缓存构造评委储存信息(只有当选中才能进入这步)
            long cerGroupEntryId = Long.parseLong(getView().getPageCache().get(IDS));
            DynamicObjectCollection examerEntity = getModel().getEntryEntity("examerentity");// 评委的分录
            // 当前评委的分录id，用于找评委分录里面与之匹配的行
            int examerRowIndex = -1;
            // The examine row's current scope entry is the key for finding its judge-panel row.
            long currentCerGroupEntryId = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong("cergroupentryid");
            for (int i = 0; currentCerGroupEntryId != 0 && i < examerEntity.size(); i++) {
                if (((DynamicObject) examerEntity.get(i)).getLong("cergroupviewid") == currentCerGroupEntryId){
                    examerRowIndex = i;
                    break;
                }
            }
            // 没找到就是没人，就是单点安排需要添加
            if (examerRowIndex == -1) {
                examerRowIndex = entryCurrentRowIndex;
            }

            // The examine row is pointed at the new scope entry before the panel and bill are
            // saved.
            getModel().setValue("cergroupentryid", cerGroupEntryId,entryCurrentRowIndex);
            Map<String, String> parms = getPageCache().getAll();
            // TX.required covers the handler update, the message resend and the bill save. Any
            // exception is logged and the transaction is marked for rollback, and the handle is
            // closed in finally on every path.
            TXHandle txHandle = TX.required();
            try{
                // 更新安排单点的考核处理人
                if (!HRStringUtils.isEmpty(parms.get("bosuserid"))) {
                    // cerGroupEntryId is passed with the new handler, so the examine record's
                    // scope entry follows the new judge.
                    EXAMINE_SERVICE.updateExamineHandler(examineBillId, Long.valueOf(parms.get("bosuserid")), cerGroupEntryId);
                    // 评委变更后流程发送消息收回和相应处理
                    resendMessage(examineBillId, Long.parseLong(parms.get("bosuserid")));
                } else if (!HRStringUtils.isEmpty(parms.get("examemployee"))) {
                    Map<String, List<Long>> idMaps = new HashMap<>(16);
                    List<Long> pids = new ArrayList<>();
                    // 这里使用评委list，方便做批量处理
                    long employeeId = Long.parseLong(parms.get("examemployee"));
                    pids.add(employeeId);

                    // An employee without a linked user gives an empty map. The method then logs
                    // and returns from inside the try: finally closes the transaction, and none of
                    // the panel, scope, name, save or success steps run.
                    Map<Long, Long> userIdByEmpIdMap =
                            new ExternalService().getUserIdByEmpIdList(pids);
                    if (HRMapUtils.isEmpty(userIdByEmpIdMap)){
                        logger.info(MessageFormat.format("ERROR: ExamArrangePlugin changeJudge failed ,userId is null, employeeIdMaps = {0}",idMaps));
                        return;
                    }

                    // 更新考核处理人
                    EXAMINE_SERVICE.updateExamineHandler(examineBillId,
                            userIdByEmpIdMap.get(employeeId), cerGroupEntryId);

                    // 评委变更后流程发送消息收回和相应处理
                    resendMessage(examineBillId, userIdByEmpIdMap.get(employeeId));
                }

                // The new judge's fields are copied into the matched panel row. Keys absent from
                // the cache, such as ctteeper after an employee pick, come back null and clear
                // that field.
                getModel().setValue("examemployee", parms.get("examemployee"),examerRowIndex);
                getModel().setValue("ctteeper", parms.get("ctteeper"),examerRowIndex);
                getModel().setValue("isemp", parms.get("isemp"),examerRowIndex);
                getModel().setValue("cergroupviewid", parms.get("cergroupviewid"),examerRowIndex);
                getModel().setValue("examernum", parms.get("examernum"),examerRowIndex);
                getModel().setValue("examername", parms.get("examername"),examerRowIndex);
                getModel().setValue("entityexamerbosuser", parms.get("bosuserid"),examerRowIndex);
                getModel().setValue("exameruk", parms.get("uniquekey"),examerRowIndex);
                // 更新安排单数据
                ARRANGE_SERVICE.updateDate(getModel().getDataEntity(true));
            }
            catch(Exception exception){
                logger.error(exception);
                txHandle.markRollback();
                return;
            }
            finally{
                txHandle.close();
            }

            // 如果政策范围存在，根据更改后关联的评委数据更新政策范围(单点判定受影响不需要管)
            if (cerGroupIsNotEmpty()) {
                // In scope mode the examer multi-select is rebuilt. Each examine row keeps its
                // cergroupentryid, and a row with id 0 takes the cergroupviewid at the same
                // position in the saved arrangement's judge rows. This needs both lists in the
                // same order.
                Long[] newEntryIds = new Long[entryEntity.size()];
                List<Map<String, Object>> examerData = getExamerData();
                // cergroupviewid values are cast to Long as they come from the saved rows.
                List<Long> cergroupviewidList = examerData.stream().map(v -> (Long) v.get("cergroupviewid")).collect(Collectors.toList());
                for (int i = 0; i < entryEntity.size(); i++) {
                    long id = ((DynamicObject) entryEntity.get(i)).getLong("cergroupentryid");
                    if (id == 0) {
                        newEntryIds[i] = cergroupviewidList.get(i);
                    } else {
                        newEntryIds[i] = id;
                    }
                }
                getModel().setValue("examer", newEntryIds);
            }
            // 更新处理时间
            getModel().setValue("dealtime", new Date());

            // 拼接当前关联的评委字符串
            List<String> examerNameList = Lists.newArrayListWithCapacity(entryEntity.size());
            // Builds the new examertxt from the examine rows: the changed row gives the cached new
            // name and the others their current judgename, joined with ','. For example, rows A, B
            // (changed to C) and D give "A,C,D"; one row gives its name alone, and no rows give
            // "".
            for (int i = 0; i < entryEntity.size(); i++) {

                if (i == entryCurrentRowIndex){
                    examerNameList.add(parms.get("examername"));
                }else{
                    examerNameList.add(((DynamicObject) entryEntity.get(i)).getString("judgename"));
                }
            }
            // 拼接字符串
            String newExamerTxt;
            if (examerNameList.size() > 1){
                newExamerTxt = StringUtils.join(examerNameList.toArray(new String[0]), ",");
            }else if (examerNameList.size() == 1){
                newExamerTxt = examerNameList.get(0);
            }else {
                newExamerTxt = "";
            }

            // 渲染数据
            getModel().setValue("judgename", getView().getPageCache().get(JUDGENAME),entryCurrentRowIndex);
            getModel().setValue("judgenum", getView().getPageCache().get(JUDGENUM),entryCurrentRowIndex);
            getModel().setValue("judgenameold", getView().getPageCache().get(JUDGENAME),entryCurrentRowIndex);
            getModel().setValue("examerukview", parms.get("uniquekey"),entryCurrentRowIndex);
            getModel().setValue("examertxt", newExamerTxt);
            getModel().setValue("handlingtime", getView().getPageCache().get("handlingtime"),entryCurrentRowIndex);
            
            // 保存单据
            ARRANGE_SERVICE.updateDate(getModel().getDataEntity(true));

            getView().showSuccessNotification(
                    ResManager.loadKDString("变更成功", "ExamArrangePlugin_4", "tdc-caqm-formplugin"));
        }

        // 点击评委变更提示点否计算处理
        if (BEGINCHANGEJUDGE.equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            // 如果是评委得话，清空变更的控件，监听会在存在变化的时候触发
            if (cerGroupIsNotEmpty()) {
                // Clearing the picker lets the same person be picked again later. propertyChanged
                // ignores empty values, so clearing opens no new dialog.
                getModel().setValue("personentry", "");
            } else {
                getModel().setValue("bosperson", "");
            }
        }

        // Starting takes two steps: startexam only raises this prompt in afterDoOperation, and Yes
        // then runs startexamop and reloads the form.
        if ("startExamConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            // startexamop runs before refresh, so the reloaded form shows the status after the
            // start.
            getView().invokeOperation("startexamop");
            getView().invokeOperation("refresh");
        }
        // 处分决议变更确认
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            // Two checks guard the resolution change: the bill must not be completed or
            // terminated, and the first resolution record must not be done or stopped. Either
            // failure restores the old person and stops. Only after both pass is changeresoersure
            // invoked.
            Long applyId = getModel().getDataEntity().getLong("cerapply.id");
            DynamicObject[] resyDy = RESOLUTE_SERVICE.queryDatasByBillNo(
                    "id,resoresult,cerapply,resostatus,handler,opinion,examschedule.cergroup", applyId);
            // 单据状态判定
            String examinStatus = getModel().getDataEntity().getString("examinestatus");
            // Rolls back the displayed value before the error, since the change cannot be applied
            // in these states.
            if (ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber().equals(examinStatus) || ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber().equals(examinStatus)){
                // 已完成或终止
                recoverResoerValue(Boolean.TRUE);
                getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "ExamArrangePlugin_6", "tdc-caqm-formplugin"));
                return;
            }
            // 已完成结果决议或则单据终止处理
            if (HRArrayUtils.isNotEmpty(resyDy)) {
                // Only the first resolution record's status is checked.
                String resoerStatus = resyDy[0].getString("resostatus");
                if (ResolutionStatusEnum.RESOLUTION_DONE.getNumber().equals(resoerStatus)
                        || ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoerStatus)) {
                    Map<String, Object> changeResoerMap = recoverResoerValue(Boolean.TRUE);
                    getView().showErrorNotification(ResManager.loadKDString("变更失败，“{0}”已完成结果决议或单据已终止。", "ExamArrangePlugin_7", "tdc-caqm-formplugin", changeResoerMap.get("oldResoerName")));
                    getView().invokeOperation("refresh");
                    return;
                }
            }

            // The serialized change map travels as the changeResoerMapStr option variable;
            // afterDoOperation reloads resolution info when the operation succeeds.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("changeResoerMapStr",getView().getPageCache().get("changeResoerMapStr"));
            getView().invokeOperation("changeresoersure",operateOption);
        }
        if ("beginChangeResoer".equals(callBackId) && MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
            // 取消处分决议,缓存信息中已经存储着old数据
            recoverResoerValue(Boolean.TRUE);
        }
    }

    /**
     * 描述: 恢复原值
     * <p>
     * 参数
     * iscover: 是否处理原值
     * 返回值 变更值 map
     */
    private Map<String, Object> recoverResoerValue(Boolean iscover) {
        // Reads the pending change map back from the page cache. When iscover is true it restores
        // the old person into bos_resoer or resoer, whichever key the map has. The restore runs
        // between beginInit and endInit, so it is applied as initialization rather than as a user
        // edit. The map is returned so callers can show oldResoerName.
        IPageCache pageCache = getView().getPageCache();
        String changeResoerMapStr = pageCache.get("changeResoerMapStr");
        Map<String, Object> changeResoerMap = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
        // 如果iscover，恢复原处分决议人
        if (iscover) {
            getModel().beginInit();
            if (changeResoerMap.get("bos_resoer") != null) {
                // bos 单点安排处分决议人
                getModel().setValue("bos_resoer", changeResoerMap.get("oldResoerId"));
            } else if (changeResoerMap.get("resoer") != null) {
                // 人员 委托人单点安排
                getModel().setValue("resoer", changeResoerMap.get("oldResoerId"));
            }
        }
        getModel().endInit();
        return changeResoerMap;
    }

    /**
     * Reacts to finished operations; each branch runs only when the result is absent or
     * successful. Deleting a judge re-syncs the scope selection, and deleting the resolution
     * clears every resolution field. changeexamer and changeresoer open the picker for the change
     * chain, startexam raises the confirmation, save rebuilds the resolution row, and
     * changeresoersure reloads resolution data. Materials and attachments are re-rendered after
     * almost every operation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ExamResoCommApplicationService examResoService = new ExamResoCommApplicationService();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null operation result counts as success, so operations that report no result still
        // reach their branches.
        boolean success = true;
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        // 删除评委事件后重新设置评委安排数量
        if ("deleexam".equals(operateKey) && success) {
            // After a judge row is removed the add card may reappear. The examer (scope) or
            // bos_examer (platform) selection is rebuilt from the remaining rows so both stay in
            // step.
            setAddLapView(EXAMERCOUNT_LIMIT, "examerentity", "addexamercardentry");
            DynamicObjectCollection matchItemEntry = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            if (cerGroupIsNotEmpty()) {
                updateEntryMaterials(matchItemEntry,"examer","cergroupviewid");
            } else { //单点安排评委
                updateEntryMaterials(matchItemEntry,"bos_examer","entityexamerbosuser.id");
            }
        }

        // 删除处分决议事件后重新设置处分决议安排数量
        if ("delereso".equals(operateKey) && success) {
            // 设置输入框
            setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
            // 设置原值
            getModel().setValue("resoer", "");
            // Scope-based and platform-based resolution fields are cleared together with the
            // resoentry rows, whichever mode is active.
            getModel().setValue("cttresoer", "");
            getModel().setValue("empresoer", "");
            getModel().setValue("resoertxt", "");
            getModel().setValue("bos_resoer", "");
            getModel().deleteEntryData("resoentry");
        }
        // 详情点击
        if (HRStringUtils.equals(operateKey, "viewdetails") && success) {
            showRevocationForm();
        }
        // 评委变更
        if (HRStringUtils.equals(operateKey, "changeexamer") && success) {
            // 获取当前点击行的行号
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("examinentity");
            // The clicked examine row index is cached for propertyChanged and confirmCallBack.
            // Then the picker for the current mode is clicked in code, which runs beforeF7Select
            // and opens the list.
            getView().getPageCache().put(CACHE_CHANGE_JUDGE_ROW_INDEX,String.valueOf(entryCurrentRowIndex));
            if (cerGroupIsNotEmpty()) {
                BasedataEdit personEntry = this.getView().getControl("personentry");
                personEntry.click();
            } else {
                BasedataEdit bosPerson = this.getControl("bosperson");
                bosPerson.click();
            }
        }
        if (HRStringUtils.equals(operateKey, "changeresoer") && success) {
            logger.info("click changeresoer: {}", success);
            // The picker follows the arrangement mode. Past ARRANGE_START, beforeF7Select assigns
            // the change action id, so the pick goes through the confirmation chain.
            if (cerGroupIsNotEmpty()) {
                BasedataEdit resoer = this.getView().getControl("resoer");
                resoer.click();
            } else {
                BasedataEdit bosResoer = this.getControl("bos_resoer");
                bosResoer.click();
            }
        }
        // 处分决议详情显示
        if (HRStringUtils.equals(operateKey, "showresodetail") && success) {
            // The resolution bill is looked up by this arrangement's id, and its detail is opened
            // through the shared service.
            long cerExamArrangeId = getModel().getDataEntity().getLong("id");// 考核安排id
            DynamicObject resoBill = RESOLUTE_SERVICE.queryResoluteInfo("id", cerExamArrangeId);
            long resoBillId = resoBill.getLong("id");
            examResoService.showCerResoDetail(getView(), resoBillId);
        }
        DynamicObject arrangeInfo = getModel().getDataEntity();
        // 启动事件后置处理
        if (HRStringUtils.equals(operateKey, OP_STARTEXAM) && success) {
            getView().showConfirm(
                    ResManager.loadKDString("将要启动“{0}”的考核，确认继续？", "ExamArrangePlugin_3",
                            "tdc-caqm-formplugin", arrangeInfo.getString("employee.name")),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("startExamConfirm"));
        }
        // 保存后重新初始化处分决议信息
        if (HRStringUtils.equals(operateKey, SAVE) && success) {
            // A save with no resolution rows returns here, which also skips the material refresh
            // at the end of this method.
            if (CollectionUtils.isEmpty(arrangeInfo.getDynamicObjectCollection("resoentry"))) {
                return;
            }
            editResoControll();
        }
        // 处分决议变更
        if (HRStringUtils.equals(operateKey, "changeresoersure") && success) {
            showResoerInfo();//从数据库取数刷新画面
            getView().showSuccessNotification(
                    ResManager.loadKDString("变更成功", "ExamArrangePlugin_4", "tdc-caqm-formplugin"));
        }
        Long applyId = arrangeInfo.getLong("cerapply.id");

        // Reached for every other operation, failed ones included, so materials and attachments
        // are re-rendered each time.
        initCerMaterial(applyId);
    }

    /**
     * Re-reads the stored status before save or startexam and cancels unless it is still
     * ARRANGE_START, so a bill started or terminated elsewhere is not overwritten. Sources that
     * are not a FormOperate, and bills with no stored record, pass unchecked. On save and start,
     * examertxt is rebuilt from the judge panel first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        Object source = args.getSource();
        if (!FormOperate.class.isInstance(source)) {return;}
        FormOperate button = (FormOperate)source;
        String operateKey = button.getOperateKey();

        DynamicObject arrangeInfo = getModel().getDataEntity();
        Long pkValue = arrangeInfo.getLong("id");
        // Only id and examinestatus are read, to compare against the database rather than the
        // possibly stale page.
        DynamicObject arrangeQueryInfo = ARRANGE_SERVICE.queryForArrange("id,examinestatus", pkValue);
        // An unsaved bill has no stored record and is not blocked here.
        if (HRObjectUtils.isEmpty(arrangeQueryInfo)) {return;}
        String brewStatus = arrangeQueryInfo.getString("examinestatus");
        // 保存启动判断单据状态是否为审核进行中
        if (HRStringUtils.equals(operateKey, SAVE) || HRStringUtils.equals(operateKey, OP_STARTEXAM)) {
            if (!ExamineArrangeEnum.ARRANGE_START.getNumber().equals(brewStatus)) {
                getView().showErrorNotification(
                        ResManager.loadKDString("当前员工的考核流程已启动/终止，请刷新状态。",
                                "ExamArrangePlugin_2", "tdc-caqm-formplugin"));
                // Cancelling stops the operation before its service logic runs.
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection examer = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            // For example, panel rows A, (empty) and B give "A;B".
            String examerTxtChanged = getExamerTxtFromExamer(examer);
            getModel().setValue("examertxt",examerTxtChanged);
        }

        if (HRStringUtils.equals(operateKey, OP_STARTEXAM) && !ExamineArrangeEnum.ARRANGE_START.getNumber().equals(brewStatus)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("当前员工的考核流程已启动/终止，请刷新状态。",
                            "ExamArrangePlugin_2", "tdc-caqm-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Reacts to field changes. A non-empty personentry or bosperson, set by closedCallBack, opens
     * the judge-change confirmation. A cergroup change wipes judges and resolution, and an emptied
     * bos_examer deletes the judge rows. A resoer or bos_resoer change with both old and new
     * values opens the resolution confirmation and records the old id and name. judgeseval resets
     * the judges and toggles their sections.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String changeName = e.getProperty().getName();
        // 设置评委安排自定义人员变更数据
        if ((HRStringUtils.equals(changeName, "personentry") || HRStringUtils.equals(changeName, "bosperson"))
                && !HRObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {

            // The old name comes from the examine row cached by changeexamer; the new name comes
            // from the cache written by closedCallBack.
            int entryCurrentRowIndex = Integer.parseInt(getView().getPageCache().get(CACHE_CHANGE_JUDGE_ROW_INDEX));
            String judgeNameOld = ((DynamicObject) getModel().getEntryEntity("examinentity").get(entryCurrentRowIndex)).getString("judgenameold");
            String judgeNameNew = getView().getPageCache().get(JUDGENAME);
            getView().showConfirm(
                    ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "ExamArrangePlugin_1",
                            "tdc-caqm-formplugin", judgeNameOld,judgeNameNew),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BEGINCHANGEJUDGE));
        }
        // Judges and resolution people belong to a scope, so switching cergroup clears every judge
        // and resolution field and re-shows the resolution add card.
        if (HRStringUtils.equals(changeName, "cergroup")) {
            // 删除原有评委和决议安排
            resetExamerMsg();
            getModel().setValue("resoer", "");
            getModel().setValue("cttresoer", "");
            getModel().setValue("empresoer", "");
            getModel().setValue("resoertxt", "");
            getModel().setValue("bos_resoer", "");
            getModel().deleteEntryData("resoentry");
            setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        }

        if ("bos_examer".equals(changeName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Only an emptied platform multi-select clears the rows; other values keep them,
            // because closedCallBack writes the rows itself.
            if (newValue instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection newCollection = (MulBasedataDynamicObjectCollection) newValue;
                if (HRCollUtil.isEmpty(newCollection)){
                    // 评委清空时同步删除评委分录
                    AbstractFormDataModel model = (AbstractFormDataModel)getView().getModel();
                    model.deleteEntryData("examerentity");
                }
            }
        }
        if ((HRStringUtils.equals(changeName, "resoer") || HRStringUtils.equals(changeName, "bos_resoer")) && !HRObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {

            ChangeData[] changeSet = e.getChangeSet();
            // Both values are cast to DynamicObject, since resoer and bos_resoer are reference
            // fields.
            DynamicObject oldValue = (DynamicObject)changeSet[0].getOldValue();
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();

            // A first assignment has no old value and raises no dialog, which is why first picks
            // of resoer and bos_resoer go straight through.
            if (HRObjectUtils.isEmpty(oldValue) || HRObjectUtils.isEmpty(newValue)) {
                return;
            }

            // A cached currentResoerName overrides the old name. Otherwise the name is read from
            // membername in scope mode or name in platform mode, and the new name is read the same
            // way.
            String oldName = getView().getPageCache().get("currentResoerName");
            if (HRStringUtils.isEmpty(oldName)) {
                oldName = cerGroupIsNotEmpty() ? oldValue.getString("membername") : oldValue.getString("name");
            }
            String newName = cerGroupIsNotEmpty() ? newValue.getString("membername") : newValue.getString("name");

            getView().showConfirm(
                    ResManager.loadKDString("将要对评委进行以下人员变更：{0} -> {1}，请确认是否继续？", "ExamArrangePlugin_1",
                            "tdc-caqm-formplugin", oldName,newName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("beginChangeResoer"));

            // 加入缓存
            IPageCache pageCache = getView().getPageCache();
            String changeResoerMapStr = pageCache.get("changeResoerMapStr");
            // closedCallBack cached this map before its setValue fired this event. The old id and
            // name are added here so a cancel or a failed check can restore the previous person.
            Map<String, Object> changeResoerMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(changeResoerMapStr);
            // 使用修改前的值作为原值储存
            changeResoerMap.put("oldResoerId", oldValue.getLong("id"));
            changeResoerMap.put("oldResoerName", oldName);
            // 表体文本框，如果不是首次变更，变更表体输入框文本值
            // 如果是首次变更时，取储存字段
            if (changeResoerMap.get("resoertxt") == null) {
                // resoertxt gets the new name only when closedCallBack left it unset, as after a
                // platform-user change.
                changeResoerMap.put("resoertxt", newName);
            }

            // The map is written back under the same key, so confirmCallBack and
            // recoverResoerValue see the old values.
            changeResoerMapStr = SerializationUtils.serializeToBase64(changeResoerMap);
            pageCache.put("changeResoerMapStr", changeResoerMapStr);

        }

        // 评委判定改变事件
        if (HRStringUtils.equals(changeName, "judgeseval")) {
            // Turning committee review on or off drops any arranged judges before the sections are
            // shown or hidden.
            resetExamerMsg();
            // 是否负责评议委员会
            boolean needExamer = getModel().getDataEntity().getBoolean("judgeseval");
            getView().setVisible(needExamer, new String[]{"examertitleflex","examerentryflex"});
        }
    }

    /**
     * Empties every judge field (scope selection, text, examshow, platform selection), deletes the
     * judge rows and re-shows the add card. Resolution fields are not touched.
     */
    private void resetExamerMsg() {
        // 1.将评委审批政策范围设置为空
        getModel().setValue("examer", "");
        // 2.将评委文本框置为空
        getModel().setValue("examertxt", "");
        // 3.评委安排字段值设为空
        getModel().setValue("examshow", "");
        getModel().setValue("bos_examer", "");
        // 4.评委名单分录数据删除（重新计算套数在beforebinddata中实现）
        getModel().deleteEntryData("examerentity");
        setAddLapView(EXAMERCOUNT_LIMIT, "examerentity","addexamercardentry");
    }

    /**
     * Stops the unsaved-changes prompt from firing on display-only fields. Outside ARRANGE_START,
     * the whole model is marked unchanged when the close checks for changes, since nothing is
     * edited there. At ARRANGE_START only the listed helper fields are excluded, so real edits
     * still prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CaqmFormService FORM_SERVICE = new CaqmFormService();

        DynamicObject dataEntity = getModel().getDataEntity();
        // The status check comes first: only a bill past ARRANGE_START drops all pending changes
        // on close.
        if (!ExamineArrangeEnum.ARRANGE_START.getNumber()
                .equals(dataEntity.getString("examinestatus")) && e.isCheckDataChange()) {
            getModel().setDataChanged(false);
        }
        String[] fieldkey =
                new String[]{"examertxt", "resoertxt", "cttresoer", "empresoer", "cerstandview", "cerplanview",
                        "cerstandview", "submiter", "submittime", "terminater", "terminatetime", "terreason",
                        "entryentity","bos_examer","bos_resoer","bosperson","personentry","ctteeper",
                        "examperson","examemployee","cergroupviewid","isemp","entityexamerbosuser",
                        "exameruk","resoctteeper","resoperson","resoemployee","entityresoerrbosuser","resoname","examerentity"};
        // The listed keys are excluded from change tracking, so values filled in by this plugin
        // alone do not trigger the prompt.
        FORM_SERVICE.setPropertyNotDataChanged(getModel(),fieldkey);
    }

    /**
     * Handles btnok and the add-judge and add-resolution controls. btnok returns the employee ids
     * of the materials entry to the parent form and closes this one. The add controls do nothing
     * when locked. Adding judges first re-syncs the selection from the panel and then clicks the
     * picker for the current mode.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control)evt.getSource();
        // A control counts as locked when its lock string contains the current operation status
        // name, ignoring case; for example, a lock naming VIEW blocks it in view status.
        String lock = sControl.getLock();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String opStatus = "";
        boolean isLock = false;
        if (!HRObjectUtils.isEmpty(operationStatus)) {
            opStatus = operationStatus.toString();
        }
        // With no operation status, opStatus stays "" and the containment test decides the lock
        // from the control's lock string alone.
        if (StringUtils.containsIgnoreCase(lock, opStatus)) {
            isLock = true;
        }
        String key = sControl.getKey();
        if (HRStringUtils.equals("btnok", key)) {
            Map<String,Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            // 返回评委安排人员id集合
            List<Long>
                    idList = (List<Long>)getModel().getDataEntity().getDynamicObjectCollection("entryentity")
                    .stream().map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
            // Each entryentity row contributes its employee id to the list sent back to the
            // parent.
            returnMap.put("employeeIds", idList);
            getView().returnDataToParent(returnMap);
            getView().close();
            return;
        }

        if (("addexamer".equals(key) || "examervector".equals(key)
                || "addexamerlabel".equals(key)) && !isLock) {
            DynamicObjectCollection matchItemEntry = getModel().getDataEntity(true).getDynamicObjectCollection("examerentity");
            // Re-syncing before the click makes the list's not-in filter and the callback start
            // from the rows currently in the panel.
            if (cerGroupIsNotEmpty()) {
                updateEntryMaterials(matchItemEntry,"examer","cergroupviewid");
                BasedataEdit employee = this.getView().getControl("examer");
                employee.click();
            } else {//单点安排评委
                updateEntryMaterials(matchItemEntry,"bos_examer", "entityexamerbosuser.id");
                BasedataEdit bosResoer = this.getView().getControl("bos_examer");
                bosResoer.click();
            }
        }
        if (("addresoer".equals(key) || "resorvector".equals(key)
                || "addresoerlabel".equals(key)) && !isLock) {
            getModel().getDataEntity(true).getDynamicObjectCollection("resoentry");
            if (cerGroupIsNotEmpty()) {
                // The same mode switch as for judges: scope picker with a cergroup, platform-user
                // picker without one.
                BasedataEdit resoer = this.getView().getControl("resoer");
                resoer.click();
            } else {
                BasedataEdit bosResoer = this.getView().getControl("bos_resoer");
                bosResoer.click();
            }
        }
    }

    /**
     * When the caller passes formPkId as a custom parameter, it becomes the bill's primary key, so
     * the form loads that record.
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
     * Renders the head bill card and the person card from the application, then the approval
     * standard text.
     */
    private void showHeadInfo(DynamicObject applyBill) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.showHeadbillCard(getView(),"caqm_headbillinfo","caqm_examschedule","billinfopaneledit");
        FORM_SERVICE.showPersonInfoCard(getView(),"caqm_certificatebaseinfo", applyBill,"personinfocardedit");
        // 设置申请单审批标准
        CerApplyFormService.setHeadStandMsg(this,getModel());
    }

    /**
     * 显示考核信息
     */
    private void showExamineInfo() {
        // Builds the read-only progress view. It copies the arrangement fields into their display
        // twins and then, past ARRANGE_START, loads this arrangement's examine records into
        // examinentity. It colours passed rows, copies exameruk from the matching judge rows, and
        // shows the total, the completed count and the completion rate.
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        // The display fields ending in 1 mirror the editable arrangement fields for the progress
        // layout.
        getModel().setValue("reviewform1", getModel().getValue("reviewform"));
        getModel().setValue("reviewbegintime1", getModel().getValue("reviewbegintime"));
        getModel().setValue("reviewduration1", getModel().getValue("reviewduration"));
        getModel().setValue("reviewlocation1", getModel().getValue("reviewlocation"));
        getModel().setValue("cergroup1", getModel().getValue("cergroup"));

        Boolean judgesValue = getModel().getDataEntity().getBoolean("judgeseval");
        getModel().setValue("judgeseval1", judgesValue);
        DynamicObject dataEntity = getModel().getDataEntity();
        String schStatus = dataEntity.getString("examinestatus");
        // At ARRANGE_START only the arrangement block shows and nothing is queried.
        if (ExamineArrangeEnum.ARRANGE_START.getNumber().equals(schStatus)) {
            setExaminfoVisible(Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
            return;
        }
        // 设置考核信息显示与隐藏
        setExaminfoVisible(Boolean.FALSE, Boolean.TRUE, judgesValue);
        // 考核详情
        DynamicObject[] examineInfo =
                EXAMINE_SERVICE
                        .queryExamineEntryInfo("id,billno,examschedule,cerapply,examinestatus,createtime,"
                                        + "handler,examineresult,examineopinion,cergroupentry,dealduration,billstatus",
                                (Long)dataEntity.getPkValue());
        // 设置分录信息
        DynamicObject cerGroupObj = dataEntity.getDynamicObject("cergroup");
        // The examine records and the scope are turned into row maps keyed by CERSCHEME_FIELD.
        List<Map<String, Object>> examineEntryList = ARRANGE_SERVICE.setExamineEntry(examineInfo, cerGroupObj);
        CommonUtils.setDataForEntry(getView(), "examinentity", CERSCHEME_FIELD, examineEntryList);
        // 对考核结果中合格的数据做字体颜色变更
        DynamicObjectCollection examinentity = getModel().getEntryEntity("examinentity");
        CerApplyFormService.changeEntryEntityColor(this, examinentity, "examinentity",
                "10", "examineresult", "#1ba854");

        // 从评委分录渲染examerukview字段
        DynamicObjectCollection examerObjs = getModel().getEntryEntity("examerentity");
        if (HRCollUtil.isNotEmpty(examerObjs)){
            // Maps each scope entry id to its exameruk; on a duplicate id the first row's key is
            // kept. Examine rows with no matching key keep their examerukview.
            Map<Long,String> map = examerObjs.stream().collect(Collectors.toMap(k -> k.getLong("cergroupviewid"),
                    v1 -> v1.getString("exameruk") , (k1 , k2) -> k1));
            for (DynamicObject dynamicObject : examinentity) {
                Long cergroupentryid = dynamicObject.getLong("cergroupentryid");
                if ( map.get(cergroupentryid)!= null) {
                    dynamicObject.set("examerukview",map.get(cergroupentryid));
                }
            }
        }

        // 考核单数
        Label judgetotalCount = this.getControl("judgetotalcount");
        // The total is the number of examine rows built from the stored records.
        judgetotalCount.setText(String.valueOf(examineEntryList.size()));
        // 已完成单数
        Label completedCount = this.getControl("completedcount");
        // Counts the rows whose examstatus is EXAMINE_DONE.
        int completeTem =
                (int)examinentity.stream().filter(entry -> ExamineStatusEnum.EXAMINE_DONE.getNumber().equals(
                        entry.get("examstatus"))).count();
        completedCount.setText(String.valueOf(completeTem));
        // 完成率
        if (examineEntryList.size() == 0) {return;}
        // For example, 2 done of 3 gives 66.666… and rounding ×10 gives 667, so "66.7%" is shown.
        // With zero rows the method returned just before, which avoids dividing by zero and leaves
        // the rate label as it was.
        float finish = completeTem / (float)examineEntryList.size() * 100;
        // 保留一位小数,单位为%
        float v = Math.round(finish * 10) / 10f;
        Label finishRate = this.getControl("finishrate");
        finishRate.setText(v + "%");
    }

    /**
     * Shows the resolution handler, result and opinion when the shared service reports resolution
     * info for the application; otherwise the detail link is hidden. The map links the service's
     * names to this form's control keys. The change button is hidden once the bill is terminated.
     */
    private void showResoerInfo() {
        // 处理详情
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");// 申请单id
        Map<String, String> controlMap = new HashMap<>(3);
        controlMap.put("handler", "resoerperson");
        controlMap.put("resoresult", "resoresult");
        controlMap.put("opinion", "opinion");
        controlMap.put("resultflex", "resultflex");
        // The same control map is used both for the check and for rendering, so the two stay on
        // the same controls.
        if (CerApplyFormService.isShowResoMsg(this, applyId,controlMap)){
            CerApplyFormService.showApplyResolution(this,applyId,controlMap);
        }else {
            getView().setVisible(Boolean.FALSE, "showresodetail");
        }
        String examinStatus = CaqmEntitySafeValue.getString(this, "examinestatus");
        // The status is read through CaqmEntitySafeValue instead of straight from the data entity.
        if (ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber().equals(examinStatus)) {
            // 终止状态，变更按钮隐藏
            getView().setVisible(Boolean.FALSE, "changeresoer");
        }
    }

    /**
     * 获取考核信息的安排与考核显示隐藏
     *
     * @param examInfo
     *            安排信息
     * @param examEntryInfo
     *            考核信息
     * @param judgeseval
     *            布尔值  true - 负责评议委员会  false - 不负责评议委员会
     */
    private void setExaminfoVisible(Boolean examInfo, Boolean examEntryInfo, Boolean judgeseval) {
        // The arrangement block, the examine block and the judge count with its examine grid are
        // toggled separately by the three flags.
        getView().setVisible(examInfo, new String[] {"examinfo"});
        getView().setVisible(examEntryInfo, new String[] {"examentryinfo"});
        getView().setVisible(judgeseval, new String[] {"exmaercount","examinentity"});
    }

    /**
     * 详情显示
     */
    private void showRevocationForm() {
        // Opens the arrangement detail form modally, in view status, for the examine record of the
        // selected examinentity row.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 认证考核主键id
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("examinentity");
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("examinentity");
        // With no examine rows the id passed is 0 and the selected row is not read.
        Long examineBillId = CollectionUtils.isEmpty(entryEntity) ? 0L : ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getLong("examineid");// 考核id
        formShowParameter.setCustomParam("id", examineBillId);
        // 标识
        formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        formShowParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(formShowParameter);
    }

    /**
     * 显示考核信息分录
     */
    private void showOperateColumn() {
        // Hides operation items per examine row by status: a row not yet examined hides
        // viewdetails, a terminated row hides both items, and any other row, such as a completed
        // one, hides changeexamer.
        DynamicObjectCollection examineEntry = getModel().getEntryEntity("examinentity");
        EntryGrid operateField = this.getControl("examinentity");
        List<String> hideOperate;

        for (int i = 0; i < examineEntry.size(); i++) {
            // The status value is compared with the enum number as stored on the row.
            if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineEntry.get(i).get("examstatus"))) {// 待考核
                hideOperate = Lists.newArrayList();
                hideOperate.add("viewdetails");
                operateField.hideOperateItems("operate", i, hideOperate);
            } else if (ExamineStatusEnum.EXAMINE_TERMINATE.getNumber()
                    .equals(examineEntry.get(i).get("examstatus"))) {
                hideOperate = Lists.newArrayList();
                hideOperate.add("changeexamer");
                operateField.hideOperateItems("operate", i, hideOperate);
                hideOperate = Lists.newArrayList();
                hideOperate.add("viewdetails");
                operateField.hideOperateItems("operate", i, hideOperate);
            } else {
                // 已完成,变更按钮隐藏
                hideOperate = Lists.newArrayList();
                hideOperate.add("changeexamer");
                operateField.hideOperateItems("operate", i, hideOperate);
            }
        }
    }

    /**
     * Returns the scope entry ids selected in the examer multi-select. An entry without
     * fbasedataid gives 0, and an empty selection gives {0L}.
     */
    private Long[] getExamerEntryIds() {
        DynamicObjectCollection cerGroupEntrys = getModel().getDataEntity().getDynamicObjectCollection("examer");
        if (HRObjectUtils.isEmpty(cerGroupEntrys)) {
            // A single 0 keeps callers' exclusion lists non-empty.
            return new Long[] {0L};
        }
        Long[] entryIds = new Long[cerGroupEntrys.size()];
        for (int i = 0; i < cerGroupEntrys.size(); i++) {
            entryIds[i] = ((DynamicObject)cerGroupEntrys.get(i)).getDynamicObject("fbasedataid") == null ? 0L
                    : ((DynamicObject)cerGroupEntrys.get(i)).getDynamicObject("fbasedataid").getLong("id");
        }
        return entryIds;
    }

    /**
     * The order matters: tasks and messages of the old handler are dismissed first, the record's
     * result and opinion are reset, and only then are new messages and tasks sent to userId.
     */
    private void resendMessage(long examineBillId, long userId) {
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        MsgMaintainApplicationService MSG_SERVICE = new MsgMaintainApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        // 返回给流程发送消息：取消流程代办，更新消息显示
        MSG_SERVICE.dismissingMsg(examineBillId, "caqm_cerexamine", "caqm_arrtoexamine");
        // 将考核结果为未考核，考核意见为空
        EXAMINE_SERVICE.updateExamResultOpinion(examineBillId);
        // 基于新的评委信息进行发送消息和流程代办
        ARRANGE_SERVICE.resendArrangeMessage(examineBillId, userId);
    }

    /**
     *
     * @param matchItemEntry 评委面板分录
     * @param updateControlName 政策范围控件id
     * @param selectControlName 面板选中控件id
     */
    private void updateEntryMaterials(DynamicObjectCollection matchItemEntry, String updateControlName, String selectControlName) {
        // Rebuilds a multi-select from the judge panel. When a scope is set and employee rows
        // (isemp "1") exist, their exameruk keys are resolved to scope ids. Then every row's value
        // at selectControlName is appended. For example, one delegate row with cergroupviewid 15
        // and no employees gives [15], and an empty panel sets the field to null.
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        List<Long> alllist = new ArrayList<>(5);

        Long groupId = getModel().getDataEntity().getLong("cergroup.id");
        List<Long> uniqueIdList = new ArrayList<>(5);
        // Key lookup needs both rows and a non-zero scope id; platform mode skips it.
        if (HRCollUtil.isNotEmpty(matchItemEntry) && groupId != 0) {
            // 先获取面板分录评委的exameruk
            List<String> examerukList = (List<String>)matchItemEntry.stream().filter(s -> "1".equals(s.getString("isemp")))
                    .map(s -> s.getString("exameruk"))
                    .collect(Collectors.toList());

            if (HRCollUtil.isNotEmpty(examerukList)){
                // 根据政策范围和uniquekey获取数据(以id为主)
                DynamicObject[] dynamicObjects = ARRANGE_SERVICE.queryByUniqueKey("id",groupId,examerukList);
                if (HRArrayUtils.isNotEmpty(dynamicObjects)){
                    uniqueIdList = Arrays.stream(dynamicObjects)
                            .map(d -> d.getLong("id"))
                            .collect(Collectors.toList());
                }
            }
        }
        if (HRCollUtil.isNotEmpty(uniqueIdList)){
            alllist.addAll(uniqueIdList);
        }

        // The value at selectControlName is collected from every row, whatever its isemp flag.
        List<Long> subList = (List<Long>)matchItemEntry.stream().map(item -> item.getLong(selectControlName)).collect(Collectors.toList());
        if (HRCollUtil.isNotEmpty(subList)){
            alllist.addAll(subList);
        }

        // Null rather than an empty array is written when nothing was collected, which clears the
        // field.
        Long[] id = HRCollUtil.isEmpty(alllist)?null:alllist.toArray(new Long[0]);
        getModel().setValue(updateControlName, id);
    }

    /**
     * True only for a cergroup with a non-zero id. This is the switch between scope-based and
     * platform-user arrangement across the form.
     */
    private boolean cerGroupIsNotEmpty() {
        Long groupId = getModel().getDataEntity().getLong("cergroup.id");
        if (groupId == null || groupId == 0L) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the add card while the entry has fewer than size rows; an empty entry always shows it.
     * For example, a limit of 1 with one resolution row hides it.
     */
    private void setAddLapView(int size, String entieyKey, String ctrlKey) {
        DynamicObjectCollection personColl =
                getModel().getDataEntity(true).getDynamicObjectCollection(entieyKey);
        if (CollectionUtils.isEmpty(personColl) || personColl.size() < size) {
            getView().setVisible(Boolean.TRUE, new String[] {ctrlKey});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {ctrlKey});
        }
    }

    /**
     * Rebuilds the resolution row from the saved fields: bos_resoer when there is no scope, and
     * cttresoer or empresoer when there is one. It then sets the add card and clears the dirty
     * flag, so the refill does not count as an edit.
     */
    private void editResoControll() {
        // 处分安排文本框
        long groupId = getModel().getDataEntity().getLong("cergroup.id");
        if (groupId == 0) {
            // 单点安排
            noGroupInitResoentry();
        } else {
            // 政策范围安排
            haveGroupInitResoentry();
        }
        // 处分决议输入框
        setAddLapView(RESOERCOUNT_LIMIT, "resoentry", "addresoercardentry");
        // 设置form表单未修改
        getModel().setDataChanged(false);
    }

    @Override
    public void setWaterMarkInfo(LoadWaterMarkInfoEventArgs e) {
        super.setWaterMarkInfo(e);
    }

    /**
     * A delegate who is not an employee (cttresoer.isemp false) gives a name only; otherwise an
     * employee resoer gives name, employee number and id. With neither set, the panel is left
     * unchanged.
     */
    private void haveGroupInitResoentry() {
        List<Map<String, Object>> newresorList = new ArrayList<>(2);
        Map<String, Object> mapReso = new HashMap<>(2);
        // A non-null cttresoer whose isemp is true falls through to the employee branch.
        if (getModel().getDataEntity().get("cttresoer") != null
                && !getModel().getDataEntity().getBoolean("cttresoer.isemp")) {
            mapReso.put("resoername", getModel().getDataEntity().getString("cttresoer.name"));
        } else if (getModel().getDataEntity().get("empresoer") != null) {
            mapReso.put("resoername", getModel().getDataEntity().getString("empresoer.name"));
            mapReso.put("resoernum", getModel().getDataEntity().getString("empresoer.empnumber"));
            mapReso.put("resoemployee", getModel().getDataEntity().getString("empresoer.id"));
            mapReso.put("resoname", getModel().getDataEntity().getString("empresoer.name"));
        }
        if (!CollectionUtils.isEmpty(mapReso)) {
            newresorList.add(mapReso);
            CommonUtils.setDataForEntry(getView(), "resoentry",
                    new String[] {"resoername", "resoernum", "resoemployee", "resoctteeper"}, newresorList);
        }
    }

    /**
     * Turns null or empty into "" so cached values are always strings.
     */
    private String validateEmpty(String str){
        if (HRStringUtils.isEmpty(str)){
            return "";
        }
        return str;
    }

    /**
     * Joins non-empty examername values with ';' and removes the trailing separator; with no names
     * it returns "".
     */
    private String getExamerTxtFromExamer(DynamicObjectCollection examers){
        StringBuilder strBud= new StringBuilder();
        for (DynamicObject examer : examers) {
            String examerName = examer.getString("examername");
            if (!HRStringUtils.isEmpty(examerName)) {
                strBud.append(examerName); // 添加字符串
                strBud.append(';'); // 添加分隔符
            }
        }
        // The last character is removed only when something was appended, so an empty builder is
        // never trimmed.
        if (!HRStringUtils.isEmpty(strBud.toString())) {
            strBud.deleteCharAt(strBud.length() - 1);
        }
        return strBud.toString();
    }

    /**
     * 初始化认证材料
     *
     * @param applyId
     *            申请id
     */
    private void initCerMaterial(Long applyId) {
        // Loads the application's material rows into entryentity and hides the grid when there are
        // none. The attachment panel is then always shown and bound.
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        // 查询认证材料信息
        List<Map<String, Object>> list = APPLY_SERVICE.selectApplyAttachData(applyId);
        // No material rows hides the grid but leaves any earlier rows in it.
        if (CollectionUtils.isEmpty(list)) {
            getView().setVisible(Boolean.FALSE, new String[] {"entryentity"});
        } else {
            APPLY_SERVICE.setDataForEntry(getView(), "entryentity", ENTRYENTITY_FIELD, list);
        }
        // 绑定附件
        getView().setVisible(Boolean.TRUE, "attachmentpanel");
        bindAttachMent();
    }

    private void bindAttachMent() {
        // Attachments are read from the application bill for its id, not from this arrangement. An
        // empty list leaves the panel unbound.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerapplybill",
                getModel().getDataEntity().get("cerapply.id"), "attachmentpanel");
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = getView().getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked materials row gives its template URL. When present, it is turned into a full
        // attachment URL and downloaded with this form's id and the app id appended as query
        // parameters.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String templateUrl =
                ((DynamicObject)entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
        // Rows without a template do nothing on click.
        if (!HRObjectUtils.isEmpty(templateUrl)) {
            String urlText = UrlService.getAttachmentFullUrl(templateUrl);
            getView().download(
                    urlText + "&fId=" + "caqm_examschedule" + "&appId=caqm");
        }
    }
}
