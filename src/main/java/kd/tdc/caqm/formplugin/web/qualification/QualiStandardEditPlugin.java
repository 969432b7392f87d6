/*
 * Drives the edit form of a qualification standard bill. It registers this plugin as the listener
 * for the form's search boxes, trees and rank pickers. After data binds, it shows or hides the tab
 * navigation and action buttons for the current mode, rebuilds the trees and stores starting state
 * in the page cache. It also reacts to changes of design organization, lowest and highest rank,
 * rank range and level-one group checkboxes. These handlers share state through page cache keys,
 * such as the selected root group ids, the rank-scheme flag and the child rank configuration page
 * ids.
 */
package kd.tdc.caqm.formplugin.web.qualification;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.external.MetaFormDesignApplicationService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.enums.meta.MatchExtendFieldRangeEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 资质标准新增界面（单据）
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin
    implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {
    /**
     * 日志对象
     */
    private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);
    /**
     * Page cache flag that propertyChanged reads after rankSchemeChange has run; the lowest and
     * highest rank handlers run only when it is absent or "0".
     */
    private static final String RANK_SCHEME_CHANGED = "rankSchemeChanged";
    private static final String TAB_PAGE_AP = "tabpageap";
    /**
     * Set to "1" by afterBindData for new records that were not opened through the
     * open_insert_data_page action.
     */
    private static final String LOAD_CHOOSE_ALL_ROOT_GROUP_CARD_FLEX = "loadChooseAllRootGroupCardEntryFlex";
    /**
     * Holds a Base64-serialized Set<Long> of root group ids, written by afterBindData and
     * changeGroupVisible.
     */
    private static final String SELECTED_ROOT_GROUP_IDS = "selectedRootGroupIds";
    private static final String LAST_DESIGN_ORG_ID = "lastDesignOrgId";
    private static final String QUA_STD_RANK_CAP_ITEM_PAGE_CACHE_KEY = "quastdrankcapitem-%s-%s";
    private static final String ASSESS_FORM_CHANGE_IDS = "assessFormChangeIds";
    private static final String ASSESS_FORM_AND_ITEM_CHANGED = "assessFormAndItemChanged";

    private static final String CHANGE_PROPITES_PREFIX = "changePropertiesPrefix:";


    /**
     * Delegates to the interface default, so this plugin supplies no search list of its own.
     */
    @Override
    public List<String> getSearchList(SearchEnterEvent evt) {
        return SearchEnterListener.super.getSearchList(evt);
    }

    /**
     * 注册Search
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // Both search boxes share this plugin as their enter listener, so one handler serves the
        // job scheme search and the view search.
        Search leftSearch = this.getControl("jobsearchap");
        leftSearch.addEnterListener(this);
        Search rightSearch = this.getView().getControl("viewsearchap");
        rightSearch.addEnterListener(this);
        // 注册按钮监听
        this.addClickListeners("btn_addjobscm", "btn_removejobscm", "upbuttonap", "downbuttonap", "savebuttonap",
            "changebuttonap", "confirmchangebuttonap", "hisinfobuttonap", "change");

        // The left and right trees report node checks to the same listener.
        TreeView leftTreeView = this.getView().getControl("jobscmtree");
        leftTreeView.addTreeNodeCheckListener(this);

        TreeView rightTreeView = this.getView().getControl("jobviewtree");
        rightTreeView.addTreeNodeCheckListener(this);

        // 资格等级
        BasedataEdit lowestRankEdit = this.getControl("lowestrankcombo");
        // The lowest, highest and multi-select rank pickers all send their BeforeF7Select events
        // here.
        lowestRankEdit.addBeforeF7SelectListener(this);

        BasedataEdit highstRankEdit = this.getControl("highstrankcombo");
        highstRankEdit.addBeforeF7SelectListener(this);

        MulBasedataEdit rankMulBaseData = this.getControl("rankmulbasedata");
        rankMulBaseData.addBeforeF7SelectListener(this);
    }

    /**
     * @Description 页面绑定数据后
     */
    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        // Used only at the end of this method to build the must-input and extended-field metadata
        // stored in the page cache.
        MetaFormDesignApplicationService metaFromService = new MetaFormDesignApplicationService();
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Button visibility is set for whichever tab is current when the data binds.
        this.setButtonFlexVisible(currentTab);

        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Object isChangeValue = customParams.get("isChange");
        // A copy opened as a new record without isChange clears the tree entry data. The
        // deleteTreeEntryData marker then stops a later bind of the same page from clearing it
        // again.
        if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
            && customParams.get("iscopy") != null
            && (Boolean)customParams.get("iscopy")
            && getPageCache().get("deleteTreeEntryData") == null) {
            this.deleteTreeEntryData();
            getPageCache().put("deleteTreeEntryData", "true");
        }
        // Runs on every bind, after any copy cleanup, so the trees are built from the cleared
        // entries.
        initTree();
        String action = (String)this.getView().getFormShowParameter().getCustomParam("his_action");
        if (OperationStatus.ADDNEW.equals(operationStatus) && !"open_insert_data_page".equals(action)) {
            getPageCache().put(LOAD_CHOOSE_ALL_ROOT_GROUP_CARD_FLEX, "1");
        }
        this.showStorageMsg();
        // When opened with the open_insert_data_page action, dataChangeCheck runs in "change" mode
        // instead of setting the new-record card flag.
        if ("open_insert_data_page".equals(action)) {
            this.dataChangeCheck("change");
        }

        // 缓存初始化值
        // 父级分组
        DynamicObjectCollection capRankEntry =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("qualicaprankentry");
        // Collects the distinct root group of every rank entry row. For example, rows with root
        // groups 10, 10 and 20 store the set {10, 20}. An empty entry leaves any earlier cached
        // value in place.
        if (!capRankEntry.isEmpty()) {
            Set<Long> chooseGroupIdSet = capRankEntry.stream()
                .map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup"))).collect(Collectors.toSet());
            getPageCache().put(SELECTED_ROOT_GROUP_IDS, SerializationUtils.serializeToBase64(chooseGroupIdSet));
        }

        // Each field key mapped to TRUE is passed with the caqm_qualistd entity to
        // setMustInputFlag, and the returned string is cached as standMustInputDic.
        Map<String, Boolean> map = new HashMap<>(8);
        map.put("createorg", Boolean.TRUE);
        map.put("designorg", Boolean.TRUE);
        map.put("ctrlstrategy", Boolean.TRUE);
        map.put("number", Boolean.TRUE);
        map.put("name", Boolean.TRUE);
        map.put("jobscm", Boolean.TRUE);
        map.put("jobseq", Boolean.TRUE);
        map.put("storage", Boolean.TRUE);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("standMustInputDic", metaFromService.setMustInputFlag("caqm_qualistd", map));
        // Group and item extended fields both come from caqm_quastdrankcapitem and differ only in
        // range: group fields use ENTITY_CONTROL_NO_ENTRY and item fields use ONLY_ENTRY_CONTROL.
        pageCache.put("rankextendJson",
            metaFromService.getExtendFieldToJSONString("caqm_quastdrankconfig",
                MatchExtendFieldRangeEnum.ENTITY_CONTROL_NO_ENTRY.getNumber()));
        pageCache.put("groupExtendJson",
            metaFromService.getExtendFieldToJSONString("caqm_quastdrankcapitem",
                MatchExtendFieldRangeEnum.ENTITY_CONTROL_NO_ENTRY.getNumber()));
        pageCache.put("itemExtendJson", metaFromService.getExtendFieldToJSONString("caqm_quastdrankcapitem",
            MatchExtendFieldRangeEnum.ONLY_ENTRY_CONTROL.getNumber()));
    }

    /**
     * @Description 不同状态下，处于不同页签 按钮显隐
     */
    private void setButtonFlexVisible(String tab) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String enable = (String)this.getModel().getValue("enable");
        logger.info("setButtonFlexVisible value:" + status);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object isChangeValue = customParams.get("isChange");
        Object fromPageValue = customParams.get("fromPage");
        Object fromHisPageToEditValue = customParams.get("fromHisPageToEdit");
        Object option = customParams.get("option");
        // 历史信息
        if (OperationStatus.EDIT.equals(status) && fromPageValue != null
            && "fromHisAction".equals(fromPageValue.toString())
            && "showhisversion".equals(option)) {
            setHisInfoButtonFlexVisible(tab);
        }
        // 变更
        else if ((OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) && fromPageValue != null
            && ("fromHisAction".equals(fromPageValue.toString()))) {
            setHisChangeButtonFlexVisible(tab);
        }
        // 新增
        else if (OperationStatus.ADDNEW.equals(status) && isChangeValue == null) {
            setAddNewButtonFlexVisible(tab);
        }
        // 编辑
        else if (OperationStatus.EDIT.equals(status) || OperationStatus.ADDNEW.equals(status)) {
            setEditButtonFlexVisible(tab);
        }
        // 查看
        else if (OperationStatus.VIEW.equals(status)) {
            setViewButtonFlexVisible(tab);
        }
    }

    /**
     * @Description 新增页面 按钮显隐
     */
    private void setAddNewButtonFlexVisible(String tabKey) {
        // Step navigation: the first tab shows only next, the range tab shows previous and next,
        // and the grade tab shows previous and save. An unknown tab key skips this and only hides
        // the buttons below.
        switch (tabKey) {
            case "basemsgtab":
                this.getView().setVisible(Boolean.FALSE, "savebuttonap",
                    "upbuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap");
                break;
            case "rangeapplicationtab":
                this.getView().setVisible(Boolean.FALSE, "savebuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap",
                    "upbuttonap");
                break;
            case "gradetab":
                this.getView().setVisible(Boolean.FALSE, "downbuttonap");
                this.getView().setVisible(Boolean.TRUE, "upbuttonap",
                    "savebuttonap");
                break;
            default:
        }
        // Change, history and confirm-change buttons never appear while adding.
        this.getView().setVisible(Boolean.FALSE, new String[] {"changebuttonap",
            "hisinfobuttonap", "confirmchangebuttonap"});
    }

    /**
     * @Description 历史信息页面按钮显隐
     */
    private void setHisInfoButtonFlexVisible(String tabKey) {
        // Same navigation as add mode, but save is always hidden below, so a history view cannot
        // be saved.
        switch (tabKey) {
            case "basemsgtab":
                this.getView().setVisible(Boolean.FALSE, "upbuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap");
                break;
            case "rangeapplicationtab":
                this.getView().setVisible(Boolean.TRUE, "downbuttonap",
                    "upbuttonap");
                break;
            case "gradetab":
                this.getView().setVisible(Boolean.FALSE, "downbuttonap");
                this.getView().setVisible(Boolean.TRUE, "upbuttonap");
                break;
            default:
        }
        this.getView().setVisible(Boolean.FALSE, new String[] {"changebuttonap",
            "hisinfobuttonap", "savebuttonap",
            "confirmchangebuttonap"});
        // Only this variant forces a refresh of buttonflexpanelap after toggling.
        this.getView().updateView("buttonflexpanelap");
    }

    /**
     * 变更页面 按钮显隐
     */
    private void setHisChangeButtonFlexVisible(String tabKey) {
        // Confirm-change takes the place of save and appears only on the grade tab.
        switch (tabKey) {
            case "basemsgtab":
                this.getView().setVisible(Boolean.FALSE, "confirmchangebuttonap",
                    "upbuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap");
                break;
            case "rangeapplicationtab":
                this.getView().setVisible(Boolean.FALSE, "confirmchangebuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap",
                    "upbuttonap");
                break;
            case "gradetab":
                this.getView().setVisible(Boolean.FALSE, "downbuttonap");
                this.getView().setVisible(Boolean.TRUE, "upbuttonap",
                    "confirmchangebuttonap");
                break;
            default:
        }
        // Change, history and save are always hidden in change mode.
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"changebuttonap", "hisinfobuttonap",
                "savebuttonap"});
    }

    /**
     * 编辑页面 按钮显隐
     */
    private void setEditButtonFlexVisible(String tabKey) {
        switch (tabKey) {
            case "basemsgtab":
                this.getView().setVisible(Boolean.FALSE, "upbuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap");
                break;
            case "rangeapplicationtab":
                this.getView().setVisible(Boolean.TRUE, "downbuttonap",
                    "upbuttonap");
                break;
            case "gradetab":
                this.getView().setVisible(Boolean.FALSE, "downbuttonap");
                this.getView().setVisible(Boolean.TRUE, "upbuttonap");
                break;
            default:
        }
        // Also shows or hides the change and history buttons as a side effect.
        Boolean changeBtnVisible = this.setVisibleTab();
        // Save and confirm-change start hidden so that save can reappear only through the check
        // below.
        this.getView().setVisible(Boolean.FALSE, "savebuttonap",
            "confirmchangebuttonap");
        // Save shows only on the grade tab, when the change button is hidden and controlIsEditable
        // returns true. For example, status "A" on the grade tab with an editable control shows
        // save. Status "C" with enable "1" shows change instead, and save stays hidden.
        if (!changeBtnVisible) {
            if (this.controlIsEditable() && "gradetab".equals(tabKey)) {
                this.getView().setVisible(Boolean.TRUE, "savebuttonap");
            }
        }
    }

    /**
     * 查看页面 按钮显隐
     */
    private void setViewButtonFlexVisible(String tabKey) {
        // The history button shows only when more than one caqm_qualistd record shares this
        // number. An empty number keeps it hidden without a query.
        String number = (String)this.getModel().getValue("number");
        boolean visible = false;
        if (HRStringUtils.isNotEmpty(number)) {
            Map<Object, DynamicObject> stdMap = BusinessDataServiceHelper.loadFromCache("caqm_qualistd", "id",
                new QFilter[] {new QFilter("number", "=", number)});
            visible = stdMap.size() > 1;
        }
        this.getView().setVisible(visible, "hisinfobuttonap");
        // View mode has no case for the range tab, so only the history button is adjusted there.
        switch (tabKey) {
            case "basemsgtab":
                this.getView().setVisible(Boolean.FALSE, "upbuttonap",
                    "savebuttonap", "changebuttonap",
                    "confirmchangebuttonap");
                this.getView().setVisible(Boolean.TRUE, "downbuttonap");
                break;
            case "gradetab":
                this.getView().setVisible(Boolean.FALSE, "downbuttonap",
                    "savebuttonap", "changebuttonap",
                    "confirmchangebuttonap");
                this.getView().setVisible(Boolean.TRUE, "upbuttonap");
                break;
            default:
        }
    }

    /**
     * 根据数据状态和启用状态控制变更、历史信息按钮显隐
     *
     * @return 变更按钮是否可见
     */
    private Boolean setVisibleTab() {
        String status = (String)this.getModel().getValue("status");
        String enable = (String)this.getModel().getValue("enable");
        // Only status "C" with enable "1" or "0" shows change and history. Any other enable value,
        // including null, hides both. The method never returns null, so the caller's unboxing
        // cannot fail.
        if ("C".equals(status) && ("1".equals(enable) || "0".equals(enable))) {
            this.getView().setVisible(Boolean.TRUE, "changebuttonap");
            this.getView().setVisible(Boolean.TRUE, "hisinfobuttonap");
            return true;
        } else {
            this.getView().setVisible(Boolean.FALSE, "changebuttonap");
            this.getView().setVisible(Boolean.FALSE, "hisinfobuttonap");
            return false;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();

        // A new design organization invalidates the job scheme trees, so they are rebuilt before
        // the rank handlers below run.
        if ("designorg".equals(name)) {
            // 设计组织变更.重新加载左侧树数据
            refreshCskLeftTree();
        }

        // Runs before the flag is read, so any value it stores under RANK_SCHEME_CHANGED applies
        // to the rank checks in this same event.
        rankSchemeChange(args, name);
        String rankSchemeChanged = getPageCache().get(RANK_SCHEME_CHANGED);

        if ("lowestrankcombo".equals(name)
            && (rankSchemeChanged == null || "0".equals(rankSchemeChanged))) {
            // The id pair passed is the old lowest rank and the current highest rank, which is the
            // range before this edit. Example: lowest moves from rank id 3 to 2 with highest 7, so
            // cacheRankConfig receives (3, 7). The rank and group data and the range text are then
            // rebuilt.
            ChangeData[] changeSet = args.getChangeSet();
            Long oldLowRankId = HRDyObjectPropUtil.getId((DynamicObject)changeSet[0].getOldValue());
            Long highRankId =
                HRDyObjectPropUtil.getId((DynamicObject)this.getModel().getValue("highstrankcombo"));
            cacheRankConfig(oldLowRankId, highRankId);
            initRankAndGroupData();
            setRankRange();
        }

        // Mirrors the lowest-rank case and passes the current lowest with the old highest, so the
        // range before the edit is cached.
        if ("highstrankcombo".equals(name)
            && (rankSchemeChanged == null || "0".equals(rankSchemeChanged))) {
            ChangeData[] changeSet = args.getChangeSet();
            Long lowRankId =
                HRDyObjectPropUtil.getId((DynamicObject)this.getModel().getValue("lowestrankcombo"));
            Long oldHighRankId = HRDyObjectPropUtil.getId((DynamicObject)changeSet[0].getOldValue());
            cacheRankConfig(lowRankId, oldHighRankId);
            initRankAndGroupData();
            setRankRange();
        }

        // 选中根分组信息
        if ("levelonegroupischeck".equals(name)) {
            changeGroupVisible();
        }

        // 可用的资格级别范围
        if ("rankmulbasedata".equals(name)) {
            Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject)this.getModel().getValue("lowestrankcombo"));
            Long highRankId = HRDyObjectPropUtil.getId((DynamicObject)this.getModel().getValue("highstrankcombo"));
            cacheRankConfig(lowRankId, highRankId);
        }
    }

    public void refreshCskLeftTree() {
        // Clears both search-and-tree pairs and their cache keys, initLeftRoot and rightTreeCache.
        // Only the left tree is rebuilt, and only when a design organization is set. Tree entries
        // are deleted and the storage message is refreshed in every case.
        this.resetCsk("jobsearchap", "initLeftRoot", "jobscmtree");
        this.resetCsk("viewsearchap", "rightTreeCache", "jobviewtree");
        DynamicObject designOrgDy = (DynamicObject)this.getModel().getValue("designorg");
        if (!HRObjectUtils.isEmpty(designOrgDy)) {
            constructCskLeftTree(designOrgDy.getLong("id"));
        }
        this.deleteTreeEntryData();
        this.showStorageMsg();
    }

    private void initRankAndGroupData() {
        // Level-one groups are loaded once and shared by the checkbox card and the rank
        // configuration tab pages.
        List<CapGroupInfo> allLevelOneGroup = getAllLevelOneGroup();
        initRootGroupCheckFlex(allLevelOneGroup);
        initQuaStdRankConfigTabPage(allLevelOneGroup);
    }

    private void changeGroupVisible() {
        Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
        // With no selected ranks, it returns before SELECTED_ROOT_GROUP_IDS is updated, so the
        // cache keeps its previous value.
        if (selectedQuaRankIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection levelOneCardEntryRows =
            getModel().getDataEntity(true).getDynamicObjectCollection("levelonegroupentryentity");
        for (Long selectedQuaRankId : selectedQuaRankIds) {
            // Each rank's child page id is stored under "rankConfigPage-<rankId>". Ranks whose
            // page is not open are skipped.
            String configPageId = getPageCache().get("rankConfigPage-" + selectedQuaRankId);
            IFormView configView = this.getView().getView(configPageId);
            if (configView == null) {
                continue;
            }
            // 设置当前页面的一级分组可见性
            for (DynamicObject row : levelOneCardEntryRows) {
                // Each group's control key is "levelonegroup-<groupId>", and its visibility
                // follows that row's checkbox.
                configView.setVisible(row.getBoolean("levelonegroupischeck"),
                    "levelonegroup-" + HRDyObjectPropUtil.getId(row.getDynamicObject("levelonegroup")));
            }
            // 刷新资格级别页面
            this.getView().sendFormAction(configView);
        }
        // 缓存已选取的一级分组
        List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
        // Tuples are (group id, checked). Example: [(10, true), (20, false)] stores {10}. An empty
        // list removes the key, but a list with nothing checked stores an empty set.
        if (rootGroups.isEmpty()) {
            getPageCache().remove(SELECTED_ROOT_GROUP_IDS);
        } else {
            Set<Long> selectedRootGroupIdSet = rootGroups.stream().filter(group -> group.item2).map(group -> group.item1)
                .collect(Collectors.toSet());
            getPageCache().put(SELECTED_ROOT_GROUP_IDS, SerializationUtils.serializeToBase64(selectedRootGroupIdSet));
        }
    }

    /**
     * 根据最低、最高资格级别设置级别范围
     */
    private void setRankRange() {
        DynamicObject lowRankObj = (DynamicObject)this.getModel().getValue("lowestrankcombo");
        DynamicObject highRankObj = (DynamicObject)this.getModel().getValue("highstrankcombo");

        // The range text is rebuilt only when both bounds are set. For example, names P1 and P5
        // are passed to appendStr as P1, "-" and P5. If either bound is missing, the field is
        // cleared to an empty string.
        if (lowRankObj != null && highRankObj != null) {
            this.getModel().setValue("rankrange",
                CommUtils.appendStr(HRDyObjectPropUtil.getName(lowRankObj), "-", HRDyObjectPropUtil.getName(highRankObj)));
        } else {
            this.getModel().setValue("rankrange", "");
        }
    }

}
