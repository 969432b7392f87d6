/*
 * Runs the employee self-assessment form for a certificate application. It shows header and status
 * labels, builds a grouped list of ability items for a custom control, keeps per-item detail in
 * the page cache and routes uploaded attachments to the item they belong to. afterBindData calls
 * initData, which writes the page-cache keys "data", "assessFormId", "reviewType", "scoreRange"
 * and "itemCache" and selects the first item. showCapItemDetailFromCache, changeMenu and
 * propertyChanged then read and update those keys. Before the "consent" and "emp_save" operations,
 * the cached results, summaries and finished flags are copied back into the "selfassentry" rows so
 * they are saved.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.AIConfigService;
import kd.tdc.caqm.bussiness.application.external.ActvGenerateExtService;
import kd.tdc.caqm.bussiness.application.external.BosAttachRepository;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.EmpSelfStatusEnum;
import kd.tdc.caqm.common.utils.AttachmentUtils;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.application.external.GPTService;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

import org.apache.commons.collections.MapUtils;

/**
 * Acts as hyperlink, upload and embed-form listener for its own view. The hyperlink and upload
 * listeners are attached in registerListener, so those callbacks fire only for the controls
 * registered there.
 */
public final class EmpSelfAssessPlugin extends HRDataBaseEdit implements HyperLinkClickListener,
        UploadListener, EmbedFormListener {

    private static final String LABEL_NOASS = "labelnoass";
    private static final String LABEL_ASS = "labelhasass";
    private static final String LABEL_TER = "labelterass";
    /**
     * Attachment container key. It is disabled with the entries once the assessment is no longer
     * open, and it is refreshed after an attachment is removed.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    /**
     * Self-assessment entry with one row per ability item. Each row holds the result field for the
     * review type, the summary, the finished flag and an attachment field, and rows are matched to
     * items by "abilityitem.id" throughout the class.
     */
    private static String ENTRY_SELF = "selfassentry";

    /**
     * Lets a caller open a specific record by passing "formPkId" as a custom parameter. An empty
     * or missing value leaves the show parameter untouched. The cast assumes the event source is a
     * BillShowParameter.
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

    @Override
    public void beforeShowEmbedForm(final BeforeShowEmbedFormEvent beforeShowEmbedFormEvent) {
        final FormShowParameter parameter = beforeShowEmbedFormEvent.getShowParameter();
        // Only the embedded form with this form id is granted right. Any other embedded form, or a
        // null parameter, is left as the platform supplies it.
        if (parameter != null && "caqm_cerapplybill_mat_ly".equals(parameter.getFormId())) {
            parameter.setHasRight(true);
        }
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row index is read against "entryentity", and that row's "templateurl" is
        // resolved to a full attachment URL. The form id and app id are appended as query
        // parameters before the download starts. An empty URL does nothing.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String attachurl = ((DynamicObject) entryEntity.get(hyperLinkClickEvent.getRowIndex())).getString("templateurl");
        if (!HRObjectUtils.isEmpty(attachurl)) {
            String urlText = UrlService.getAttachmentFullUrl(attachurl);
            this.getView().download(new StringBuilder().append(urlText).append("&fId=").append("caqm_empselfassess").append("&appId=caqm").toString());
        }
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // The grid listener is guarded by a null check, but the attachment panel below is not, so
        // the form must contain "attachmentpanelap" or registration fails.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Maps "selfassstatus" to label visibility. Not-assessed hides the terminated and done labels.
     * Done shows only the done label and locks editing. Stopped hides the done and not-assessed
     * labels and locks editing. Any other value hides all three labels.
     */
    private void showAssStatus() {
        if (EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelterass", "labelhasass"});
        } else if (EmpSelfStatusEnum.EMPSELF_DONE.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelterass", "labelnoass"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"labelhasass"});
            this.setDisAble();
        } else if (EmpSelfStatusEnum.EMPSELF_STOP.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelhasass", "labelnoass"});
            this.setDisAble();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelhasass", "labelnoass", "labelterass"});
        }

    }

    private void setDisAble() {
        // Disables both entries and the attachment container. updateCache then makes the model
        // cache reflect the current state.
        this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity", ENTRY_SELF, ATTACHMENTPANEL});
        this.getModel().updateCache();
    }

    /**
     * @description: 头部人员信息
     */
    private void showHeadInfo() {
        //展示最顶行 展示表头表单 并赋值
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        this.getView().setVisible(Boolean.TRUE, new String[]{"billinfopaneledit"});
        // The header bill card and the person info card are filled by CaqmFormService; which
        // fields they show is decided there.
        FORM_SERVICE.showHeadbillCard(this.getView(), "caqm_headbillinfo", "caqm_empselfassess", "billinfopanelview");
        FORM_SERVICE.showPersonInfoCard(this.getView(), "caqm_certificatebaseinfo", "personinfocardedit");
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Marks the form's own show parameter as having right before data is bound.
        parameter.setHasRight(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //初始化
        new CaqmFormService();
        //初始化附件面板收缩
        AttachmentUtils.containerCollapse(this, ATTACHMENTPANEL, "cermaterialpanel");
        //员工信息展示模块
        this.showHeadInfo();
        // Status labels are set first. The submit button is then forced visible so that the checks
        // below decide its final visibility.
        this.showAssStatus();
        this.getView().setVisible(Boolean.TRUE, new String[]{"submit"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"applytype", "cerplan", "cerstand", "cerlevel"});
        // Only the not-assessed status keeps submit visible and the self-assessment panels
        // editable. Every other status hides submit and disables the material, self-assessment and
        // attachment panels.
        if (!EmpSelfStatusEnum.EMPSELF_NO.getNumber().equals(this.getModel().getDataEntity().getString("selfassstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"submit"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"cermaterialpanel", "selfassesspanel", ATTACHMENTPANEL});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"selfassesspanel", ATTACHMENTPANEL});
        }
        // When "isselfemp" is "1", submit is hidden whatever the status.
        if ("1".equals(this.getModel().getDataEntity().getString("isselfemp"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"submit"});
        }
        // The application is dereferenced here and again at the "cerlevel" lookup without a null
        // check, so the bill must reference an application that has a level.
        DynamicObject cerapplyDy = (DynamicObject) this.getModel().getValue("cerapply");
        if (cerapplyDy.get("cerplan") == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelcerplan"});
        }
        // 初始化资料面板
        initMaterialPanel();
        // Opening the form should not count as an unsaved change. The flag is cleared here and
        // cleared again at the end, after generated rows and cache-driven values have been
        // written.
        this.getModel().setDataChanged(false);
        DynamicObjectCollection dynamicObjects = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_SELF);
        // Rows are generated only when the entry is empty, so a saved bill keeps its existing
        // rows, results and attachments.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            loadAbilityData();
        }
        // 初始化能力素质项列表及详情
        long cerlevelId = cerapplyDy.getDynamicObject("cerlevel").getLong("id");
        // initData must run after the rows exist, because it looks each qualifying item up in the
        // entry by its ability item id.
        initData(cerlevelId);
        String selfAssessStatus = this.getModel().getDataEntity().getString("selfassstatus");
        // In the not-assessed state, the detail of the item that initData selected as "currItemId"
        // is shown for editing. Otherwise the editable parts are hidden and the saved rows are
        // rendered read-only.
        if (HRStringUtils.equals(selfAssessStatus, EmpSelfStatusEnum.EMPSELF_NO.getNumber())) {
            String currItemId = this.getPageCache().get("currItemId");
            showCapItemDetailFromCache(currItemId);
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfassview"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfassedit", "empsave"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"selfassview"});
            showSelfEntryView();
        }
        CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
        // The AI summarize button is visible only when the CAQM_AICONFIG_ISASSISTANT configuration
        // parameter equals "1".
        String isAssistant = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISASSISTANT.getNumber());
        this.getView().setVisible(HRStringUtils.equals(isAssistant, "1") ? Boolean.TRUE : Boolean.FALSE, new String[]{"btnaisummarize"});
        getModel().setDataChanged(false);
    }

    private void showSelfEntryView() {
        DynamicObject cerapplyDy = (DynamicObject) this.getModel().getValue("cerapply"); //证书申请单
        // Renders the saved self-assessment of this application into the "selfassview" container.
        // The boolean is passed through unchanged.
        CerApplyFormService.showSelfAssEntity(cerapplyDy.getLong("id"), false, this, "selfassview");
    }

    /**
     * Fills the self entry from the application's standard. A rank row qualifies when its
     * "gradeid" equals the application's level id and "isselfassess" is true, and each qualifying
     * row becomes one entry row with "abilityitem" and "goallevel". Example: five rank rows, three
     * of them for level 100 and two of those flagged self-assess, give two entry rows.
     */
    private void loadAbilityData() {
        // 初始化能力素质项
        ApplyApplicationService applyApplicationService = new ApplyApplicationService();
        List<Map<String, Object>> list = new ArrayList<>(16);
        DynamicObject cerapplyDy = (DynamicObject) this.getModel().getValue("cerapply"); //证书申请单
        // The method returns silently when there is no application, no rank entries or no
        // qualifying rows, and the entry then stays empty.
        if (HRObjectUtils.isEmpty(cerapplyDy)) {
            return;
        }
        DynamicObject queryCerapplyDy = applyApplicationService.queryApplyById("id , cerstand.qualicaprankentry , cerlevel", cerapplyDy.getLong("id"));
        DynamicObjectCollection dynamicObjects = queryCerapplyDy.getDynamicObjectCollection("cerstand.qualicaprankentry");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        long cerlevelId = queryCerapplyDy.getDynamicObject("cerlevel").getLong("id");
        List<DynamicObject> qualCapList = dynamicObjects.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(qualCapList)) {
            return;
        }
        for (DynamicObject qualCap : qualCapList) {
            Map<String, Object> map = new HashMap<>();
            map.put("abilityitem", qualCap.get("itemid"));
            map.put("goallevel", qualCap.get("itemgradeid"));
            list.add(map);
        }

        // The two maps' keys line up with the listed field names, in that order.
        CommonUtils.setDataForEntry(this.getView(), ENTRY_SELF, new String[]{"abilityitem", "goallevel"}, list);
    }

    /**
     * @description: 从缓存中展示能力素质项目及个性化归类信息
     */
    private void showCapItemDetailFromCache(String itemId) {
        String itemCache = this.getPageCache().get("itemCache");
        // An empty id returns before anything is redrawn. This happens, for example, after
        // initData found no groups and removed "currItemId".
        if (HRStringUtils.isEmpty(itemId)) {
            return;
        }
        // The control data is refreshed first. This lets setFinishedDefault mark the item now
        // being shown when the score range starts at zero or below.
        resetCustomData();
        // itemCache is a JSON map keyed by ability item id as a string, built by
        // initCapItemDetailCache.
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        Map<String, Object> itemCacheSingle = itemMap.get(String.valueOf(itemId));
        Label itemNameLabel = (Label) this.getView().getControl("itemname");
        itemNameLabel.setText(MapUtils.getString(itemCacheSingle, "itemname"));
        Label longGroupNameLabel = (Label) this.getView().getControl("longgroupname");
        longGroupNameLabel.setText(MapUtils.getString(itemCacheSingle, "longgroupname"));
        String applyLevel = MapUtils.getString(itemCacheSingle, "applylevel");
        // "applylevel" is cached only when the row had a goal level. Without it, both the caption
        // and the value label are hidden.
        if (HRStringUtils.isEmpty(applyLevel)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"applylevellabel", "applylevel"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"applylevellabel", "applylevel"});
            Label applyLevelLabel = (Label) this.getView().getControl("applylevel");
            applyLevelLabel.setText(MapUtils.getString(itemCacheSingle, "applylevel"));
        }
        Label itemDefinitionLabel = (Label) this.getView().getControl("itemdefinition");
        itemDefinitionLabel.setText(MapUtils.getString(itemCacheSingle, "itemdefinition"));
        // The single "selfsum" field is shared by all items. It is loaded with this item's cached
        // summary, and propertyChanged writes edits back to the current item's cache entry.
        CommUtils.setValueNoChangedEvent(this.getView(), "selfsum", itemCacheSingle.get("selfsum"));
        // The preview receives the cached raw value, which is null when the item has no result
        // yet.
        showSelfAssessFlex(MapUtils.getString(itemCacheSingle, "value"));
        showAttachByItem(itemId);
    }

    private void showAttachByItem(String itemId) {
        // Picks any row whose ability item id matches. With no match the method returns and the
        // panel is left as it is.
        DynamicObjectCollection selfEntity = this.getModel().getEntryEntity(ENTRY_SELF);
        DynamicObject selfRow = selfEntity.stream().filter(row ->
                HRStringUtils.equals(row.getString("abilityitem.id"), itemId)
        ).findAny().orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentCollection = selfRow.getDynamicObjectCollection("attachmentfield");
        //展示附件
        AttachmentUtils.fieldEntryToPanel(this, attachmentCollection, this.getModel().getDataEntity().getString("id"), "attachmentpanelap");
        setAttachmentButtonVisible();
    }

    /**
     * Sets the same "visible" value on every attachment currently in the panel and pushes the
     * whole list to the client. It is called after every step that rebuilds the panel, so the
     * setting is re-applied each time.
     */
    private void setAttachmentButtonVisible() {
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachmentDatas = attachmentPanel.getAttachmentData();
        for (Map<String, Object> attachmentMap : attachmentDatas) {
            attachmentMap.put("visible", "1101");
        }
        IClientViewProxy cvp = this.getView().getService(IClientViewProxy.class);
        cvp.setFieldProperty("attachmentpanelap", "v", attachmentDatas);
    }

    /**
     * @description: 展示自评结果
     */
    private void showSelfAssessFlex(String value) {
        String assessFormId = this.getPageCache().get("assessFormId");
        // Without a cached form id, no preview is opened. initData always caches one, using "0"
        // when no requirement row matches.
        if (HRStringUtils.isEmpty(assessFormId)) {
            return;
        }
        // Opens "caqm_assessformpreview" inside the "selfassessflex" container. The form id and
        // value are passed as one "params" map.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("caqm_assessformpreview");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("selfassessflex");
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("assessFormId", assessFormId);
        customParam.put("value", value);
        formShowParameter.setCustomParam("params", customParam);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //显示界面单据隐藏 避免重新弹框
        this.setPropertyNotShowChangeNotify();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // "consent" goes ahead only when every item in the cached "data" list is finished. A
        // missing cache parses to an empty list, so the check passes. Example: two groups whose
        // second group contains an item with finished false end with completed false, and the tip
        // is shown and the operation cancelled.
        if (HRStringUtils.equals(operateKey, "consent")) {
            String dataStr = getPageCache().get("data");
            List<Map<String, Object>> dataList = HRStringUtils.isEmpty(dataStr) ? new ArrayList<>() : SerializationUtils.fromJsonString(dataStr, List.class);

            // 校验所有能力素质项是否已完成评估
            boolean completed = true;
            for (Map<String, Object> groupInfo : dataList) {
                List<Map<String, Object>> itemInfos = (List<Map<String, Object>>) groupInfo.get("capItems");
                // Checked at the top of the outer loop, so the scan stops at the first group after
                // an unfinished item is found.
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
                this.getView().showTipNotification(ResManager.loadKDString("请完成所有能力素质项的评估。",
                        "EmpApplyPlugin_0", "tdc-caqm-formplugin"));
                args.setCancel(true);
                return;
            }
            // Cached values reach the entry only when validation passed. "emp_save" below writes
            // them without any completeness check.
            formatSelfAssessDataEntity();
        }

        if (HRStringUtils.equals(operateKey, "emp_save")) {
            formatSelfAssessDataEntity();
        }
    }

    /**
     * @description: 将自评缓存的数据写入自评分录
     **/
    private void formatSelfAssessDataEntity() {
        // Nothing is written when no item cache exists, so the entry keeps whatever it already
        // holds.
        String itemCache = this.getPageCache().get("itemCache");
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        String assessFormId = this.getPageCache().get("assessFormId");
        // The assess form is loaded only to read its review type, which picks the result field per
        // row.
        DynamicObject assessForm = AssessFormApplicationService.getInstance()
                .queryOneById("", Long.parseLong(assessFormId));
        Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
        DynamicObjectCollection selfAssessCollection = this.getModel().getEntryEntity(ENTRY_SELF);
        Map<String, Boolean> itemFinishedMap = itemFinished();
        // Every entry row is looked up in the cache by its ability item id. The finished flag
        // comes from the "data" list rather than from itemCache.
        selfAssessCollection.forEach(row -> {
            DynamicObject item = row.getDynamicObject("abilityitem");
            String itemId = item.getString("id");
            Map<String, Object> itemDetailSingle = itemMap.get(itemId);
            // 写入自评结果及个人总结
            setSelfAssessResValue(row, itemDetailSingle, assessForm);
            // 完成状态取自缓存中的评估数据
            row.set("finished", itemFinishedMap.get(itemId));
        });
    }

    /**
     * Flattens "capItems" across all groups into an item id to finished map, and on duplicate ids
     * the first one is kept. Example: groups
     * [{capItems:[{itemId:"1",finished:true}]},{capItems:[{itemId:"2",finished:false}]}] give
     * {"1":true,"2":false}.
     */
    private Map<String, Boolean> itemFinished() {
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(this.getPageCache().get("data"), List.class);
        return dataList.stream().map(row -> (List<Map<String, Object>>) row.get("capItems"))
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(row -> (String) row.get("itemId"), row -> (Boolean) row.get("finished"), (v1, v2) -> v1));
    }

    private void setSelfAssessResValue(DynamicObject selfRow, Map<String, Object> itemDetailSingle, DynamicObject assessForm) {
        // 设置自评评估结果
        String assessFormType = assessForm.getString("reviewtype");
        assessForm.getDynamicObjectCollection("entryentity");
        String value = (String) itemDetailSingle.get("value");
        // The summary is always written, whatever the review type.
        selfRow.set("selfsummary", itemDetailSingle.get("selfsum"));
        if (HRStringUtils.isEmpty(value)) {
            return;
        }
        // Review type "10" stores the text value, "20" parses the value into a BigDecimal (for
        // example "85.5" gives 85.5), and "30" stores it as the rank number. Any other type, or an
        // item without a value, writes no result.
        switch (assessFormType) {
            case "10":
                // 评语
                selfRow.set("selfassres", value);
                break;
            case "20":
                // 评分
                selfRow.set("selfassresvalue", new BigDecimal(value));
                break;
            case "30":
                // 星级
                selfRow.set("ranknum", value);
                break;
            default:
                break;
        }
    }

    private void setPropertyNotShowChangeNotify() {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        List<String> propertyNameList = Lists.newArrayList(new String[]{"abilityitem", "goallevel"});
        // The property names are handed to CaqmFormService so that closing does not report these
        // generated fields as changed.
        FORM_SERVICE.setPropertyNotDataChanged(this.getModel(), propertyNameList.toArray(new String[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        new ActvGenerateExtService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // After a successful save, the panel's visibility setting is re-applied.
        if (operateKey.equals("emp_save") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.setAttachmentButtonVisible();

        }

        // After a successful consent, the form is locked and refreshed, and attachment visibility
        // is re-applied.
        if (operateKey.equals("consent") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.setDisAble();
            this.getView().invokeOperation("refresh");
            this.setAttachmentButtonVisible();
        }
        // Runs whether or not the operation succeeded. It resends the cached "data" list to the
        // custom control without rebuilding it.
        if (HRStringUtils.equals(operateKey, "updateself")) {
            // 初始化能力自评数据
            CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
            List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(this.getPageCache().get("data"), List.class);

            Map<String, Object> map = new HashMap<>(16);
            map.put("data", dataList);
            customControl.setData(map);
            this.setAttachmentButtonVisible();
        }
        //总结GPT
        if (HRStringUtils.equals(operateKey, "aisummarize") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String summary = (String) getModel().getValue("selfsum");
            //判断是否设置了“个人总结”
            if (HRStringUtils.isEmpty(summary)) {
                String tips = ResManager.loadKDString("请先填写“个人总结”。",
                        "EmpApplyPlugin_3", "tdc-caqm-formplugin");
                getView().showTipNotification(tips);
                return;
            }
            String currItemId = this.getPageCache().get("currItemId");
            String itemCache = this.getPageCache().get("itemCache");
            Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
            Map<String, Object> itemCacheSingle = itemMap.get(currItemId);
            String itemName = (String) itemCacheSingle.get("itemname");
            String definition = (String) itemCacheSingle.get("itemdefinition");
            String nagBehavior = (String) itemCacheSingle.get("itemnagbehavior");
            String rootPageId = getView().getMainView().getPageId();
            Map<String, Object> params = new HashMap<>(16);
            params.put("var001", itemName);
            params.put("var002", definition);
            params.put("var003", HRStringUtils.isNotEmpty(nagBehavior) ? nagBehavior : "");
            params.put("var004", summary);

            GPTService gptService = new GPTService();
            long passProcessId = new AIConfigService().getSummarizeProcessId();
            gptService.openAssistantStartProcess(rootPageId, passProcessId, params);
        }
    }

    private void initMaterialPanel() {
    }

    /**
     * Builds the grouped item list for the custom control, caches it and selects the first item.
     * The same filter as loadAbilityData is applied. groupingBy gives no stable order, so the
     * distinct rootGroupList decides group order by first appearance in the rank entry.
     */
    private void initData(long cerlevelId) {
        DynamicObject cerapplyDy = (DynamicObject) this.getModel().getValue("cerapply"); //证书申请单
        //这个住要拿标准，能力素质项的标准
        long cerStdId = cerapplyDy.getLong("cerstand.id");
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);
        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");
        DynamicObjectCollection selfCollection = this.getModel().getEntryEntity(ENTRY_SELF); //自评及附件分录
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId && qualcap.getBoolean("isselfassess"))
                .map(row -> row.getDynamicObject("rootgroup"))
                .distinct().collect(Collectors.toList());
        // With no qualifying items, the editing parts are hidden, the current selection is cleared
        // and an empty JSON list is cached. Later reads of "data" then parse to an empty list
        // instead of failing.
        if (CollectionUtils.isEmpty(rootGroupMap)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfassedit", "customcontrolap", "selfassesspanel"});
            this.getView().getPageCache().remove("currItemId");
            this.getView().getPageCache().remove("currRootGroupId");
            this.getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"selfassedit", "customcontrolap", "selfassesspanel"});
        // Entry rows are keyed by ability item id, and a later duplicate row replaces an earlier
        // one.
        Map<String, DynamicObject> itemMap = selfCollection.stream().collect(Collectors.toMap(row -> row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");
        // The assess form comes from the first requirement row for this level. When none matches,
        // the id is 0 and "0" is cached.
        Long assessFormId = quaEntry.stream().filter(row -> row.getLong("qualirankinfoid") == cerlevelId)
                .findFirst()
                .map(row -> row.getLong("assessform.id"))
                .orElse(0L);
        // 缓存本次评估表单的id
        this.getPageCache().put("assessFormId", String.valueOf(assessFormId));
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
        if (assessForm == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"selfassedit", "customcontrolap", "selfassesspanel"});
            this.getView().getPageCache().remove("currItemId");
            this.getView().getPageCache().remove("currRootGroupId");
            this.getView().getPageCache().put("data", SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }
        String reviewType = assessForm.getString("reviewtype");
        // selfField names the entry field that holds results for this review type.
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        this.getPageCache().put("reviewType", reviewType);
        // 评分评估需要在缓存中存一个评估的临界值
        if (HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            BigDecimal low = assessForm.getBigDecimal("rangelow");
            BigDecimal high = assessForm.getBigDecimal("rangehigh");
            this.getPageCache().put("scoreRange", low.toString() + "-" + high.toString());
        }
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);
        // One map per root group, holding name, number, id and its "capItems". Each item takes its
        // name, number, id and finished flag from its entry row, so every qualifying item must
        // have a row, as loadAbilityData creates.
        List<Map<String, Object>> dataList = rootGroupList.stream().map(rootGroup -> {//最外面的list
            Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
            rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
            rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
            rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
            // distinct drops repeated rank rows within a group, so an item appears once.
            List<DynamicObject> items = rootGroupMap.get(rootGroup).stream().distinct().collect(Collectors.toList());//过滤出群组下的能力素质项
            List<Map<String, Object>> itemInfos = items.stream().map(item -> {
                Map<String, Object> itemInfo = new HashMap<>(16);
                String itemId = item.getString("itemid");
                DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("abilityitem");
                itemInfo.put("itemName", itemDyn.getString("name"));
                itemInfo.put("itemNumber", itemDyn.getString("number"));
                itemInfo.put("itemId", itemDyn.getString("id"));
                itemMap.get(String.valueOf(itemId)).getString(selfField);
                itemInfo.put("finished", itemMap.get(itemId).getBoolean("finished"));
                return itemInfo;
            }).collect(Collectors.toList());
            rootGroupInfoMap.put("capItems", itemInfos);
            return rootGroupInfoMap;
        }).collect(Collectors.toList());
        map.put("data", dataList);
        // The same list is cached as JSON and sent to the control under "data". Later changes go
        // through the cache and are resent.
        this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        customControl.setData(map);
        // The per-item detail cache is built from the same entry rows, after the list.
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm);
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // 默认选中第一个分组下的第一个能力素质项
        String firstItemId = (String) ((Map) ((List) dataList.get(0).get("capItems")).get(0)).get("itemId");
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
        this.getView().getPageCache().put("currItemId", firstItemId);
        this.getView().getPageCache().put("currRootGroupId", firstRootGroupId);
    }

    /**
     * @description: 重置集合数据
     */
    private void resetCustomData() {
        String reviewType = this.getPageCache().get("reviewType");
        String currItemId = this.getView().getPageCache().get("currItemId");
        String currRootGroupId = this.getView().getPageCache().get("currRootGroupId");
        String data = this.getView().getPageCache().get("data");
        List<Map<String, Object>> dataList = SerializationUtils.fromJsonString(data, List.class);
        setFinishedDefault(reviewType, dataList, currRootGroupId, currItemId);
        CustomControl customControl = (CustomControl) this.getControl("customcontrolap");
        Map<String, Object> map = new HashMap<>(16);
        map.put("data", dataList);
        customControl.setData(map);
    }

    /**
     * Acts only for score forms with a cached range whose lower bound is zero or below. It marks
     * the current item in the current root group as finished and recaches the list. Example: range
     * "0-10", current group "3" and item "7" set finished true on item "7" inside group "3".
     */
    private void setFinishedDefault(String reviewType, List<Map<String, Object>> dataList, String currRootGroupId, String currItemId) {
        if (!HRStringUtils.equals(reviewType, AssessFormTypeEnum.SCORE.getReviewType())) {
            return;
        }
        String scoreRange = this.getPageCache().get("scoreRange");
        if (HRStringUtils.isEmpty(scoreRange)) {
            return;
        }
        String lowStr = scoreRange.substring(0, scoreRange.indexOf("-", 1));
        if (HRStringUtils.isEmpty(lowStr)) {
            return;
        }
        BigDecimal low = new BigDecimal(lowStr);
        if (low.compareTo(new BigDecimal(0)) <= 0) {
            // 如果评分从0开始，再次点击时0会被默认为没有评估完成，因此直接标记为已完成
            dataList.stream()
                    .filter(row -> HRStringUtils.equals((String) row.get("topGroupId"), currRootGroupId))
                    .map(row -> (List<Map<String, Object>>) row.get("capItems"))
                    .findFirst()
                    .get()
                    .stream()
                    .filter(row -> HRStringUtils.equals((String) row.get("itemId"), currItemId))
                    .forEach(row -> row.put("finished", Boolean.TRUE));
            this.getView().getPageCache().put("data", SerializationUtils.toJsonString(dataList));
        }
    }

    /**
     * Builds the JSON detail cache for each entry row: name, definition, negative behaviour, goal
     * level, full group path, formatted result, summary and attachment ids. Rank rows are filtered
     * by level only, not by the self-assess flag, and indexed by item id with the first row
     * winning.
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap, DynamicObjectCollection stdRankEntry, long cerlevelId, DynamicObject assessForm) {
        // 选出本次等级下，能力素质项的分组数据
        String reviewType = assessForm.getString("reviewtype");
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();
        Set<Long> groupIdSet = new HashSet<>();
        Map<String, DynamicObject> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") == cerlevelId)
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
                }).collect(Collectors.toMap(row -> row.getString("itemid"), row -> row, (v1, v2) -> v1));
        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);
        // Group id to name map, and on duplicate ids the first name is kept.
        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo)
                .collect(Collectors.toMap(row -> row.getString("id"), row -> row.getString("name"), (v1, v2) -> v1));
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
                    DynamicObject item = entry.getValue().getDynamicObject("abilityitem");
                    String itemId = item.getString("id");
                    Map<String, Object> itemDetailMap = new HashMap<>(16);
                    itemDetailMap.put("itemname", item.getString("name"));
                    itemDetailMap.put("itemdefinition", item.getString("definition"));
                    itemDetailMap.put("itemnagbehavior", item.getString("nagbehavior"));
                    DynamicObject applyLevelDyn = entry.getValue().getDynamicObject("goallevel");
                    if (applyLevelDyn != null) {
                        itemDetailMap.put("applylevel", applyLevelDyn.getString("rankname"));
                        itemDetailMap.put("applylevelId", applyLevelDyn.getString("id"));
                    }
                    // Each entry row's item must have a rank row for this level, because its path
                    // is read directly.
                    DynamicObject qualCap = rootGroupMap.get(itemId);
                    List<String> groupChainNameList = new ArrayList<>();
                    String groupChain = qualCap.getString("groupinheritpath");
                    if (HRStringUtils.isNotEmpty(groupChain)) {
                        String[] groupIdArr = groupChain.split("-");
                        for (String groupId : groupIdArr) {
                            if (HRStringUtils.isNotEmpty(groupId)) {
                                groupChainNameList.add(groupIdNameMap.get(groupId));
                            }
                        }
                    }
                    // Names join in path order. Example: path "10-20-" gives "<name of 10>/<name
                    // of 20>".
                    String longGroupName = String.join("/", groupChainNameList);
                    itemDetailMap.put("longgroupname", longGroupName);
                    // 初始化评语
                    String value = itemMap.get(itemId).getString(selfField);
                    // 该字段搁置情况下，没有值就空着
                    if (HRStringUtils.isNotEmpty(value)) {
                        // 给value一个value，valueText两个字段，方便展示。
                        itemDetailMap.put("value", value);
                        formatSelfTextShow(itemDetailMap, assessForm, value);
                    }
                    // 初始化总评
                    String selfSummary = itemMap.get(itemId).getString("selfsummary");
                    itemDetailMap.put("selfsum", selfSummary);
                    // Only the base data ids of the row's attachments are cached.
                    List<String> attachIds = entry.getValue().getDynamicObjectCollection("attachmentfield").stream()
                            .map(row -> row.getString("fbasedataid_id"))
                            .collect(Collectors.toList());
                    itemDetailMap.put("attachIds", attachIds);
                    return itemDetailMap;
                }, (v1, v2) -> v1));
        // Cached as JSON keyed by item id. The detail display, the personal summary sync and the
        // entry write-back all read this key.
        this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemsMap));
    }

    /**
     * Turns a stored value into display text using the assess form's tag rows. For review type
     * "10", the value is a 1-based row index and the text is that row's "scoretag". For "20", the
     * value is rounded down to the configured scale, for example "87.659" at two places gives
     * "87.65". For "30", value "3" gives three stars followed by the third row's tag, and "0"
     * leaves the text empty.
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap, DynamicObject assessForm, String value) {
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
        switch (reviewType) {
            case "10":
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            case "20":
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                valueText = new BigDecimal(value)
                        .setScale(Integer.parseInt(decimal), RoundingMode.FLOOR)
                        .toString();
                break;
            case "30":
                if (HRStringUtils.equals(value, "0")) {
                    break;
                }
                // 例如评级为1则为1星 特殊标记构建
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < Integer.parseInt(value); i++) {
                    stringBuilder.append("★");
                }
                String s = stringBuilder.toString();
                // 星级后拼接对应等级的评语
                valueText = s + formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
            default:
                break;
        }
        itemDetailMap.put("valueText", valueText);
    }

    /**
     * Only "changeMenu" is handled. Its arguments are a JSON string carrying the newly selected
     * item and group.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        e.getKey();
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName) {
            case "changeMenu":
                changeMenu(args);
                break;
            default:
                break;
        }
    }

    /**
     * Before the selection moves, upload uids stored in the page service cache under this key are
     * mapped to the item being left in "itemAttach". afterUpload can then file a late upload under
     * the item where it started. Example: "u1" still uploading under item A when B is clicked
     * stores {"u1":"A"}.
     */
    private void changeMenu(String args) {
        //记录正在上传的附件所属的能力素质项
        String cacheKey = "UploadingAtt" + this.getView().getPageId();
        IPageCache cache = this.getView().getService(IPageCache.class);
        String uploadingAttJson = cache.get(cacheKey);
        if (HRStringUtils.isNotEmpty(uploadingAttJson)) {
            List<String> uids = SerializationUtils.fromJsonString(uploadingAttJson, List.class);
            String currItemId = this.getPageCache().get("currItemId");
            String itemAttach = this.getPageCache().get("itemAttach");
            Map<String, String> itemAttachMap;
            if (HRStringUtils.isEmpty(itemAttach)) {
                itemAttachMap = new HashMap<>(16);
            } else {
                itemAttachMap = SerializationUtils.fromJsonString(itemAttach, Map.class);
            }
            uids.forEach(uid -> itemAttachMap.put(uid, currItemId));
            this.getPageCache().put("itemAttach", SerializationUtils.toJsonString(itemAttachMap));
        }
        Map<String, Object> argMap = SerializationUtils.fromJsonString(args, Map.class);
        String itemId = MapUtils.getString(argMap, "itemId");
        String groupId = MapUtils.getString(argMap, "topGroupId");
        // The new item and group become current before the detail is drawn, so resetCustomData and
        // propertyChanged act on the new item.
        this.getView().getPageCache().put("currItemId", itemId);
        this.getView().getPageCache().put("currRootGroupId", groupId);
        showCapItemDetailFromCache(itemId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only "selfsum" is synced. It goes into the current item's cache entry, so itemCache and
        // "currItemId" must already be present.
        String changeName = e.getProperty().getName();
        // 个人总结变更后同步到缓存
        if (HRStringUtils.equals(changeName, "selfsum")) {
            String currItemId = this.getPageCache().get("currItemId");
            String itemCache = this.getPageCache().get("itemCache");
            Map<String, Map<String, Object>> itemMap = SerializationUtils.fromJsonString(itemCache, Map.class);
            itemMap.get(currItemId).put("selfsum", this.getModel().getValue("selfsum"));
            this.getPageCache().put("itemCache", SerializationUtils.toJsonString(itemMap));
        }
    }

    @Override
    public void beforeUpload(final BeforeUploadEvent evt) {
        // Delegates to the default behaviour only.
        UploadListener.super.beforeUpload(evt);
    }

    @Override
    public void afterUpload(final UploadEvent evt) {
        // An upload without URLs does nothing.
        UploadListener.super.afterUpload(evt);
        Object[] urlArr = evt.getUrls();
        if (urlArr == null || urlArr.length == 0) {
            return;
        }
        // 将附件写入所属能力素质项的分录
        // 先获取上传的uid
        String uid = MapUtils.getString((Map) urlArr[0], "uid");
        // 获取uid对应的能力素质项
        String itemId = getAttachItemId(uid);
        // With no row for that item, the upload is not recorded in the entry.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
                .findFirst()
                .orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        // 拼接数据
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        // 然后塞进去新增的
        for (Object url : urlArr) {
            Map<String, Object> urls = (Map<String, Object>) url;
            urls.put("visible", "1101");
            attachmentData.add(urls);
        }
        // 转换为附件字段数据
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this,
                "caqm_empapplybill",
                "attachmentfield",
                attachmentData);
        // 但是分录肯定要写一份，来保证持久化
        attachmentfield.clear();
        attachIds.forEach(attachId -> {
            attachmentfield.addNew().set("fbasedataid", attachId);
        });
        this.getModel().updateEntryCache(entryEntity);
        this.setAttachmentButtonVisible();
    }

    /**
     * Returns the item mapped to the uid in "itemAttach", falling back to "currItemId" when there
     * is no mapping or the value is empty.
     */
    private String getAttachItemId(String uid) {
        String itemAttach = this.getPageCache().get("itemAttach");
        String itemId = "";
        if (HRStringUtils.isNotEmpty(itemAttach)) {
            Map<String, String> itemAttachMap = SerializationUtils.fromJsonString(itemAttach, Map.class);
            itemId = itemAttachMap.get(uid);
        }
        // 如果获取的值是空，那么就拿当前的id
        return HRStringUtils.isEmpty(itemId) ? this.getPageCache().get("currItemId") : itemId;
    }

    @Override
    public void afterRemove(final UploadEvent evt) {
        UploadListener.super.afterRemove(evt);
        this.getView().updateView(ATTACHMENTPANEL);
        // 从当前能力素质项的分录中移除附件
        String itemId = this.getPageCache().get("currItemId");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("selfassentry");
        DynamicObject selfRow = entryEntity.stream()
                .filter(row -> HRStringUtils.equals(row.getString("abilityitem.id"), itemId))
                .findFirst()
                .orElse(null);
        if (selfRow == null) {
            return;
        }
        DynamicObjectCollection attachmentfield = selfRow.getDynamicObjectCollection("attachmentfield");
        String pkId = this.getModel().getDataEntity().getString("id");
        // 拼接数据
        List<Map<String, Object>> attachmentData = AttachmentUtils.buildAttachmentDataFromEdit(attachmentfield, this.getView().getEntityId(), pkId);
        // 去除删除的
        Map<String, Object> map = (Map<String, Object>) evt.getUrls()[0];
        String uid = (String) map.get("uid");
        attachmentData.forEach(row -> {
            if (HRStringUtils.equals(MapUtils.getString(row, "uid"), uid)) {
                BosAttachRepository.deleteTempAttachByUid(this.getView().getPageId(), uid);
            }
        });
        attachmentData.removeIf(row -> HRStringUtils.equals(MapUtils.getString(row, "uid"), uid));
        List<DynamicObject> attachIds = AttachmentUtils.panelDataToFieldEntry(this,
                "caqm_empapplybill",
                "attachmentfield",
                attachmentData);
        // 但是分录肯定要写一份，来保证持久化
        attachmentfield.clear();
        attachIds.forEach(attachId -> {
            attachmentfield.addNew().set("fbasedataid", attachId);
        });
        // The entry cache is updated after the field is refilled, so the model keeps the shortened
        // attachment list.
        this.getModel().updateEntryCache(entryEntity);
        this.setAttachmentButtonVisible();
    }

    /**
     * Fills the read-only labels and view fields from the application. A missing "labelcerlevel"
     * control returns before anything else is set.
     */
    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        // 申请类型 证书名称 申请等级
        DynamicObject cerapplyDy = (DynamicObject) this.getModel().getValue("cerapply"); //证书申请单
        String applyLevelName = cerapplyDy.getString("cerlevel.name");
        Label label = (Label) this.getControl("labelcerlevel");
        if (label == null) {
            return;
        }
        label.setText(applyLevelName);
        String applyType = cerapplyDy.getString("applytype");
        if (!HRObjectUtils.isEmpty(applyType)) {
            CommUtils.setValueNoChangedEvent(this.getView(), "applytypeview", applyType);
        }
        DynamicObject cerPlan = cerapplyDy.getDynamicObject("cerplan");
        if (!HRObjectUtils.isEmpty(cerPlan)) {
            CommUtils.setValueNoChangedEvent(this.getView(), "cerplanview", cerPlan);
        }
        DynamicObject cerStand = cerapplyDy.getDynamicObject("cerstand");
        if (!HRObjectUtils.isEmpty(cerStand)) {
            CommUtils.setValueNoChangedEvent(this.getView(), "cerstandview", cerStand);
        }
        String billNo = this.getModel().getDataEntity().getString("billno");
        Label labelBillNo = (Label) this.getControl("labelbillno");
        labelBillNo.setText(billNo);
        String submitterName = cerapplyDy.getString("submiter.name");
        String submitterNumber = cerapplyDy.getString("submiter.number");
        // Shown as "name number". Both parts are concatenated as read, even when they are empty.
        CommUtils.setValueNoChangedEvent(this.getView(), "submitter", submitterName + " " + submitterNumber);
        String handlerName = cerapplyDy.getString("terminater.name");
        String handlerNumber = cerapplyDy.getString("terminater.number");
        // The terminator is shown only when both name and number are present.
        if (HRStringUtils.isNotEmpty(handlerName) && HRStringUtils.isNotEmpty(handlerNumber)) {
            CommUtils.setValueNoChangedEvent(this.getView(), "terminatelabel", handlerName + " " + handlerNumber);
        }
        String cerStatus = cerapplyDy.getString("cerstatus");
        // End date is the modify time for completed certificates and the terminate time for
        // terminated ones. For any other status it is not set.
        if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_DONE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", cerapplyDy.get("modifytime"));
        } else if (HRStringUtils.equals(cerStatus, CerStatusEnum.CER_TERMINATE.getNumber())) {
            CommUtils.setValueNoChangedEvent(this.getView(), "enddate", cerapplyDy.get("terminatetime"));
        }
        CommUtils.setValueNoChangedEvent(this.getView(), "terreason", cerapplyDy.get("terreason"));
    }
}
