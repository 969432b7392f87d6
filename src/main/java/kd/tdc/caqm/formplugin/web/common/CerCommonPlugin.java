/*
 * Opens related forms from toolbar operations on certification pages and, on the examine bill,
 * builds cached display data for self-assessment and examiner-assessment ability items.
 * beforeBindData calls initData, which finds the assess form for the chosen level and then runs
 * initSelfAss and initExamineAss. Each of these groups the standard's rank rows by root group and
 * stores a JSON group list under "data"+prefix; through initCapItemDetailCache it also stores a
 * JSON per-item detail map under "itemCache"+prefix in the page cache. Later operations read that
 * cache: changeexamine feeds it through showEntryView and formatSingleSelfAss into embedded child
 * pages, and viewitemdetail uses the currItemId that initExamineAss stored. The page cache is the
 * only state these steps share, so the init methods must run before any operation that reads it.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.cerapply.CerApplyFormService;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.bussiness.domain.certificate.service.ExamineDomainService;
import kd.tdc.caqm.bussiness.domain.certificate.service.ResolutionDomainService;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 认证通用插件
 *
 */
public final class CerCommonPlugin extends HRDataBaseEdit {


    private static final String PERM_VIEW = "47150e89000000ac";

    private static final Log logger = LogFactory.getLog(CerCommonPlugin.class);



    /**
     * 注册监听
     *
     * @param event 事件
     */
    @Override
    public void registerListener(EventObject event) {
        // Registers this plugin for item-click events from the advcontoolbarap toolbar, after the
        // base registration.
        super.registerListener(event);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});

    }

    /**
     * 初始化事件
     *
     * @param args 事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // This applies only when the opening app id is wftask; forms opened any other way keep the
        // normal permission checks and get no SOURCE param.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        if ("wftask".equals(formShowParameter.getAppId())) {
            formShowParameter.setCustomParam("SOURCE", "WF");
            // 设置查看权限到FLAG，从而跳过各类校验
            formShowParameter.setHasRight(true);
            formShowParameter.setCustomParam("FormOperate_SkipAllOpCheckRight", Boolean.TRUE);
        }

    }


    /**
     * 初始化事件
     *
     * @param event 事件
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Only the caqm_cerexamine entity builds assessment data. getDataEntity(true) loads the
        // full entity, and cerlevel must be set, because its id is read without a null check.
        String entityId = getView().getEntityId();
        // 获取认证等级ID
        if (HRStringUtils.equals("caqm_cerexamine", entityId)) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObject cerlevel = dataEntity.getDynamicObject("cerlevel");
            long cerlevelId = cerlevel.getLong("id");
            // 展示自评、考评项
            initData(cerlevelId);

        }

    }

    /**
     * 操作后处理
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Services are created per call. The branches below are separate ifs keyed on operateKey,
        // so only the branch whose key matches runs.
        ResolutionDomainService resoService = new ResolutionDomainService();

        ExamineDomainService examineService = new ExamineDomainService();
        CaqmFormService formService = new CaqmFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //查看标准详情
        if (HRStringUtils.equals(operateKey, "viewstddetail")) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String formId = formShowParameter.getFormId();
            // These forms hold the standard and level on their cerapply reference rather than on
            // their own fields. That decides both which validation runs and where standId and
            // levelId are read further down.
            boolean isCerapplyRefForm =
                    HRStringUtils.equals(formId, "caqm_empselfassess")
                            || HRStringUtils.equals(formId, "caqm_qualexamine")
                            || HRStringUtils.equals(formId, "caqm_appealdeal")
                            || HRStringUtils.equals(formId, "caqm_appealreso")
                            || HRStringUtils.equals(formId, "caqm_appealarrange");

            if (!isCerapplyRefForm) {
                if (StringUtils.isEmpty(getModel().getDataEntity().getString("cerstand"))
                        || StringUtils.isEmpty(getModel().getDataEntity().getString("cerlevel"))) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择认证标准和等级。",
                            "CerCommonPlugin_0", "tdc-caqm-formplugin"));
                    return;
                }
            }
            //如果是考评单或决议单，查询不到数据时不处理
            if (HRStringUtils.equals("caqm_cerexamine", formId)
                    || HRStringUtils.equals("caqm_cerresolution", formId)) {
                // If no stored examine or resolution bill is found for this id, the operation ends
                // without opening anything or showing a tip.
                Long id = getModel().getDataEntity().getLong("id");
                DynamicObject dynamicObject = HRStringUtils.equals("caqm_cerexamine", formId)
                        ? examineService.queryOne(id) : resoService.queryOne("id", id);
                if (dynamicObject == null) {
                    return;
                }
            }
            long standId;
            long levelId;
            if (isCerapplyRefForm) {
                DynamicObject cerApply = (DynamicObject) getModel().getValue("cerapply");
                if (cerApply == null
                        || StringUtils.isEmpty(cerApply.getString("cerstand"))
                        || StringUtils.isEmpty(cerApply.getString("cerlevel"))) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择认证标准和等级。",
                            "CerCommonPlugin_0", "tdc-caqm-formplugin"));
                    return;
                }
                // Dotted keys read the referenced objects' ids directly from the cerapply object.
                standId = cerApply.getLong("cerstand.id");
                levelId = cerApply.getLong("cerlevel.id");
            } else {
                standId = getModel().getDataEntity().getLong("cerstand.id");
                levelId = getModel().getDataEntity().getLong("cerlevel.id");
            }
            // The detail page receives the standard id under standId and the level id under the
            // key cerlevel, and opens in view status in a new main tab.
            Map<String, Object> customMap = new HashMap<>(1);
            customMap.put("standId", standId);
            customMap.put("cerlevel", levelId);
            formService.commShowForm("caqm_cerstddetail",
                    customMap,
                    this, OperationStatus.VIEW, ShowType.MainNewTabPage, null, null, new FormShowParameter());

        }
        if (HRStringUtils.equals(operateKey, "changeselfinfo")) {
            // Visibility of the self-assessment panel follows the boolean returned for this apply
            // id; the false flag and the panel key are passed straight to CerApplyFormService.
            Long applyId = getModel().getDataEntity().getLong("cerapply.id");
            Boolean showSelfFlex = CerApplyFormService.showSelfAssEntity(applyId, false, this, "selfviewflex");
            getView().setVisible(showSelfFlex, new String[]{"selfviewflex"});
        }

        if (HRStringUtils.equals(operateKey, "changeexamine")) {
            // Rebuilds the examine panel from the cached Examine data. showEntryView has already
            // issued showForm for each group's child page before the new panel metadata is pushed
            // to the control with the same key.
            FlexPanelAp examFlex = showEntryView("examdetailviewflex", "caqm_examineview", "Examine");
            getView().updateControlMetadata(examFlex.getKey(), examFlex.createControl());
        }

        if (HRStringUtils.equals("viewitemdetail", operateKey)) {
            // Relies on the currItemId string that initExamineAss wrote to the page cache; it is
            // parsed to a long item id here.
            String currItemId = getPageCache().get("currItemId");
            if (HRStringUtils.isNotEmpty(currItemId)) {
                formService.showItemDetail(Long.parseLong(currItemId), getView());
            }
        }

        if (HRStringUtils.equals("viewcerinfo", operateKey)
                || HRStringUtils.equals("viewempinfo", operateKey)) {

            Map<String, Object> paramMap = new HashMap<>(4);
            // pkId is set only when the bill has a cerapply; otherwise the target bill opens in
            // view status with no record id. paramMap stays empty.
            BillShowParameter billShowParameter = new BillShowParameter();
            DynamicObject parentDataEntity = getModel().getDataEntity();
            DynamicObject cerApplyDyn = parentDataEntity.getDynamicObject("cerapply");
            if (null != cerApplyDyn) {
                billShowParameter.setPkId(cerApplyDyn.getPkValue());
            }
            // viewcerinfo opens the certification apply bill, and viewempinfo opens the employee
            // apply bill.
            String formId = HRStringUtils.equals("viewcerinfo", operateKey) ? "caqm_cerapplybill"
                    : "caqm_empapplybill";
            formService.commShowForm(formId,
                    paramMap,
                    this, OperationStatus.VIEW, ShowType.MainNewTabPage, null, null, billShowParameter);
        }
    }

    /**
     * Builds a vertical, non-wrapping flex panel holding one sub-panel per cached root group.
     * preFix selects the cache keys, so "Examine" reads the dataExamine and itemCacheExamine
     * entries written by initExamineAss and initCapItemDetailCache.
     */
    private FlexPanelAp showEntryView(String targetFlex, String targetPage, String preFix) {
        String itemCache = getPageCache().get("itemCache" + preFix);
        String data = getPageCache().get("data" + preFix);

        FlexPanelAp allItemsPanel = new HRFlexPanelAp.Builder(targetFlex)
                .setName(ResManager.loadKDString("员工自评", "CerExaminePlugin_4",
                        "tdc-caqm-formplugin")).build();
        allItemsPanel.setDirection("column");
        allItemsPanel.setAlignItems("stretch");
        allItemsPanel.setJustifyContent("flex-start");

        allItemsPanel.setWrap(false);
        // Only the selfviewflex target gets a -30px left margin; other targets keep the default
        // style.
        if (HRStringUtils.equals(targetFlex, "selfviewflex")) {
            Style style = new Style();
            Margin margin = new Margin();
            margin.setLeft("-30px");
            style.setMargin(margin);
            allItemsPanel.setStyle(style);
        }


        // With no cached group data, the panel is returned with no children and no child forms are
        // shown.
        if (HRStringUtils.isEmpty(data)) {
            return allItemsPanel;
        }
        // The cache holds the JSON list built by initSelfAss or initExamineAss: one map per root
        // group, carrying topGroupId and capItems.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(data, List.class);
        dataList.forEach(groupInfo -> formatSingleSelfAss(allItemsPanel, groupInfo, itemCache, targetPage));

        return allItemsPanel;
    }

    /**
     * Adds one child panel keyed by the group id and opens targetPage inside it, passing this
     * group's map and the whole item detail cache as JSON custom params. When itemCache is empty
     * nothing is added, so a group list without item details yields an empty outer panel.
     */
    private void formatSingleSelfAss(FlexPanelAp allItemsPanel, Map<String, Object> groupInfo, String itemCache,
                                     String targetPage) {
        if (HRStringUtils.isEmpty(itemCache)) {
            return;
        }
        String topGroupId = MapUtils.getString(groupInfo, "topGroupId");
        // topGroupId is both the panel key and the name, and the child form targets that key, so
        // group ids must be unique in the list; the distinct step on rootGroupList keeps them
        // unique.
        FlexPanelAp itemPanel = new HRFlexPanelAp.Builder(topGroupId).setName(topGroupId).build();
        itemPanel.setWrap(false);
        allItemsPanel.getItems().add(itemPanel);


        FormShowParameter itemShowParameter = new FormShowParameter();
        itemShowParameter.setFormId(targetPage);
        itemShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        itemShowParameter.getOpenStyle().setTargetKey(topGroupId);
        // The embedded page takes the host form's status, so a host in view status opens its child
        // pages in view status too.
        itemShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        itemShowParameter.setCustomParam("groupInfo", SerializationUtils.toJsonString(groupInfo));
        itemShowParameter.setCustomParam("itemCache", itemCache);
        this.getView().showForm(itemShowParameter);
    }


    /**
     * 展示自评、考评项
     *
     * @param cerlevelId 认证等级ID
     */
    private void initData(long cerlevelId) {
        // Loads the full standard to read both its rank rows (qualicaprankentry) and its
        // requirement rows (qualirequireentity).
        long cerStdId = getModel().getDataEntity().getLong("cerstand.id");
        DynamicObject cerStd = new QualiStandardDomainService().loadById(cerStdId);
        DynamicObjectCollection stdRankEntry = cerStd.getDynamicObjectCollection("qualicaprankentry");

        DynamicObjectCollection quaEntry = cerStd.getDynamicObjectCollection("qualirequireentity");
        // The first requirement row whose qualirankinfoid equals the level supplies the assess
        // form id; with no match the id is 0.
        Long assessFormId = quaEntry.stream()
                .filter(row -> row.getLong("qualirankinfoid")
                        == cerlevelId)
                .findFirst()
                .map(row -> row.getLong("assessform.id"))
                .orElse(0L);

        // Cached as a string, for example "0" when no requirement row matched.
        getPageCache().put("assessFormId", String.valueOf(assessFormId));
        DynamicObject assessForm = AssessFormApplicationService.getInstance().queryOneById("", assessFormId);
        if (assessForm == null) {
            return;
        }
        // Self-assessment data is built only while dataSelf is absent from the page cache, whereas
        // examine data is rebuilt on every bind.
        if (HRStringUtils.isEmpty(getPageCache().get("dataSelf"))) {
            initSelfAss(cerlevelId, stdRankEntry, assessForm);
        }
        initExamineAss(cerlevelId, stdRankEntry, assessForm);

    }

    /**
     * Builds the self-assessment group list for the level and caches it as dataSelf. When the
     * self-assessment entry is empty it returns early and caches nothing, not even the item
     * details.
     */
    private void initSelfAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm) {
        DynamicObjectCollection selfCollection = getModel().getEntryEntity("selfassentry");
        if (CollectionUtils.isEmpty(selfCollection)) {
            return;
        }
        // Keyed by ability item id; if two rows share an item, the later row wins.
        Map<String, DynamicObject> itemMap = selfCollection.stream()
                .collect(Collectors.toMap(row ->
                        row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));
        // 按一级分组归类
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") ==
                        cerlevelId && qualcap.getBoolean("isselfassess"))
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));

        // groupingBy returns a HashMap with no order, so this separate distinct list keeps root
        // groups in the order they first appear in the rank rows. Both use the same filter, so
        // every listed group has a key in rootGroupMap.
        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") ==
                        cerlevelId && qualcap.getBoolean("isselfassess"))
                .map(row -> row.getDynamicObject("rootgroup"))
                .distinct()
                .collect(Collectors.toList());


        // The review type is also stored in the page cache under reviewType.
        String reviewType = assessForm.getString("reviewtype");
        getPageCache().put("reviewType", reviewType);
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        List<Map<String, Object>> dataList = rootGroupList.stream()
                .map(rootGroup -> {
                    Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
                    rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
                    rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
                    rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));

                    List<DynamicObject> items = rootGroupMap.get(rootGroup).stream()
                            .distinct().collect(Collectors.toList());

                    List<Map<String, Object>> itemInfos = items
                            .stream().map(item -> {
                                Map<String, Object> itemInfo = new HashMap<>(16);
                                String itemId = item.getString("itemid");
                                // Standard items with no matching self-assessment row are still
                                // listed, with a blank name and number and the string "0L" as id.
                                if (itemMap.get(itemId) == null) {
                                    itemInfo.put("itemName", " ");
                                    itemInfo.put("itemNumber", " ");
                                    itemInfo.put("itemId", "0L");
                                } else {
                                    DynamicObject itemDyn = itemMap.get(itemId).getDynamicObject("abilityitem");
                                    itemInfo.put("itemName", itemDyn.getString("name"));
                                    itemInfo.put("itemNumber", itemDyn.getString("number"));
                                    itemInfo.put("itemId", itemDyn.getString("id"));
                                }
                                return itemInfo;
                            }).collect(Collectors.toList());

                    rootGroupInfoMap.put("capItems", itemInfos);

                    return rootGroupInfoMap;
                })
                .collect(Collectors.toList());

        // Stored as JSON under dataSelf, which also makes the check in initData skip this method
        // on later binds.
        getView().getPageCache().put("dataSelf", SerializationUtils.toJsonString(dataList));
        // 缓存能力项的数据 考评和自评的一起存
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Self", "abilityitem",
                "empgoallevel");

    }


    /**
     * Same grouping as initSelfAss, but for rank rows marked isexaminerassess. It reads examentry,
     * adds the group type, and drops standard items that have no examine row.
     */
    private void initExamineAss(long cerlevelId, DynamicObjectCollection stdRankEntry, DynamicObject assessForm) {
        DynamicObjectCollection examCollection = getModel().getEntryEntity("examentry");
        if (CollectionUtils.isEmpty(examCollection)) {
            return;
        }
        Map<DynamicObject, List<DynamicObject>> rootGroupMap = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") ==
                        cerlevelId && qualcap.getBoolean("isexaminerassess"))
                .collect(Collectors.groupingBy(row -> row.getDynamicObject("rootgroup")));

        List<DynamicObject> rootGroupList = stdRankEntry.stream()
                .filter(qualcap -> qualcap.getLong("gradeid") ==
                        cerlevelId && qualcap.getBoolean("isexaminerassess"))
                .map(row -> row.getDynamicObject("rootgroup"))
                .distinct()
                .collect(Collectors.toList());

        // Keyed by examabilityitem id; a later duplicate row replaces an earlier one.
        Map<String, DynamicObject> itemMap = examCollection.stream()
                .collect(Collectors.toMap(row -> row.getString("examabilityitem.id"),
                        row -> row, (oldValue, newValue) -> newValue));
        String reviewType = assessForm.getString("reviewtype");
        AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        List<Map<String, Object>> dataList = rootGroupList.stream()
                .map(rootGroup -> {
                    Map<String, Object> rootGroupInfoMap = new HashMap<>(16);
                    rootGroupInfoMap.put("topGroupName", rootGroup.getString("name"));
                    rootGroupInfoMap.put("topGroupNumber", rootGroup.getString("number"));
                    rootGroupInfoMap.put("topGroupId", rootGroup.getString("id"));
                    rootGroupInfoMap.put("topGroupType", rootGroup.getString("type"));

                    List<DynamicObject> items = rootGroupMap.get(rootGroup).stream()
                            .distinct().collect(Collectors.toList());

                    List<Map<String, Object>> itemInfos = items
                            .stream()
                            .filter(item -> itemMap.get(item.getString("itemid")) != null)
                            .map(item -> {
                                Map<String, Object> itemInfo = new HashMap<>(16);
                                String itemId = item.getString("itemid");
                                DynamicObject itemDyn
                                        = itemMap.get(itemId).getDynamicObject("examabilityitem");
                                itemInfo.put("itemName", itemDyn.getString("name"));
                                itemInfo.put("itemNumber", itemDyn.getString("number"));
                                itemInfo.put("itemId", itemDyn.getString("id"));
                                return itemInfo;
                            }).collect(Collectors.toList());

                    rootGroupInfoMap.put("capItems", itemInfos);
                    return rootGroupInfoMap;
                })
                .collect(Collectors.toList());

        getView().getPageCache().put("dataExamine", SerializationUtils.toJsonString(dataList));
        // The examine detail cache is read through itemCacheExamine when changeexamine rebuilds
        // the panel.
        initCapItemDetailCache(itemMap, stdRankEntry, cerlevelId, assessForm, "Examine", "examabilityitem",
                "goallevel");

        if (HRCollUtil.isEmpty(dataList)) {
            logger.info("dataList is empty");
            return;
        }
        // The first group and its first item become the current selection. For example, dataList
        // [{topGroupId:"7", capItems:[{itemId:"42"}]}] stores currRootGroupId 7 and currItemId 42,
        // which viewitemdetail later opens.
        String firstRootGroupId = (String) dataList.get(0).get("topGroupId");
        this.getView().getPageCache().put("currRootGroupId", firstRootGroupId);

        // If the first group has no items, currRootGroupId is still set but currItemId is not
        // written and keeps any earlier value.
        if (HRCollUtil.isEmpty((List) dataList.get(0).get("capItems"))) {
            logger.info("capItems is empty");
            return;
        }
        String firstItemId = (String) ((Map) ((List) dataList.get(0).get("capItems")).get(0)).get("itemId");

        this.getView().getPageCache().put("currItemId", firstItemId);
    }


    /**
     * 缓存能力项的详细信息
     *
     * @param itemMap       自评或考评数据
     * @param stdRankEntry  认证标准能力项
     * @param cerlevelId    认证等级ID
     * @param assessForm    考评表单
     * @param preKey        缓存键前缀
     * @param itemField     能力项字段
     * @param levelField    等级字段
     */
    private void initCapItemDetailCache(Map<String, DynamicObject> itemMap,
                                        DynamicObjectCollection stdRankEntry,
                                        long cerlevelId,
                                        DynamicObject assessForm,
                                        String preKey,
                                        String itemField,
                                        String levelField) {
        String reviewType = assessForm.getString("reviewtype");

        // The review type picks which self-assessment field holds the self score for this assess
        // form.
        String selfField = AssessFormTypeEnum.getEnumByReviewType(reviewType).getSelfField();

        // peek fills groupIdSet while toMap consumes the stream, so the set is complete only after
        // collect, and the group query must follow it. For a path such as "12-34-", ids 12 and 34
        // are added and the empty part is skipped; the map keeps the first row for each itemid.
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

                }).collect(Collectors.toMap(row -> row.getString("itemid"),
                        row -> row, (v1, v2) -> v1));

        // One query resolves the names of all groups on every item's path. The id-to-name map is
        // keyed by the id string so it matches the split path parts.
        DynamicObject[] groupInfo = new HbssApplicationService().queryGroupMsg(groupIdSet);

        Map<String, String> groupIdNameMap = Arrays.stream(groupInfo)
                .collect(Collectors.toMap(row -> row.getString("id")
                        , row -> row.getString("name"), (v1, v2) -> v1));

        // Examine and self rows are read again here whatever preKey is, so both the Self and
        // Examine caches carry self scores and examine results for each item. Examine keeps the
        // first duplicate row and self keeps the last.
        DynamicObjectCollection examEntry = getModel().getEntryEntity("examentry");
        // 考评记录
        Map<String, DynamicObject> examItemMap = examEntry.stream().collect(Collectors.toMap(row -> row.getString("examabilityitem.id")
                , row -> row, (v1, v2) -> v1));

        DynamicObjectCollection selfCollection = getModel().getEntryEntity("selfassentry");
        Map<String, DynamicObject> selfItemMap = selfCollection.stream()
                .collect(Collectors.toMap(row ->
                        row.getString("abilityitem.id"), row -> row, (oldValue, newValue) -> newValue));

        // Builds one detail map per entry of itemMap, keyed by its ability item id string.
        Map<String, Map<String, Object>> itemsMap = itemMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> String.valueOf(entry.getKey()), entry -> {
                    DynamicObject selfEntrySingle = entry.getValue();
                    DynamicObject item = selfEntrySingle.getDynamicObject(itemField);
                    String itemId = item.getString("id");
                    Map<String, Object> itemDetailMap = new HashMap<>(16);
                    itemDetailMap.put("itemName", item.getString("name"));
                    itemDetailMap.put("itemNumber", item.getString("number"));
                    itemDetailMap.put("itemId", item.getString("id"));
                    itemDetailMap.put("itemdefinition", item.getString("definition"));

                    DynamicObject applyLevel = entry.getValue();
                    DynamicObject applyLevelDyn = applyLevel.getDynamicObject(levelField);
                    // Applied-level fields come from levelField (empgoallevel or goallevel) and
                    // are left out when it is unset.
                    if (applyLevelDyn != null) {
                        itemDetailMap.put("applyLevel", applyLevelDyn
                                .getString("rankname"));
                        itemDetailMap.put("applylevelId", applyLevelDyn
                                .getString("id"));
                        itemDetailMap.put("defination", applyLevelDyn
                                .getString("groupsubdefinition"));
                    }
                    // The standard row for the item gives its group path, which is turned into
                    // names joined by "/". For example, path "12-34" with names A and B gives
                    // "A/B".
                    DynamicObject qualCap = rootGroupMap.get(itemId);
                    if (qualCap != null) {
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

                        String longGroupName = String.join("/", groupChainNameList);

                        itemDetailMap.put("longgroupname", longGroupName);

                    }

                    // Self data adds the score, its display text, the summary, the attachment
                    // count as a string and the attachment ids.
                    DynamicObject selfItem = selfItemMap.get(itemId);
                    if (selfItem != null) {
                        String value = selfItem.getString(selfField);
                        if (HRStringUtils.isNotEmpty(value)) {
                            itemDetailMap.put("value", value);
                            formatSelfTextShow(itemDetailMap, assessForm, value, "valueText");
                        }
                        String selfSummary = selfItem.getString("selfsummary");
                        itemDetailMap.put("selfsum", selfSummary);
                        String fileNum = selfItem.getDynamicObjectCollection("attachmentfield").size() + "";
                        itemDetailMap.put("fileNum", fileNum);
                        List<String> attachIds = selfItem.getDynamicObjectCollection("attachmentfield")
                                .stream().map(row ->
                                        row.getString("fbasedataid_id")).collect(Collectors.toList());
                        itemDetailMap.put("attachIds", attachIds);

                    }
                    // The examiner's option becomes examValue, with its display text in
                    // examValueText.
                    DynamicObject examEntryRow = examItemMap.get(itemId);
                    if (examEntryRow != null) {
                        String examRes = examEntryRow.getString("option");
                        if (HRStringUtils.isNotEmpty(examRes)) {
                            itemDetailMap.put("examValue", examRes);
                            formatSelfTextShow(itemDetailMap, assessForm, examRes, "examValueText");
                        }

                    }


                    return itemDetailMap;

                }, (v1, v2) -> v1));
        // Stored as itemCacheSelf or itemCacheExamine; this is the item cache that
        // formatSingleSelfAss passes to each child page.
        getPageCache().put("itemCache" + preKey, SerializationUtils.toJsonString(itemsMap));

    }

    /**
     * Writes the display text for a raw score into valueTextField, choosing the format from the
     * assess form's review type. Unknown types and out-of-range star values leave an empty string.
     */
    private void formatSelfTextShow(Map<String, Object> itemDetailMap,
                                    DynamicObject assessForm,
                                    String value,
                                    String valueTextField) {
        // 格式化评分结果
        DynamicObjectCollection formTagCollection = assessForm.getDynamicObjectCollection("entryentity");
        String reviewType = assessForm.getString("reviewtype");
        String valueText = "";
       // en-US:Score
        switch (reviewType) {
            case "10":
                // value is a 1-based position in the form's tag rows; for example, "3" reads the
                // scoretag of the third row.
                valueText = formTagCollection.get(Integer.parseInt(value) - 1).getString("scoretag");
                break;
                //en-US:Numerical
            case "20":
                // The decimal setting maps to a scale name that is parsed as a digit count, and
                // the value is rounded toward negative infinity. For example, "4.567" at scale 2
                // gives "4.56".
                String decimal = AssessFormDecimalScaleEnum.getNameByValue(assessForm.getString("decimal"));
                valueText = new BigDecimal(value).setScale(Integer.parseInt(decimal), RoundingMode.FLOOR).toString();
                break;
                //en-US:Star rating
            case "30":
                // A star value of n shows n solid stars followed by the tag of row n, so "3" gives
                // three stars plus the third tag. Values outside 1 to the row count give no text.
                int index = Integer.parseInt(value) - 1;
                if (index < formTagCollection.size() && index >= 0) {
                    StringBuilder stringBuilder = new StringBuilder();

                    for (int i = 0; i < Integer.parseInt(value); i++) {
                        // 使用实心五角星字符
                        stringBuilder.append("\u2605");
                    }
                    String s = stringBuilder.toString();

                    valueText = s + formTagCollection.get(index)
                            .getString("scoretag");
                }

                break;
            default:
                break;

        }

        itemDetailMap.put(valueTextField, valueText);
    }
}
