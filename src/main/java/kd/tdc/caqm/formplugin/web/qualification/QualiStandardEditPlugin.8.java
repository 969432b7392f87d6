/*
 * Drives the edit form of a qualification standard. It builds one tab per selected qualification
 * rank of the chosen rank scheme and opens a caqm_quastdrankconfig child form inside each tab.
 * Rank pickers are limited to that scheme and to the current lowest and highest bounds. Saves,
 * change confirmations and child-form callbacks lead to a refresh and a rebuild of the tabs. The
 * plugin and its child views share state through page-cache keys such as rankConfigPage-<rankId>,
 * rankConfigCache-<rankId>, quastdrankcapitem-<rankId>-<groupId>, allItemGroupIds and
 * itemChangeIds.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.CaqmEntitySafeValue;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.RankSchemeDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as a search, tree-check and F7 listener; the F7 hook is what scopes the three rank
 * fields to the selected rank scheme.
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeCheckListener,
        BeforeF7SelectListener, QualiStandardConstants {

    /**
     * Gathers every capacity item shown in the open rank-group child views and checks them against
     * hbss_capacityitem through getChangedIds. It returns true only when at least one changed id
     * comes back, and it caches those ids under itemChangeIds. It returns false early when no rank
     * is selected, when no items are found, or when nothing changed.
     */
    private boolean itemIsChangeByView() {
        IPageCache pageCache = getPageCache();
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            return false;
        }

        List<Long> allRootGroups = getRootGroups(true);
        //条目id->大组id放到缓存
        List<Long> allItemVids = new ArrayList<>(16);
        Map<Long, Long> itemAndGroupViewMap = new HashMap<>(16);
        for (Long quaRankEntryId : selectedQuaRankIds) {
            // The page id is cached when the rank's config form is opened; existView skips ranks
            // whose config form is not currently shown.
            String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
            if (!getView().existView(pageId)) {
                continue;
            }
            for (Long rootGroupId : allRootGroups) {
                // For rank entry 101 and root group 7 the key is "quastdrankcapitem-101-7"; a null
                // child view means that group has no form open for that rank.
                String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                IFormView rankGroupFlexView = getView().getView(pageCache.get(pageIdCacheKey));
                if (rankGroupFlexView == null) {
                    continue;
                }

                DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
                DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < capItemRankItems.size(); i++) {
                    DynamicObject capItemRankItem = capItemRankItems.get(i);
                    long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                    allItemVids.add(itemId);
                    // An item appearing under several ranks keeps only the last root group seen,
                    // while allItemVids keeps every occurrence.
                    itemAndGroupViewMap.put(itemId, rootGroupId);
                }
            }
        }
        // Written before the empty check, so the cached item-to-group map is replaced even when no
        // items were collected.
        pageCache.put("allItemGroupIds", SerializationUtils.serializeToBase64(itemAndGroupViewMap));

        if (allItemVids.isEmpty()) {
            return false;
        }

        Set<Long> changedIds = getChangedIds(allItemVids, "hbss_capacityitem");
        if (changedIds.isEmpty()) {
            return false;
        }

        pageCache.put("itemChangeIds", SerializationUtils.serializeToBase64(changedIds));
        return true;
    }

    /**
     * Only successful operations act here. A save or one of the confirm-change operations
     * refreshes the form, redraws the button panel, drops the per-rank config caches and rebuilds
     * the rank and group data, so the tabs reflect what was persisted.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        CaqmFormService formService = new CaqmFormService();
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The flag is stored before the refresh operation is invoked, so it is already in the
            // page cache while that refresh runs.
            getView().getPageCache().put("afterDoOperation.refresh", "true");
            getView().invokeOperation("refresh");
            getView().updateView("buttonflexpanelap");
            String formId = getView().getFormShowParameter().getFormId();
            Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
            // When the base-data config reports enablestatus "10" with audit checking off, the
            // bill goes straight to status A. The property is then marked as not changed so this
            // programmatic value does not count as a user edit.
            if ("10".equals(status.get("enablestatus").toString()) && !((boolean) status.get("auditcheck"))) {
                this.getModel().setValue("status", "A");
                formService.setPropertyNotDataChanged(getModel(), new String[]{"status"});
            }
            removeConfigCache();
            initRankAndGroupData();
        }

        if (isConfireChangeBtn(operateKey) && args.getOperationResult().isSuccess()) {
            IPageCache pageCache = getView().getPageCache();
            // Resetting these markers returns the form to a plain edit session after a change has
            // been confirmed.
            pageCache.put("justRunOneTime",null);
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("dataChangedKey", null);
            // The JSON snapshot is taken here, after dataChangedKey is cleared but before isChange
            // and fromPage are cleared on the live map, so the snapshot still holds those two
            // values.
            getView().getPageCache().put("customParamMap", SerializationUtils.toJsonString(customParams));
            getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            // Clearing isChange matters to initQuaStdRankConfigTabPage: with status C, enable "1"
            // and no isChange, the child config forms open read-only.
            customParams.put("isChange", null);
            customParams.put("fromPage", null);
            getView().invokeOperation("refresh");
            getView().updateView("buttonflexpanelap");
            removeConfigCache();
            initRankAndGroupData();
        }
    }

    /**
     * True only for confirmchange, auditconfirmchange and confirmchangenoaudit; any other key,
     * including null, gives false.
     */
    private boolean isConfireChangeBtn(String opKey) {
        if (!"confirmchange".equals(opKey) && !"auditconfirmchange".equals(opKey)
                && !"confirmchangenoaudit".equals(opKey)) {
            return false;
        }
        return true;
    }

    /**
     * Each rank picker lists only ranks of the current scheme, ordered by rankindex ascending. The
     * two single-rank pickers also bound each other: if highstrankcombo has rankindex 5,
     * lowestrankcombo offers only ranks with index 5 or lower, and the reverse holds for the
     * highest picker.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        if ("lowestrankcombo".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            DynamicObject highstRankCombo = (DynamicObject) this.getModel().getValue("highstrankcombo");
            if (highstRankCombo != null) {
                qFilters.add(new QFilter("rankindex", "<=", highstRankCombo.getInt("rankindex")));
            }
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }

        if ("highstrankcombo".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            DynamicObject lowestRankCombo = (DynamicObject) this.getModel().getValue("lowestrankcombo");
            if (lowestRankCombo != null) {
                qFilters.add(new QFilter("rankindex", ">=", lowestRankCombo.getInt("rankindex")));
            }
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
        }
        if ("rankmulbasedata".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("baseid", "=", getRankSchemeId()));
            listFilterParameter.setOrderBy("rankindex asc");
            listFilterParameter.getQFilters().addAll(qFilters);
            // The multi-select picker needs a close callback because its result is applied in
            // closedCallBack under the same action id.
            showParameter.setCloseCallBack(new CloseCallBack(this,"rankmulbasedata"));
        }
    }

    /**
     * Yields 0 when no rank scheme is chosen, and that 0 is what the F7 filters then use for
     * baseid.
     */
    private long getRankSchemeId() {
        DynamicObject rankScheme = (DynamicObject) this.getModel().getValue("rankscheme");
        long id = 0;
        if (rankScheme != null) {
            id = rankScheme.getLong("id");
        }
        return id;
    }

    /**
     * Dispatches on the action id. A rank change cleans the scheme-dependent data, a
     * changePropertiesPrefix flag string triggers the matching cleanups, and a multi-rank
     * selection writes the chosen ranks back to the model.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);

        String actionId = args.getActionId();
        if ("qualiRankChanged".equals(actionId)) {
            rankSchemeCleaning();
        }
        // The suffix is read as positional flags, so it must hold at least three characters. For
        // example "changePropertiesPrefix:101" runs the assess-form and item cleanups but skips
        // the group cleanup.
        if (StringUtils.isNotEmpty(actionId) && actionId.startsWith("changePropertiesPrefix:")) {
            String binaryStr = actionId.replace("changePropertiesPrefix:", "");
            //第一位表示修改的是评估表
            if ('1' == binaryStr.charAt(0)) {
                assessFormCleaning();
            }

            //第二位表示修改的是大组
            if ('1' == binaryStr.charAt(1)) {
                groupCleaning();
            }

            //第三位表示修改的是条目
            if ('1' == binaryStr.charAt(2)) {
                itemCleaning();
            }
        }

        if ("rankmulbasedata".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) args.getReturnData();
            if (HRCollUtil.isNotEmpty(returnData)){
                // Primary keys are turned into longs through their string form before the rank
                // entries are queried.
                List<Long> checkRankIdList = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
                // Sorting by rankindex ascending is what lets the first and last ids below serve
                // as the lowest and highest rank.
                DynamicObjectCollection rankEntry = new RankSchemeDomainService().queryEntryByEntryIdsByFilters("id,name,rankindex", checkRankIdList,new String[]{"rankindex asc"});
                // If none of the picked ids resolve to rank entries, the model is left untouched.
                if (HRCollUtil.isEmpty(rankEntry)){
                    return;
                }
                List<Long> randIds = rankEntry.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                // Names are joined in rankindex order. Picks with indexes 3, 1 and 2 give names
                // ordered 1, 2, 3, the lowest combo gets the id for index 1 and the highest combo
                // gets the id for index 3.
                String rankName = rankEntry.stream().map(row -> row.getString("name")).collect(Collectors.joining(","));
                this.getModel().setValue("rankmulbasedata",randIds.toArray());
                this.getModel().setValue("rankrange", rankName);
                IDataModel model = getModel();
                // The bounds are set inside beginInit/endInit, so setting them does not fire the
                // usual property-change handling; rankflex is then redrawn explicitly.
                model.beginInit();
                model.setValue("lowestrankcombo", randIds.get(0) );
                model.setValue("highstrankcombo", randIds.get(randIds.size() - 1));
                model.endInit();
                getView().updateView("rankflex");
                initRankAndGroupData();
            }
        }
    }

    /**
     * Marks the group, requirement, capability-rank and storage entries as not changed, so
     * differences in these plugin-maintained entries do not count as unsaved edits on close.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        CaqmFormService formService = new CaqmFormService();
        formService.setPropertyNotDataChanged(this.getModel(), new String[]{"levelonegroupentryentity", "choosedgroup", "qualirequireentity", "qualicaprankentry","storageentity"});
    }

    /**
     * Rebuilds the rank tab control from scratch and opens one caqm_quastdrankconfig form per
     * selected rank. Each child form receives a serialized QuaStdRankEntryConfig built from the
     * page cache when present, otherwise from the saved requirement and capability-rank rows. With
     * no scheme or no selected rank, the tab is hidden and the empty-tips panel is shown instead.
     */
    private void initQuaStdRankConfigTabPage(List<CapGroupInfo> allLevelOneGroup) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        if (rankScheme == null) {
            getView().setVisible(Boolean.FALSE, new String[]{"quaranktab"});
            getView().setVisible(Boolean.TRUE, new String[]{"emptytipsflex"});
            return;
        }

        DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
        DynamicObjectCollection requireEntry = dataEntity.getDynamicObjectCollection("qualirequireentity");
        // Requirement rows are keyed by qualirankinfoid; when two rows share a rank, the first one
        // wins.
        Map<Long, DynamicObject> requireEntryMap = requireEntry.stream().collect(Collectors.toMap(row -> row.getLong("qualirankinfoid"), Function.identity(), (v1, v2) -> v1));
        // Loads every capacity group (null filter) so each item row can be linked to its group by
        // id; when ids repeat, the last group wins.
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        Map<Long, DynamicObject> groupIdIdentityMap = allCapacityGroupMap.values().stream().collect(Collectors.toMap(group -> group.getLong("id"),
                Function.identity(), (v1, v2) -> v2));

        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        if (selectedQuaRankIds.isEmpty()) {
            getView().setVisible(Boolean.FALSE, new String[]{"quaranktab"});
            getView().setVisible(Boolean.TRUE, new String[]{"emptytipsflex"});
            return;
        }

        DynamicObjectCollection quaRankEntry = rankScheme.getDynamicObjectCollection("qualirankentry");
        IPageCache pageCache = getView().getPageCache();
        Tab quaRankTab = getControl("quaranktab");
        // A fresh TabAp is assembled on each call, so earlier tab pages are not carried into the
        // new metadata.
        TabAp tabAp = new TabAp();
        tabAp.getItems().clear();
        tabAp.setKey("quaranktab");
        tabAp.setTabStyle(4);

        String firstTabPageKey = "";
        // Tabs follow the scheme's rank-entry order, not the iteration order of the selected-id
        // set.
        for (DynamicObject quaRankRow : quaRankEntry) {
            long entryId = quaRankRow.getLong("id");
            if (!selectedQuaRankIds.contains(entryId)) {
                continue;
            }
            //创建tabpage页
            String rankName = quaRankRow.getString("rankname");
            pageCache.put("tabPageName-" + entryId, rankName);
            String tabPageKey = "tabpageap" + entryId;
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setId(tabPageKey);
            tabPageAp.setKey(tabPageKey);
            tabPageAp.setName(new LocaleString(rankName));
            tabAp.getItems().add(tabPageAp);
            // The first selected rank in scheme order becomes the tab activated at the end.
            if ("".equals(firstTabPageKey)) {
                firstTabPageKey = tabPageKey;
            }

            //打开form
            FormShowParameter fsp = new FormShowParameter();
            // The page id is read from the new show parameter before showing the form and cached,
            // which is how itemIsChangeByView later finds this child view.
            String configPageId = fsp.getPageId();
            pageCache.put("rankConfigPage-" + entryId, configPageId);
            fsp.setFormId("caqm_quastdrankconfig");
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            fsp.getOpenStyle().setTargetKey(tabPageKey);
            fsp.setCaption(rankName);
            //是否是查看历史版本页面
            Object showHisVersion=this.getView().getFormShowParameter().getCustomParam("option");
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            boolean hisVersionPage=false;
            if (showHisVersion==null){
                hisVersionPage=false;
            }else{
                if ("showhisversion".equals(showHisVersion.toString())){
                    hisVersionPage=true;
                }
            }

            String billstatus = (String)getModel().getValue("status");
            String enable = (String)getModel().getValue("enable");
            Object isChange = this.getView().getFormShowParameter().getCustomParam("isChange");
            // A bill in status C with enable "1" is treated as view-only unless the form was
            // opened with an isChange parameter.
            boolean isViewData =
                    HRStringUtils.equals(billstatus,"C")&&HRStringUtils.equals(enable,"1")&& null == isChange;

            // Any one of these conditions is enough to open the child form in view mode: the form
            // is in view status, the page cache marks the page as view, it is the history-version
            // page, or the bill is view-only data.
            if (OperationStatus.VIEW.equals(status) || "view".equals(pageCache.get("pageStatus")) || hisVersionPage || isViewData){
                fsp.setStatus(OperationStatus.VIEW);
            }

            QuaStdRankEntryConfig quaStdRankEntryConfig = null;
            Map<Long, CapGroupInfo> cachedGroupMap = new HashMap<>(16);
            // A cached config for this rank takes precedence over the persisted rows, so edits
            // made in the child form survive a rebuild.
            String configCacheStr = pageCache.get("rankConfigCache-" + entryId);
            if (HRStringUtils.isNotEmpty(configCacheStr)) {
                quaStdRankEntryConfig = (QuaStdRankEntryConfig) SerializationUtils.deSerializeFromBase64(configCacheStr);
                List<CapGroupInfo> capGroupInfos = quaStdRankEntryConfig.getCapGroupInfos();
                if (HRCollUtil.isNotEmpty(capGroupInfos)) {
                    cachedGroupMap = capGroupInfos.stream().collect(Collectors.toMap(CapGroupInfo::getCapacityGroupId, Function.identity(), (v1, v2) -> v1));
                }
            }

            // The group list always follows allLevelOneGroup. For a cached group only the check
            // flag is refreshed and its item list is kept, while an uncached group is built from
            // capability-rank rows.
            List<CapGroupInfo> capGroupInfosInCurRank = new ArrayList<>();
            for (CapGroupInfo capGroupInfo : allLevelOneGroup) {
                Long capacityGroupId = capGroupInfo.getCapacityGroupId();

                CapGroupInfo cachedGroupInfo = cachedGroupMap.get(capacityGroupId);
                boolean isCheck = capGroupInfo.isCheck();
                if (cachedGroupInfo != null) {
                    cachedGroupInfo.setCheck(isCheck);
                    capGroupInfosInCurRank.add(cachedGroupInfo);
                    continue;
                }

                CapGroupInfo newCapGroup = new CapGroupInfo();
                newCapGroup.setCapacityGroupId(capacityGroupId);
                newCapGroup.setCheck(isCheck);

                // Items for a new group are the qualicaprankentry rows whose gradeid equals this
                // rank entry and whose root group equals this group.
                List<CapItemInfo> capItemInfos = capRankEntry.stream().filter(row -> row.getLong("gradeid") == entryId
                        && HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")) == capacityGroupId)
                        .map(row -> convertCapRankEntryRowToCapItemInfo(groupIdIdentityMap, newCapGroup, row)).collect(Collectors.toList());
                newCapGroup.setCapItemInfos(capItemInfos);
                capGroupInfosInCurRank.add(newCapGroup);
            }

            // There are three cases here. Without a cache, a saved requirement row supplies the
            // settings. Without a cache or a saved row, the rank was newly selected and gets an
            // empty config. With a cache, the cached config is kept, given this rank's id if it
            // lacks one, and receives the freshly merged groups.
            DynamicObject requireEntryRow = requireEntryMap.get(entryId);
            if ((quaStdRankEntryConfig == null) && requireEntryRow != null) {
                String isLimitExDate = requireEntryRow.getString("islimitexdate");
                Integer expiryDate = (Integer) requireEntryRow.get("expirydate");
                String expiryDateUnit = requireEntryRow.getString("expirydateunit");
                long assessFormId = HRDyObjectPropUtil.getId(requireEntryRow.getDynamicObject("assessform"));
                String requireDes = requireEntryRow.getString("requiredes");
                String ruleCondition = requireEntryRow.getString("rulecondition");
                String ruleConditionTag = requireEntryRow.getString("rulecondition_tag");
                quaStdRankEntryConfig = new QuaStdRankEntryConfig(entryId, isLimitExDate, expiryDate,
                        expiryDateUnit, assessFormId, requireDes, ruleCondition, ruleConditionTag, capGroupInfosInCurRank);
                //获取扩展字段参数
                String rankFieldValue = this.getPageCache().get("rankextendJson");
                // Extension field values are read from the requirement row using the field
                // description cached under rankextendJson.
                quaStdRankEntryConfig.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue,requireEntryRow));
            } else if (quaStdRankEntryConfig == null) {
                //选中新增的职级
                quaStdRankEntryConfig = new QuaStdRankEntryConfig();
                quaStdRankEntryConfig.setQuaRankEntryId(entryId);
                quaStdRankEntryConfig.setCapGroupInfos(capGroupInfosInCurRank);
            } else {
                if (quaStdRankEntryConfig.getQuaRankEntryId() == null) {
                    quaStdRankEntryConfig.setQuaRankEntryId(entryId);
                }
                quaStdRankEntryConfig.setCapGroupInfos(capGroupInfosInCurRank);
            }
            //创建组织ID
            quaStdRankEntryConfig.setCreteOrgId(CaqmEntitySafeValue.getLong(this, "createorg.id"));
            fsp.getCustomParams().put("quaStdRankEntryConfig", SerializationUtils.serializeToBase64(quaStdRankEntryConfig));
            // Passing this view's page id lets the child form reach back to the root view.
            fsp.getCustomParams().put("rootPageId", getView().getPageId());
            getView().showForm(fsp);
        }

        //将tab页加入tab控件
        quaRankTab.getItems().addAll(((Container) tabAp.buildRuntimeControl()).getItems());
        getView().updateControlMetadata("quaranktab", tabAp.createControl());
        quaRankTab.activeTab(firstTabPageKey);

        // Both early returns have already been passed here, so the set is never empty: the tab
        // control is shown and the empty-tips panel hidden.
        getView().setVisible(!selectedQuaRankIds.isEmpty(), new String[]{"quaranktab"});
        getView().setVisible(selectedQuaRankIds.isEmpty(), new String[]{"emptytipsflex"});
    }
}
