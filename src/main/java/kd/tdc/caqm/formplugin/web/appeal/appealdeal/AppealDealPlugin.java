/*
 * Drives the appeal-handling edit form. On load it fills the header cards, the initial examination
 * entry, the appeal re-examination entry and the communication entry from queried bills, colours
 * result cells, and shows or hides panels by bill status and deal status. The rows written into
 * each entry are also serialized into the page cache under CACHEAPPLY, CACHECURR and COMMENTRY, so
 * recovery can write them back after operations that redraw the view. Arranging communication runs
 * commarrange, opens caqm_commdialog, and on close invokes commarrange_do. Consent runs twice:
 * first with onlyvalidate true to ask for confirmation, then with false.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.MsgMaintainApplicationService;
import kd.tdc.caqm.bussiness.application.service.ResoApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealCommApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.AppealExamApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealDealStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.caqm.common.enums.appeal.AppealResoResultEnum;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

/**
 * 申诉业务处理插件
 *
 */
public final class AppealDealPlugin extends HRDataBaseEdit implements RowClickEventListener, EntryGridBindDataListener {

    /**
     * AppealDealPlugin
     * 日志工具类
     */
    private static final Log logger = LogFactory.getLog(AppealDealPlugin.class);

    /**
     * 添加行点击事件
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(final EventObject e) {
        // The parent's listeners are registered first. Row clicks are then routed to this plugin
        // only when the communication grid control is found, so a lookup that yields nothing skips
        // registration instead of failing.
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (!HRObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * 控件标识-沟通状态
     */
    private static final String ENTRY_COMMSTATUS = "commstatus";
    /**
     * 控件标识-沟通人
     */
    private static final String ENTRY_COMMHANDLER = "commer";
    /**
     * 控件标识-沟通人编号
     */
    private static final String ENTRY_COMMNUM = "commernum";
    /**
     * 控件标识-申诉人意见
     */
    private static final String ENTRY_COMMSUGG = "appealsugg";
    /**
     * 控件标识-沟通反馈
     */
    private static final String ENTRY_COMMFEEDBACK = "commfeedback";
    /**
     * 控件标识-沟通ID
     */
    private static final String ENTRY_COMMID = "commid";
    /**
     * 安排沟通
     */
    private static final String BTN_COMMARR = "commarrange";
    /**
     * 控件标识-历史复核信息
     */
    private static final String ENTRY_HISENTRY = "hisexamentry";
    /**
     * Key of the appeal re-examination entry. setCurrExamInfo fills it with the CURRFIELD columns,
     * recovery restores it from CACHECURR, and the watchcurrexam operation reads the currexamineid
     * of its current row.
     */
    private static final String ENTRY_CURRENTRY = "currexamentry";
    /**
     * 初次评审分录
     */
    private static final String ENTRY_APPLYENTRY = "examentry";
    /**
     * 删除沟通操作
     */
    private static final String ENTRY_CANCELOP = "cancelcomm";

    /**
     * 根据自定义参数设置单据主键
     *
     * @param e LoadCustomControlMetasArgs
     */
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The cast expects the form to have been opened with a BillShowParameter; any other show
        // parameter type throws ClassCastException here.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        // A caller may pass formPkId as a custom parameter, and when it is non-empty it becomes
        // the primary key of the bill to load. An empty or absent value keeps whatever key the
        // caller already set.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * 处理业务信息
     *
     * @param e EventObject 事件对象
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Both panels start hidden. constructCommResultInfo shows commresultpanel again only when
        // communication bills exist, so the hide must come before it.
        this.getView().setVisible(Boolean.FALSE, new String[]{"apelagainpanel", "commresultpanel"});
        // The edit or show cards are chosen from billstatus here, before binding, and chosen again
        // by the same rule in afterBindData, so both passes agree.
        preSetResoPanelVisible();
        //显示申诉状态和时间
        showBillStatusAndTime();
        //显示申诉单的复核分录
        showExaminePanel();
        //显示沟通分录展示
        constructCommResultInfo();
        // 隐藏操作列的删除沟通按钮
        hiddenOperation();
        // The loading steps above write entry rows and header fields into the model. Clearing the
        // dirty flag stops those writes by the plugin from counting as user edits.
        getModel().setDataChanged(false);
        //颜色设置-初次复核
        DynamicObjectCollection examentry = getModel().getDataEntity(true).getDynamicObjectCollection(
                ENTRY_APPLYENTRY);
        // Each colouring pass runs only when its entry has rows. changeEntryEntityColor receives
        // the entry key, the result value to match, the result field and a colour, so the two
        // calls per entry paint rows with the two different result values in two different
        // colours.
        if (HRCollUtil.isNotEmpty(examentry)) {
            // 通过的字体渲染为绿色
            CerApplyFormService.changeEntryEntityColor(this, examentry, ENTRY_APPLYENTRY,
                    "10", "examineresult", "#1ba854");
            // 不通过的字体渲染为红色
            CerApplyFormService.changeEntryEntityColor(this, examentry, ENTRY_APPLYENTRY,
                    "20", "examineresult", "#FB2323");
        }
        //颜色设置-复核
        DynamicObjectCollection currexamentry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_CURRENTRY);
        // Same two colouring calls for the current appeal examination entry, matching on
        // currexamresult.
        if (HRCollUtil.isNotEmpty(currexamentry)) {
            // 通过的字体渲染为绿色
            CerApplyFormService.changeEntryEntityColor(this, currexamentry, ENTRY_CURRENTRY,
                    "10", "currexamresult", "#1ba854");
            // 不通过的字体渲染为红色
            CerApplyFormService.changeEntryEntityColor(this, currexamentry, ENTRY_CURRENTRY,
                    "20", "currexamresult", "#FB2323");
        }
        //颜色设置-历史复核
        DynamicObjectCollection hisexamentry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_HISENTRY);
        // Same two colouring calls for the history entry, matching on hisexamresult.
        if (HRCollUtil.isNotEmpty(hisexamentry)) {
            // 通过的字体渲染为绿色
            CerApplyFormService.changeEntryEntityColor(this, hisexamentry, ENTRY_HISENTRY,
                    "10", "hisexamresult", "#1ba854");
            // 不通过的字体渲染为红色
            CerApplyFormService.changeEntryEntityColor(this, hisexamentry, ENTRY_HISENTRY,
                    "20", "hisexamresult", "#FB2323");
        }
    }

    /**
     * 能力证书申请单初次复核分录,目的是第一次进入该界面时初次复核成员的数据缓存
     */
    private static final String[] APPLYFIELD =
            {"examinestatus", "examinename", "exernum", "cergroup", "examineresult",
                    "examineopinion", "examineid"};

    /**
     * Page-cache key for the serialized initial examination rows. setApplyExamInfo writes it, and
     * recovery reads it back to refill examentry.
     */
    private static final String APPLYEXAM = "CACHEAPPLY";

    /**
     * 能力证书复核单申诉复核分录
     */
    private static final String[] CURRFIELD =
            {"currexamstatus", "currexamname", "currexamernum", "currcergrp", "currexamresult",
                    "currexamopinion", "currexamineid"};

    /**
     * Page-cache key for the serialized appeal examination rows. setCurrExamInfo writes it, and
     * recovery reads it back to refill currexamentry.
     */
    private static final String CURREXAM = "CACHECURR";

    /**
     * Page-cache key for the communication rows. constructCommResultInfo writes it,
     * refreshCommEntryCache rewrites or removes it after a cancel, and recovery reads it.
     */
    private static final String COMMENTRY = "COMMENTRY";

    /**
     * 显示复核面板数据
     */
    private void showExaminePanel() {
        // Builds the application half first (examination entry, then the re-examination card),
        // then the appeal half (examination entry, then the appeal re-examination card).
        AppealExamApplicationService APPEALEXAMINE_SERVICE = new AppealExamApplicationService();
        ExamineApplicationService EXAMINE_SERVICE = new ExamineApplicationService();
        IAppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = IAppealArrangeApplicationService.getInstance();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        // Without a linked application bill nothing can be queried, so both halves are skipped,
        // including the appeal section further down.
        if (this.getModel().getDataEntity().get("cerapply") == null) {
            return;
        }
        // The application id keys both the examination bill query and the judge-arrangement check
        // below.
        long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject[] applyExamArrs = EXAMINE_SERVICE.queryByApplyIds("id, cerapply,"
                        + "examinestatus, handler.name, handler.number, examineresult, examineopinion,"
                        + " examschedule.cergroup",
                applyId);
        // 查询是否有评委安排
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // The initial examination entry is filled only when the arrangement used judges and at
        // least one examination bill exists. Otherwise the entry control is hidden and CACHEAPPLY
        // is not written, so recovery leaves it alone.
        if (judgesEval && ArrayUtils.isNotEmpty(applyExamArrs)) {
            setApplyExamInfo(applyExamArrs);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{ENTRY_APPLYENTRY});
        }

        // This runs whatever the judge branch did; setApplyResoInfo hides cerexaminepanel itself
        // when no re-examination bill exists.
        setApplyResoInfo();


        // The appeal panel starts hidden. It is shown again by the judge branch below, by
        // setAppealResoInfo, or by fillAppealResoerFromArrange, and any one of them is enough.
        this.getView().setVisible(Boolean.FALSE, new String[]{"appelexampanel"});
        // 查询是否有评委安排
        Boolean appealJudgesEval = APPEAL_ARRANGE_SERVICE.queryJudgesevalByApplyId(applyId);
        // Appeal examination bills are looked up by the appeal id, not by the application id used
        // for the initial examination.
        DynamicObject[] appealExamArrs = APPEALEXAMINE_SERVICE.queryByAppealId("id, cerapply,"
                        + "appealexamstatus, handler.name, handler.number, appealexamresult, appealexamopinion,"
                        + " cerappealarr.appealgroup",
                this.getModel().getDataEntity().getLong("cerappeal.id"));
        // The same condition controls both the visibility of the entry and whether it is filled,
        // so a hidden entry never gets rows or a CACHECURR entry.
        this.getView().setVisible(appealJudgesEval && ArrayUtils.isNotEmpty(appealExamArrs),
                new String[]{ENTRY_CURRENTRY});
        if (appealJudgesEval && ArrayUtils.isNotEmpty(appealExamArrs)) {
            setCurrExamInfo(appealExamArrs);
            this.getView().setVisible(Boolean.TRUE, new String[]{"appelexampanel"});
        }

        // Called last so that its showing of appelexampanel is not undone by the hide at the start
        // of this section.
        setAppealResoInfo();
    }


    /**
     * Maps each appeal examination bill to one row of the current examination entry, in CURRFIELD
     * order, then caches the rows for recovery.
     */
    private void setCurrExamInfo(final DynamicObject[] dynamicObjects) {
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        List<Map<String, Object>> list = new ArrayList<>(16);
        Stream.of(dynamicObjects).forEach(examBill -> {
            // 评审人id信息
            DynamicObject bosUserIDym = examBill.getDynamicObject("handler");
            Long applyId = examBill.getLong("cerapply.id");
            Map<String, Object> map = new HashMap<>();
            // Name and number come from getJudgeInfo for the bill's handler and application, not
            // from the handler record directly. The lookup is made once per bill, so n bills mean
            // n lookups.
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "APP");
            map.put("currexamname", judgeInfoMap.get("name"));
            map.put("currexamernum", judgeInfoMap.get("number"));
            map.put("currexamstatus", examBill.get("appealexamstatus"));
            map.put("currcergrp", examBill.get("cerappealarr.appealgroup.id"));
            // While a bill's status equals EXAMINE_NO, its result and opinion are replaced with
            // empty strings so an unfinished review shows no values. Any other status copies both
            // through. Example: a bill in EXAMINE_NO that has a stored result still shows an empty
            // result cell.
            Object appealexamresult = AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examBill.get("appealexamstatus"))
                    ? "" : examBill.get("appealexamresult");
            Object appealexamopinion = AppealExamStatusEnum.EXAMINE_NO.getNumber().equals(examBill.get("appealexamstatus"))
                    ? "" : examBill.get("appealexamopinion");
            map.put("currexamresult", appealexamresult);
            map.put("currexamopinion", appealexamopinion);
            map.put("currexamineid", examBill.get("id"));
            list.add(map);
        });
        // The list written to the grid is the same list serialized into the cache, so recovery
        // repaints identical rows without querying again.
        CommonUtils.setDataForEntry(this.getView(), ENTRY_CURRENTRY, CURRFIELD, list);
        getPageCache().put(CURREXAM, SerializationUtils.serializeToBase64(list));
    }

    /**
     * 设置申诉复核部分
     */
    private void setAppealResoInfo() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        // 查询能力证书申诉复核单
        IAppealResoApplicationService APPEALRESO_SERVICE = IAppealResoApplicationService.getInstance();
        // 申诉复核处理面板的复核人显示申诉复核安排的复核人
        IAppealArrangeApplicationService APPEAL_ARRANGE_SERVICE = IAppealArrangeApplicationService.getInstance();
        // Fetches the appeal re-examination bill for the current appeal id; null means none exists
        // yet, which selects the arrangement-only branch below.
        DynamicObject appResoBill = APPEALRESO_SERVICE.queryResoByAppealId("id,cerapply,appealresoresult,opinion,dealuser,appealresostatus,itemresoentry",
                this.getModel().getDataEntity().getLong("cerappeal.id"));


        // The reviewer is resolved from the appeal arrangement in both branches. Even when a
        // re-examination bill exists, the name shown comes from the arrangement, not from the
        // bill's dealuser.
        String[] resoer = getResoerFromArrange(APPEAL_ARRANGE_SERVICE, ARRANGE_SERVICE);
        String resoerStr = CommUtils.appendStr(resoer[0], " ", resoer[1]);

        // A re-examination bill reveals appelexampanel and fills both the header fields and the
        // show card.
        if (appResoBill != null) {
            // 如果安排了申诉复核申诉通知单，则显示申诉复核区域
            this.getView().setVisible(Boolean.TRUE, new String[]{"appelexampanel"});

            // 申诉复核人
            this.getModel().getDataEntity().set("currresoer", resoerStr);

            // Result and opinion are copied onto header fields, which the edit cards shown for
            // billstatus A display.
            this.getModel().getDataEntity().set("currappealresult", appResoBill.get("appealresoresult"));
            this.getModel().getDataEntity().set("curropinion", appResoBill.get("opinion"));

            // 构建需要的申诉/复核信息
            Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(appResoBill.getString("appealresoresult"),
                    resoerStr,
                    appResoBill.getString("opinion"),
                    "APP",
                    appResoBill.getLong("id"));

            // When the service reports that the detail label should not be visible, hideLabel is
            // set to 1 in the card parameters so the display form can hide it.
            boolean visible = APPEALRESO_SERVICE.getAppResoDetailLabelVisible(appResoBill);
            if (!visible) {
                customParams.put("hideLabel", "1");
            }
            // Renders caqm_showresoinfo into the showcurrresoinfo container with the parameters
            // assembled above.
            FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showcurrresoinfo", customParams);
        } else {
            // 安排后显示复核挂件
            fillAppealResoerFromArrange(resoerStr);
        }


    }

    /**
     * 从申诉复核安排单回填复核人，用于安排后前端提前显示分配人
     *
     * @param resoerStr 复核人名称+编码，已拼接
     */
    private void fillAppealResoerFromArrange(final String resoerStr) {
        // Nothing is shown when the form has no appeal or the appeal has no arrangement, which
        // leaves appelexampanel hidden as the caller left it.
        Object appealId = this.getModel().getDataEntity().get("cerappeal.id");
        if (appealId == null) {
            return;
        }
        IAppealArrangeApplicationService appealArrangeService = IAppealArrangeApplicationService.getInstance();
        // 判断申诉复核的申诉复核数据是否存在
        DynamicObject arrangeBill = appealArrangeService.queryByAppealId("id", appealId);
        if (arrangeBill == null) {
            return;
        }

        // An arrangement without a re-examination bill still reveals the panel, so the assigned
        // reviewer is visible before any result exists.
        this.getView().setVisible(Boolean.TRUE, new String[]{"appelexampanel"});

        // 申诉复核人
        this.getModel().getDataEntity().set("currresoer", resoerStr);


        CaqmFormService formService = new CaqmFormService();
        // The three-argument builder gets no result and no opinion. hideLabel is always set here
        // because there is no bill to run the label-visibility check on.
        Map<String, Object> customParams = formService.buildNeedShowResoInfo(null
                , resoerStr,
                null);
        customParams.put("hideLabel", "1");
        formService.showResoInfo(this.getView(), "caqm_showresoinfo", "showcurrresoinfo", customParams);
    }


    /**
     * 从申诉安排单获取申诉复核安排的复核人名称和编码
     *
     * @param appealArrangeService IAppealArrangeApplicationService
     * @param arrangeService       ArrangeApplicationService
     * @return 复核人名称和编码
     */
    private String[] getResoerFromArrange(IAppealArrangeApplicationService appealArrangeService
            , final ArrangeApplicationService arrangeService) {
        // Returns a two-element array of name and number. Every early exit returns two empty
        // strings, so callers can always index both slots.
        String name = "";
        String number = "";

        Object appealId = this.getModel().getDataEntity().get("cerappeal.id");
        if (appealId == null) {
            return new String[]{name, number};
        }

        // Only the resoluteuser fields of the arrangement are loaded, because that user is the one
        // shown as the reviewer.
        DynamicObject arrangeBill = appealArrangeService
                .queryByAppealId(String.join(",", "resoluteuser.name", "resoluteuser.number", "resoluteuser"),
                        appealId);
        if (arrangeBill == null) {
            return new String[]{name, number};
        }

        DynamicObject bosUserObj = arrangeBill.getDynamicObject("resoluteuser");
        // When the arrangement has no reviewer user, both slots stay empty strings.
        if (bosUserObj != null) {
            long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
            // Judge info is tried first, using the application id. When it yields an empty name,
            // both name and number fall back to the user record together, so the two values always
            // come from the same source.
            Map<String, String> judgeInfoMap = arrangeService.getJudgeInfo(applyId, bosUserObj, "APP");
            name = judgeInfoMap.get("name");
            number = judgeInfoMap.get("number");

            // 未取到评委信息时直接取用户信息
            if (HRStringUtils.isEmpty(name)) {
                name = bosUserObj.getString("name");
                number = bosUserObj.getString("number");
            }
        }

        return new String[]{name, number};
    }

    /**
     * Counterpart of setCurrExamInfo for the initial examination bills. Rows follow APPLYFIELD
     * order, the group comes from the exam schedule, and result and opinion are copied without any
     * status check.
     */
    private void setApplyExamInfo(final DynamicObject[] dynamicObjects) {
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        List<Map<String, Object>> list = new ArrayList<>(16);
        Stream.of(dynamicObjects).forEach(examBill -> {
            Map<String, Object> map = new HashMap<>();
            // 评审人id信息
            DynamicObject bosUserIDym = examBill.getDynamicObject("handler");
            Long applyId = examBill.getLong("cerapply.id");
            // The application side passes CM to getJudgeInfo here and in setApplyResoInfo, while
            // the appeal side passes APP.
            Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");
            map.put("examinename", judgeInfoMap.get("name"));
            map.put("exernum", judgeInfoMap.get("number"));
            map.put("examinestatus", examBill.get("examinestatus"));
            map.put("cergroup", examBill.get("examschedule.cergroup.id"));
            map.put("examineresult", examBill.get("examineresult"));
            map.put("examineopinion", examBill.get("examineopinion"));
            map.put("examineid", examBill.get("id"));
            list.add(map);
        });
        CommonUtils.setDataForEntry(this.getView(), ENTRY_APPLYENTRY, APPLYFIELD, list);
        // Cached so that recovery can refill examentry after operations that redraw the view.
        getPageCache().put(APPLYEXAM, SerializationUtils.serializeToBase64(list));
    }

    private void setApplyResoInfo() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        ResoApplicationService RESOLUTE_SERVICE = new ResoApplicationService();
        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();

        // 查询能力证书复核单
        DynamicObject cerResoBill = RESOLUTE_SERVICE.queryByApplyIds("id,cerapply,resoresult,opinion,dealuser,resostatus,itemresoentry",
                this.getModel().getDataEntity().getLong("cerapply.id"));

        // When the application has no re-examination bill, cerexaminepanel is hidden and resoer,
        // resoopinion and cerresult are left untouched.
        if (cerResoBill == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"cerexaminepanel"});
            return;
        }
        // 评审人id信息
        DynamicObject bosUserIDym = cerResoBill.getDynamicObject("dealuser");
        Long applyId = cerResoBill.getLong("cerapply.id");
        // The reviewer's name and number come from getJudgeInfo for dealuser. Unlike
        // getResoerFromArrange, there is no fallback to the user record, so a failed lookup leaves
        // them as the map returns them.
        Map<String, String> judgeInfoMap = ARRANGE_SERVICE.getJudgeInfo(applyId, bosUserIDym, "CM");

        // These header fields feed the edit card shown for billstatus A; the same values go into
        // the show card built below.
        this.getModel().getDataEntity().set("resoopinion", cerResoBill.get("opinion"));
        this.getModel().getDataEntity().set("resoer", CommUtils.appendStr(
                judgeInfoMap.get("name"),
                " ",
                judgeInfoMap.get("number")
        ));
        this.getModel().getDataEntity().set("cerresult", cerResoBill.get("resoresult"));

        // 构建需要的申诉/复核信息
        Map<String, Object> customParams = FORM_SERVICE.buildNeedShowResoInfo(cerResoBill.getString("resoresult"),
                CommUtils.appendStr(
                        judgeInfoMap.get("name"),
                        " ",
                        judgeInfoMap.get("number")
                ),
                cerResoBill.getString("opinion"),
                "CM",
                cerResoBill.getLong("id"));


        // When the service reports that the label should not be visible, hideLabel 1 is passed on
        // to the show card.
        boolean visible = RESOLUTE_SERVICE.getResoDetailLabelVisible(cerResoBill);
        if (!visible) {
            customParams.put("hideLabel", "1");
        }
        // The application side renders into showresoinfo, while the appeal side uses
        // showcurrresoinfo.
        FORM_SERVICE.showResoInfo(this.getView(), "caqm_showresoinfo", "showresoinfo", customParams);
    }


    /**
     * 回到申诉业务详情界面数据回填
     */
    private void recovery() {
        // Each entry is restored only when its cache key holds data, so an entry never filled
        // during load stays as the redraw left it. Each cast expects the cached value to be the
        // list of maps written by the set methods.
        if (!HRStringUtils.isEmpty(getPageCache().get(CURREXAM))) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get(CURREXAM));
            CommonUtils.setDataForEntry(this.getView(), ENTRY_CURRENTRY, CURRFIELD, list);
        }
        if (!HRStringUtils.isEmpty(getPageCache().get(APPLYEXAM))) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get(APPLYEXAM));
            CommonUtils.setDataForEntry(this.getView(), ENTRY_APPLYENTRY, APPLYFIELD, list);
        }
        // Communication rows are restored with the same six field keys that
        // constructCommResultInfo and refreshCommEntryCache use when writing the cache.
        if (!HRStringUtils.isEmpty(getPageCache().get(COMMENTRY))) {
            List<Map<String, Object>> list =
                    (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(getPageCache().get(COMMENTRY));
            logger.info("recovery 沟通分录面板数据：{0}", list.toString());
            CommonUtils.setDataForEntry(this.getView(), "entryentity",
                    new String[]{ENTRY_COMMSTATUS, ENTRY_COMMSUGG, ENTRY_COMMFEEDBACK, ENTRY_COMMHANDLER, ENTRY_COMMNUM, ENTRY_COMMID}, list);
        }
    }

    /**
     * 在表单模型数据绑定完成后触发
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Both bills come from reference fields of the data entity. The appeal bill's billstatus
        // then chooses between edit and show cards.
        DynamicObject applyBill = dataEntity.getDynamicObject("cerapply");
        DynamicObject appealBill = dataEntity.getDynamicObject("cerappeal");
        // 设置查看页面信息
        showHeadInfo(applyBill);
        // Binds the appeal's saved attachments into this form's attachment panel before the cards
        // are toggled.
        bindAppealAttachment(appealBill);
        // 根据是否生效设置可见性
        String billStatus = appealBill.getString("billstatus");
        // Repeats the rule in preSetResoPanelVisible: status A shows the three edit cards and
        // hides the three show cards, and any other status does the reverse.
        if (HRStringUtils.equals(billStatus, "A")) {
            // 暂存状态显示编辑卡片
            this.getView().setVisible(Boolean.TRUE, new String[]{"editresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"showresoinfo"});

            this.getView().setVisible(Boolean.TRUE, new String[]{"editcurrresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"showcurrresoinfo"});

            this.getView().setVisible(Boolean.TRUE, new String[]{"edithisresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"showhisresoinfo"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"editresoinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"showresoinfo"});

            this.getView().setVisible(Boolean.FALSE, new String[]{"editcurrresoinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"showcurrresoinfo"});

            this.getView().setVisible(Boolean.FALSE, new String[]{"edithisresoinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"showhisresoinfo"});
        }
    }


    /**
     * Loads attachments of the linked caqm_cerappealbill into attachmentpanel. A missing appeal, a
     * missing id, or an empty attachment list leaves the panel unbound.
     */
    private void bindAppealAttachment(final DynamicObject appealBill) {
        if (HRObjectUtils.isEmpty(appealBill)) {
            return;
        }
        Object appealId = appealBill.get("id");
        if (HRObjectUtils.isEmpty(appealId)) {
            return;
        }
        List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments("caqm_cerappealbill", appealId, "attachmentpanel");
        if (HRCollUtil.isNotEmpty(attachments)) {
            AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }
    }


    /**
     * 当FORM表单提交、引出、删除、保存、修改的相关验证之前触发此事件(在方法中引用getView().getModel()，则此处获取的model的值是界面修改前的model的值)。
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            String operateKey = formOperate.getOperateKey();
            OperateOption option = formOperate.getOption();
            // First pass of consent: when the caller set no onlyvalidate variable, it
            // is set to true so the operation only validates, and afterDoOperation can then ask
            // for confirmation. confirmCallBack reruns consent with the variable already set to
            // false, so this branch leaves it alone.
            if (HRStringUtils.equals(operateKey, "consent")
                    && !option.containsVariable("onlyvalidate")) {
                option.setVariableValue("onlyvalidate", "true");
            } else if (HRStringUtils.equals(operateKey, "rejectbar")) {
                // 拒绝申诉：弹出拒绝确认框，确认后在关闭回调中执行拒绝
                showDialog("caqm_appealreject", null, null, null, "rejectbar");
            }

            // Before arranging, this counts the appeal's communication bills whose status is not
            // HAS_ABANDON. Example: 12 bills with 3 abandoned gives 9, so the operation proceeds;
            // 10 bills that are not abandoned cancel it with a tip showing 10.
            if (HRStringUtils.equals(operateKey, BTN_COMMARR)) {
                // 查询已存在的沟通信息
                DynamicObject[] appealApplyDy = APPEALCOMM_SERVICE.queryCommByAppealId("id,commstatus",
                        this.getModel().getDataEntity().getLong("cerappeal.id"));
                long validCount = Arrays.stream(appealApplyDy).filter(comm ->
                        !AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(comm.getString("commstatus"))).count();

                // 有效沟通最多安排10人
                if (validCount >= 10L) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前已安排 {0} 人，最多可安排10人进行沟通。", "AppealDealCommDialogPlugin_2",
                                    "tdc-caqm-formplugin", validCount));
                    args.setCancel(true);
                    return;
                }
            }
            // 操作之前的删除沟通事件开始
            if (HRStringUtils.equals(operateKey, ENTRY_CANCELOP)) {
                // Cancel acts on the grid's current row. Its commid is checked against the bill's
                // stored status before the user is asked, and nothing is deleted at this stage.
                Integer selectRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("entryentity").get(selectRow);
                Long commId = dynamicObject.getLong(ENTRY_COMMID);
                if (!isAllowedCancelComm(commId)) {
                    return;
                }
                // The id and row index are kept in the page cache because the confirmation answer
                // arrives later in confirmCallBack, which reads them back from there.
                this.getView().getPageCache().put(ENTRY_COMMID, commId.toString());
                this.getView().getPageCache().put("cancelrowno", selectRow.toString());
                String name = dynamicObject.getString("commer");
                String message = ResManager.loadKDString("确定撤回“{0}”的申诉沟通流程吗？", "CerApplyPlugin_9", "tdc-caqm-formplugin", name);
                // The Yes or Cancel answer returns under the appealdealcancelflag id, which
                // confirmCallBack matches on.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("appealdealcancelflag", this));
            }
        }
    }

    /**
     * 操作执行后触发此事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AppealCommApplicationService appealCommApplicationService = new AppealCommApplicationService();

        String operateKey = args.getOperateKey();
        //操作结果
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result stops everything here, so none of the follow-ups below run,
        // including the attachment refresh at the end.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        // The option is read so that the consent branch can tell the validation pass from the real
        // run.
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String employeeName = this.getModel().getDataEntity().getString("employee.name");
        // 安排沟通
        if (operateKey.equals(BTN_COMMARR) && operationResult.isSuccess()) {
            // 查询申诉沟通单
            DynamicObject[] allCommArrays = appealCommApplicationService.queryCommByAppealId("id,handler,commstatus,employee",
                    this.getModel().getDataEntity().getLong("cerappeal.id"));
            // 主动剔除已废弃的沟通评委
            DynamicObject[] commArrays = Arrays.stream(allCommArrays).filter(comm -> !AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(comm
                    .getString("commstatus"))).toArray(DynamicObject[]::new);

            // 查询直接上级
            List<Map<String, Object>> supList = this.getDirextSuper(commArrays);
            // 组织负责人列表
            List<Map<String, Object>> orgChargerList = this.getChargeOrg(commArrays);
            // 已沟通用户列表
            List<Map<String, Object>> commList = this.getHasCommer(commArrays);

            // Opens the picker with the superiors who are not yet communicating, the charger list,
            // and the employees already communicating. The commarrange close type becomes the
            // callback id that closedCallBack matches on.
            showDialog("caqm_commdialog", supList, orgChargerList, commList, "commarrange");
            // 同意操作时返回的消息
        } else if (HRStringUtils.equals(operateKey, "consent")
                && HRStringUtils.equals(option.getVariableValue("onlyvalidate", "false"), "true")) {
            // Only the validation pass of consent gets here. The dialog names the employee, and a
            // Yes answer reruns consent in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("接受申诉后，“{0}”的申诉流程将进入下一阶段，确认继续？",
                            "AppealDealPlugin_4", "tdc-caqm-formplugin", employeeName),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("consent", this));
            // 点击确认后，在确认回调中重新执行本次操作
            if (operationResult.isSuccess()) {
                // The validation pass's own success message is suppressed. The cached entry rows
                // are written back into the grids, and the dirty flag is cleared so that rewrite
                // is not taken as a change.
                operationResult.setShowMessage(false);
                recovery();
                getModel().setDataChanged(false);
            }
        }
        // After the real arrangement, the form is refreshed so the new communication bills load,
        // then the cached rows are written back.
        if (operateKey.equals("commarrange_do")) {
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            this.recovery();
        }
        // Each watch operation opens the bill behind the current row of its entry, passing that
        // entry's key and its id column.
        if (operateKey.equals("watchexam") && operationResult.isSuccess()) {
            showExamineForm(ENTRY_APPLYENTRY, "examineid");
        }
        if (operateKey.equals("watchcurrexam") && operationResult.isSuccess()) {
            showExamineForm(ENTRY_CURRENTRY, "currexamineid");
        }
        if (operateKey.equals("watchhisexam") && operationResult.isSuccess()) {
            showExamineForm(ENTRY_HISENTRY, "hisexamineid");
        }

        // After any successful operation on a form with an appeal, the attachments of
        // caqm_cerappealbill are copied into attachmentpanel again.
        Object appealId = this.getModel().getDataEntity().get("cerappeal.id");
        if (!HRObjectUtils.isEmpty(appealId)) {
            AttachmentUtils attachmentUtils = new AttachmentUtils();
            // 上传的附件反显
            attachmentUtils.panelDataToOtherPanel(this, "caqm_cerappealbill",
                    appealId, "attachmentpanel", "attachmentpanel");
        }

    }

    /**
     * 查询直接上级
     *
     * @param commArrays 沟通人集合
     * @return
     */
    private List<Map<String, Object>> getDirextSuper(final DynamicObject[] commArrays) {
        // Returns the applicant's direct superiors as maps of name, number, headsculpture and
        // employee. An empty list comes back when a step finds nothing: no card data, a relation
        // id that is null or 0, no superiors, or a first superior who is already a communication
        // handler.
        List<Map<String, Object>> dirextSuperMap = Lists.newArrayListWithExpectedSize(10);
        long employeeId = this.getModel().getDataEntity().getLong("employee.id");
        Map<Long, Map<String, Object>> employeeMap = IEmployeeService.getInstance().getCardField(Collections.singletonList(employeeId));
        if (HRMapUtils.isEmpty(employeeMap)) {
            return dirextSuperMap;
        }
        Map<String, Object> personInfo = employeeMap.get(employeeId);
        if (HRMapUtils.isEmpty(personInfo)) {
            return dirextSuperMap;
        }
        // The cast expects the card field map to hold the employee-position-organisation relation
        // id as a Long.
        Long empposorgrelId = (Long) personInfo.get("empposorgrel_id");
        if (null == empposorgrelId || empposorgrelId == 0L) {
            return dirextSuperMap;
        }
        // Superiors are looked up by the relation id rather than by the employee id.
        Map<Long, List<Map<String, Object>>> superiorInfoMap = IEmployeeService.getInstance()
                .querySuperiorByEmpPosOrgRelId(Collections.singletonList(empposorgrelId));
        List<Map<String, Object>> superMapList = superiorInfoMap.get(empposorgrelId);
        if (HRCollUtil.isEmpty(superMapList)) {
            return dirextSuperMap;
        }


        List<Map<String, Object>> supList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(superMapList)) {
            superMapList.stream().forEach(paramsMap -> {
                Map<String, Object> map = new HashMap<>();
                map.put("name", paramsMap.get("employee.name"));
                map.put("number", paramsMap.get("employee.number"));
                map.put("headsculpture", paramsMap.get("employee.headsculpture"));
                map.put("employee", paramsMap.get("employee.id"));
                supList.add(map);
            });
        }
        logger.info("appeal deal supdirect ============== " + superMapList);
        logger.info("appeal deal supdirect ============== " + supList);
        if (CollectionUtils.isEmpty(supList)) {
            return dirextSuperMap;
        }
        // Only the first superior is checked against the communicators. When that superior is not
        // among them, the whole list is returned, including every other superior.
        Map<String, Object> supMap = supList.get(0);
        if (CollectionUtils.isEmpty(supMap)) {
            return dirextSuperMap;
        }
        // 查询是否直接上级是否是其中一个沟通人员
        List<Long> idList = new ArrayList<>(8);
        // The employee id passes through String before becoming a Long, so any numeric type stored
        // in the map is accepted.
        idList.add(Long.valueOf(String.valueOf(supMap.get("employee"))));
        // The superior's employee id is mapped to a user id because communication bills store
        // their handlers as users.
        Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(idList);
        if (HRMapUtils.isEmpty(userIdByEmpIdMap)) {
            return dirextSuperMap;
        }
        // Compares each bill's handler.id with the superior's mapped user id. Any match means the
        // superior already communicates, and no superior is offered.
        long count = Arrays.stream(commArrays).filter(commDy -> commDy.getLong("handler.id") == userIdByEmpIdMap.get(Long.valueOf(String.valueOf(supMap.get("employee")))
        )).count();
        if (count != 0) {
            return dirextSuperMap;
        }
        return supList;
    }

    /**
     * 查询一级机构负责人
     *
     * @param commArrays 沟通人集合
     * @return
     */
    private List<Map<String, Object>> getChargeOrg(final DynamicObject[] commArrays) {
        List<Map<String, Object>> mainChargrInfo = new ArrayList<>();
        return mainChargrInfo;
    }

    /**
     * 查询已沟通人关联的员工
     *
     * @param commArrays 沟通人集合
     * @return
     */
    private List<Map<String, Object>> getHasCommer(final DynamicObject[] commArrays) {
        // Turns the communication handlers into employee ids, which the dialog receives as
        // commHandler to filter out.
        List<Map<String, Object>> commList = new ArrayList<>(16);

        if (commArrays == null || commArrays.length == 0) {
            return commList;
        }

        // Distinct non-zero user ids are collected so one batched mapping call covers all bills;
        // zero ids are dropped before the call.
        List<Long> userIdList = Arrays.stream(commArrays)
                .map(commBill -> commBill.getLong("handler.id"))
                .filter(id -> id != 0L)
                .distinct()
                .collect(Collectors.toList());

        if(userIdList.isEmpty()) {
            return commList;
        }

        // 查询对应的员工信息
        Map<Long, Long> userToEmpMap = IEmployeeService.getInstance().getEmpUserIdMapping(
                userIdList, EmpUserMappingEnum.EMP_BY_USER);

        // Iterates the original bills, not the distinct list, so a user handling two bills yields
        // two identical maps. Handlers with no mapped employee are skipped.
        for(DynamicObject commBill : commArrays) {
            long userId = commBill.getLong("handler.id");
            Long employeeId =  userToEmpMap.get(userId);

            if (employeeId != null) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("employee", employeeId);
                commList.add(map);
            }
        }

        return commList;
    }

    /**
     * 直接调用打开复核详情并带入单据pkid
     *
     * @param entryName
     * @param idParm
     */
    private void showExamineForm(final String entryName, final String idParm) {
        // Reads the id column of the entry's current row and opens caqm_arrangedetail for that
        // bill, read-only and modal.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        long examineBillId = entryEntity.get(entryCurrentRowIndex).getLong(idParm);
        FormShowParameter formShowParameter = new FormShowParameter();
        // 基于tag区分是否入口, appeal apply
        if (ENTRY_CURRENTRY.equals(entryName)) {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_appeal");
            formShowParameter.setCaption(
                    ResManager.loadKDString("复核详情", "AppealDealPlugin_1", "tdc-caqm-formplugin"));
        } else {
            formShowParameter.setCustomParam("exdetail_tag", "exdetail_tag_apply");
        }
        formShowParameter.setFormId("caqm_arrangedetail");
        formShowParameter.setCustomParam("id", examineBillId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 显示弹窗
     *
     * @param formId      表单
     * @param supList     父级
     * @param orgCharger  一级机构负责人
     * @param commHandler 可不显示的沟通人
     * @param closeType   显示弹窗
     */
    private void showDialog(final String formId, final List<Map<String, Object>> supList,
                            final List<Map<String, Object>> orgCharger, final List<Map<String, Object>> commHandler, final String closeType) {
        // 构造一个表单展示参数对象，用于构造一个表单的展示
        FormShowParameter formShowParameter = new FormShowParameter();

        // Opens the given form editable and modal, passing the applicant's name and the three
        // lists as custom parameters. closeType becomes the close callback's action id.
        formShowParameter.setFormId(formId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // 以模态窗口显示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //自定义为申请人
        formShowParameter.setCustomParam("appealer", this.getModel().getDataEntity().getString("employee.name"));
        //自定义为申请人直接上级
        formShowParameter.setCustomParam("sup", supList);
        //自定义为申请人主机构机构负责人
        formShowParameter.setCustomParam("orgCharger", orgCharger);
        //自定义为需要过滤掉不能选择的人
        formShowParameter.setCustomParam("commHandler", commHandler);

        //为当前弹出页面指定一个回调事件
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closeType));
        //显示弹出页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * 处理安排沟通弹框点击确认事件
     *
     * @param event ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A dialog closed without returning data is ignored.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData == null) {
            return;
        }
        Boolean isClose = (Boolean) returnData.get("isClose");
        // Only a commarrange close marked isClose that returns a non-empty employeeIds list goes
        // on to the real arrangement.
        if ("commarrange".equals(actionId) && isClose) {
            OperateOption operateOption = OperateOption.create();

            List<String> pkIds = (List<String>) returnData.get("employeeIds");
            if (CollectionUtils.isEmpty(pkIds) || pkIds.size() == 0) {
                return;
            }
            // Selected ids are joined with commas, so ["101","102"] becomes "101,102", and passed
            // as commers to commarrange_do. Its afterDoOperation branch then refreshes the form
            // and writes the cached rows back.
            String idStr = pkIds.stream().collect(Collectors.joining(","));

            //传入选中的沟通人
            operateOption.setVariableValue("commers", idStr);
            this.getView().invokeOperation("commarrange_do", operateOption);
            // The invoked operation may leave the model dirty, so the flag is cleared to avoid a
            // change prompt.
            getModel().setDataChanged(false);
        } else if ("rejectbar".equals(actionId) && isClose) {
            // The refusal opinion goes to rejectbar_do, which ends the appeal; success refreshes
            // the form.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("refuseopinion", (String) returnData.get("refuseopinion"));
            if (this.getView().invokeOperation("rejectbar_do", operateOption).isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 表单关闭前触发
     *
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Fields the plugin filled itself are marked as unchanged just before closing, so the
        // platform does not prompt about unsaved edits for values the user never touched.
        super.beforeClosed(e);
        setPropertyNotShowChangeNotify();
    }

    /**
     * 设置字段修改不需要弹出修改提示
     */
    private void setPropertyNotShowChangeNotify() {
        // Gathers the entry fields and header fields this plugin writes during loading and passes
        // them to setPropertyNotDataChanged in one call.
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        //初次复核相关字段
        List<String> propertyNameList = new ArrayList<>(32);
        propertyNameList.add("examinename");
        propertyNameList.add("exernum");
        propertyNameList.add("cergroup");
        propertyNameList.add("examineresult");
        propertyNameList.add("examineopinion");
        propertyNameList.add("examineid");
        //操作列
        propertyNameList.add("operationcolumnap");
        //历史复核信息相关字段
        propertyNameList.add("hisexamname");
        propertyNameList.add("hisexamernum");
        propertyNameList.add("hiscergrp");
        propertyNameList.add("hisexamresult");
        propertyNameList.add("hisexamopinion");
        propertyNameList.add("hisexamineid");
        propertyNameList.add("hisexamineid");
        propertyNameList.add("hisexamdetail");

        //复核分录字段
        propertyNameList.add("currexamstatus");
        propertyNameList.add("currexamname");
        propertyNameList.add("currexamernum");
        propertyNameList.add("currcergrp");
        propertyNameList.add("currexamresult");
        propertyNameList.add("currexamopinion");
        propertyNameList.add("currexamineid");
        propertyNameList.add("currexamdetail");

        //沟通分录字段
        propertyNameList.add(ENTRY_COMMSTATUS);
        propertyNameList.add(ENTRY_COMMSUGG);
        propertyNameList.add(ENTRY_COMMFEEDBACK);
        propertyNameList.add(ENTRY_COMMHANDLER);
        propertyNameList.add(ENTRY_COMMID);
        //personinfo
        propertyNameList.add("appealer");
        propertyNameList.add("terreason");
        propertyNameList.add("examinestatus");
        propertyNameList.add("currexamstatus");
        propertyNameList.add("hisexaminestatus");

        // The names are passed to the service as one array.
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[]{}));
    }


    /**
     * 统一构造申诉业务信息
     */
    private void showHeadInfo(final DynamicObject applyBill) {
        // Draws three cards: the appeal header into billinfopaneledit, the applicant's personal
        // info from the application bill, and the application info with its result turned into a
        // display name.
        CaqmFormService FORM_SERVICE = new CaqmFormService();

        // 绘制申诉单
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_appealhead", "caqm_appealdeal",
                "billinfopaneledit");
        // 绘制个人基本信息
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
        // 绘制申请信息(绘制前先转换申请结果)
        FORM_SERVICE.showCerApplyInfo(this.getView(), "caqm_cerapplyinfo", "cerapplyinfopaneledit",
                buildCerApplyResultName(applyBill));
    }

    /**
     * 隐藏操作列的删除沟通按钮
     */
    private void hiddenOperation() {
        // Runs after constructCommResultInfo has filled the grid. Each row loses its cancel button
        // when the appeal's dealstatus is not SUBMIT_NO or the row's commstatus is not SUBMIT_NO,
        // so cancel survives only on unsubmitted rows of an unprocessed appeal.
        DynamicObjectCollection examineEntry = this.getModel().getEntryEntity("entryentity");
        EntryGrid operateField = (EntryGrid) this.getControl("entryentity");
        for (int i = 0; i < examineEntry.size(); i++) {
            // The dealstatus check does not depend on the row, so a processed appeal hides cancel
            // on every row.
            if (!AppealDealStatusEnum.SUBMIT_NO.getNumber().equals(this.getModel().getDataEntity().get("cerappeal.dealstatus"))) {
                operateField.hideOperateItems(ENTRY_CANCELOP, i, Lists.newArrayList(ENTRY_CANCELOP));
            }

            if (!AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(examineEntry.get(i).get("commstatus"))) {
                operateField.hideOperateItems(ENTRY_CANCELOP, i, Lists.newArrayList(ENTRY_CANCELOP));
            }

        }
    }


    /**
     * 构造沟通面板的展示内容
     */
    private void constructCommResultInfo() {
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        // 查询申诉沟通单
        DynamicObject[] commArrays = APPEALCOMM_SERVICE.queryCommByAppealId("id,cerapply,handler,commstatus,appealsugg,commfeedback",
                this.getModel().getDataEntity().getLong("cerappeal.id"));
        // With no communication bills, the entry stays empty and commresultpanel stays hidden
        // (beforeBindData hid it), and no COMMENTRY cache is written.
        if (ArrayUtils.isEmpty(commArrays)) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>(16);
        // Bills with an empty commstatus are left out of the entry entirely.
        Stream.of(commArrays).filter(commDy -> !HRStringUtils.isEmpty(commDy.getString("commstatus"))).forEach(commBill -> {
            Map<String, Object> map = new HashMap<>();
            // 评审人id信息
            DynamicObject bosUserIDym = commBill.getDynamicObject("handler");
            // Handler name and number are filled only when a handler is referenced; otherwise
            // those two cells stay empty.
            if(bosUserIDym != null) {
                map.put(ENTRY_COMMHANDLER, bosUserIDym.get("name"));
                map.put(ENTRY_COMMNUM, bosUserIDym.get("number"));
            }
            map.put(ENTRY_COMMSTATUS, commBill.get("commstatus"));
            map.put(ENTRY_COMMSUGG, commBill.get("appealsugg"));
            map.put(ENTRY_COMMFEEDBACK, commBill.get("commfeedback"));
            map.put(ENTRY_COMMID, commBill.get("id"));

            // For rows still SUBMIT_NO or already HAS_ABANDON, the suggestion and feedback are
            // replaced with empty strings, so unsent or abandoned communications show no text.
            if (AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commBill.getString("commstatus"))
                    || AppealCommStatusEnum.HAS_ABANDON.getNumber().equals(commBill.getString("commstatus"))) {
                map.put(ENTRY_COMMSUGG, "");
                map.put(ENTRY_COMMFEEDBACK, "");
            }
            list.add(map);
        });
        CommonUtils.setDataForEntry(this.getView(), "entryentity",
                new String[]{ENTRY_COMMSTATUS, ENTRY_COMMSUGG, ENTRY_COMMFEEDBACK, ENTRY_COMMHANDLER, ENTRY_COMMNUM,
                        ENTRY_COMMID},
                list);
        logger.info("constructCommResultInfo 沟通分录面板数据：{0}" + list.toString());
        // Cached so that recovery can restore these rows, and refreshCommEntryCache replaces the
        // cache after a cancel.
        getPageCache().put(COMMENTRY, SerializationUtils.serializeToBase64(list));
        // The panel is shown whenever bills exist, even if every bill was filtered out above for
        // an empty status.
        this.getView().setVisible(Boolean.TRUE, new String[]{"commresultpanel"});
        getModel().setDataChanged(false);

    }

    /**
     * 刷新沟通分录面板的缓存数据
     */
    private void refreshCommEntryCache() {
        // Rebuilds the COMMENTRY cache from the grid as it now stands, so recovery does not bring
        // back a deleted row. An emptied grid removes the key, and recovery then skips it.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> list = new ArrayList<>(entryEntity.size());
        for (DynamicObject row : entryEntity) {
            Map<String, Object> map = new HashMap<>(8);
            map.put(ENTRY_COMMSTATUS, row.get(ENTRY_COMMSTATUS));
            map.put(ENTRY_COMMSUGG, row.get(ENTRY_COMMSUGG));
            map.put(ENTRY_COMMFEEDBACK, row.get(ENTRY_COMMFEEDBACK));
            map.put(ENTRY_COMMHANDLER, row.get(ENTRY_COMMHANDLER));
            map.put(ENTRY_COMMNUM, row.get(ENTRY_COMMNUM));
            map.put(ENTRY_COMMID, row.get(ENTRY_COMMID));
            list.add(map);
        }
        if (list.isEmpty()) {
            getPageCache().remove(COMMENTRY);
        } else {
            getPageCache().put(COMMENTRY, SerializationUtils.serializeToBase64(list));
        }
    }

    /**
     * 判断 沟通记录是否允许删除
     * 状态为未提交时，可以删除
     *
     * @param commId 沟通id
     * @return
     */
    private boolean isAllowedCancelComm(final Long commId) {
        // Reads the bill's current status again by id. A missing bill, or any status other than
        // SUBMIT_NO, shows the same reopen-page error and refuses, so a communication submitted
        // meanwhile cannot be cancelled from stale screen data.
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        DynamicObject commDy = APPEALCOMM_SERVICE.queryOneById("commstatus", commId);
        if (commDy == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "CerApplyPlugin_10", "tdc-caqm-formplugin"));
            return false;
        }
        String commStatus = commDy.getString("commstatus");
        if (AppealCommStatusEnum.SUBMIT_NO.getNumber().equals(commStatus)) {
            return true;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "CerApplyPlugin_10", "tdc-caqm-formplugin"));
            return false;
        }
    }


    /**
     * 二次确认消息提示
     *
     * @param event
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        AppealCommApplicationService APPEALCOMM_SERVICE = new AppealCommApplicationService();
        MsgMaintainApplicationService MSG_SERVICE = new MsgMaintainApplicationService();
        String callBackId = event.getCallBackId();
        String resultValue = event.getResultValue();
        int value = event.getResult().getValue();
        // Cancel path: it acts only on a Yes answer to appealdealcancelflag, and the status is
        // checked again because time has passed since the prompt.
        if ("appealdealcancelflag".equals(callBackId) && "Yes".equals(resultValue)) {
            //判断当前状态是否允许删除
            Long commId = Long.parseLong(this.getView().getPageCache().get(ENTRY_COMMID));
            if (!isAllowedCancelComm(commId)) {
                return;
            }
            // 消息和待办置为已阅(默认)
            MSG_SERVICE.dismissingMsg(commId, "caqm_appealcommbill", "caqm_appealcomm");

            // 1.删除分录数据
            int selectRowNum = Integer.parseInt(this.getView().getPageCache().get("cancelrowno"));
            // Order matters here: the grid row is removed, then the bill is deleted, then the
            // cache is rebuilt from the shortened grid. Rebuilding before the row removal would
            // keep the deleted row in COMMENTRY.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
            model.deleteEntryRow("entryentity", selectRowNum);
            // 2.删除沟通表单单据
            APPEALCOMM_SERVICE.deleteOneById(commId);
            //判断分录是否是空
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Hiding the panel once the last row is gone matches the load rule in
            // constructCommResultInfo, which shows it only when bills exist.
            if (CollectionUtils.isEmpty(entryEntity)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"commresultpanel"});
            }
            // 3.同步沟通分录面板的缓存
            refreshCommEntryCache();

            // Deleting the row marked the model dirty, so the flag is cleared.
            getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AppealDealPlugin_0", "tdc-caqm-formplugin"));

        } else if (HRStringUtils.equals("consent", callBackId) && value == MessageBoxResult.Yes.getValue()) {
            // Second consent pass: onlyvalidate is set to false explicitly, so beforeDoOperation
            // leaves it unchanged and afterDoOperation skips the confirmation branch. Success
            // refreshes the form, and failure shows the operation result.
            OperateOption option = OperateOption.create();
            option.setVariableValue("onlyvalidate", "false");
            IFormView formView = this.getView();
            OperationResult operationResult = formView.invokeOperation(callBackId, option);
            if (operationResult.isSuccess()) {
                formView.invokeOperation("refresh");
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }

    }

    /**
     * 获取申请单结果名称
     *
     * @param applyBill DynamicObject
     * @return 结果名
     */
    private String buildCerApplyResultName(final DynamicObject applyBill) {
        // Maps the application's cerresult number to the display name of PASS or NO_PASS. A null
        // bill or any other value gives an empty string.
        if (null != applyBill) {
            String applyResultResult = applyBill.getString("cerresult");
            if (AppealResoResultEnum.PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.PASS.getName();
            }
            if (AppealResoResultEnum.NO_PASS.getNumber().equals(applyResultResult)) {
                return AppealResoResultEnum.NO_PASS.getName();
            }
        }
        return "";
    }

    /**
     * 预设置申诉复核面板的显示情况，需在 beforeBindData 中调用。
     */
    private void preSetResoPanelVisible() {
        // Chooses edit or show cards by billstatus before binding; with no appeal bill it returns
        // and leaves the layout defaults.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject appealBill = dataEntity.getDynamicObject("cerappeal");
        if(appealBill == null) {
            return;
        }

        String billStatus = appealBill.getString("billstatus");
        // Status A shows the three edit cards and hides the three show cards; any other status
        // does the reverse.
        if (HRStringUtils.equals(billStatus, "A")) {
            // 暂存状态显示编辑卡片
            this.getView().setVisible(Boolean.TRUE, new String[]{"editresoinfo", "editcurrresoinfo", "edithisresoinfo"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"showresoinfo", "showcurrresoinfo", "showhisresoinfo"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"editresoinfo", "editcurrresoinfo", "edithisresoinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"showresoinfo", "showcurrresoinfo", "showhisresoinfo"});
        }
    }

    /**
     * 设置单据状态和处理状态的可见性
     */
    private void showBillStatusAndTime() {
        // All five time and handler fields are hidden first, then at most one branch reveals a
        // set. Example: dealstatus SUBMIT_YES with appealstatus APPEAL_IN shows dealuser and
        // dealtime. APPEAL_DONE shows dealuser and modifytime unless dealstatus is SUBMIT_NO,
        // which is checked first and shows only appealtime.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject cerAppeal = dataEntity.getDynamicObject("cerappeal");
        String appealStatus = cerAppeal.getString("appealstatus");
        String dealStatus = cerAppeal.getString("dealstatus");

        this.getView().setVisible(Boolean.FALSE, new String[]{"appealtime", "terminatetime", "modifytime",
                "dealuser", "dealtime"});

        if (HRStringUtils.equals(dealStatus, AppealDealStatusEnum.SUBMIT_NO.getNumber())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"appealtime"});
        } else if (HRStringUtils.equals(dealStatus, AppealDealStatusEnum.SUBMIT_YES.getNumber()) &&
                HRStringUtils.equals(appealStatus, EmpAppealStatusEnum.APPEAL_IN.getNumber())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"dealuser", "dealtime"});
        } else if (HRStringUtils.equals(appealStatus, EmpAppealStatusEnum.APPEAL_DONE.getNumber())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"dealuser", "modifytime"});
        } else if (HRStringUtils.equals(appealStatus, EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber())) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"dealuser", "terminatetime"});
        }
    }

}
