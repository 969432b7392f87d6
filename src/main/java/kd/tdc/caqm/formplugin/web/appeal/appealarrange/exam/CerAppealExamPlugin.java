/*
 * Drives the edit form of a qualification appeal assessment bill. When data loads, it fills the
 * assessment entry from the linked application and shows the header cards. beforeBindData builds
 * JSON in the page cache: "assessFormId", "data" (top groups with their items), and
 * "itemCacheSelf"/"itemCacheExamine" (per-item details). afterBindData, showEntryView and
 * showExamineItems later read these keys, so the builders must run first. User actions come back
 * through afterDoOperation and customEvent. They toggle panels, set the appeal result, write the
 * chosen option into the "appealexamentry" row of the matching ability item, and rebind the cached
 * appeal attachments after save or submit.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.appeal.AssessFormFromService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.application.service.EmpSelfApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.domain.certificate.service.ExamineDomainService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 资质申诉考核单
 * caqm_appealexambill
 */
public final class CerAppealExamPlugin extends HRDataBaseEdit {

    /**
     * Used only for info-level tracing of load failures and of the cache build.
     */
    private static final Log logger = LogFactory.getLog(CerAppealExamPlugin.class);

    /**
     * Property keys for the entry's item and target-level fields. setPropertyNotShowChangeNotify
     * reuses them to suppress change prompts.
     */
    private static final String EXAMABILITYITEM = "examabilityitem";
    private static final String GOALLEVEL = "goallevel";
    /**
     * Page-cache key that holds the Base64 attachment list written by initAttach and read back by
     * recovery.
     */
    private static final String ATTACHMENT = "ATTACHMENT";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    private static final String[] CODE_ARR = {"itemGroupLongName", "itemName", "applyLevel", "defination", "lastExamineRes"};

    /**
     * Lets a caller open a specific bill by passing "formPkId" as a custom parameter. This assumes
     * the form was opened with a BillShowParameter, because the event source is cast to one. An
     * empty or missing id leaves the default pk untouched.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    /**
     * Loads the linked application and shows the read-only parts of the form. It returns early,
     * only logging, when the bill has no application id (null or 0). In that case the header
     * cards, labels, appeal reason and entry fill are all skipped.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        ApplyApplicationService APPLY_SERVICE = new ApplyApplicationService();
        Long applyId = getModel().getDataEntity().getLong("cerapply.id");
        if (applyId == null || applyId == 0) {
            logger.info(MessageFormat.format("CerExaminePlugin afterBindData is fail, applyId is {0}", applyId));
            return;
        }
        //查询资质申请单
        DynamicObject applyBill = APPLY_SERVICE.queryApplyById(
            "id,cerstand,cerlevel,cerlevel.qualirankinfo,person,employee,actvchain,selfassresult,description,entryentity," +
                "entryentity.materialdesc,entryentity.ismustupload,entryentity.cermaterial,entryentity.attachname,entryentity.attachurl," +
                "entryentity.size,entryentity.templatename,entryentity.attachmentfield,entryentity.templateurl", applyId);

        //申诉原因返显
        getModel().getDataEntity().set("appealreason", getModel().getDataEntity(true).get("cerappeal.appealreason"));
        // Copying the appeal reason counts as an edit. Resetting the dirty flag keeps the close
        // prompt from reporting a change the user never made.
        this.getModel().setDataChanged(false);

        // 处理考核分录
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection("appealexamentry");
        // The entry is filled from the qualification standard only when it has no rows yet, so
        // rows already saved with the user's options are never replaced on reopen.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            loadAbilityData(applyBill);
        }
        // The loaded application object gets the appeal id as its "id" before it is handed to
        // showHeadInfo, so the person card receives the appeal id rather than the application id.
        // The change is only made on this in-memory object.
        applyBill.set("id", getModel().getDataEntity().getLong("cerappeal.id"));
        // 显示头部信息
        showHeadInfo(applyBill);
        //资质申请单号返显
        Label applyBillLabel = getControl("labelapply");
        // Application number and target level name are read from this bill's own references, not
        // from the queried application.
        applyBillLabel.setText(getModel().getDataEntity().getString("cerapply.billno"));
        //目标资质等级返显
        Label levelLabel = getControl("labellevel");
        levelLabel.setText(getModel().getDataEntity().getString("cerlevel.name"));
    }

    /**
     * Runs after beforeBindData has written the page-cache keys. showExamineItems therefore finds
     * "data" and "itemCacheExamine" already in place when they could be built.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 附件
        initAttach();
        //展示能力素质
        showExamineItems();

        // flexShowAndHide runs before buttonShowAndHide, but the two touch different controls:
        // panels for one, pass/fail buttons for the other.
        flexShowAndHide();
        buttonShowAndHide();

        // 展示申诉信息
        showBillMsgFlex();

    }


    /**
     * 展示申诉信息
     */
    private void showBillMsgFlex() {
        // The whole message panel is hidden when no assessment status is set. Otherwise the three
        // detail fields are first hidden and then shown again selectively, so a field never stays
        // visible from an earlier status.
        String examineStatus = getModel().getDataEntity().getString("appealexamstatus");
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if (HRStringUtils.isEmpty(examineStatus)) {
            getView().setVisible(false, "billmsgflex");
            return;
        }

        getView().setVisible(false, "appealtime", "handler", "handletime");

        // Not yet assessed shows only the appeal time. Done or terminated shows handler and handle
        // time, but only when billstatus is "B"; every other combination leaves all three hidden.
        if (ExamineStatusEnum.EXAMINE_NO.getNumber().equals(examineStatus)) {
            getView().setVisible(true, "appealtime");
        } else if (CommUtils.anyMatchStr(examineStatus, ExamineStatusEnum.EXAMINE_DONE.getNumber(),
            ExamineStatusEnum.EXAMINE_TERMINATE.getNumber()) && "B".equals(billStatus)) {
            getView().setVisible(true, "handler", "handletime");
        }
    }


    /**
     * 初始化附件
     */
    private void initAttach() {

        // Attachments are read from the appeal bill ("caqm_cerappealbill") referenced by
        // "cerappeal.id", not from this bill. The list is bound and cached only when it is
        // non-empty, so an empty result leaves any earlier cached list in place for recovery.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("caqm_cerappealbill", getModel().getDataEntity().get("cerappeal.id"), ATTACHMENT_PANEL);
        IFormView view = this.getView();
        if (attachments.size() != 0) {
            AttachmentPanel attachmentPanel = view.getControl(ATTACHMENT_PANEL);
            attachmentPanel.bindData(attachments);
            getPageCache().put(ATTACHMENT, SerializationUtils.serializeToBase64(attachments));
        }
    }

    /**
     * 申诉处理结果 - 通过/不通过 - 展示、隐藏
     */
    private void buttonShowAndHide() {
        // Chooses between the two variants of each result button. With no result, "passres" and
        // "failres" show. With "10", "passres1" and "failres" show. Any other value, such as "20",
        // shows "passres" and "failres1". clickResButton sets the same pairs, so the buttons look
        // the same before and after a reload.
        String res = getModel().getDataEntity().getString("appealexamresult");
        if (HRStringUtils.isEmpty(res)) {
            getView().setVisible(true, "passres", "failres");
            getView().setVisible(false, "passres1", "failres1");
        } else if (HRStringUtils.equals(res, "10")) {
            getView().setVisible(true, "passres1", "failres");
            getView().setVisible(false, "passres", "failres1");
        } else {
            getView().setVisible(true, "passres", "failres1");
            getView().setVisible(false, "passres1", "failres");
        }
    }


    /**
     * 展示考核能力素质项
     */
    private void showExamineItems() {

        // Both keys come from beforeBindData. Without "itemCacheExamine" (for example, an empty
        // assessment entry), nothing is sent to the custom control.
        String groupInfo = getPageCache().get("data");
        String itemCache = getPageCache().get("itemCache" + "Examine");
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        // 初始化配置信息
        List<Map<String, Object>> dataList = (List) SerializationUtils.fromJsonString(groupInfo, List.class);
        Map<String, Map<String, Object>> itemMap = (Map) SerializationUtils.fromJsonString(itemCache, Map.class);

        // 获取最新考核数据
        DynamicObjectCollection examEntry = getModel().getEntryEntity("appealexamentry");
        // Entry rows are keyed by item id and the first row wins on duplicates. Each cached item
        // is expected to have a row here, because its "option" is read without a null check.
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row, (v1, v2) -> v1));

        String billStatus = getModel().getDataEntity().getString("billstatus");
        int operateStatus = getView().getFormShowParameter().getStatus().getValue();
        // Editable means a bill in status "A" opened in any mode other than view. The same rule
        // drives flexShowAndHide, so the panels and the custom control agree.
        boolean editStatus = HRStringUtils.equals(billStatus, "A") && operateStatus != OperationStatus.VIEW.getValue();
        // 格式化评价Map
        Map<String, Object> formatReviewMap = commonFormatReviewType();

        // 评价类型为空或为10、20时展示上次考核结果，否则展示历次评价
        Object reviewTypeObj = formatReviewMap.get("reviewType");
        // Score (10) and numeric (20) forms, or no review type, show the last examine result
        // column. Any other type, such as the star form (30), shows a formatted history column
        // instead.
        String type = (reviewTypeObj == null || CommUtils.anyMatchStr(reviewTypeObj.toString(), "10", "20")) ? "lastExamineRes" : "reviewHistoryType";

        // Names the key that carries the evaluation cell for every item. getFieldList puts the
        // same key in the last column so the control can match cells to headers. Example: a star
        // form in view mode uses "reviewType", because the history path forces it.
        String reviewTypeMapkey = (editStatus || "reviewHistoryType".equals(type)) ? "reviewType" : "reviewTypeValue";
        List<Map<String, Object>> res = dataList.stream().map(groupInfoMap -> {
            Map<String, Object> groupMap = new HashMap<>(16);
            groupMap.put("topGroupName", MapUtils.getString(groupInfoMap, "topGroupName"));
            groupMap.put("topGroupNumber", MapUtils.getString(groupInfoMap, "topGroupNumber"));
            groupMap.put("topGroupId", MapUtils.getString(groupInfoMap, "topGroupId"));
            String topGroupType = MapUtils.getString(groupInfoMap, "topGroupType");

            List<Map<String, Object>> capItems = (List<Map<String, Object>>) groupInfoMap.get("capItems");
            List<Map<String, Object>> capItemList = capItems.stream().map(capItem -> {
                String itemId = MapUtils.getString(capItem, "itemId");
                Map<String, Object> itemDetail = itemMap.get(itemId);
                DynamicObject examEntrySingle = examItemMap.get(itemId);
                Map<String, Object> capItemMap = new HashMap<>(16);
                // The cached detail is copied first, then specific keys are overlaid. The
                // "defination" key therefore keeps the level definition from the cache unless the
                // branch below replaces it.
                capItemMap.putAll(itemDetail);
                capItemMap.put("lastExamineRes", itemDetail.get("valueText"));
                capItemMap.put("selfAssSum", itemDetail.get("selfsum"));
                capItemMap.put("fileNum", itemDetail.get("fileNum"));
                capItemMap.put("starNum", itemDetail.get("starNum"));
                if (editStatus || "reviewHistoryType".equals(type)) {
                    capItemMap.put("reviewType", AssessFormFromService.examFormatReviewType(formatReviewMap, examEntrySingle.getString("option")));
                } else {
                    capItemMap.put("reviewTypeValue", AssessFormFromService.examFormatReviewTypeValue(formatReviewMap, examEntrySingle.getString("option")));
                }
                if ("reviewHistoryType".equals(type)) {
                    capItemMap.put("reviewHistoryType", AssessFormFromService.empFormatReviewType(formatReviewMap, itemDetail.get("valueText")));
                }
                capItemMap.put("itemGroupLongName", itemDetail.get("longgroupname"));
                // 如果不是分组，展示定义
                if (!HRStringUtils.equals(topGroupType, "1")) {
                    capItemMap.put("defination", itemDetail.get("itemdefinition"));
                }
                return capItemMap;
            }).collect(Collectors.toList());
            groupMap.put("capItems", capItemList);

            // 根据topgrouptype判断
            String lastExamineRes = MapUtils.getString(capItemList.get(0), "valueText");
            groupMap.put("fieldList", getFieldList(topGroupType, lastExamineRes, type, reviewTypeMapkey));
            return groupMap;
        }).collect(Collectors.toList());

        Map<String, Object> map = new HashMap<>(16);
        map.put("data", res);
        // The control gets the grouped rows plus a page status, so it knows whether to render
        // inputs or read-only values.
        map.put("pageStatus", editStatus ? "edit" : "view");
        CustomControl customControl = getControl("customcontrolap");
        customControl.setData(map);
    }

    /**
     * Builds the ordered column list (name, code) for one group. Example: group type "1", judges'
     * evaluation on and a previous result present gives itemGroupLongName, itemName, applyLevel,
     * defination, the history/last-result code, then reviewTypeMapkey, which is six columns. Any
     * other group type with evaluation off gives four. The judges' flag is queried once per group.
     */
    private List<Map<String, Object>> getFieldList(String topGroupType, String lastExamineResValue, String type, String reviewTypeMapkey) {

        ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
        // 构造字段
        String itemGroupLongName = ResManager.loadKDString("能力素质维度", "CerExaminePlugin_0", "tdc-caqm-formplugin", new Object[0]);
        String itemName = ResManager.loadKDString("能力素质项", "CerExaminePlugin_1", "tdc-caqm-formplugin", new Object[0]);
        String applyLevel = ResManager.loadKDString("目标等级", "CerExaminePlugin_2", "tdc-caqm-formplugin", new Object[0]);
        String defination = ResManager.loadKDString("定义", "CerExaminePlugin_9", "tdc-caqm-formplugin", new Object[0]);
        String levelDefination = ResManager.loadKDString("目标等级定义", "CerExaminePlugin_3", "tdc-caqm-formplugin", new Object[0]);
        String lastExamineRes = ResManager.loadKDString("历次评级结果", "CerAppealExamPlugin_1", "tdc-caqm-formplugin", new Object[0]);

        // Names and codes are appended in step so that index i of one list always matches index i
        // of the other. The loop below depends on both lists having the same length.
        List<String> nameArr = new ArrayList<>(Arrays.asList(itemGroupLongName, itemName));
        List<String> codeArr = new ArrayList<>(Arrays.asList("itemGroupLongName", "itemName"));
        if (HRStringUtils.equals(topGroupType, "1")) {
            nameArr.add(applyLevel);
            nameArr.add(levelDefination);
            codeArr.addAll(Arrays.asList("applyLevel", "defination"));
        } else {
            nameArr.add(defination);
            codeArr.add("defination");
        }

        // 历次评级信息、上次评级结果的定义
        long cerApplyId = getModel().getDataEntity().getLong("cerapply.id");
        Boolean judgesEval = ARRANGE_SERVICE.queryJudgesevalByApplyId(cerApplyId);
        // The result column is added only when judges' evaluation is enabled for the application
        // and the group's first item already has a formatted previous result.
        if (judgesEval && HRStringUtils.isNotEmpty(lastExamineResValue)) {
            nameArr.add(lastExamineRes);
            codeArr.add(type);
        }

        List<Map<String, Object>> mapList = new ArrayList<>(10);
        for (int i = 0; i < nameArr.size(); i++) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("name", nameArr.get(i));
            map.put("code", codeArr.get(i));
            mapList.add(map);
        }

        // The evaluation column is always last. Its code switches between "reviewType" and
        // "reviewTypeValue", matching the key that showExamineItems filled.
        Map<String, Object> map = new HashMap<>(4);
        map.put("name", ResManager.loadKDString("评价结果", "CerExaminePlugin_8",
            "tdc-caqm-formplugin", new Object[0]));
        map.put("code", reviewTypeMapkey);
        mapList.add(map);
        return mapList;
    }

    /**
     * 格式化评价Map
     */
    private Map<String, Object> commonFormatReviewType() {
        // Relies on initData having cached the form id. If no form matched the level, the cached
        // value is "0".
        String assessFormId = getPageCache().get("assessFormId");
        return AssessFormFromService.commonFormatReviewType(assessFormId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        //提交后刷新并恢复附件面板
        if (afterDoOperationEventArgs.getOperateKey().equals("submit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
            recovery();
        }
        //保存后刷新并恢复附件面板
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
            recovery();
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Switches to the appeal-info view: the hidden "visiblecontrol" flag is cleared and
            // every assessment panel is hidden.
            case "changeappealinfo":
                getModel().setValue("visiblecontrol", false);
                getView().setVisible(false, "examviewflex", "exameditflex", "customcontrolap");
                initAttach();
                break;
            // Switches back to the assessment view. The embedded subforms are rebuilt into
            // "examdetailviewflex" from the current page cache, with the same builder
            // beforeBindData uses.
            case "changeexamine":
                getModel().setValue("visiblecontrol", true);
                flexShowAndHide();
                getView().setVisible(true, "customcontrolap");
                FlexPanelAp examFlex = showEntryView("examdetailviewflex", "caqm_appeaexamineview", "Examine");
                getView().updateControlMetadata(examFlex.getKey(), examFlex.createControl());
                break;
            // "passres" records result "10" and "failres" records "20". The visibility pairs
            // mirror buttonShowAndHide for those values.
            case "passres":
                clickResButton(new String[]{"passres", "failres1"}, new String[]{"passres1", "failres"}, "10");
                break;
            case "failres":
                clickResButton(new String[]{"passres1", "failres"}, new String[]{"passres", "failres1"}, "20");
                break;
            default:
                break;
        }
        // Runs after every operation key, including ones that reach the default branch.
        initAttach();
    }

    /**
     * Only the model value is set. The result is stored when the bill is next saved.
     */
    private void clickResButton(String[] falseFields, String[] trueFields, String res) {
        getView().setVisible(false, falseFields);
        getView().setVisible(true, trueFields);
        getModel().setValue("appealexamresult", res);
    }


    /**
     * 根据单据状态来展示、隐藏
     */
    private void flexShowAndHide() {
        String billStatus = getModel().getDataEntity().getString("billstatus");
        int operateStatus = getView().getFormShowParameter().getStatus().getValue();
        // 编辑态
        if (HRStringUtils.equals(billStatus, "A") && operateStatus != OperationStatus.VIEW.getValue()) {
            getView().setVisible(false, "examviewflex");
            getView().setVisible(true, "exameditflex");
        } else {
            // 查看态
            getView().setVisible(false, "exameditflex");
            getView().setVisible(true, "examviewflex");

            String res = getModel().getDataEntity().getString("appealexamresult");
            Object resDetail = getModel().getValue("appealexamopinion");
            if (HRStringUtils.equals(res, "10")) {
                getView().setVisible(true, "examflexpass");
                getView().setVisible(false, "examflexfail");
                // The stored opinion is copied into a display field for the matching panel. These
                // copies are excluded from the close change prompt in
                // setPropertyNotShowChangeNotify.
                getModel().setValue("examopinionpass", resDetail);
            } else if (HRStringUtils.equals(res, "20")) {
                getView().setVisible(true, "examflexfail");
                getView().setVisible(false, "examflexpass");
                getModel().setValue("examopinionfail", resDetail);
            } else {
                // A bill in view state with no result yet falls back to the edit panel, but with
                // "examagainpanel" disabled so nothing can be entered.
                getView().setVisible(false, "examviewflex");
                getView().setVisible(true, "exameditflex");
                getView().setEnable(false, "examagainpanel");
            }
        }
    }

    /**
     * Rebinds the list last cached by initAttach. It does nothing when the cache was never
     * written, that is, when the appeal had no attachments.
     */
    private void recovery() {
        if (!HRStringUtils.isEmpty(getPageCache().get(ATTACHMENT))) {
            List<Map<String, Object>> list = (List) SerializationUtils.deSerializeFromBase64(getPageCache().get(ATTACHMENT));
            AttachmentPanel attachmentPanel = getView().getControl(ATTACHMENT_PANEL);
            attachmentPanel.bindData(list);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭不显示数据更改提示
        setPropertyNotShowChangeNotify();

    }

    /**
     * Lists the fields this plugin sets only for display (entry fill, flags, opinion copies).
     * Passing them to setPropertyNotDataChanged keeps the close prompt from treating them as user
     * edits.
     */
    private void setPropertyNotShowChangeNotify() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        List<String> propertyNameList = new ArrayList<>(8);
        propertyNameList.add(CerAppealExamPlugin.EXAMABILITYITEM);
        propertyNameList.add(CerAppealExamPlugin.GOALLEVEL);
        propertyNameList.add(CerAppealExamPlugin.ATTACHMENT_PANEL);
        propertyNameList.add("visiblecontrol");
        propertyNameList.add("examopinionpass");
        propertyNameList.add("examopinionfail");
        propertyNameList.add("appealsubmitter");
        FORM_SERVICE.setPropertyNotDataChanged(getModel(), propertyNameList.toArray(new String[0]));
    }

    /**
     * 显示基本面板数据
     */
    private void showHeadInfo(final DynamicObject applyBill) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        // 申诉信息主要信息显示
        FORM_SERVICE.showHeadbillCard(getView(), "caqm_appealhead", "caqm_appealexambill", "billinfopaneledit");
        // 员工基本信息显示
        FORM_SERVICE.showPersonInfoCard(getView(), "caqm_certificatebaseinfo", applyBill, "personinfocardedit");
    }

    /**
     * 根据资质等级的能力信息带出参与考核的能力素质项及目标等级
     */
    private void loadAbilityData(DynamicObject dynamicObject) {
        QualificationApplicationService QUALSTAND_SERVICE = new QualificationApplicationService();
        List<Map<String, Object>> list = new ArrayList<>(32);
        // 隐藏历史评级结果列
        EntryGrid entryGrid = getView().getControl("appealexamentry");
        if (entryGrid != null) {
            entryGrid.setColumnProperty("hisratingresult", "vi", false);
        }

        // 资质标准Id带出资质标准信息
        DynamicObject cerStdDy = QUALSTAND_SERVICE.queryById("id,qualicaprankentry,qualicaprankentry.itemid,qualicaprankentry.gradeid," +
                "qualicaprankentry.itemgradeid,qualicaprankentry.isexaminerassess,capacityitemcontrol",
            getModel().getDataEntity(true).getLong("cerapply.cerstand.id"));

        DynamicObject cerLevelDy = dynamicObject.getDynamicObject("cerlevel");
        if (cerStdDy == null || cerLevelDy == null) {
            return;
        }
        DynamicObjectCollection dynamicObjects = cerStdDy.getDynamicObjectCollection("qualicaprankentry");
        long cerlevelId = cerLevelDy.getLong("id");
        List<DynamicObject> qualCapList = dynamicObjects.stream()
            .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(qualCapList)) {
            return;
        }

        // 给能力素质项赋值
        for (DynamicObject qualCap : qualCapList) {
            Map<String, Object> map = new HashMap<>(16);
            map.put(EXAMABILITYITEM, qualCap.get("itemid"));
            map.put(GOALLEVEL, qualCap.get("itemgradeid"));
            list.add(map);
        }
        // Three fields are named, but each row map only carries the item and goal level keys, so
        // the history field is not given a value here.
        CommonUtils.setDataForEntry(getView(), "appealexamentry",
            new String[]{EXAMABILITYITEM, GOALLEVEL, "hisratingresult"}, list);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity(true);

        // 目标等级
        long cerLevelId = dataEntity.getLong("cerlevel.id");

        // 初始化配置信息
        initData(cerLevelId);
        FlexPanelAp examFlex = showEntryView("examdetailview", "caqm_appeaexamineview", "Examine");
        getView().updateControlMetadata(examFlex.getKey(), examFlex.createControl());
    }

    /**
     * Returns a vertical flex panel holding one child panel per top group, each hosting an
     * embedded form of type targetPage. With no "data" in the cache, the empty panel is returned
     * and no subform is opened. The caller must push the panel's metadata to the view.
     */
    private FlexPanelAp showEntryView(String targetFlex, String targetPage, String preFix) {
        ExamineApplicationService EXAM_SERVICE = new ExamineApplicationService();
        String itemCache = getPageCache().get("itemCache" + preFix);
        String data = getPageCache().get("data");

        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder(targetFlex).build();
        // 父级面板
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");
        allItemsPanel.setWrap(false);
        if (HRStringUtils.isEmpty(data)) {
            return allItemsPanel;
        }
        List<Map<String, Object>> dataList = (List) SerializationUtils.fromJsonString(data, List.class);
        // 判断当前用户是否已完成该申请的考核
        long cerApplyId = getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject[] examinBillObj = EXAM_SERVICE.queryByApplyIds("id,handler,examinestatus", cerApplyId);
        boolean isExainPerson = false;
        Long currUserId = RequestContext.get().getCurrUserId();
        // The current user counts as an examiner only if one of the application's examine bills
        // has status done and has that user as handler. The flag is computed once and passed to
        // every group's subform.
        List<DynamicObject> collect = Arrays.stream(examinBillObj).filter(d -> ExamineStatusEnum.EXAMINE_DONE.getNumber()
            .equals(d.getString("examinestatus")) && currUserId.equals(d.getLong("handler.id"))).collect(Collectors.toList());
        if (HRCollUtil.isNotEmpty(collect)) {
            isExainPerson = true;
        }
        boolean finalIsExainPerson = isExainPerson;
        dataList.forEach(groupInfo -> formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, targetPage, finalIsExainPerson));
        return allItemsPanel;
    }

    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo, String itemCache, String targetPage, boolean isExainPerson) {
        // 构成单个评价项展示结构
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");

        // The child panel's key is the group id, and the subform below targets that same key, so
        // each group's form opens inside its own panel.
        FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(topGroupId).setName(topGroupId).build();
        itemPanel.setWrap(false);
        allItemsPanel.getItems().add(itemPanel);

        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId(targetPage);
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        // The subform opens with this view's status, so a bill opened for viewing also shows its
        // groups read-only.
        itemShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        // The subform receives the group structure as JSON and the raw item cache string, the same
        // data the custom control uses.
        itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache", itemCache);
        itemShowParameter.setCustomParam("isExaminPerson", isExainPerson);
        getView().showForm(itemShowParameter);
    }

    /**
     * Fills the page cache from the qualification standard and the application's self-assessment.
     * It also stores "assessFormId", the review form tied to the target level in the standard's
     * requirement rows (the first match, or 0 when none).
     */
    private void initData(final long cerlevelId) {

        EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();

        // 资质标准
        long cerStdId = getModel().getDataEntity().getLong("cerstand.id");
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);
        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");

        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");

        Long assessFormId = quaEntry.stream().
                filter(row -> row.getLong("qualirankinfoid") == cerlevelId)
                .findFirst()
                .map(row -> row.getLong("assessform.id")).orElse(0L);
        getPageCache().put("assessFormId", String.valueOf(assessFormId));
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
        if (assessForm == null) {
            return;
        }
        // 构造上次自评结果
        long cerApplyId = getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject dynamicObject = EMPSELF_SERVICE.queryByApplyId(
            "id,selfassentry,selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary," +
                "selfassentry.goallevel,selfassentry.selfmaterial,selfassentry.selfassres,selfassentry.selfassresvalue," +
                "selfassentry.ranknum,attachmentfield", cerApplyId);
        // An empty collection stands in when no self-assessment exists, so later streams over it
        // produce empty maps instead of failing.
        DynamicObjectCollection selfCollection = new DynamicObjectCollection();
        if (!HRObjectUtils.isEmpty(dynamicObject)) {
            selfCollection = dynamicObject.getDynamicObjectCollection("selfassentry");
        }
        // 初始化员工自评信息
        if (HRStringUtils.isEmpty(getPageCache().get("data"))) {
            initSelfAss(cerlevelId, stdRankEntry, assessForm, selfCollection);
        }
        // 初始化考核人员上面的数据
        initExamineAss(cerlevelId, stdRankEntry, assessForm, selfCollection);
    }

    /**
     * Builds "itemCacheSelf" from the self-assessment rows. An item appearing twice keeps its last
     * row. Nothing is cached when there is no self-assessment.
     */
    private void initSelfAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm, DynamicObjectCollection selfCollection) {

        if (CollectionUtils.isEmpty(selfCollection)) {
            return;
        }
        Map<String, DynamicObject> itemMap = selfCollection.stream().collect(
            Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Self", "abilityitem", "goallevel", selfCollection);
    }

    /**
     * Builds "data" (groups with their items), "itemCacheExamine", and the first item and group
     * ids. It returns early on an empty entry, and then none of these keys is written.
     */
    private void initExamineAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm, DynamicObjectCollection selfCollection) {
        DynamicObjectCollection examCollection = getModel().getEntryEntity("appealexamentry");
        if (CollectionUtils.isEmpty(examCollection)) {
            return;
        }
        // Groups the level rows flagged for examiner assessment by root group. A grouping map has
        // no set order, so the separate distinct list below fixes the group order to the first
        // occurrence in the standard.
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
            .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
            .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
            .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isexaminerassess"))
            .map(row -> row.getDynamicObject("rootgroup")).distinct().collect(Collectors.toList());

        Map<String, DynamicObject> itemMap = examCollection.stream().collect(
            Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        String reviewType = assessForm.getString("reviewtype");
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            rootGroupInfoMap.put("topGroupType", rootGroup.getString("type"));
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());
            List<Map<String, Object>> itemInfos = items.stream().map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);
                String itemId = item.getString("itemid");
                // Every flagged item must have a matching entry row, because the lookup result is
                // used without a null check. Name, number and id come from the entry's item
                // reference.
                DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("examabilityitem");
                itemInfo.put("itemName", itemDyn.getString("name"));
                itemInfo.put("itemNumber", itemDyn.getString("number"));
                itemInfo.put("itemId", itemDyn.getString("id"));
                return itemInfo;
            }).collect(Collectors.toList());
            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());
        // Stored as JSON, so showEntryView, showExamineItems and the embedded subforms read the
        // same structure.
        this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));

        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Examine", "examabilityitem", "goallevel", selfCollection);
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // Starts the current selection at the first item of the first group. Both are non-empty
        // once dataList is, since each group comes from at least one row.
        String firstItemId = (String) ((Map<?, ?>) ((List<?>) dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
        this.getView().getPageCache().put("currItemId", firstItemId);
        this.getView().getPageCache().put("currRootGroupId", firstRootGroupId);
    }

    /**
     * Returns item id → option from the current user's examine bill for this application. The
     * first entry wins on duplicates. An empty map means the user has no examine bill yet.
     */
    private Map<String, String> queryLastExamineRes() {
        // 查询当前用户对该申请的考核结果
        ExamineDomainService EXAMINE_SERVICE = new ExamineDomainService();
        QFilter cerApplyQFilter = new QFilter("cerapply", "=", getModel().getDataEntity().getLong("cerapply.id"));
        QFilter handlerQFilter = new QFilter("handler", "=", RequestContext.get().getCurrUserId());
        DynamicObject examBill = EXAMINE_SERVICE.queryOne("examentry,examentry.examabilityitem,examentry.option", new QFilter[]{cerApplyQFilter, handlerQFilter});
        if (examBill == null) {
            return new HashMap<>(16);
        }
        DynamicObjectCollection collection = examBill.getDynamicObjectCollection("examentry");
        return collection.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row.getString("option"), (v1, v2) -> v1));
    }

    /**
     *  itemMap:自评/考核项 map
     *  stdRankEntry:资质标准 qualicaprankentry
     *  cerlevelId:目标等级
     *  assessForm:评价表单
     *  preKey:Examine or Self
     *  itemField:abilityitem or examabilityitem
     *  levelField:goallevel
     *  selfCollection:自评信息
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection
        stdRankEntry, long cerlevelId, DynamicObject assessForm, String preKey, String itemField, String levelField, DynamicObjectCollection selfCollection) {
        String reviewType = assessForm.getString("reviewtype");
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        // Collects the ids of every group on each level row's inherit path (split on "-"). For
        // example, "100-200-300" adds 100, 200 and 300, so all group names can be fetched in one
        // query.
        Set<Long> groupIdSet = new HashSet<>();
        // Unlike initExamineAss, this keeps all level rows, not only examiner-assessed ones. Rows
        // are keyed by item id, with the first row winning.
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream().filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId)
            .peek(row -> {
                String groupChain = row.getString("groupinheritpath");
                if (HRStringUtils.isNotEmpty(groupChain)) {
                    String[] groupIdArr = groupChain.split("-");
                    for (String groupId : groupIdArr) {
                        if (HRStringUtils.isNotEmpty(groupId)) {
                            groupIdSet.add(Long.parseLong(groupId));
                        }
                    }
                }
            })
            .collect(Collectors.toMap(row -> row.getString("itemid"), row -> row, (v1, v2) -> v1));
        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo).collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name"), (v1, v2) -> v1));
        DynamicObjectCollection examEntry = getModel().getEntryEntity("appealexamentry");
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id"), row -> row, (v1, v2) -> v1));
        Map<String, DynamicObject> selfItemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        Map<String, String> lastExamineRes = this.queryLastExamineRes();
        logger.info("CerAppealExamPlugin#initCapItemDetailCache itemMap keySet:{}", itemMap.keySet());
        // Builds one detail map per item in itemMap, keyed by the item id as a string. Self rows
        // and entry rows both expose the item and level through the field names passed in.
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream().collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
            DynamicObject selfEntrySingle = entry.getValue();
            DynamicObject item = selfEntrySingle.getDynamicObject(itemField);
            String itemId = item.getString("id");
            Map<String, Object> itemDetailMap = new HashMap<>(16);
            itemDetailMap.put("itemName", item.getString("name"));
            itemDetailMap.put("itemNumber", item.getString("number"));
            itemDetailMap.put("itemId", item.getString("id"));
            itemDetailMap.put("itemdefinition", item.getString("definition"));
            DynamicObject applyLevelDyn = entry.getValue().getDynamicObject(levelField);
            // Level name, id and definition are added only when the row has a target level.
            // Otherwise showExamineItems gets no "defination" for group type "1".
            if (applyLevelDyn != null) {
                itemDetailMap.put("applyLevel", applyLevelDyn.getString("rankname"));
                itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                itemDetailMap.put("defination", applyLevelDyn.getString("groupsubdefinition"));
            }

            //拼接能力素质维度全路径名称
            DynamicObject qualCap = rootGroupMap.get(itemId);
            List<String> groupChainNameList = new ArrayList<>();
            // Each item is expected to have a rank row at this level. The path ids become names
            // joined with "/"; for example, path "100-200" with names A and B gives "A/B".
            String groupChain = qualCap.getString("groupinheritpath");
            if (HRStringUtils.isNotEmpty(groupChain)) {
                String[] groupIdArr = groupChain.split("-");
                for (String groupId : groupIdArr) {
                    if (HRStringUtils.isNotEmpty(groupId)) {
                        groupChainNameList.add(groupIdNameMap.get(groupId));
                    }
                }
            }

            String longGroupName = String.join("/", groupChainNameList);
            itemDetailMap.put("longgroupname", longGroupName);

            // "valueText" holds the current user's earlier examine option, formatted for display.
            // "examValue" and "examValueText" hold the option now in this bill's entry, and are
            // added only when that option is set.
            String lastExamine = lastExamineRes.get(itemId);
            this.formatSelfTextShow(itemDetailMap, assessForm, lastExamine, "valueText");
            DynamicObject examEntryRow = examItemMap.get(itemId);
            if (examEntryRow != null) {
                String examRes = examEntryRow.getString("option");
                if (HRStringUtils.isNotEmpty(examRes)) {
                    itemDetailMap.put("examValue", examRes);
                    this.formatSelfTextShow(itemDetailMap, assessForm, examRes, "examValueText");
                }
            }
            return itemDetailMap;
        }, (v1, v2) -> v1));
        // Key suffix is "Self" or "Examine". Only the "Examine" cache is read by showExamineItems
        // and showEntryView.
        getPageCache().put("itemCache" + preKey, SerializationUtils.toJsonString(itemsMap));
    }


    /**
     * 展示文本格式
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap, DynamicObject assessForm, String value, String valueTextField) {
        if (HRStringUtils.isEmpty(value)) {
            return;
        }
        logger.info("CerAppealExamPlugin#formatSelfTextShow value:{}", value);
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
        switch (reviewType) {
            case "10":
                // Score form: the value is a 1-based row number in the form's tag entry, so "3"
                // shows the third row's tag.
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            case "20":
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                // Numeric form: the value is cut, not rounded, to the form's decimal places. For
                // example, "87.456" with one place gives "87.4".
                valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR).toString();
                break;
            case "30":
                // Star form: the value is also a 1-based row number. "3" gives "★★★" followed by
                // the third row's tag. A number outside the tag rows leaves the text empty.
                int index = 0;
                if (!StringUtils.isEmpty(value)) {
                    index = Integer.parseInt(value) - 1;
                }
                if (index < formTagCollection.size() && index >= 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < Integer.parseInt(value); i++) {
                        stringBuilder.append("★");
                    }
                    String s = stringBuilder.toString();
                    valueText = s + formTagCollection.get(index).getString("scoretag");
                }
                break;
            default:
                break;
        }
        itemDetailMap.put(valueTextField, valueText);
    }


    /**
     * 自定义控件事件监听
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        CaqmFormService FORM_SERVICE = new CaqmFormService();
        switch (e.getEventName()) {
            case "viewItemDetail":
                FORM_SERVICE.showItemDetail(Long.parseLong(e.getEventArgs()),getView());
                break;
            case "downloadSelfAssFile":
                downloadSelfAssFile(e.getEventArgs());
                break;
            case "changeCurrentValue":
                changeCurrentValue(e.getEventArgs());
                break;
            default:
                break;
        }
    }

    /**
     * The argument is an ability item id. The matching self-assessment row's "seq" is 1-based,
     * while the upload view takes a 0-based row index, so seq 4 opens row 3. Nothing opens when
     * there is no self-assessment or no matching row.
     */
    private void downloadSelfAssFile(String eventArgs) {
        EmpSelfApplicationService EMPSELF_SERVICE = new EmpSelfApplicationService();
        long cerApplyId = getModel().getDataEntity().getLong("cerapply.id");
        DynamicObject dynamicObject = EMPSELF_SERVICE.queryByApplyId(
            "id,selfassentry,selfassentry.abilityitem,selfassentry.ratingresult,selfassentry.selfsummary," +
                "selfassentry.goallevel,selfassentry.selfmaterial,selfassentry.selfassres,selfassentry.selfassresvalue," +
                "selfassentry.ranknum,attachmentfield", cerApplyId);
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        DynamicObjectCollection selfCollection = dynamicObject.getDynamicObjectCollection("selfassentry");
        Integer seq = selfCollection.stream().filter(row -> HRStringUtils.equals(eventArgs, row.getString("abilityitem.id")))
            .map(row -> row.getInt("seq")).findAny().orElse(null);
        if (seq == null) {
            return;
        }
        IAttachmentEdit attachmentEdit = (IAttachmentEdit) getView().getControl("attachmentfield");
        attachmentEdit.openEntryUploadView(seq - 1, true);
    }

    /**
     * The argument is JSON with "itemId" and "value". The value is validated first, then written
     * as "option" on every entry row for that item. A value rejected by getValue clears the option
     * to null.
     */
    private void changeCurrentValue(String eventArgs) {
        Map<String, String> valueMap = (Map<String, String>) SerializationUtils.fromJsonString(eventArgs, Map.class);
        String itemId = MapUtils.getString(valueMap, "itemId");
        String value = MapUtils.getString(valueMap, "value");
        String trueValue = this.getValue(value);
        DynamicObjectCollection examEntry = getModel().getEntryEntity("appealexamentry");
        examEntry.stream().filter(row -> HRStringUtils.equals(row.getString("examabilityitem.id"), itemId))
            .forEach(row -> row.set("option", trueValue));
    }

    /**
     * Empty input gives null. For the numeric form (type "20"), "-" also gives null, and a number
     * outside [rangelow, rangehigh] (bounds included) is rejected. For example, with 0 and 100,
     * "100" is kept and "100.5" gives null. Other review types pass the value through unchanged.
     * The form is queried again on each call.
     */
    private String getValue(String value) {
        if (HRStringUtils.isEmpty(value)) {
            return null;
        } else {
            String assessFormId = getPageCache().get("assessFormId");
            DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", Long.parseLong(assessFormId));
            String reviewType = assessForm.getString("reviewtype");
            if (HRStringUtils.equals(reviewType, "20")) {
                int low = assessForm.getInt("rangelow");
                int high = assessForm.getInt("rangehigh");
                if ("-".equals(value)) {
                    return null;
                } else {
                    BigDecimal newValueBig = new BigDecimal(value);
                    return newValueBig.compareTo(new BigDecimal(low)) < 0 || newValueBig.compareTo(new BigDecimal(high)) > 0 ? null : value;
                }
            } else {
                return value;
            }
        }
    }
}
