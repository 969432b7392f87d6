/*
 * Drives the edit form of a qualification standard bill. It registers this plugin as the listener
 * for the form's search boxes, trees and rank pickers. After data binds, it shows or hides the tab
 * navigation and action buttons for the current mode, rebuilds the trees and stores starting state
 * in the page cache. It also reacts to changes of design organization, lowest and highest rank,
 * rank range and level-one group checkboxes. These handlers share state through page cache keys,
 * such as the selected root group ids, the rank-scheme flag and the child rank configuration page
 * ids.
 *
 * Builds and keeps the editing state of a qualification standard form. For each reference rank row
 * in the chosen range, it reads that row's open child pages and stores a Base64 snapshot in the
 * page cache under "rankConfigCache-<rowId>". The snapshot covers validity, assessment form, rule
 * filter, extension values, and per root capacity group the assessment flags and capacity items
 * with their inherited group paths. Switching the rank scheme asks for confirmation: Yes clears
 * rank and group data and re-initialises it, while No restores the id saved before the dialog.
 * Other helpers build the left job tree (org, sequence, family, class) and query capacity storages
 * for paths taken from the cached right tree.
 *
 * Builds a job-structure tree and, when the qualification standard is saved or a change is
 * confirmed, validates the rank configuration and writes it into the main form. The tree helpers
 * share one pattern: each pass gathers child nodes under a string key for their parent, and
 * doTreeNodeRelation then hangs those lists under the parent nodes. This goes from sequence to
 * family to class, then down the class levels in sorted order. beforeClick reads the child page
 * views registered in the page cache for each rank and each root capability group. It collects
 * every missing or invalid field into one tip, and only when none are found does it replace the
 * two entry tables.
 *
 * Form plugin for a multi-tab editor of a qualification standard, which steps between tabs with
 * the previous and next buttons, checks the current tab before moving forward and prepares rank
 * data when the grade tab is entered. The left and right trees of job sequences, families and
 * classes are rebuilt from JSON held in the page cache under "initLeftRoot" and "rightTreeCache".
 * The right tree is the left tree pruned to the rows in the model's job entry entities. Rank scope
 * is taken from the rank scheme's entries between the lowest and highest rank, unless the
 * multi-select rank field has values. How the form was opened (status plus the "fromPage",
 * "isChange" and "iscopy" custom parameters) decides which trees are built and whether grade data
 * is reset.
 *
 * Drives the qualification standard edit form: it checks required base, scope and job-sequence
 * inputs, moves job nodes between a left tree and a right tree, and shows related storage groups.
 * Left and right trees travel between requests as JSON node lists in the page cache under
 * "initLeftRoot" and "rightTreeCache". Each move rebuilds the right tree, stores its children back
 * in the cache, then cuts every root-to-leaf path into the sequence, family and class entries.
 * Both trees can be filtered by search text, which only changes what is shown and never the cached
 * data.
 *
 * Handles a qualification standard edit form, mainly by checking before a change whether
 * referenced, versioned data has moved to a newer version. That data is the assessment forms,
 * capability groups and capability items. When stale version ids are found, they are kept in the
 * page cache, stripped from each rank's cached configuration, and a confirmation form is opened
 * whose callback id encodes what changed. The page cache is the shared state between steps. The
 * detection methods write keys such as "assessFormChangeIds" and per-rank "rankConfigPage-<id>"
 * and "rankConfigCache-<id>". The cleaning methods read those keys back later and clear them once
 * used. Recursive TreeNode helpers support searching the tree and finding a node's ancestors.
 *
 * Detects when the capacity groups, capacity items or rank scheme referenced by a qualification
 * standard form have moved to a new version or to another place in the group hierarchy, and then
 * removes the affected selections and rows. The detection methods write the changed IDs into the
 * page cache as Base64-serialized sets under "groupChangeIds", "itemChangeIds" and
 * "itemGroupChangeIds". The cleaning methods later read those keys, clear them, and edit the main
 * model and any open child rank views. A detection call must therefore come before the matching
 * cleaning call. Group checks compare stored root groups against a root-to-descendants map rebuilt
 * from cached hbss_capacitygroup records.
 *
 * Drives the edit form of a qualification standard. It builds one tab per selected qualification
 * rank of the chosen rank scheme and opens a caqm_quastdrankconfig child form inside each tab.
 * Rank pickers are limited to that scheme and to the current lowest and highest bounds. Saves,
 * change confirmations and child-form callbacks lead to a refresh and a rebuild of the tabs. The
 * plugin and its child views share state through page-cache keys such as rankConfigPage-<rankId>,
 * rankConfigCache-<rankId>, quastdrankcapitem-<rankId>-<groupId>, allItemGroupIds and
 * itemChangeIds.
 *
 * Builds the list of top-level capability groups shown as a checkable card entry on a
 * qualification standard form, and turns rank entry rows into item info that carries a group path.
 * In view or modify status the groups come from the stored "choosedgroup" collection. Otherwise
 * each capability item's group is walked up through "parentdim" to its root. The page cache
 * carries state between calls: the selected root ids, a first-load flag, the extend-field JSON,
 * and a map from each root id to its descendant group ids. Operation hooks record the operation
 * key, switch buttons for a change, and mark job entry rows as business-changed before save or
 * confirm-change.
 */
package kd.tdc.caqm.formplugin.web.qualification;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.external.HbjmJobApplicationService;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.external.HrtiService;
import kd.tdc.caqm.bussiness.application.external.MetaFormDesignApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.CaqmEntitySafeValue;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.bussiness.application.service.RankSchemeApplicationService;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.RankSchemeDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.bo.qualistandard.TreeNodeParseParam;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.enums.meta.MatchExtendFieldRangeEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.domain.cfgparam.service.CommCfgParamDomainService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import org.apache.commons.lang3.StringUtils;

/**
 * 资质标准新增界面（单据）
 *
 * Form plugin that also listens for search enter, tree node checks and F7 selection; all methods
 * share state through the view's page cache.
 *
 * Form plugin that also registers as a search, tree-check and F7 listener; its tree-building
 * helpers and the save-time rank collection below share no instance fields and pass everything
 * through parameters and the page cache.
 *
 * 描述：能力素质标准维护的插件类
 *
 * Final form plugin that registers itself as search-enter, tree-node-check and before-F7-select
 * listener, and takes its constant names from QualiStandardConstants.
 *
 * <p>任职资格标准编辑页面</p>
 *
 * Registered as a search, tree-check and F7 listener; the F7 hook is what scopes the three rank
 * fields to the selected rank scheme.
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

  /**
   * 缓存职等范围内每个基准职等行的职等要求配置
   *
   * @param lowRankId  最低基准职等
   * @param highRankId 最高基准职等
   */
  private void cacheRankConfig(Long lowRankId, Long highRankId) {
    // The scheme is read from the model so that the rank ids in the range can be resolved against
    // it.
    DynamicObject rankScheme = (DynamicObject)this.getModel().getValue("rankscheme");
    Set<Long> rankScope = this.getRankScopeInScheme(lowRankId, highRankId, rankScheme);
    // An empty range writes nothing, so any snapshots already cached from an earlier range stay in
    // place.
    if (rankScope.isEmpty()) {
      return;
    }
    // id为key的岗位族职系map
    Map<Object, DynamicObject> allCapacityGroupMap =
        BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
    // The merge function keeps the later entry when two cached groups share an id; without it,
    // Collectors.toMap would throw IllegalStateException on a duplicate key.
    Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream()
        .collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(),
            (v1, v2) -> v2));

    // HashMap accepts null values, so top-level groups without a parentdim are stored with a null
    // parent rather than skipped.
    Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
    for (DynamicObject group : allCapacityGroupMap.values()) {
      idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
    }

    // Each tuple holds a root group id (item1) and its checked flag (item2), as
    // getQuaStdRankEntryConfig reads them.
    List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
    IPageCache pageCache = this.getView().getPageCache();
    for (Long quaRankEntryId : rankScope) {
      QuaStdRankEntryConfig config =
          this.getQuaStdRankEntryConfig(quaRankEntryId, rootGroups, idMap, idParentMap);
      // The "rankConfigCache-" prefix must match the filter in removeConfigCache, or clearing a
      // scheme switch would leave stale snapshots.
      pageCache.put("rankConfigCache-" + quaRankEntryId, SerializationUtils.serializeToBase64(config));
    }
  }

  /**
   * 构造职等要求配置类
   *
   * @param quaRankEntryId 任职资格标准基准职等行id
   * @return 职等要求配置
   */
  private QuaStdRankEntryConfig getQuaStdRankEntryConfig(Long quaRankEntryId,
      List<Tuple<Long, Boolean>> allRootGroups,
      Map<Long, DynamicObject> groupIdMap,
      Map<Long, DynamicObject> groupIdParentMap) {
    // 基准职等页面：基础信息+任职资格行
    QuaStdRankEntryConfig config = new QuaStdRankEntryConfig();
    IPageCache pageCache = this.getPageCache();
    // The child page id for each rank row is looked up under "rankConfigPage-<rowId>"; if that
    // page is not open, an empty config is returned and its row id is never set.
    String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
    IFormView tabPageView = this.getView().getView(pageId);
    if (tabPageView == null) {
      return config;
    }
    FormDataModel tabPageModel = (FormDataModel)tabPageView.getModel();
    DynamicObject configDataEntity = null;
    // If reading the tab page's data entity throws, the same empty config is returned, so callers
    // must tolerate configs that carry no fields.
    try {
      configDataEntity = tabPageModel.getDataEntity();
    }
    catch (Exception exception) {
      return config;
    }
    String islimitexdate = configDataEntity.getString("islimitexdate");
    // 有效期
    Integer expirydate = (Integer)configDataEntity.get("expirydate");
    String expirydateunit = configDataEntity.getString("expirydateunit");
    // 考评形式
    DynamicObject assessform = configDataEntity.getDynamicObject("assessform");
    // 描述说明
    String description = configDataEntity.getString("description");
    // 放入配置类
    config.setQuaRankEntryId(quaRankEntryId);
    config.setIsLimitExDate(islimitexdate);
    config.setExpiryDate(expirydate);
    config.setExpiryDateUnit(expirydateunit);
    // Only the id of the assessment form is kept, which keeps the snapshot small enough for the
    // page cache.
    config.setAssessForm(HRDyObjectPropUtil.getId(assessform));
    config.setDescription(description);

    // 规则条件
    config.setRuleConditionTag(SerializationUtils
        .toJsonString(((FilterGrid)tabPageView.getControl("filtergridap")).getFilterGridState()
            .getFilterCondition()));

    // The extension field description cached under "rankextendJson" is passed with the entity to
    // QuaStandardFormService.getExtendValueFromDyObj. Group rows and item rows below repeat this
    // with "groupExtendJson" and "itemExtendJson".
    String rankFieldValue = getPageCache().get("rankextendJson");
    config.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue, configDataEntity));
    // 岗位族行
    List<CapGroupInfo> capGroupInfos = new ArrayList<>(allRootGroups.size());
    for (Tuple<Long, Boolean> rootGroup : allRootGroups) {
      Long rootGroupId = rootGroup.item1;
      Boolean isCheck = rootGroup.item2;
      // 通过pageid从视图缓存中读取岗位族的页面
      String pageIdCacheKey =
          String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
      IFormView rankGroupFlexView =
          this.getView()
              .getView(pageCache.get(pageIdCacheKey));
      // Root groups whose sub page is not open are left out, so the list holds only groups that
      // have a live view.
      if (rankGroupFlexView == null) {
        continue;
      }

      // Reads the entity of the group sub page, which carries both the assessment flags and the
      // capacity item entry.
      DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);

      // 本人评定、组织评定
      boolean isSelfAssess = rankGroupModel.getBoolean("isselfassess");
      boolean isExaminerAssess = rankGroupModel.getBoolean("isexaminerassess");

      // 岗位族行
      CapGroupInfo capGroupInfo = new CapGroupInfo();
      capGroupInfo.setCapacityGroupId(rootGroupId);
      capGroupInfo.setCheck(isCheck);
      capGroupInfo.setSelfAssess(isSelfAssess);
      capGroupInfo.setExaminerAssess(isExaminerAssess);
      String groupFieldValue = getPageCache().get("groupExtendJson");
      capGroupInfo.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, rankGroupModel));
      // 岗位族下能力项行
      DynamicObjectCollection capItemRankItems =
          rankGroupModel.getDynamicObjectCollection("entryentity");
      // 已选能力项id
      Set<Long> capItemIdSet = capItemRankItems.stream()
          .filter(entryRow -> entryRow.getDynamicObject("capacityitem") != null)
          .map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("capacityitem")))
          .collect(Collectors.toSet());

      // Only the selected capacity items are loaded from cache; the full group maps are used to
      // resolve their paths.
      Map<Object, DynamicObject> capacityItemMap =
          BusinessDataServiceHelper
              .loadFromCache(capItemIdSet.toArray(),
                  "hbss_capacityitem");

      // 提取每个能力项的路径，与岗位族关联
      Map<Long, CapItemInfo> pathMap =
          this.getGroupInheritPathInfoMap(capacityItemMap, groupIdMap, groupIdParentMap);

      List<CapItemInfo> capItemInfos = new ArrayList<>();
      for (DynamicObject capItemRankItem : capItemRankItems) {
        long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
        long itemGradeId =
            HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capaitementry"));
        // An item with no entry in pathMap gets empty id and name paths instead of null.
        String idPath = pathMap.get(itemId) == null ? "" : pathMap.get(itemId).getGroupInheritPathId();
        String namePath = pathMap.get(itemId) == null ? "" : pathMap.get(itemId).getGroupInheritPathName();
        // 能力项行
        CapItemInfo capItemInfo = new CapItemInfo();
        capItemInfo.setCapItemId(itemId);
        capItemInfo.setCapItemEntryId(itemGradeId);
        capItemInfo.setGroupInheritPathId(idPath);
        capItemInfo.setGroupInheritPathName(namePath);

        String itemFieldValue = getPageCache().get("itemExtendJson");
        capItemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, capItemRankItem));
        capItemInfos.add(capItemInfo);
      }
      // 岗位族设置能力项
      capGroupInfo.setCapItemInfos(capItemInfos);

      capGroupInfos.add(capGroupInfo);
    }
    // 基准职等设置岗位族
    config.setCapGroupInfos(capGroupInfos);

    return config;
  }

  /**
   * 切换任职资格标准等级，确认后清空基准职等以及岗位族
   */
  private void rankSchemeChange(PropertyChangedArgs args, String name) {
    // Property changes to any field other than rankscheme are ignored here.
    if (!"rankscheme".equals(name)) {
      return;
    }
    // The flag stops recursion. On a user change it is empty, so the value is replaced by the
    // scheme's sourcevid and the flag becomes "false". The setValue call fires this handler again,
    // which then only clears the flag. For example, picking a version whose sourcevid is 5 sets
    // the flag, writes 5, and the second event resets the flag to null.
    String flag = this.getView().getPageCache().get("rankscheme");
    if (StringUtils.isEmpty(flag)) {
      DynamicObject dataEntity = this.getModel().getDataEntity();
      DynamicObject qualiRankObj = dataEntity.getDynamicObject("rankscheme");
      if (qualiRankObj != null) {
        Long rankschemeSourceVid = dataEntity.getDynamicObject("rankscheme")
            .getLong("sourcevid");
        this.getView().getPageCache().put("rankscheme", "false");
        this.getModel().setValue("rankscheme", rankschemeSourceVid);
      }
      // Only the first change entry is checked. A null old value means a first selection, so no
      // confirmation is shown.
      ChangeData[] changeSet = args.getChangeSet();
      if (changeSet != null && changeSet.length > 0) {
        ChangeData changeData = changeSet[0];
        if (changeData.getOldValue() != null) {
          // The old id must be cached before the dialog opens, because confirmCallBack parses it
          // when the user answers No.
          this.getPageCache().put("oldrankschemeid",
              ((DynamicObject)changeData.getOldValue()).getString("id"));
          String message =
              ResManager.loadKDString("切换任职资格等级后，已填的等级信息将被清除。确认切换？",
                  "QualiStandardEditPlugin_20", "tdc-caqm-formplugin", new Object[0]);
          this.getView().showConfirm(message, MessageBoxOptions.YesNo,
              new ConfirmCallBackListener("rankschemeSureChange", this));
        }
      }
    }
    else {
      // 回写来源版本引起的再次变更，重置标识
      this.getView().getPageCache().put("rankscheme", null);
    }
  }

  /**
   * 清空多层次树的分录数据
   */
  private void deleteTreeEntryData() {
    // The cast is needed for deleteEntryData; it clears the sequence, family and class entries of
    // the multi-level tree.
    AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
    model.deleteEntryData("qualijobseqentity");
    model.deleteEntryData("qualijobfamilyentity");
    model.deleteEntryData("qualijobclassentity");
  }

  /**
   * 按右树缓存中的路径查询创建组织下的能力库
   */
  private List<DynamicObject> getStorageInfo() {
    HrtiService hrtiService = new HrtiService();
    List<DynamicObject> allCapcityStorage = new ArrayList();
    IPageCache pageCache = getView().getPageCache();
    // The right tree is cached as a string under "rightTreeCache"; without it, an empty list is
    // returned and no query runs.
    String rightRootString = pageCache.get("rightTreeCache");
    if (StringUtils.isEmpty(rightRootString)) {
      logger.info("右树缓存为空");
      return allCapcityStorage;
    }
    // Each parsed path is a ';'-separated list of ids, read below as scheme, sequence, family,
    // then one or more classes.
    List<String> pathStrList = getPathStrList(rightRootString);
    if (!CollectionUtils.isEmpty(pathStrList)) {
      logger.info("右树路径解析集合为：" + pathStrList.toString());
    }
    Long createOrgId = this.getModel().getDataEntity().getLong("createorg.id");
    // 创建组织为空时记录日志并返回
    if (!(createOrgId != null && createOrgId != 0)) {
      logger.info("createOrgId value is {}", createOrgId);
      return allCapcityStorage;
    }
    for (String strPath : pathStrList) {
      String[] split = strPath.split(";");
      // A path of four or fewer segments gives a single query, with segment 3 (if present) as the
      // job class.
      if (split.length <= 4) {
        Map<String, Object> params = new HashMap<>();
        params.put("jobScmId", this.getJobId(split, 0));
        params.put("jobSeqId", this.getJobId(split, 1));
        params.put("jobFamilyId", this.getJobId(split, 2));
        params.put("jobClassId", this.getJobId(split, 3));
        params.put("createOrgId", createOrgId);
        List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);
        if (!CollectionUtils.isEmpty(capcityStorages)) {
          allCapcityStorage.addAll(capcityStorages);
        }
      }
      else {
        // Longer paths give one query per trailing class segment, sharing the first three ids.
        // With six segments, i runs 0 to 2, so segments 3, 4 and 5 are each used as jobClassId.
        // Results are appended without removing duplicates.
        for (int i = 0; i < split.length - 3; i++) {
          Map<String, Object> params = new HashMap<>();
          params.put("jobScmId", this.getJobId(split, 0));
          params.put("jobSeqId", this.getJobId(split, 1));
          params.put("jobFamilyId", this.getJobId(split, 2));
          params.put("jobClassId", this.getJobId(split, 3 + i));
          params.put("createOrgId", createOrgId);
          List<DynamicObject> capcityStorages = hrtiService.queryCapacityStorage(params);
          if (!CollectionUtils.isEmpty(capcityStorages)) {
            allCapcityStorage.addAll(capcityStorages);
          }
        }
      }
    }
    return allCapcityStorage;
  }

  /**
   * 编号控制是否可编辑
   */
  private boolean controlIsEditable() {
    TextEdit number = this.getControl("number");
    // The edit status of the number field decides the returned flag.
    return number.checkEditFieldStatus();
  }

  /**
   * 确认切换任职资格等级则清除职等配置，取消则恢复原等级
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    super.confirmCallBack(event);
    // Both branches match only the "rankschemeSureChange" callback id, so other confirmations pass
    // through to the superclass alone.
    if ("rankschemeSureChange".equals(event.getCallBackId()) && "Yes".equals(event.getResultValue())) {
      //清除基准职等
      clearRankLevelConfig();
    }
    else if ("rankschemeSureChange".equals(event.getCallBackId())
        && "No".equals(event.getResultValue())) {
      // Restores the id saved in rankSchemeChange; Long.parseLong throws if that cache entry is
      // missing.
      Long oldRankSchemeId =
          Long.parseLong(this.getPageCache().get("oldrankschemeid"));
      // The old scheme is written between beginInit and endInit, so it is set as initialisation
      // and not as a new user change that would ask again.
      this.getModel().beginInit();
      this.getModel().setValue("rankscheme", oldRankSchemeId);
      this.getView().updateView();
      this.getModel().endInit();
    }
  }

  /**
   * 清除基准职等，标记切换职等
   */
  private void clearRankLevelConfig() {
    // 标记任职资格职等被切换
    this.getPageCache().put("rankSchemeChanged", "1");
    // 清除最低、最高职等及职等多选
    this.getModel().setValue("lowestrankcombo", null);
    this.getModel().setValue("highstrankcombo", null);
    this.getModel().setValue("rankmulbasedata", null);
    // 基准职等
    this.getModel().deleteEntryData("qualicaprankentry");
    // 从属岗位族
    this.getModel().deleteEntryData("qualirequireentity");
    // 清除已选岗位族
    this.getModel().setValue("choosedgroup", null);
    // 清除所有缓存
    this.removeConfigCache();
    // 重新刷新根岗位族列表
    DynamicObjectCollection rootGroupCardEntry =
        this.getModel().getDataEntity(true).getDynamicObjectCollection("levelonegroupentryentity");
    // Every root group card is unchecked by row index before the entry is refreshed, so no group
    // stays selected after a switch.
    for (int i = 0; i < rootGroupCardEntry.size(); i++) {
      this.getModel().setValue("levelonegroupischeck", false, i);
    }
    this.getView().updateView("levelonegroupentryentity");
    // 重新刷新flex容器
    this.getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "1");
    // 重新初始化岗位族定级要求
    initRankAndGroupData();
    this.getPageCache().put("rankSchemeChanged", "0");
  }

  /**
   * 清除所有基准职等配置缓存
   */
  private void removeConfigCache() {
    // Only snapshot keys with the "rankConfigCache-" prefix are removed; page id mappings such as
    // "rankConfigPage-" stay in the cache.
    Map<String, String> allPageCache = this.getPageCache().getAll();
    List<String> removeKeys = allPageCache.keySet().stream()
        .filter(pageCacheKey -> pageCacheKey.startsWith("rankConfigCache-"))
        .collect(Collectors.toList());
    this.getPageCache().batchRemove(removeKeys);
  }

  /**
   * 清空已选岗位族树搜索关键字并重新获取树数据
   */
  private void resetCsk(String searchControlName, String cacheKey, String treeControlName) {
    Search search = this.getControl(searchControlName);
    search.setSearchKey("");
    IPageCache pageCache = this.getView().getPageCache();
    // The cache entry is cleared first, so the tree is re-initialised from the value read back
    // after removal, not from the old search result.
    pageCache.put(cacheKey, null);
    this.initTreeView(pageCache.get(cacheKey), treeControlName);
  }

  /**
   * 构造左侧多层次树
   *
   * @param designOrgId 创建组织
   */
  private void constructCskLeftTree(long designOrgId) {
    HbjmJobApplicationService hbjmJobApplicationService = new HbjmJobApplicationService();
    this.getModel().getDataEntity(true);
    TreeNode rootTree = getRootTreeNode();
    // 查询任职资格对应组织下面的所有序列
    DynamicObject[] seqArr = hbjmJobApplicationService.getJobSeq(designOrgId);
    // With no sequences for the org, the method returns before touching the tree control, so any
    // nodes already shown remain.
    if (HRArrayUtils.isEmpty(seqArr)) {
      return;
    }
    List<DynamicObject> seqList = Lists.newArrayList(seqArr);
    Map<String, TreeNode> seqTreeNodeMap =
        this.setScmAndSeqTreeNode(String.valueOf(designOrgId), seqList, rootTree);
    // 查询序列下所有的职族数据
    List<Long> jobSeqIdList =
        seqList.stream().map(jobSeqDy -> jobSeqDy.getLong("id")).collect(
            Collectors.toList());
    DynamicObject[] familyArr =
        hbjmJobApplicationService.getJobFimalysByJobSeq(jobSeqIdList, designOrgId);
    // Families are added only when present, and classes only under families, so a missing level
    // cuts off everything beneath it.
    if (HRArrayUtils.isNotEmpty(familyArr)) {
      List<DynamicObject> faimlyList = Lists.newArrayList(familyArr);
      Map<String, TreeNode> familyTreeNodeMap =
          this.setSeqAndFamilyTreeNode(String.valueOf(designOrgId), faimlyList, seqTreeNodeMap);

      DynamicObject[] classAndSubClassArr =
          hbjmJobApplicationService.getFamilyAndClassByJobSeq(jobSeqIdList, designOrgId);
      if (HRArrayUtils.isNotEmpty(classAndSubClassArr)) {
        List<DynamicObject> classAndSubClassList = Lists.newArrayList(classAndSubClassArr);
        this
            .setFamilyAndClassTreeNode(String.valueOf(designOrgId), classAndSubClassList, familyTreeNodeMap,
                "jobscmtree");
      }
    }

    TreeView leftTreeView = this.getControl("jobscmtree");
    // All nodes are removed, then only the root's children are added; the synthetic root node is
    // not itself sent to the control.
    leftTreeView.deleteAllNodes();
    leftTreeView.setRootVisible(true);
    leftTreeView.addNodes(rootTree.getChildren());
    IPageCache pageCache = this.getPageCache();
    // The built top-level nodes are also cached as JSON under "initLeftRoot" so the initial left
    // tree can be restored later.
    pageCache.put("initLeftRoot", SerializationUtils.toJsonString(rootTree
        .getChildren()));
  }

  /**
   * 构造业务单元和序列的关系树
   */
  private Map<String, TreeNode> setScmAndSeqTreeNode(String orgId, List<DynamicObject> seqArr,
                                                     TreeNode rootTree) {
    Map<String, TreeNode> orgTreeNodeMap = new HashMap<>(16);
    Map<String, TreeNode> seqTreeNodeMap = new HashMap<>(16);
    Map<String, List<TreeNode>> orgAndSeqNodeListMap = new HashMap<>(16);
    // One org node is shared by all sequences; because orgId never changes in the loop, an org id
    // of "0" skips every sequence and returns an empty map.
    for (DynamicObject object : seqArr) {
      // 跳过id为0的组织
      if ("0".equals(orgId)) {
        continue;
      }
      // 组织节点
      TreeNode scmTreeNode =
          new TreeNode(rootTree.getId(), orgId,
              ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin", new Object[0]));
      // 组织节点只挂载一次
      if (orgTreeNodeMap.get(orgId) == null) {
        rootTree.addChild(scmTreeNode);
        scmTreeNode.setIsOpened(true);
        orgTreeNodeMap.put(orgId, scmTreeNode);
      }
      // 序列节点
      parseDataToMap(
          new TreeNodeParseParam("jobseq", seqTreeNodeMap, orgAndSeqNodeListMap, object, orgId, orgId));
    }
    // 将序列节点挂到组织节点下
    doTreeNodeRelation(orgTreeNodeMap, orgAndSeqNodeListMap);
    return seqTreeNodeMap;
  }

  /**
   * Turns one row into a tree node and records it in the node map and the parent relation map
   * carried by the parameter.
   */
  private void parseDataToMap(TreeNodeParseParam param) {
    String id = param.getDynamicObject().getString("id");
    // 跳过id为0的数据
    if ("0".equals(id)) {
      return;
    }
    // The id joins prefix, ":", control name and row id. For prefix "10", control "jobseq" and id
    // "55" it yields "10:jobseq55", so rows of different levels cannot collide.
    String uniqueTreeId = CommUtils.appendStr(new String[]{param.getPrefixId(), ":", param.getControlName(), id});
    String name = param.getDynamicObject().getString("name");
    TreeNode treeNode = new TreeNode(param.getUniqueParentId(), uniqueTreeId, name);
    // This call runs for every row, even when putIfAbsent below keeps an earlier node that has the
    // same unique id.
    CommUtils.setTreeNodeListMap(treeNode, param.getRelationNodeListMap());
    param.getTreeNodeMap().putIfAbsent(uniqueTreeId, treeNode);
  }

    /**
     * Attaches prepared child lists to their parent nodes; a parent whose key has no list, or an
     * empty one, is left without new children and stays closed.
     */
    private void doTreeNodeRelation(Map<String, TreeNode> fatherTreeNodeMap,
                                    Map<String, List<TreeNode>> relationNodeListMap) {
        // Parents are visited in string order of their unique ids, so children are attached in a
        // stable order regardless of HashMap iteration.
        List<String> sortUniqueId = fatherTreeNodeMap.keySet().stream().sorted().collect(Collectors.toList());
        for (String id : sortUniqueId) {
            List<TreeNode> treeNodes = relationNodeListMap.get(id);
            if (treeNodes == null || treeNodes.size() == 0) {
                continue;
            }
            TreeNode fatherNode = fatherTreeNodeMap.get(id);
            // The child list is only added, never cleared, so calling this twice for the same
            // parent map appends the children twice.
            fatherNode.addChildren(treeNodes);
            fatherNode.setIsOpened(true);
        }
    }

    /**
     * 树节点关联父节点，设置子节点和主节点关联关系
     *
     * @param orgId        组织
     * @param familyArr    职务族列表
     * @param seqTreeNodeMap   职务序列列表
     * @return map
     */
    private Map<String, TreeNode> setSeqAndFamilyTreeNode(String orgId, List<DynamicObject> familyArr,
                                                          Map<String, TreeNode> seqTreeNodeMap) {
        // 职务族列表
        Map<String, TreeNode> familyTreeNodeMap = new HashMap<>(16);
        // Keyed by the parent sequence's unique id; the value lists are what doTreeNodeRelation
        // later attaches under the matching sequence node.
        Map<String, List<TreeNode>> seqAndFamilyNodeListMap = new HashMap<>(16);
        for (DynamicObject object : familyArr) {
            // With orgId "0" every family is skipped, so the returned family map is empty and no
            // sequence node gains children.
            if ("0".equals(orgId)) {
                continue;
            }
            // A family whose sequence id parses to "0" has no parent to hang under and is left out
            // of the tree entirely.
            String seqId = CommUtils.parseId(object, "jobseq");
            if ("0".equals(seqId)) {
                continue;
            }
            // 职务序列儿子和父亲关联id
            String seqUniqueId = CommUtils.appendStr(orgId, ":", "jobseq", seqId);
            parseDataToMap(new TreeNodeParseParam("jobfamily", familyTreeNodeMap, seqAndFamilyNodeListMap, object, orgId,
                    seqUniqueId));
        }
        // The parent id passed above must match the keys of seqTreeNodeMap exactly, otherwise the
        // lookup in doTreeNodeRelation finds no list and the families stay detached.
        doTreeNodeRelation(seqTreeNodeMap, seqAndFamilyNodeListMap);
        return familyTreeNodeMap;
    }

    /**
     * 职务族树与职务子类树关联，其中jobclasslevel按照升序排列
     *
     * @param orgId               组织
     * @param classAndSubClassArr 职务类别
     * @param familyTreeNodeMap   职务族列表
     */
    private void setFamilyAndClassTreeNode(String orgId, List<DynamicObject> classAndSubClassArr,
                                           Map<String, TreeNode> familyTreeNodeMap, String constructTree) {
        // Groups class records by their jobclasslevel string, so all rows of one level are handled
        // together and null rows are dropped.
        Map<String, List<DynamicObject>> classAndSubClassMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : classAndSubClassArr) {
            if (dynamicObject == null) {
                continue;
            }
            String jobclasslevel = dynamicObject.getString("jobclasslevel");
            // First record of a level starts a new list; later records of the same level are
            // appended to it.
            if (classAndSubClassMap.get(jobclasslevel) == null) {
                classAndSubClassMap.put(jobclasslevel, Lists.newArrayList(dynamicObject));
            } else {
                classAndSubClassMap.get(jobclasslevel).add(dynamicObject);
            }
        }
        // 按照jobclasslevel升序处理，上一层级的节点先建好，下一层级再挂到其下
        List<String> sortJobclasslevelList = classAndSubClassMap.keySet().stream().sorted().collect(Collectors.toList());
        // Holds the nodes of the level just built; each deeper level is attached to this map, not
        // to the families.
        Map<String, TreeNode> classTreeNodeMap = new HashMap<>(16);
        // 儿子和父亲关联id
        String parentUniqueId;
        for (String jobclasslevel : sortJobclasslevelList) {
            // Level "1" classes hang under job families; every other level hangs under a class of
            // the previous level via its parent field.
            if ("1".equals(jobclasslevel)) {
                Map<String, List<TreeNode>> familyAndClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> classObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : classObjects) {
                    if ("0".equals(orgId)) {
                        continue;
                    }
                    String familyId;
                    // The family id is read directly from the record for the "jobscmtree"
                    // construction, otherwise through jobclass and then jobfamily, so the record
                    // shape differs between the two trees.
                    if ("jobscmtree".equals(constructTree)) {
                        familyId = CommUtils.parseId(object, "jobfamily");
                    } else {
                        familyId = object.getDynamicObject("jobclass").getDynamicObject("jobfamily").getString("id");
                    }
                    if ("0".equals(familyId)) {
                        continue;
                    }
                    // 父亲id
                    String familyUniqueId = CommUtils.appendStr(orgId, ":", "jobfamily", familyId);
                    parseDataToMap(new TreeNodeParseParam("jobclass", classTreeNodeMap, familyAndClassNodeListMap, object,
                            orgId, familyUniqueId));
                }
                // Attaches the level-one class lists to the family nodes returned by
                // setSeqAndFamilyTreeNode.
                doTreeNodeRelation(familyTreeNodeMap, familyAndClassNodeListMap);
            } else {
                // Fresh maps per level so that nodes of this level do not mix with the previous
                // level's nodes.
                Map<String, TreeNode> sonClassTreeNodeMap = new HashMap<>(16);
                Map<String, List<TreeNode>> sonClassAndParentClassNodeListMap = new HashMap<>(16);
                List<DynamicObject> subClassObjects = classAndSubClassMap.get(jobclasslevel);
                for (DynamicObject object : subClassObjects) {
                    if ("0".equals(orgId)) {
                        continue;
                    }
                    // 父亲id
                    DynamicObject parentClassObject = object.getDynamicObject("parent");
                    // Sub-classes whose parent id is "0" are skipped, so they never appear in the
                    // tree.
                    String parentClassId = parentClassObject.getString("id");
                    if ("0".equals(parentClassId)) {
                        continue;
                    }
                    parentUniqueId = CommUtils.appendStr(orgId, ":", "jobclass", parentClassId);
                    parseDataToMap(new TreeNodeParseParam("jobclass", sonClassTreeNodeMap,
                            sonClassAndParentClassNodeListMap, object, orgId, parentUniqueId));
                }
                doTreeNodeRelation(classTreeNodeMap, sonClassAndParentClassNodeListMap);
                // After attaching, this level becomes the parent map for the next level. For
                // sorted levels "1", "2", "3", level 3 nodes attach to level 2 nodes only, never
                // to level 1.
                classTreeNodeMap = sonClassTreeNodeMap;
            }
        }
    }

    /**
     * On save or confirmed change, rebuilds the rank entry tables from the open rank pages and
     * cancels the click whenever a check fails.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = ((Control) evt.getSource());
        String opKey = ((Button) source).getOperationKey();
        if ("change".equals(opKey)) {

        }
        // Both the save button and the change-confirm button run the same validation and
        // write-back.
        if ("save".equals(opKey) || isConfireChangeBtn(opKey)) {
            Tab tab = this.getControl("quaranktab");
            // With the rank tab hidden, the click proceeds without any of the checks or the entry
            // rebuild below.
            if (tab.isInvisible()) {
                return;
            }

            // When dataChangeCheck returns true the click is cancelled before any other validation
            // runs.
            if (dataChangeCheck(opKey)) {
                evt.setCancel(true);
                return;
            }
            IPageCache pageCache = this.getView().getPageCache();
            // The selected root groups drive which capability pages are read per rank; without at
            // least one, saving is refused with a tip.
            List<Long> selectedRootGroupIds = getRootGroups(true);
            if (selectedRootGroupIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“评估维度”。", "QualiStandardEditPlugin_10", "tdc-caqm-formplugin"));
                evt.setCancel(true);
                return;
            }

            Set<Long> quaRankEntryIds = getSelectedQuaRankIds();
            List<Long> allGroupIds = getRootGroups(false);
            // choosedgroup stores all root groups, selected or not, while the loop below reads
            // only the selected ones.
            this.getModel().setValue("choosedgroup", allGroupIds.toArray());
            List<String> nullFields = new ArrayList<>();
            List<Map<String, Object>> rankEntryMapList = new ArrayList<>(quaRankEntryIds.size());
            List<Map<String, Object>> requireEntryMapList = new ArrayList<>(quaRankEntryIds.size());
            // Each rank has its own config page and its display name, both found in the page cache
            // by rank entry id; a rank whose page view is gone is skipped silently.
            for (Long quaRankEntryId : quaRankEntryIds) {
                String tabPageName = pageCache.get("tabPageName-" + quaRankEntryId);
                String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
                IFormView tabPageView = this.getView().getView(pageId);
                if (tabPageView == null) {
                    continue;
                }
                IDataModel tabPageModel = tabPageView.getModel();

                DynamicObject configDataEntity = tabPageModel.getDataEntity();
                String islimitexdate = configDataEntity.getString("islimitexdate");
                // When islimitexdate is "1" the duration is forced to 0 and the unit to a single
                // space, whatever the page holds.
                Integer expirydate = "1".equals(islimitexdate) ? Integer.valueOf(0) : (Integer) configDataEntity.get("expirydate");
                String expirydateunit = "1".equals(islimitexdate) ? " " : configDataEntity.getString("expirydateunit");
                // 对过滤条件进行处理
                String conditionTag = SerializationUtils.toJsonString(((FilterGrid) tabPageView.getControl("filtergridap")).getFilterGridState().getFilterCondition());

                // Blank islimitexdate or, for "0", a missing, zero or out-of-range duration or
                // blank unit adds the same message once per rank. For example, a duration of 120
                // fails the 1 to 99 range check.
                if (HRStringUtils.isBlank(islimitexdate)) {
                    nullFields.add(ResManager.loadKDString("{0}>有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                } else if (HRStringUtils.equals("0", islimitexdate)) {
                    if (expirydate == null || expirydate == 0 || HRStringUtils.isBlank(expirydateunit)) {
                        nullFields.add(ResManager.loadKDString("{0}>有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                    } else {
                        boolean outOfRange = expirydate <= 0 || expirydate > 99;
                        if (outOfRange) {
                            nullFields.add(ResManager.loadKDString("{0}>有效期", "QualiStandardEditPlugin_11", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                        }
                    }
                }

                // Validation above already recorded a missing duration; defaulting it here keeps a
                // null out of the entry map.
                if (expirydate == null) {
                    expirydate = 0;
                }
                DynamicObject assessform = configDataEntity.getDynamicObject("assessform");
                if (HRObjectUtils.isEmpty(assessform)) {
                    nullFields.add(ResManager.loadKDString("{0}>评估形式", "QualiStandardEditPlugin_13", "tdc-caqm-formplugin", new Object[]{tabPageName}));
                }

                String description = configDataEntity.getString("description");

                Map<String, Object> requireMap = new HashMap<>(16);
                requireMap.put("qualirankinfoid", quaRankEntryId);
                requireMap.put("islimitexdate", islimitexdate);
                requireMap.put("expirydate", expirydate);
                requireMap.put("expirydateunit", expirydateunit);
                requireMap.put("assessform", assessform);
                requireMap.put("requiredes", description);
                requireMap.put("rulecondition_tag", conditionTag);
                // Minimum tenure is always written as not limited with zero values; nothing on the
                // page is read for it.
                requireMap.put("islimitlowtenure", "0");
                requireMap.put("lowesttenure", 0);
                requireMap.put("lowtenureunit", "0");

                // The extension field definitions are kept in the page cache as JSON. They are
                // read back from the config entity, and any mandatory extension left empty yields
                // a "rank>field" message.
                String rankFieldValue = getPageCache().get("rankextendJson");
                Map<String, Object> rankExtendMap = QuaStandardFormService.getExtendValueFromDyObj(rankFieldValue, configDataEntity);
                List<String> rankCheckList = QuaStandardFormService.checkExtendMustInput(rankFieldValue, rankExtendMap);

                // Deduplicates messages within one rank only, because the set is recreated for
                // each rank entry.
                Set<String> existsErrorMsg = new HashSet<>(8);
                if (HRCollUtil.isNotEmpty(rankCheckList)) {
                    for (String name : rankCheckList) {
                        String errorTips = ResManager.loadKDString("{0}>{1}", "QualiStandardEditPlugin_15", "tdc-caqm-formplugin",
                                new Object[]{tabPageName, name});
                        if (existsErrorMsg.contains(errorTips)) {
                            continue;
                        }
                        existsErrorMsg.add(errorTips);
                        nullFields.add(errorTips);
                    }
                }
                // Extension values are added after the fixed keys, so an extension key with the
                // same name replaces the fixed value.
                requireMap.putAll(rankExtendMap);
                requireEntryMapList.add(requireMap);

                // For each selected root group a separate capability page exists per rank, found
                // under a cache key combining the rank entry id and the group id.
                for (Long rootGroupId : selectedRootGroupIds) {
                    String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
                    IFormView rankGroupFlexView = this.getView().getView(pageCache.get(pageIdCacheKey));
                    if (rankGroupFlexView == null) {
                        continue;
                    }
                    DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);

                    DynamicObject rootGroup = rankGroupModel.getDynamicObject("capacitygroup");
                    String rootGroupName = rootGroup.getString("name");
                    String rootGroupType = rootGroup.getString("type");
                    boolean isSelfAssess = rankGroupModel.getBoolean("isselfassess");
                    boolean isExaminerAssess = rankGroupModel.getBoolean("isexaminerassess");

                    DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
                    // A root group with no capability rows is reported but still processed, which
                    // adds no rank rows for it.
                    if (capItemRankItems.isEmpty()) {
                        nullFields.add(ResManager.loadKDString("{0}>{1}", "QualiStandardEditPlugin_15", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                    }

                    // 能力素质项，根据id从缓存里获取
                    Set<Long> capItemIdSet = capItemRankItems.stream()
                            .filter(entryRow -> entryRow.getDynamicObject("capacityitem") != null)
                            .map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("capacityitem")))
                            .collect(Collectors.toSet());
                    // Capability items are loaded only for the ids present in the rows; the whole
                    // capacity group list is loaded for every root group to resolve inheritance
                    // paths.
                    Map<Object, DynamicObject> capacityItemMap = BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
                    Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache(
                            "hbss_capacitygroup", "id,name,parentdim", null);
                    // When two groups share an id the later one is kept.
                    Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream()
                            .collect(Collectors.toMap(group -> group.getLong("id"), Function.identity(), (v1, v2) -> v2));
                    Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
                    for (DynamicObject group : allCapacityGroupMap.values()) {
                        idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
                    }
                    // Path info is keyed by capability item id and is used below to fill
                    // groupinheritpath for each row.
                    Map<Long, CapItemInfo> pathMap = getGroupInheritPathInfoMap(capacityItemMap, idMap, idParentMap);

                    String groupFieldValue = getPageCache().get("groupExtendJson");
                    String itemFieldValue = getPageCache().get("itemExtendJson");
                    Map<String, Object> groupExtendMap = QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, rankGroupModel);
                    List<String> groupCheckList = QuaStandardFormService.checkExtendMustInput(groupFieldValue, groupExtendMap);
                    if (HRCollUtil.isNotEmpty(groupCheckList)) {
                        for (String name : groupCheckList) {
                            String errorTips = ResManager.loadKDString("{0}>{1}>{2}", "QualiStandardEditPlugin_32", "tdc-caqm-formplugin",
                                    new Object[]{tabPageName, rootGroupName, name});
                            if (existsErrorMsg.contains(errorTips)) {
                                continue;
                            }
                            existsErrorMsg.add(errorTips);
                            nullFields.add(errorTips);
                        }
                    }

                    // These flags make each kind of missing-value message appear at most once per
                    // root group, even when several rows lack the value.
                    boolean itemIdIsNull = false;
                    boolean itemGradeIdIsNull = false;
                    for (DynamicObject capItemRankItem : capItemRankItems) {
                        long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
                        if (!itemIdIsNull && itemId == 0) {
                            itemIdIsNull = true;
                            nullFields.add(ResManager.loadKDString("{0}>{1}>能力素质项", "QualiStandardEditPlugin_16", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                        }
                        long itemGradeId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capaitementry"));
                        // A grade is required only when the root group type is "1"; for other
                        // types a zero grade id is accepted and written as is.
                        if (!itemGradeIdIsNull && "1".equals(rootGroupType) && itemGradeId == 0) {
                            itemGradeIdIsNull = true;
                            nullFields.add(ResManager.loadKDString("{0}>{1}>等级设置", "QualiStandardEditPlugin_17", "tdc-caqm-formplugin", new Object[]{tabPageName, rootGroupName}));
                        }

                        // Items with no resolved path get an empty inheritance path rather than
                        // null.
                        String groupinheritpath = pathMap.get(itemId) == null ? "" : pathMap.get(itemId).getGroupInheritPathId();
                        Map<String, Object> rankMap = new HashMap<>(16);
                        rankMap.put("itemid", itemId);
                        rankMap.put("itemgradeid", itemGradeId);
                        // gradeid carries the rank entry id, linking each capability row to its
                        // requirement row written from requireEntryMapList.
                        rankMap.put("gradeid", quaRankEntryId);
                        rankMap.put("isselfassess", isSelfAssess);
                        rankMap.put("isexaminerassess", isExaminerAssess);
                        rankMap.put("rootgroup", rootGroupId);
                        rankMap.put("groupinheritpath", groupinheritpath);
                        // Merge order is fixed keys, then group extensions, then item extensions,
                        // so an item extension overrides a group extension of the same name.
                        rankMap.putAll(groupExtendMap);

                        Map<String, Object> itemExtendMap = QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, capItemRankItem);
                        List<String> itemCheckList = QuaStandardFormService.checkExtendMustInput(itemFieldValue, itemExtendMap);
                        if (HRCollUtil.isNotEmpty(itemCheckList)) {
                            for (String name : itemCheckList) {
                                String errorTips = ResManager.loadKDString("{0}>{1}>{2}", "QualiStandardEditPlugin_32", "tdc-caqm-formplugin",
                                        new Object[]{tabPageName, rootGroupName, name});
                                if (existsErrorMsg.contains(errorTips)) {
                                    continue;
                                }
                                existsErrorMsg.add(errorTips);
                                nullFields.add(errorTips);
                            }
                        }
                        rankMap.putAll(itemExtendMap);
                        rankEntryMapList.add(rankMap);
                    }
                }
            }
            // All messages are gathered before reporting, so the user sees every problem at once
            // and neither entry table is touched.
            if (!nullFields.isEmpty()) {
                StringBuilder nullFieldsBuilder = new StringBuilder();
                for (int i = 0; i < nullFields.size(); i++) {
                    String nullField = nullFields.get(i);
                    if (i == 0) {
                        nullFieldsBuilder.append(nullField);
                    } else {
                        // Messages are joined with "、". For example, ["A>有效期", "B>评估形式"] becomes
                        // "A>有效期、B>评估形式" inside the tip.
                        nullFieldsBuilder.append("、").append(nullField);
                    }
                }
                String emptyTips = ResManager.loadKDString("请按要求填写“{0}”。", "QualiStandardEditPlugin_18", "tdc-caqm-formplugin", new Object[]{nullFieldsBuilder.toString()});
                this.getView().showTipNotification(emptyTips);
                evt.setCancel(true);
                return;
            }

            // Existing rows are deleted first, so the table holds exactly the rows collected from
            // the open pages, and row i receives the values of map i.
            this.getModel().deleteEntryData("qualicaprankentry");
            int[] rankEntryIndex = this.getModel().batchCreateNewEntryRow("qualicaprankentry", rankEntryMapList.size());
            for (int i = 0; i < rankEntryIndex.length; i++) {
                Map<String, Object> rankEntryMap = rankEntryMapList.get(i);
                int finalI = i;
                rankEntryMap.forEach((key, value) -> this.getModel().setValue(key, value, rankEntryIndex[finalI]));
            }
            this.getView().updateView("qualicaprankentry");

            // The requirement table is replaced the same way, with one row per rank whose config
            // page was found.
            this.getModel().deleteEntryData("qualirequireentity");
            int[] requireEntryIndex = this.getModel().batchCreateNewEntryRow("qualirequireentity", requireEntryMapList.size());
            for (int i = 0; i < requireEntryIndex.length; i++) {
                Map<String, Object> requireEntryMap = requireEntryMapList.get(i);
                int finalI = i;
                requireEntryMap.forEach((key, value) -> this.getModel().setValue(key, value, requireEntryIndex[finalI]));
            }
            this.getView().updateView("qualirequireentity");

        }
    }

    /**
     * With selectedOrAll true, only the ids of first-level groups whose check flag is set are
     * returned. With false, every first-level group id is returned in row order.
     */
    private List<Long> getRootGroups(boolean selectedOrAll) {
        List<Tuple<Long, Boolean>> rootGroups = getRootGroups();
        List<Long> selectedGroupIds;
        if (selectedOrAll) {
            selectedGroupIds = rootGroups.stream().filter(group -> (Boolean) group.item2)
                    .map(group -> (Long) group.item1).collect(Collectors.toList());
        } else {
            selectedGroupIds = rootGroups.stream().map(group -> (Long) group.item1).collect(Collectors.toList());
        }
        return selectedGroupIds;
    }

    /**
     * Each row of levelonegroupentryentity becomes a pair of group id and its levelonegroupischeck
     * flag, in row order. An empty entry gives an empty list.
     */
    private List<Tuple<Long, Boolean>> getRootGroups() {
        List<Tuple<Long, Boolean>> groups = new ArrayList<>();
        DynamicObjectCollection levelOneGroupEntryEntity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("levelonegroupentryentity");
        if (levelOneGroupEntryEntity.isEmpty()) {
            return groups;
        }
        for (DynamicObject row : levelOneGroupEntryEntity) {
            long groupId = HRDyObjectPropUtil.getId(row.getDynamicObject("levelonegroup"));
            boolean isCheck = row.getBoolean("levelonegroupischeck");
            groups.add(Tuple.create(groupId, isCheck));
        }
        return groups;
    }

    private Set<Long> getSelectedQuaRankIds() {

        // 获取职级体系，适用范围:最高职级和最低职级
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The rank scheme and both range ends come from the full data entity, and the scope is
        // worked out by getRankScopeInScheme.
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        Long lowestRankId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("lowestrankcombo"));
        Long highestRankId = HRDyObjectPropUtil.getId(dataEntity.getDynamicObject("highstrankcombo"));
        return getRankScopeInScheme(lowestRankId, highestRankId, rankScheme);
    }

    /**
     * 得到职级体系中最低职级到最高职级之间的职级分录ID集合
     *
     * @return 职级分录ID集合
     */
    private Set<Long> getRankScopeInScheme(Long lowestRankId, Long highestRankId, DynamicObject rankScheme) {
        Set<Long> quaRankEntryIdSet = new HashSet<>(16);
        if (rankScheme == null) {
            return quaRankEntryIdSet;
        }
        DynamicObjectCollection quaRankEntry = rankScheme.getDynamicObjectCollection("qualirankentry");
        // A missing or zero end on either side stops the walk, so the result stays empty here even
        // if rankmulbasedata has values.
        if (lowestRankId == null || lowestRankId == 0 || highestRankId == null || highestRankId == 0) {
            return quaRankEntryIdSet;
        }
        // Rows are walked in entry order: matched turns on at the lowest rank and turns off after
        // the highest rank is added. Example: with entry ids 11, 12, 13, 14, lowest 12 and highest
        // 13, the result is {12, 13}. If lowest and highest are the same row, only that row is
        // added. If the highest comes before the lowest, everything from the lowest to the end is
        // added.
        boolean matched = false;
        for (DynamicObject quaRankRow : quaRankEntry) {
            long entryId = quaRankRow.getLong("id");
            if (entryId == lowestRankId || matched) {
                matched = true;
                // 从最低职级开始
                quaRankEntryIdSet.add(entryId);
            }
            if (entryId == highestRankId) {
                // 遇到最高职级后停止
                matched = false;
            }
        }
        // 职级多选数据不为空时以其为准
        DynamicObjectCollection rankMulBaseData = this.getModel().getDataEntity().getDynamicObjectCollection("rankmulbasedata");
        // A non-empty multi-select replaces the range result entirely with its fbasedataid_id
        // values instead of merging with it.
        if (HRCollUtil.isNotEmpty(rankMulBaseData)) {
            quaRankEntryIdSet = rankMulBaseData.stream().map((d) -> d.getLong("fbasedataid_id")).collect(Collectors.toSet());
        }
        return quaRankEntryIdSet;
    }

    /**
     * Fired when a button is clicked.
     *
     * @param evt An EventObject with event information.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IPageCache pageCache = this.getPageCache();
        Control source = (Control) evt.getSource();
        // The previous step never runs the integrity check, because activeTabByButton only checks
        // when moving forward.
        if ("upbuttonap".equals(source.getKey())) {
            //上一步
            activeTabByButton(-1);

            //面板提示语是否显示（true：显示，false不显示）
            showStorageMsg();

            //初始化PageCache职级相关数据
            Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("lowestrankcombo"));
            Long highRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("highstrankcombo"));
            cacheRankConfig(lowRankId, highRankId);
            //更新PageCache中的设计组织
            Long designOrgId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("designorg"));
            // The design org id is saved so the next-step branch can tell whether the user changed
            // it in the meantime.
            pageCache.put("lastDesignOrgId", designOrgId.toString());
        }


        if ("downbuttonap".equals(source.getKey())) {
            showStorageMsg();
            //下一步
            activeTabByButton(1);
            //更新缓存用于判断设计组织是否修改
            String lastJobScmId = pageCache.get("lastDesignOrgId");
            Long designOrgId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("designorg"));
            // Only when a saved id exists and differs is the "loadChooseAllRootGroupCardEntryFlex"
            // flag set to "1". The first forward step, with nothing cached yet, never sets it.
            if (lastJobScmId != null && !lastJobScmId.equals(designOrgId.toString())) {
                pageCache.put("loadChooseAllRootGroupCardEntryFlex", "1");
            }
            //加载职级体系和导入模板代码并根据职级浮动条目数更新职级需求浮动条目
            initRankAndGroupData();
        }

        if ("btn_addjobscm".equals(source.getKey())) {
            // Add and remove both redraw a tree from its page-cache JSON: the add button works
            // from the left tree's cache and the remove button from the right tree's cache.
            refreshRightTreeFromCache(pageCache, "initLeftRoot", "jobscmtree");
            //面板提示语是否显示
            showStorageMsg();
        }

        if ("btn_removejobscm".equals(source.getKey())) {
            refreshRightTreeFromCache(pageCache, "rightTreeCache", "jobviewtree");
            //面板提示语是否显示
            showStorageMsg();
        }
    }

    private void activeTabByButton(int stapValue) {
        Tab tabControl = this.getControl("tabap");
        String currentTab = tabControl.getCurrentTab();
        // Forward moves are cancelled when the current tab fails checkDataIntegrity, and the user
        // stays on it.
        if (stapValue > 0 && !this.checkDataIntegrity(currentTab)) {
            return;
        }
        List<Control> items = tabControl.getItems();
        // The current index stays 0 when no tab key matches. The target index is found by position
        // in the Tab's item list. Example: with items [basemsgtab, X, gradetab] and current X, a
        // step of +1 gives gradetab.
        int currentIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            if (currentTab.equals(items.get(i).getKey())) {
                currentIndex = i;
                break;
            }
        }
        int nextIndex = currentIndex + stapValue;
        String nextTabKey = items.get(nextIndex).getKey();
        tabControl.activeTab(nextTabKey);
        setButtonFlexVisible(nextTabKey);

        // The grade tab is prepared on every entry, but the reset part of prepareGradeTabDada runs
        // only once per page because of its cache flag.
        if ("gradetab".equals(nextTabKey)) {
            //每次切换到该标签页都准备职级设置数据
            this.prepareGradeTabDada();
        }
    }

    /**
     * 初始化左右两侧树控件
     */
    private void initTree() {
        IPageCache pageCache = this.getView().getPageCache();
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //按钮变更
        Object isChangeValue = customParams.get("isChange");
        Object fromPageValue = customParams.get("fromPage");
        //修订或变更,构造左右两侧树
        if (isChangeBtnOrReviseBtn()) {
            constructCskTree(pageCache);
        } else if (isHisMsgNumberHyperLink()) {
            constructCskTree(pageCache);
        } else if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
                && customParams.get("iscopy") == null && fromPageValue == null) {
            initTreeView(pageCache.get("initLeftRoot"), "jobscmtree");
            initTreeView(pageCache.get("rightTreeCache"), "jobviewtree");
        } else if (OperationStatus.ADDNEW.equals(operationStatus) && isChangeValue == null
                && customParams.get("iscopy") != null && (Boolean) customParams.get("iscopy")) {
            DynamicObject designOrgDy = (DynamicObject) this.getModel().getValue("designorg");
            if (designOrgDy != null) {
                constructCskLeftTree(designOrgDy.getLong("id"));
            }
        } else if (OperationStatus.EDIT.equals(operationStatus)
                || OperationStatus.VIEW.equals(operationStatus)) {
            constructCskTree(pageCache);
        }
    }

    private void prepareGradeTabDada() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object dataChangeObj = customParams.get("dataChangedKey");
        Object fromPageValue = customParams.get("fromPage");
        boolean hisPage = fromPageValue == null ? false : "fromHisAction".equals(fromPageValue.toString());
        // The page-cache "dataChangedKey" flag makes the reset below run at most once per page,
        // and only when opened from the history action with a change marker.
        boolean cleanFlag = !"true".equals(this.getView().getPageCache().get("dataChangedKey"));
        if (dataChangeObj != null && hisPage && cleanFlag) {
            String dataChangeStr = dataChangeObj.toString();
            this.getView().getPageCache().put("dataChangedKey", "true");
            // This marker means the rank setup changed: the rank scheme is cleared, the rank
            // levels are reset and the method returns early. This also skips the init and
            // clean-state steps below.
            if ("QualiRankChangedFlag".equals(dataChangeStr)) {
                this.getModel().setValue("rankscheme", null);
                clearRankLevelConfig();
                return;
            }

            // Otherwise the marker is a Base64-serialized set of item ids. Rows of
            // qualicaprankentry whose itemid is in that set are collected by index.
            Set<Long> changedItemHisIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(dataChangeStr);
            if (!CollectionUtils.isEmpty(changedItemHisIds)) {
                List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
                DynamicObjectCollection capRankEntry = this.getModel().getEntryEntity("qualicaprankentry");
                for (int i = 0; i < capRankEntry.size(); i++) {
                    DynamicObject row = (DynamicObject) capRankEntry.get(i);
                    long itemId = row.getLong("itemid");
                    if (changedItemHisIds.contains(itemId)) {
                        shouldRemoveRowIndexList.add(i);
                    }
                }
                if (!shouldRemoveRowIndexList.isEmpty()) {
                    // All matching rows are deleted in one call with the collected indices.
                    // Deleting one by one inside the loop would shift later indices.
                    this.getModel().deleteEntryRows("qualicaprankentry",
                            shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
                }
            }
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Object fromHisPageToEditValue = customParams.get("fromHisPageToEdit");
        // Any of these holds when the form shows existing data rather than a fresh new record, so
        // the rows must be initialised from saved values.
        boolean flag = fromHisPageToEditValue != null || !OperationStatus.ADDNEW.equals(status)
                || isChangeBtnOrReviseBtn() || isHisMsgNumberHyperLink();
        if (flag) {
            // 非新增、变更、修订或从历史记录进入时，需要初始化各职级评价要求
            CommUtils.setMethodExecTimes(this.getView(), "initQualiRequireEntryRow");
        }
        if (flag) {
            // The programmatic changes above are marked as not dirty, so the user is not asked to
            // save edits they did not make.
            this.getModel().setDataChanged(false);
        }
    }

    private void constructCskTree(IPageCache pageCache) {
        DynamicObject designOrgDy = (DynamicObject) this.getModel().getValue("designorg");
        if (designOrgDy != null) {
            constructCskLeftTree(designOrgDy.getLong("id"));
        }
        DynamicObjectCollection jobSeqEntryEntity = this.getModel().getEntryEntity("qualijobseqentity");
        if (jobSeqEntryEntity.size() >= 0) {
            constructCskRightTree(pageCache, designOrgDy);
        }
    }

    /**
     * 构造右树= jobseq+jobfamily+jobclass
     */
    private void constructCskRightTree(IPageCache pageCache, DynamicObject designOrgDy) {
        // 1.持有所有节点数据左侧数据
        String leftRootJsonString = pageCache.get("initLeftRoot");
        if (StringUtils.isEmpty(leftRootJsonString)) {
            return;
        }
        // The left tree cache is a JSON list of root nodes. Every node id and all of its
        // descendants' ids are gathered, so each can be tested against the selected rows.
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);
        List<String> allTreeIdList = new ArrayList<>(16);
        for (TreeNode node : leftNodeList) {
            allTreeIdList.add(node.getId());
            allTreeIdList.addAll(CommUtils.getChildIdFromTreeNode(node));
        }

        // 2.获取右侧数据
        String orgId = designOrgDy.getString("id");
        Set<String> containsTextIdSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobseqentity")) {
            containsTextIdSet.add(CommUtils.appendStr(orgId, ":", "jobseq",
                    dynamicObject.getDynamicObject("jobseq").getString("id")));
        }
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobfamilyentity")) {
            DynamicObject familyDynamicObject = dynamicObject.getDynamicObject("jobfamily");
            if (familyDynamicObject == null) {
                continue;
            }
            containsTextIdSet.add(CommUtils.appendStr(orgId, ":", "jobfamily",
                    familyDynamicObject.getString("id")));
        }
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("qualijobclassentity")) {
            DynamicObject classDynimicObjiect = dynamicObject.getDynamicObject("jobclass");
            if (classDynimicObjiect == null) {
                continue;
            }
            containsTextIdSet.add(CommUtils.appendStr(orgId, ":", "jobclass",
                    classDynimicObjiect.getString("id")));
        }

        // 3. 利用containsTextIdSet过滤左侧数据= 右侧树数据
        TreeNode rootTreeNode = leftNodeList.get(0);
        for (String id : allTreeIdList) {
            if (!containsTextIdSet.contains(id)) {
                //行为语义：删除节点
                rootTreeNode.deleteChildNode(id);
            }
        }

        // 4. 构造右侧树
        TreeView rightTreeView = this.getControl("jobviewtree");
        rightTreeView.deleteAllNodes();
        rightTreeView.setRootVisible(true);
        rightTreeView.addNode(rootTreeNode);
        List<TreeNode> list = Lists.newArrayList(rootTreeNode);
        // The pruned root is cached as a one-element list, the same JSON shape as "initLeftRoot",
        // so later code can read either cache the same way.
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(list));
    }

    /**
     * 树缓存为空时，初始化树控件为只含根节点
     *
     * @param treeCache 树缓存
     */
    private void initTreeView(String treeCache, String controlName) {
        // A non-empty cache leaves the control untouched. Only an empty cache resets it to the
        // bare root from getRootTreeNode.
        if (StringUtils.isEmpty(treeCache)) {
            TreeView treeView = this.getControl(controlName);
            treeView.deleteAllNodes();
            treeView.addNode(getRootTreeNode());
            treeView.setRootVisible(true);
        }
    }

    /**
     * 数据完整性校验
     *
     * @param tab 标签
     */
    private boolean checkDataIntegrity(String tab) {
        String mustInputStr = this.getPageCache().get("standMustInputDic");
        // The required-field map comes from a Base64-serialized map in the page cache under
        // "standMustInputDic". Keys such as "storage", "createorg" and "number" are read from it.
        Map<String, Boolean> mustInputMap = (Map<String, Boolean>) SerializationUtils.deSerializeFromBase64(mustInputStr);
        // Each tab checks its own inputs: the base tab its required fields and uniqueness, the
        // range tab its design organisation, job rows and storage.
        boolean canExecutCode = false;
        switch (tab) {
            //基础信息
            case "basemsgtab":
                logger.info("checkDataIntegrity checkDataIntegrity value:{}", controlIsEditable());
                if (controlIsEditable()) {
                    canExecutCode = baseMsgTabDataIntegrity(mustInputMap);
                    // The uniqueness lookup runs only after the base-tab fields pass, so no
                    // service call is made while required fields are still missing.
                    if (canExecutCode && controlIsEditable()) {
                        canExecutCode = !isExistsQueryQualiStandardData(mustInputMap);
                    }
                } else {
                    canExecutCode = true;
                }
                break;
            case "rangeapplicationtab":
                // The checks run left to right and stop at the first failure, so at most one of
                // their notifications is shown.
                canExecutCode = rangeApplicationTabDataIntegrity(mustInputMap)
                        && rangeApplicationJobSeqEntityDataIntegrity(mustInputMap)
                        && storageInfoEmptyCheck(mustInputMap);
                break;
            default:
                break;
        }
        return canExecutCode;
    }

    private boolean storageInfoEmptyCheck(Map<String, Boolean> mustInputMap) {
        DynamicObjectCollection storageEntity = this.getModel().getEntryEntity("storageentity");
        // The check fails only when storage is required and the storage entry has no rows.
        if (mustInputMap.get("storage") && storageEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先完成相关能力素质库的配置，以获取当前适用范围内可用的能力素质内容。",
                    "QualiStandardEditPlugin_25", "tdc-caqm-formplugin"));

            return false;
        }
        return true;
    }

    private boolean isExistsQueryQualiStandardData(Map<String, Boolean> mustInputMap) {
        QualificationApplicationService qualificationApplicationService = new QualificationApplicationService();
        //机构，编码必填的时候,判断组合的唯一性
        if (mustInputMap.get("createorg")
                && mustInputMap.get("number")) {
            DynamicObject careteOrgObj = (DynamicObject) this.getModel().getValue("createorg");
            Long id = this.getModel().getDataEntity().getLong("id");
            long createOrgId = careteOrgObj.getLong("id");
            String number = (String) this.getModel().getValue("number");
            Long boid = null;
            String currentVersion = null;
            // For change or revise, the boid and version "1" are also sent to the service along
            // with the current id. For other cases both stay null.
            if (isChangeBtnOrReviseBtn()) {
                boid = (Long) this.getModel().getValue("boid");
                currentVersion = "1";
            }
            boolean existsFlag = qualificationApplicationService.isExistsQueryQualiStandardData(createOrgId,
                    number, boid, currentVersion, id);
            if (existsFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("“编码”和“创建组织” 的组合值与其他表单重复，请至少修改一项。",
                        "QualiStandardEditPlugin_12", "tdc-caqm-formplugin"));
            }
            // True means a duplicate exists. The caller negates it, so a duplicate blocks moving
            // to the next tab.
            return existsFlag;
        }
        return false;
    }

    /**
     * 是否变更或修订操作
     *
     * @return true:是变更或修订操作
     */
    private boolean isChangeBtnOrReviseBtn() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fromPageValue = customParams.get("fromPage");
        Boolean isChange = customParams.get("isChange") == null ? Boolean.FALSE
                : (Boolean) customParams.get("isChange");
        // Change and revise are both ADDNEW opens, told apart by fromPage being "fromHisAction" or
        // "revise".
        boolean changeBtn = OperationStatus.ADDNEW.equals(status) && fromPageValue != null
                && "fromHisAction".equals(fromPageValue.toString());
        boolean reviseBtn = OperationStatus.ADDNEW.equals(status) && fromPageValue != null
                && "revise".equals(fromPageValue.toString());
        return changeBtn || reviseBtn;
    }

    /**
     * 是否从历史界面点击详情超链进入到浏览界面
     *
     * @return true:是从历史界面点击详情超链进入到浏览界面
     */
    private boolean isHisMsgNumberHyperLink() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fromPageValue = customParams.get("fromPage");
        // The same "fromHisAction" value with EDIT status means the form was opened from the
        // history list's detail link, not from the change action.
        boolean hisMsgNumberHyperLink = OperationStatus.EDIT.equals(status) && fromPageValue != null
                && "fromHisAction".equals(fromPageValue.toString());
        return hisMsgNumberHyperLink;
    }

    /**
     * 基础信息页签的数据完整性校验
     */
    private boolean baseMsgTabDataIntegrity(Map<String, Boolean> mustInputMap) {
        //创建组织
        List<String> list = new ArrayList<>(10);
        Object createOrgValue = this.getModel().getValue("createorg");
        if (mustInputMap.get("createorg") && createOrgValue == null) {
            list.add(ResManager.loadKDString("创建组织","QualiStandardEditPlugin_4", "tdc-caqm-formplugin", new Object[0]));
        }
        //编码
        String numberValue = (String)this.getModel().getValue("number");
        if (mustInputMap.get("number") && StringUtils.isEmpty(numberValue)) {
            list.add(ResManager.loadKDString("编码","QualiStandardEditPlugin_5", "tdc-caqm-formplugin", new Object[0]));
        }
        //名称
        OrmLocaleValue nameValue = (OrmLocaleValue)this.getModel().getValue("name");
        // The localized name counts as empty when its value for the current locale is empty, even
        // if other locales hold text.
        if (mustInputMap.get("name") && StringUtils.isEmpty(nameValue.getLocaleValue())) {
            list.add(ResManager.loadKDString("名称","QualiStandardEditPlugin_6", "tdc-caqm-formplugin", new Object[0]));
        }
        //控制策略
        String value = (String)this.getModel().getValue("ctrlstrategy");
        if (mustInputMap.get("ctrlstrategy") && StringUtils.isEmpty(value)) {
            list.add(ResManager.loadKDString("控制策略","QualiStandardEditPlugin_7", "tdc-caqm-formplugin", new Object[0]));
        }

        if (list.size() > 0) {
            appendNotification(list);
            return false;
        }
        return true;
    }

    /**
     * 适用范围的职位体系管理组织字段的数据完整性校验
     */
    private boolean rangeApplicationTabDataIntegrity(Map<String, Boolean> mustInputMap) {
        //职位体系管理组织
        List<String> list = new ArrayList<>(10);
        Object designOrgValue = this.getModel().getValue("designorg");
        if (mustInputMap.get("designorg") && designOrgValue == null) {
            list.add(ResManager.loadKDString("职位体系管理组织","QualiStandardEditPlugin_8", "tdc-caqm-formplugin",
                new Object[0]));
        }

        if (list.size() > 0) {
            appendNotification(list);
            return false;
        }
        return true;
    }

    /**
     * 生成校验时提示字符串并提示
     */
    private void appendNotification(List<String> list) {
        String defeatedControlName = "";
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                defeatedControlName = CommUtils.appendStr(list.get(i));
            }
            if (i > 0) {
                defeatedControlName = CommUtils.appendStr(defeatedControlName, "、", list.get(i));
            }
        }
        this.getView().showTipNotification(
            MessageFormat.format(ResManager.loadKDString("请按要求填写“{0}”。","QualiStandardEditPlugin_1", "tdc-caqm-formplugin",
                new Object[0]), defeatedControlName));

    }

    /**
     * 适用范围职位序列分录数据完整性校验
     */
    private boolean rangeApplicationJobSeqEntityDataIntegrity(Map<String, Boolean> mustInputMap) {
        DynamicObjectCollection value = this.getModel().getEntryEntity("qualijobseqentity");
        if (mustInputMap.get("jobseq") && value.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("“适用范围”的“已选列表”不可为空。",
                "QualiStandardEditPlugin_21", "tdc-caqm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 通过前端缓存的树形数据刷新右侧树形控件
     *
     * @param pageCache        前端缓存
     * @param cacheTreeNodeKey 树形数据的pageCache.key
     * @param treeControlName  树形控件的名称
     */
    private void refreshRightTreeFromCache(IPageCache pageCache, String cacheTreeNodeKey, String treeControlName) {
        TreeNode rightRoot = new TreeNode();
        String cacheRootJsonString = pageCache.get(cacheTreeNodeKey);
        if (cacheRootJsonString == null) {
            return;
        }
        List<TreeNode> cacheNodeList =
            SerializationUtils.fromJsonStringToList(cacheRootJsonString, TreeNode.class);
        TreeView treeView = (TreeView)this.getControl(treeControlName);
        List<String> selectedNodeId = treeView.getTreeState().getSelectedNodeId();
        // With nothing ticked, the tree and the cache stay unchanged.
        if (selectedNodeId.size() == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先勾选数据，再进行操作。","QualiStandardEditPlugin_2", "tdc-caqm-formplugin", new Object[0]));
            return;
        }
        //已勾选的数据ID，用于筛选右侧树需保留或删除的节点
        Set<String> selectedSet = new HashSet<>(selectedNodeId);
        // This branch runs only when adding from the left tree. The set is widened so the filter
        // below also keeps the ancestors of ticked leaves and every node already on the right.
        if ("jobscmtree".equals(treeControlName)) {
            //处理左树最下层数据也可能是中间节点的逻辑，将节点未展开并且跟勾选的数据相同ID的数据也添加到selectedSet
            String leftRootJsonString = pageCache.get("initLeftRoot");
            addLoseId(selectedSet, selectedNodeId, leftRootJsonString);
            //右侧树已有的数据ID也加入selectedSet
            String rightRootJsonString = pageCache.get("rightTreeCache");
            if (StringUtils.isNotEmpty(rightRootJsonString)) {
                List<TreeNode> rightNodeList = SerializationUtils.fromJsonStringToList(rightRootJsonString, TreeNode.class);
                List<String> rightTreeIds = CommUtils.getAllTreeIdFromTreeNode(rightNodeList);
                selectedSet.addAll(rightTreeIds);
            }
        }
        rightRoot.addChildren(cacheNodeList);
        Predicate<TreeNode> predicate;
        // When adding, every left node that is not in the set is deleted, leaving the selection
        // plus earlier right nodes. When removing, the ticked right nodes themselves are deleted.
        if ("initLeftRoot".equals(cacheTreeNodeKey)) {
            predicate = treeNode -> !selectedSet.contains(treeNode.getId());
        } else {
            predicate = treeNode -> selectedSet.contains(treeNode.getId());
        }
        List<String> deleteIdList = new ArrayList<>(8);
        getDeleteIdList(cacheNodeList, deleteIdList, predicate);
        for (String id : deleteIdList) {
            rightRoot.deleteChildNode(id);
        }

        TreeView rightTreeView = (TreeView)this.getControl("jobviewtree");
        rightTreeView.deleteAllNodes();
        // Expands the new root and all descendants so the rebuilt tree shows fully open.
        rightRoot.setIsOpened(true);
        openCskRightTree(rightRoot);
        rightTreeView.addNode(rightRoot);
        rightTreeView.setRootVisible(false);
        List<TreeNode> children = rightRoot.getChildren();
        pageCache.put("rightTreeCache", SerializationUtils.toJsonString(children));
        // An empty result stores null rather than an empty JSON list, so later readers of the
        // cache see no tree at all.
        if (CollectionUtils.isEmpty(children)) {
            //右侧树无数据时清空缓存并重新初始化右侧树
            pageCache.put("rightTreeCache", null);
            initTreeView(pageCache.get("rightTreeCache"), "jobviewtree");
        }
        // The entries are rebuilt from the cache written just above, so they always follow the
        // tree now shown.
        parseTreeAndSetEntry();
        pageCache.put("justRunOneTime", null);
    }

    /**
     * 处理左树最下层数据也可能是中间节点的逻辑，将节点未展开并且跟勾选的数据相同ID的数据也添加到selectedSet
     *
     * @param set               勾选的数据ID集合，补充的ID也放入其中
     * @param selectedNodeIds   真实勾选的数据ID
     * @param leftRootJsonString 从左侧树获取的左侧树数据
     */
    private void addLoseId(Set<String> set, List<String> selectedNodeIds, String leftRootJsonString) {
        //将ID中":"前的部分（根节点ID）也加入集合
        Map<String, String> rootKeyMap = set.stream().collect(Collectors.toMap(str -> str.split(":")[0], str -> str, (oldValue, newValue) -> newValue));
        // The merge function in the line above stops duplicate prefixes from throwing, and an ID
        // without ":" maps to itself. For example, "100:jobseq5" adds "100".
        set.addAll(rootKeyMap.keySet());
        List<TreeNode> leftNodeList = SerializationUtils.fromJsonStringToList(leftRootJsonString, TreeNode.class);
        for (TreeNode treeNode : leftNodeList) {
            // Only top-level left nodes whose ID is now in the set are walked, and each walk
            // starts with a fresh, empty path list.
            if (set.contains(treeNode.getId())) {
                List<String> maybeNeedAddIdList = new ArrayList<>(8);
                getLostPartId(maybeNeedAddIdList,treeNode,set,selectedNodeIds);
            }
        }
    }

    /**
     * Depth-first walk that keeps the IDs from the top node's child down to the current node. On
     * reaching a node whose children are null, the whole path is added to the set only if that
     * node was really ticked. A node with an empty child list loops zero times and adds nothing.
     * Each ID is removed after its subtree returns, so sibling paths never share entries.
     */
    private void getLostPartId(List<String> maybeNeedAddIdList, TreeNode parentTreeNode,Set<String> set,List<String> selectedNodeIds){
        if (parentTreeNode.getChildren() == null) {
            if (selectedNodeIds.contains(parentTreeNode.getId())) {
                set.addAll(maybeNeedAddIdList);
            }
            return;
        }
        for (TreeNode treeNode : parentTreeNode.getChildren()) {
            String id = treeNode.getId();
            maybeNeedAddIdList.add(id);
            getLostPartId(maybeNeedAddIdList,treeNode,set,selectedNodeIds);
            //回溯，移除当前节点ID
            maybeNeedAddIdList.remove(id);
        }
    }

    /**
     * 显示储备群信息
     */
    private void showStorageMsg() {
        // The "emptystoragetext" placeholder and the entry container switch visibility together,
        // so exactly one of them is shown.
        List<DynamicObject> storageList = getStorageInfo();
        boolean storageIsEmpty = HRCollUtil.isEmpty(storageList);
        getView().setVisible(!storageIsEmpty, "storageentityflex");
        getView().setVisible(storageIsEmpty, "emptystoragetext");
        if (storageIsEmpty) {
            getModel().deleteEntryData("storageentity");
            return;
        }
        // Gathers the distinct "capitem.sourcevid" values from every storage row's "entryentity"
        // lines. The same set is cached in Base64 and used to load the group path data.
        Set<Long> capItemVIdSet = storageList.stream().flatMap(sto -> sto.getDynamicObjectCollection("entryentity").stream()).map(row -> row.getLong("capitem.sourcevid")).collect(Collectors.toSet());
        getPageCache().put("capItemsInCapStorage", SerializationUtils.serializeToBase64(capItemVIdSet));
        //一次性缓存能力项所属分组的继承路径信息
        cacheItemGroupInheritPathInfo(capItemVIdSet);
        this.getView().setVisible(Boolean.TRUE, "storageentityflex", "storagetitleflex");
        //清空分录内的数据
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("storageentity");
        //根据基本储备人群去重后的条数生成n条数据
        Set<String> storageNumberSet = storageList.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
        // One row is created per distinct storage number before filling starts. This keeps the
        // fill loop's row counter inside the rows that exist.
        this.getModel().batchCreateNewEntryRow("storageentity", storageNumberSet.size());
        model.beginInit();
        //数据去重，去重规则为:  按照基本储备人群编码去重
        Set<String> existsNumber = new HashSet<>(storageList.size());
        // i walks every storage record, while j advances only when a number is seen for the first
        // time. With numbers A, B, A the rows get the first A at 0 and B at 1, and the second A is
        // skipped.
        for (int i = 0, j = 0; i < storageList.size(); i++) {
            if (existsNumber.add(storageList.get(i).getString("number"))) {
                this.getModel().setValue("storage", (storageList.get(i).getLong("id")), j);
                this.getModel().setValue("storagename", storageList.get(i).getString("name"), j);
                this.getModel().setValue("storagedesc", storageList.get(i).getString("description"), j);
                j++;
            }
        }
        model.endInit();
        this.getView().updateView("storageentity");
    }

    /**
     * Loads every capacity group with id, name and parent, and builds an id-to-group map and an
     * id-to-parent map. Both are passed with the capacity items to getGroupInheritPathInfoMap, and
     * the result is cached in Base64 under "itemGroupInheritPathInfo".
     */
    private void cacheItemGroupInheritPathInfo(Set<Long> capItemVIdSet) {
        Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        // When two groups share an id, the later one wins instead of throwing.
        Map<Long, DynamicObject> groupIdMap = allCapacityGroupMap.values().stream().collect(Collectors.toMap(group1 -> group1.getLong("id"), Function.identity(), (v1, v2) -> v2));
        Map<Long, DynamicObject> groupIdParentMap = new HashMap<>(allCapacityGroupMap.size());
        for (DynamicObject group : allCapacityGroupMap.values()) {
            groupIdParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }
        Map<Object, DynamicObject> capacityItemMap = BusinessDataServiceHelper.loadFromCache(capItemVIdSet.toArray(), "hbss_capacityitem");
        Map<Long, CapItemInfo> pathMap = getGroupInheritPathInfoMap(capacityItemMap, groupIdMap, groupIdParentMap);
        getPageCache().put("itemGroupInheritPathInfo", SerializationUtils.serializeToBase64(pathMap));
    }

    /**
     * 向职位序列、职位族、职位类三个分录填充所选数据
     */
    private void parseTreeAndSetEntry() {
        IPageCache pageCache = this.getView().getPageCache();
        String rightRootString = pageCache.get("rightTreeCache");
        // An empty right tree clears the three entries through deleteTreeEntryData instead of
        // writing empty rows.
        if (StringUtils.isEmpty(rightRootString)) {
            deleteTreeEntryData();
            return;
        }
        List<String> pathStrList = getPathStrList(rightRootString);
        // Indexes 1, 2 and 3 pick the path segment after the top-level node. Index 3 also takes
        // every deeper segment.
        setDataEntity(pathStrList, "qualijobseqentity", "jobseq", 1);
        setDataEntity(pathStrList, "qualijobfamilyentity", "jobfamily", 2);
        setDataEntity(pathStrList, "qualijobclassentity", "jobclass", 3);
    }

    private List<String> getPathStrList(String rightRootString) {
        //从缓存的右侧树数据还原树节点
        List<TreeNode> rightTreeNodeList = SerializationUtils.fromJsonStringToList(rightRootString, TreeNode.class);
        //得到树形数据每个路径的字符串形式
        List<String> pathStrList = new ArrayList<>(8);

        // Requires "designorg" to be filled, because its id builds the "orgId:" prefix that is
        // stripped from each child node ID.
        DynamicObject designOrgDy = (DynamicObject)this.getModel().getValue("designorg");
        String orgId = designOrgDy.getString("id");
        for (TreeNode treeNode : rightTreeNodeList) {
            // Each path begins with the top-level node's own ID, unstripped. That segment sits at
            // index 0 and is never read by setDataEntity.
            getTreePath(treeNode, treeNode.getId(), pathStrList, CommUtils.appendStr(orgId, ":"));
        }
        return pathStrList;
    }

    /**
     * 获取树形数据每个路径的字符串形式
     *
     * @param fatherTreeNode 父节点
     * @param pathStr        路径（成员在for循环中追加，同一个方法成员在自调用中形成封闭）
     * @param pathStrList    路径结果
     * @param replaceStr     需从节点ID中去除的前缀
     */
    private void getTreePath(TreeNode fatherTreeNode, String pathStr, List<String> pathStrList, String replaceStr) {
        // A path is recorded only at a node with no children. A top-level node without children
        // therefore yields a one-segment path.
        if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
            pathStrList.add(pathStr);
            return;
        }
        for (TreeNode treeNode : fatherTreeNode.getChildren()) {
            //使用;分割树路径，例如路径1；为jobseq1.1;jobfamily1.1;jobclass1.1
            String appendStr = CommUtils.appendStr(";", treeNode.getId()).replace(replaceStr, "");
            // With org id 100, the child "100:jobseq5" appends ";jobseq5". A path such as
            // "T;jobseq5;jobfamily7;jobclass9" results, where T is the top-level ID.
            pathStr = pathStr + appendStr;
            getTreePath(treeNode, pathStr, pathStrList, replaceStr);
            //回溯，去掉当前节点追加的部分
            pathStr = pathStr.replace(appendStr, "");
        }
    }

    /**
     * 向分录设置所选数据
     *
     * @param pathStrList 树形数据拼接成的路径
     * @param entryName   需设置分录的名称
     * @param fieldName   字段名称
     * @param index       分录的数据在路径中的序号
     */
    private void setDataEntity(List<String> pathStrList, String entryName, String fieldName, int index) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        //清空分录数据
        model.deleteEntryData(entryName);
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField(fieldName);
        // Identical paths are merged first. A job ID shared by different paths is still added once
        // per path.
        Set<String> pathStrSet = new HashSet<>(pathStrList);
        for (String str : pathStrSet) {
            String[] jobIdArr = str.split(";");
            // Indexes 1 and 2 read one segment each. A path too short for that index gives 0,
            // which is skipped.
            if (index < 3) {
                //通过序号 在路径中获取数据
                Long jobId = getJobId(jobIdArr, index);
                //如果为0过滤掉，有的树没有子树，所以上面获取id结果为0
                if (jobId != 0L) {
                    setter.addRow(jobId);
                }
            } else {
                //职能分类比较特殊，有可能有多个子分类
                if (index == 3 && jobIdArr.length >= 4) {
                    for (int i = 3; i < jobIdArr.length; i++) {
                        Long jobId = getJobId(jobIdArr, i);
                        if (jobId != 0L) {
                            setter.addRow(jobId);
                        }
                    }
                }
            }
        }
        // The entry is already cleared, so when no IDs were found it stays empty and is still
        // refreshed.
        if (setter.getCount() > 0) {
            model.batchCreateNewEntryRow(entryName, setter);
        }
        model.endInit();
        getView().updateView(entryName);
    }

    private Long getJobId(String[] jobIdArr, int index) {
        String value;
        try {
            // Removes the type prefixes so "jobseq5" becomes 5. An index past the end falls back
            // to "0", and any other non-numeric leftover makes Long.parseLong throw.
            value = jobIdArr[index].replaceAll("jobseq", "").replaceAll("jobfamily", "").replaceAll("jobclass", "");
        } catch (ArrayIndexOutOfBoundsException e) {
            value = "0";
        }
        return Long.parseLong(value);

    }

    /**
     * 通过predicate 断言查询需要删除的树节点
     *
     * @param rightChildren 所有树形数据
     * @param deleteidList  符合断言的树形数据ID
     * @param predicate     断言 可使用左侧树或右侧树的场景
     */
    private void getDeleteIdList(List<TreeNode> rightChildren, List<String> deleteidList, Predicate<TreeNode> predicate) {
        // Pre-order walk: a matching node is recorded, and its children are still visited, so
        // matching descendants are recorded as well.
        if (rightChildren == null || rightChildren.size() == 0) {
            return;
        }
        for (TreeNode treeNode : rightChildren) {
            if (predicate.test(treeNode)) {
                deleteidList.add(treeNode.getId());
            }
            getDeleteIdList(treeNode.getChildren(), deleteidList, predicate);
        }

    }

    /**
     * Sets every descendant to opened, recursing until a node's children are null.
     */
    private void openCskRightTree(TreeNode parentTree) {
        if (parentTree.getChildren() == null) {
            return;
        }
        for (TreeNode treeNode : parentTree.getChildren()) {
            treeNode.setIsOpened(true);
            openCskRightTree(treeNode);
        }
    }

    /**
     * 创建根节点
     */
    private TreeNode getRootTreeNode() {
        // The root carries only a localized label and the opened flag, with no ID and no children.
        TreeNode rootTree = new TreeNode();
        rootTree.setText(ResManager.loadKDString("全部", "QualiStandardEditPlugin_0", "tdc-caqm-formplugin", new Object[0]));
        rootTree.setIsOpened(true);
        return rootTree;
    }

    /**
     * 搜索事件
     *
     * @param searchEnterEvent 上下文对象
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The source control's key chooses the tree. The text is trimmed, so text made only of
        // spaces counts as an empty search.
        Search search = (Search)searchEnterEvent.getSource();
        String searchText = searchEnterEvent.getText().trim();
        if (StringUtils.equals("jobsearchap", search.getKey())) {
            treeSeach(searchText, "initLeftRoot", "jobscmtree");
        }
        if (StringUtils.equals("viewsearchap", search.getKey())) {
            treeSeach(searchText, "rightTreeCache", "jobviewtree");
        }
    }

    /**
     * Searches always start from the cached tree, not from what the control currently shows.
     * Results are never written back to the cache.
     */
    private void treeSeach(String searchText, String cacheTreeNodeKey, String controlName) {
        TreeView treeView = (TreeView)this.getControl(controlName);
        IPageCache pageCache = this.getPageCache();
        String rootString = pageCache.get(cacheTreeNodeKey);
        if (StringUtils.isEmpty(rootString)) {
            return;
        }
        List<TreeNode> treeNodeList = SerializationUtils.fromJsonStringToList(rootString, TreeNode.class);
        TreeNode rootTreeNode = new TreeNode();
        // An empty search restores the full cached tree under a hidden, opened root.
        if ("".equals(searchText)) {
            treeView.deleteAllNodes();
            rootTreeNode.setIsOpened(true);
            rootTreeNode.addChildren(treeNodeList);
            treeView.addNode(rootTreeNode);
            treeView.setRootVisible(false);
        } else {
            doSearch(searchText, treeView, treeNodeList, rootTreeNode);
        }
    }

    /**
     * 执行搜索并设置结果
     * 递归查找包含搜索文本的树节点，再找到其父节点，删除其余节点
     *
     * @param searchText   搜索栏文本
     * @param treeView     树形结构
     * @param treeNodeList 树形结构数据
     * @param rootTreeNode 根节点
     */
    private void doSearch(String searchText, TreeView treeView, List<TreeNode> treeNodeList, TreeNode rootTreeNode) {
        //存放根据条件查询到的节点
        List<TreeNode> containsTextTreeNodeList = new ArrayList<>(8);
        //存放所有树节点ID
        List<String> allTreeIdList = new ArrayList<>(8);
        // The top-level IDs are recorded here, and getContainsSearchTextPathIds receives both
        // lists so it can add more.
        for (TreeNode treeNode : treeNodeList) {
            allTreeIdList.add(treeNode.getId());
            getContainsSearchTextPathIds(treeNode, containsTextTreeNodeList, allTreeIdList, searchText);
        }
        // With no match, an empty hidden root is shown so the old nodes disappear, followed by a
        // tip.
        if (CollectionUtils.isEmpty(containsTextTreeNodeList)) {
            treeView.deleteAllNodes();
            rootTreeNode.setIsOpened(true);
            treeView.addNode(rootTreeNode);
            treeView.setRootVisible(false);
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。","QualiStandardEditPlugin_3", "tdc-caqm-formplugin", new Object[0]));
            return;
        }
        //查找匹配节点对应的父节点
        List<TreeNode> containsTextTreeNodeAndParentNodeList = new ArrayList<>(8);
        for (TreeNode treeNode : containsTextTreeNodeList) {
            containsTextTreeNodeAndParentNodeList.add(treeNode);
            // Each match is kept together with the nodes getAllParentTreeNode adds for it. The
            // search for parents starts from the first top-level node and is given the whole list.
            getAllParentTreeNode(treeNodeList.get(0), treeNode, containsTextTreeNodeAndParentNodeList, treeNodeList);
        }
        //将树形数据挂到根节点下
        rootTreeNode.addChildren(treeNodeList);
        //匹配节点及其父节点的ID集合
        Set<String> containsTextIdSet = new HashSet<>(16);
        for (TreeNode treeNode : containsTextTreeNodeAndParentNodeList) {
            containsTextIdSet.add(treeNode.getId());
        }
        //删除不在搜索结果中的节点
        for (String id : allTreeIdList) {
            if (!containsTextIdSet.contains(id)) {
                rootTreeNode.deleteChildNode(id);
            }
        }
        treeView.deleteAllNodes();
        rootTreeNode.setIsOpened(true);
        treeView.addNode(rootTreeNode);
        treeView.setRootVisible(false);
    }

  /**
   * Walks the subtree depth-first and fills two output lists. Children are recursed into before
   * the node itself is recorded, so a deeper id lands in allTreeIdList before its parent's. For
   * example, root → A → B yields [B, A]. The node passed in is never added or tested itself. The
   * text match is a case-sensitive substring test.
   */
  private void getContainsSearchTextPathIds(TreeNode fatherTreeNode, List<TreeNode> containsTextTreeNodeList, List<String> allTreeIdList, String searchText) {
    // A node with no children ends this branch of the recursion.
    if (CollectionUtils.isEmpty(fatherTreeNode.getChildren())) {
      return;
    }

    //遍历父节点下所有树节点
    for (TreeNode treeNode : fatherTreeNode.getChildren()) {
      //获取树里面的所有子节点
      getContainsSearchTextPathIds(treeNode, containsTextTreeNodeList, allTreeIdList, searchText);
      //获取树里面所有子节点的id
      allTreeIdList.add(treeNode.getId());
      //如果输入的文字是树节点的text的子集
      if (treeNode.getText().contains(searchText)) {
        //把匹配的节点放入这个列表
        containsTextTreeNodeList.add(treeNode);
      }
    }
  }

  /**
   * Only logs the id of the node whose check state changed; the tree key is read but not used.
   */
  @Override
  public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
    //获取树控件
    TreeView source = (TreeView) treeNodeCheckEvent.getSource();
    //树控件的唯一标识
    source.getKey();
    //当前节点id
    String currentNodeId = (String) treeNodeCheckEvent.getNodeId();
    logger.info("当前树节点id为：" + currentNodeId);
  }

  /**
   * <p>
   * 按节点id查找树节点
   * </p>
   */
  private TreeNode getCurrentNodeIdTreeNode(TreeNode node, String currentNodeId, TreeNode targetTreeNode, List<TreeNode> allTreeNode) {
    // The search walks allTreeNode, not node's own children. node only gates the search: when node
    // has no children the result is null without looking at allTreeNode.
    if (CollectionUtils.isEmpty(node.getChildren())) {
      return null;
    }

    // Each candidate is compared first and then its own subtree is searched. The first match in
    // depth-first order is returned, and the incoming targetTreeNode value is overwritten, so
    // callers pass null.
    for (TreeNode treeNode : allTreeNode) {
      if (currentNodeId.equals(treeNode.getId())) {
        targetTreeNode = treeNode;
        return targetTreeNode;
      }
      targetTreeNode = getCurrentNodeIdTreeNode(treeNode, currentNodeId, targetTreeNode, treeNode.getChildren());
      if (targetTreeNode != null) {
        return targetTreeNode;
      }
    }
    return targetTreeNode;
  }

  /**
   * <p>
   * 获取当前树形节点所有的父节点
   * </p>
   */
  private void getAllParentTreeNode(TreeNode treeNode, TreeNode currentTreeNode, List<TreeNode> checkNodeList, List<TreeNode> allTreeNode) {
    // Recursion stops once a parent lookup finds nothing, typically above the root. For example, C
    // under B under A adds B then A, nearest parent first.
    if (currentTreeNode == null) {
      return;
    }
    //   通过父Id来查找父节点
    TreeNode resultTreeNode = getCurrentNodeIdTreeNode(treeNode, currentTreeNode.getParentid(), null, allTreeNode);
    if (resultTreeNode != null) {
      checkNodeList.add(resultTreeNode);
    }
    getAllParentTreeNode(treeNode, resultTreeNode, checkNodeList, allTreeNode);
  }

  /**
   * Clears the entry under pageKey, adds "dataChangedKey" to the show parameter's custom params,
   * and stores that whole map as JSON under "customParamMap" for the page that handles the change.
   */
  private void sendParamToChangePage(String pageKey, String paramValue) {
    getView().getPageCache().put(pageKey, null);
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    customParams.put("dataChangedKey", paramValue);
    getView().getPageCache().put("customParamMap", SerializationUtils.toJsonString(customParams));
  }

  /**
   * Returns true when it has shown a tip or a confirmation form and the calling operation should
   * stop. Returns false when nothing blocks it. The checks run in order: config switch, ownership,
   * rank change, then per-property changes. An earlier hit returns before later checks run.
   */
  private boolean dataChangeCheck(String opKey) {
    CommCfgParamDomainService commCfgParamDomainService = new CommCfgParamDomainService();

    String noCheckHis = commCfgParamDomainService.getConfigParamByNumber("not_check_qualirankscheme_hisdata");
    // Only the exact value "true" turns the history check off; any other value, or none, keeps it
    // on.
    if (HRStringUtils.isNotEmpty(noCheckHis) && "true".equals(noCheckHis)) {
      return false;
    }

    CaqmFormService caqmFormService = new CaqmFormService();
    QualificationApplicationService service = new QualificationApplicationService();

    // createorg must be filled. Its key is compared as a string with the useorgId custom param, so
    // a missing param also fails the test and shows the tip.
    String useOrgID = (String) getView().getFormShowParameter().getCustomParam("useorgId");
    DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
    String createorgId = String.valueOf(createorg.getPkValue());
    if (!createorgId.equals(useOrgID)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("不能变更非本组织创建的数据。", "QualiStandardEditPlugin_22", "tdc-caqm-formplugin",
                      new Object[0]));
      return true;
    }

    // A rank change wins over the finer checks: it flags the change page and opens the form with
    // callback "qualiRankChanged".
    if (qualiRankIsChange()) {
      String content = ResManager.loadKDString(
              "检测到“任职资格等级”发生变更，将会清空您已经录入的部分信息，请重新选择“等级方案“后完成标准配置。", "QualiStandardEditPlugin_23", "tdc-caqm-formplugin",
              new Object[0]);
      this.sendParamToChangePage("QualiRankNotCheckChange", "QualiRankChangedFlag");
      caqmFormService.showDataChangeForm(content, this, "qualiRankChanged");
      return true;
    }

    // With opKey "change" the values are read from the saved entry rows; otherwise they come from
    // the open per-rank tab pages.
    boolean assessFormIsChange = "change".equals(opKey) ? assessFormIsChangeByEntry() : assessFormIsChangeByView();
    boolean itemIsChange = "change".equals(opKey) ? itemIsChangeByEntry() : itemIsChangeByView();
    boolean groupIsChange = "change".equals(opKey) ? groupIsChangeByEntry() : groupIsChangeByView();
    // 都没有发生变更则不需要执行后续逻辑
    if (assessFormIsChange || itemIsChange || groupIsChange) {
      IPageCache pageCache = this.getPageCache();
      String changedItemIdStr = pageCache.get("itemChangeIds");
      // Each set starts empty and is replaced by the cached set when its key holds data, so later
      // contains() calls never see null.
      Set<Long> changedItemHisIds = new HashSet(16);
      if (HRStringUtils.isNotEmpty(changedItemIdStr)) {
        changedItemHisIds = (Set)SerializationUtils.deSerializeFromBase64(changedItemIdStr);
      }

      String assessFormChangeIdsStr = pageCache.get("assessFormChangeIds");
      Set<Long> changedAssessFormHisIds = new HashSet(16);
      if (HRStringUtils.isNotEmpty(assessFormChangeIdsStr)) {
        changedAssessFormHisIds = (Set)SerializationUtils.deSerializeFromBase64(assessFormChangeIdsStr);
      }

      String groupChangeIdStr = pageCache.get("groupChangeIds");
      Set<Long> changedGroupIds = new HashSet(16);
      if (HRStringUtils.isNotEmpty(groupChangeIdStr)) {
        changedGroupIds = (Set)SerializationUtils.deSerializeFromBase64(groupChangeIdStr);
        // A changed group also counts as an item change, so the prompt names capability items too.
        itemIsChange = true;
      }

      String itemGroupChangeIdStr = pageCache.get("itemGroupChangeIds");
      if (HRStringUtils.isNotEmpty(itemGroupChangeIdStr)) {
        Set<Long> itemGroupChangeIds = (Set)SerializationUtils.deSerializeFromBase64(itemGroupChangeIdStr);
        changedItemHisIds.addAll(itemGroupChangeIds);
        itemIsChange = true;
        // Item-group changes without any group change set "needreflevelonegroupflex" in the page
        // cache.
        if (HRCollUtil.isEmpty(changedGroupIds)) {
          this.getView().getPageCache().put("needreflevelonegroupflex", "true");
        }
      }

      Long lowRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("lowestrankcombo"));
      Long highRankId = HRDyObjectPropUtil.getId((DynamicObject) this.getModel().getValue("highstrankcombo"));
      DynamicObject rankScheme = (DynamicObject) this.getModel().getValue("rankscheme");
      // The ranks from lowest to highest within the chosen scheme decide which per-rank caches are
      // rewritten.
      Set<Long> rankScope = this.getRankScopeInScheme(lowRankId, highRankId,rankScheme);

      for(Long quaRankEntryId : rankScope) {
        // Each config is rebuilt from the current data entity, stripped of stale assessment form,
        // groups and items, and then stored as "rankConfigCache-<id>".
        QuaStdRankEntryConfig config = service
            .buildQuaStdRankEntryConfig(quaRankEntryId,this.getModel().getDataEntity(true));

        // 移除已经变更的历史数据
        if (changedAssessFormHisIds.contains(config.getAssessForm())) {
          config.setAssessForm(null);
        }

        List<CapGroupInfo> capGroupInfos = config.getCapGroupInfos();
        if (HRCollUtil.isNotEmpty(capGroupInfos)) {
          Iterator<CapGroupInfo> capGroupInfoIterator = capGroupInfos.iterator();
          while (capGroupInfoIterator.hasNext()) {
            CapGroupInfo next = capGroupInfoIterator.next();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the same list.
            if (changedGroupIds.contains(next.getCapacityGroupId())) {
              capGroupInfoIterator.remove();
            }
          }
        }

        for(CapGroupInfo capGroupInfo : capGroupInfos) {
          // The lambda needs an effectively final reference because changedItemHisIds may have
          // been reassigned above.
          final Set<Long> finalChangedItemHisIds = changedItemHisIds;
          List<CapItemInfo> newCapItemInfos = capGroupInfo.getCapItemInfos()
                  .stream()
                  .filter(capItemInfo -> !finalChangedItemHisIds.contains(capItemInfo.getCapItemId()))
                  .collect(Collectors.toList());
          capGroupInfo.setCapItemInfos(newCapItemInfos);
        }

        pageCache.put("rankConfigCache-" + quaRankEntryId, SerializationUtils.serializeToBase64(config));
      }
    }

    // Builds the prompt text and a bitmask: assessment form adds 4, group adds 2, item adds 1.
    // Names are joined with "、" in that order.
    String tipsStr = "";
    Integer value = 0;
    if (assessFormIsChange) {
      String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
      tipsStr = CommUtils.appendStr(tipsStr, splitSymbol,
          ResManager.loadKDString("评估形式", "QualiStandardEditPlugin_28", "tdc-caqm-formplugin", new Object[0]));
      value += 4;
    }

    if (groupIsChange) {
      String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
      tipsStr = CommUtils.appendStr(tipsStr, splitSymbol,
          ResManager.loadKDString("能力素质维度", "QualiStandardEditPlugin_29", "tdc-caqm-formplugin", new Object[0]));
      value += 2;
    }

    if (itemIsChange) {
      String splitSymbol = HRStringUtils.isNotEmpty(tipsStr) ? "、" : "";
      tipsStr = CommUtils.appendStr(tipsStr, splitSymbol,
          ResManager.loadKDString("能力素质项", "QualiStandardEditPlugin_30", "tdc-caqm-formplugin", new Object[0]));
      value += 1;
    }

    // No flag set means nothing to confirm, so the caller may go on.
    if (!(HRStringUtils.isNotEmpty(tipsStr) && value > 0)) {
      return false;
    } else {
      String content = ResManager.loadKDString(
              "检测到“{0}”发生变更，变更内容将被清除，请在内容清除后重新配置。", "QualiStandardEditPlugin_31", "tdc-caqm-formplugin",
              new Object[]{tipsStr});
      String  binaryStr = Integer.toBinaryString(value);
      // Padding to three digits keeps each position tied to one flag. For example, only item
      // changed gives 1 → "1" → "001", and assessment form plus item gives 5 → "101".
      binaryStr = StringUtils.leftPad(binaryStr, 3, "0");
      caqmFormService.showDataChangeForm(content, this, CommUtils.appendStr("changePropertiesPrefix:", binaryStr));
      return true;
    }
  }

  /**
   * Collects the assessment form version id of every qualification requirement row. Any stale ids
   * are stored under "assessFormChangeIds" for the cleaning step.
   */
  private boolean assessFormIsChangeByEntry() {
    DynamicObjectCollection requireRows = getModel()
            .getDataEntity(true)
            .getDynamicObjectCollection("qualirequireentity");
    // No requirement rows means nothing can be stale.
    if (CollectionUtils.isEmpty(requireRows)) {
      return false;
    }
    List<Long> sourceVIds = requireRows.stream().map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("assessform"))).collect(Collectors.toList());
    Set<Long> assessFormChangeIds = getChangedIds(sourceVIds, "caqm_assessform");
    if (assessFormChangeIds.isEmpty()) {
      return false;
    }
    this.getView().getPageCache().put("assessFormChangeIds", SerializationUtils.serializeToBase64(assessFormChangeIds));
    return true;
  }

  /**
   * 评估形式是否有变更
   */
  private boolean assessFormIsChangeByView() {
    // Same test as the entry-based check, but reading the assessment form from each selected
    // rank's open tab page. Ranks whose page is not open, or has no assessment form, are skipped.
    IPageCache pageCache = this.getPageCache();
    Set<Long> quaRankEntryIds = getSelectedQuaRankIds();
    List<Long> assessFormVidList = new ArrayList(16);
    for (Long quaRankEntryId : quaRankEntryIds) {
      // Tab page ids are kept in the page cache per rank entry id under "rankConfigPage-<id>".
      String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
      if (!this.getView().existView(pageId)) {
        continue;
      }
      IFormView tabPageView = this.getView().getView(pageId);
      if (tabPageView == null) {
        continue;
      }
      IDataModel tabPageModel = tabPageView.getModel();
      DynamicObject configDataEntity = tabPageModel.getDataEntity();
      DynamicObject assessForm = configDataEntity.getDynamicObject("assessform");
      if (assessForm != null) {
        assessFormVidList.add(HRDyObjectPropUtil.getId(assessForm));
      }
    }
    Set<Long> assessFormChangeIds = getChangedIds(assessFormVidList, "caqm_assessform");
    if (assessFormChangeIds.isEmpty()) {
      return false;
    }

    pageCache.put("assessFormChangeIds", SerializationUtils.serializeToBase64(assessFormChangeIds));
    return true;
  }

  // 版本id与业务对象当前的sourcevid不一致的，视为已变更
  private Set<Long> getChangedIds(List<Long> sourceVIds, String entityName) {
    // Two cache loads are made. The first maps each version id to its business object id (boid).
    // The second loads those business objects to read sourcevid, the version each one now points
    // at. For example, vid 101 with boid 100 whose sourcevid is 102 is reported; with sourcevid
    // 101 it is not.
    Map<Object, DynamicObject> verMap = BusinessDataServiceHelper.loadFromCache(entityName,
            "id,boid", new QFilter[] {new QFilter("id", "in", sourceVIds)});
    List<Long> boIds = verMap.values().stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
    Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache(entityName,
            "id,sourcevid", new QFilter[] {new QFilter("id", "in", boIds)});
    // An empty input list skips the loop and yields an empty set.
    Set<Long> changeIds = new HashSet<>(sourceVIds.size());
    for(Long vid : sourceVIds) {
      DynamicObject itemVo = verMap.get(vid);
      long boId = itemVo.getLong("boid");
      DynamicObject itemBo = boMap.get(boId);
      long latestVid = itemBo.getLong("sourcevid");
      if (!vid.equals(latestVid)) {
        changeIds.add(vid);
      }
    }
    return changeIds;
  }

  /**
   * Sets the "rankscheme" page cache entry to "false", empties the scheme field and clears the
   * rank level configuration already entered.
   */
  private void rankSchemeCleaning() {
    // 清除等级方案及已经录入的等级配置
    this.getView().getPageCache().put("rankscheme", "false");
    this.getModel().setValue("rankscheme", null);
    clearRankLevelConfig();
  }

  /**
   * 评估形式清除
   */
  private void assessFormCleaning() {
    // Any failure in cleaning is logged as a warning and swallowed, so no exception reaches the
    // caller and the form keeps its data.
    try {
      doAssessFormCleaning();
    } catch (Exception e) {
      logger.warn("assessFormCleaning: execute failed, skip cleaning", e);
    }
  }

  private void doAssessFormCleaning() {
    IPageCache pageCache = this.getPageCache();
    String assessFormChangeIdsStr;
    // A failing page cache read also ends the cleaning quietly.
    try {
      assessFormChangeIdsStr = pageCache.get("assessFormChangeIds");
    } catch (Exception e) {
      logger.warn("assessFormCleaning: pageCache get failed", e);
      return;
    }
    if (StringUtils.isEmpty(assessFormChangeIdsStr)) {
      return;
    }
    Set<Long> changedAssessFormHisIds = (Set) SerializationUtils
            .deSerializeFromBase64(assessFormChangeIdsStr);
    if (CollectionUtils.isEmpty(changedAssessFormHisIds)) {
      return;
    }
    // The key is cleared before anything is removed, so a second call finds nothing and does no
    // work.
    pageCache.put("assessFormChangeIds", null);

    // 清理资格要求分录中已变更的评估形式
    List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
    DynamicObjectCollection requireEntry = this.getModel().getEntryEntity("qualirequireentity");
    for (int i = 0; i < requireEntry.size(); i++) {
      DynamicObject row = (DynamicObject) requireEntry.get(i);
      long assessFormVid = HRDyObjectPropUtil.getId(row.getDynamicObject("assessform"));
      if (changedAssessFormHisIds.contains(assessFormVid)) {
        shouldRemoveRowIndexList.add(i);
      }
    }
    if (!shouldRemoveRowIndexList.isEmpty()) {
      this.getModel().deleteEntryRows("qualirequireentity",
              shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
    }

    // 清理页签
    Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
    if (selectedQuaRankIds.isEmpty()) {
      return;
    }
    for (Long quaRankEntryId : selectedQuaRankIds) {
      String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
      if (!this.getView().existView(pageId)) {
        continue;
      }
      IFormView tabPageView = this.getView().getView(pageId);
      if (tabPageView == null) {
        continue;
      }

      IDataModel tabPageModel = tabPageView.getModel();
      DynamicObject assessForm = (DynamicObject) tabPageModel.getValue("assessform");
      if (assessForm == null) {
        continue;
      }
      long assessFormVid = HRDyObjectPropUtil.getId(assessForm);
      if (!changedAssessFormHisIds.contains(assessFormVid)) {
        continue;
      }
      tabPageModel.setValue("assessform", null);
      // Pushes the child view's changed value to its client page.
      this.getView().sendFormAction(tabPageView);
    }
  }

	/**
	 * 能力组变化影响的数据清洗
	 * 移除已变化能力组的选择及其所在分录行，并取消对应一级能力组的勾选
	 */
	private void groupCleaning() {
		// The IDs come from cacheChangeGroupIds; when nothing was detected the key is empty and
		// the method returns without touching the form.
		IPageCache pageCache = this.getPageCache();
		String changedGroupIdStr = pageCache.get("groupChangeIds");
		if (StringUtils.isEmpty(changedGroupIdStr)) {
			return;
		}
		Set<Long> changedGroupIds = (Set)SerializationUtils.deSerializeFromBase64(changedGroupIdStr);
		if (CollectionUtils.isEmpty(changedGroupIds)) {
			return;
		}
		// Clearing the key makes each detection apply once; a second call without a new detection
		// returns at the empty check above.
		pageCache.put("groupChangeIds", null);
		// 能力组
		DynamicObjectCollection chooseGroups = this.getModel().getDataEntity().getDynamicObjectCollection("choosedgroup");
		// Keeps only the choosedgroup selections whose base data ID is not in the changed set;
		// setValue with the array replaces the whole multi-select value.
		List<Long> noChangeGroupIds = chooseGroups.stream()
			.map(d -> HRDyObjectPropUtil.getId(d.getDynamicObject("fbasedataid")))
			.filter(groupId -> !changedGroupIds.contains(groupId))
			.collect(Collectors.toList());
		this.getModel().setValue("choosedgroup", noChangeGroupIds.toArray());
		// 任职资格能力等级分录
		List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
		// Row indices are gathered first and deleted in one call, so earlier deletions cannot
		// shift later indices; for example, rows 1 and 3 under changed root 5 become
		// deleteEntryRows with [1, 3].
		DynamicObjectCollection capRankEntry = this.getModel().getDataEntity().getDynamicObjectCollection("qualicaprankentry");
		for (int i = 0; i < capRankEntry.size(); i++) {
			DynamicObject row = capRankEntry.get(i);
			Long groupId = row.getLong("rootgroup.id");
			if (changedGroupIds.contains(groupId)) {
				shouldRemoveRowIndexList.add(i);
			}
		}
		if (!shouldRemoveRowIndexList.isEmpty()) {
			this.getModel().deleteEntryRows("qualicaprankentry",
				shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
		}
		// 一级能力组卡片分录
		DynamicObjectCollection rootGroupCardEntry = (DynamicObjectCollection)this.getModel().getDataEntity(true)
			.getDynamicObjectCollection("levelonegroupentryentity");
		// Card rows are only unchecked, not removed, so the card list keeps its length and the
		// index i stays valid for setValue.
		for (int i = 0; i < rootGroupCardEntry.size(); i++) {
			Long groupId = HRDyObjectPropUtil.getId(
				rootGroupCardEntry.get(i).getDynamicObject("levelonegroup"));
			if (changedGroupIds.contains(groupId)) {
				this.getModel().setValue("levelonegroupischeck", Boolean.FALSE, i);
			}
		}
		// Runs after the removals and unchecks so the rebuild sees the cleaned entries and
		// selections.
		initRankAndGroupData();
	}

	/**
	 * 能力项变化影响的数据清洗
	 * 刷新能力项缓存，删除主分录及子页面中已变化能力项所在的分录行
	 */
	private void itemCleaning() {
		QuaStandardFormService quaStandardFormService = new QuaStandardFormService();
		IPageCache pageCache = this.getPageCache();
		// The set may hold version changes from itemIsChange plus hierarchy moves merged in by
		// cacheChangeGroupIds.
		String changedItemIdStr = pageCache.get("itemChangeIds");
		if (HRStringUtils.isEmpty(changedItemIdStr)) {
			return;
		}
		Set<Long> changedItemHisIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(changedItemIdStr);
		if (CollectionUtils.isEmpty(changedItemHisIds)) {
			return;
		}
		pageCache.put("itemChangeIds", null);
		// Swaps each changed item version ID for its current one in two lookups: changed ID to
		// boid, then the boid record to its sourcevid. For example, changed item 101 with boid
		// 100, where record 100 has sourcevid 102, turns {101, 200} into {200, 102}.
		String capItemsStr = pageCache.get("capItemsInCapStorage");
		if (HRStringUtils.isNotEmpty(capItemsStr)) {
			Set<Long> capItems = (Set<Long>)SerializationUtils.deSerializeFromBase64(capItemsStr);
			capItems.removeAll(changedItemHisIds);
			// 刷新缓存数据
			Map<Object, DynamicObject> verMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem", "id,boid",
					new QFilter[] { new QFilter("id", "in", changedItemHisIds) });
			List<Long> boIds = verMap.values().stream().map(item -> item.getLong("boid")).collect(Collectors.toList());
			Map<Object, DynamicObject> boMap = BusinessDataServiceHelper.loadFromCache("hbss_capacityitem", "id,sourcevid",
					new QFilter[] { new QFilter("id", "in", boIds) });
			// 能力项源版本新ID集合
			Set<Long> itemNewVIds = boMap.values().stream()
					.map(capItem -> capItem.getLong("sourcevid")).collect(Collectors.toSet());
			capItems.addAll(itemNewVIds);
			// The cache is rewritten before cacheItemGroupInheritPathInfo so both reflect the same
			// item set.
			pageCache.put("capItemsInCapStorage", SerializationUtils.serializeToBase64(capItems));
			cacheItemGroupInheritPathInfo(capItems);
		}
		// 删除已变化能力项所在的分录行
		List<Integer> shouldRemoveRowIndexList = new ArrayList<>();
		// Rows are matched on itemid, the stored version ID, against the changed set.
		DynamicObjectCollection capRankEntry = this.getModel().getEntryEntity("qualicaprankentry");
		for (int i = 0; i < capRankEntry.size(); i++) {
			DynamicObject row = capRankEntry.get(i);
			long itemId = row.getLong("itemid");
			if (changedItemHisIds.contains(itemId)) {
				shouldRemoveRowIndexList.add(i);
			}
		}
		if (!shouldRemoveRowIndexList.isEmpty()) {
			this.getModel().deleteEntryRows("qualicaprankentry",
				shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
		}
		// Child rank pages are only touched when a rank is selected and its config page is still
		// open in this view.
		Set<Long> selectedQuaRankIds = getSelectedQuaRankIds();
		if (selectedQuaRankIds.isEmpty()) {
			return;
		}
		List<Long> allRootGroups = this.getRootGroups(true);
		for (Long quaRankEntryId : selectedQuaRankIds) {
			String pageId = pageCache.get("rankConfigPage-" + quaRankEntryId);
			if (!this.getView().existView(pageId)) {
				continue;
			}
			for (Long rootGroupId : allRootGroups) {
				// Each open rank has one child view per root group, found through the page ID
				// cached under this composed key.
				String pageIdCacheKey = String.format("quastdrankcapitem-%s-%s", quaRankEntryId, rootGroupId);
				IFormView rankGroupFlexView = this.getView().getView(pageCache.get(pageIdCacheKey));
				if (rankGroupFlexView == null) {
					continue;
				}
				DynamicObject rankGroupModel = rankGroupFlexView.getModel().getDataEntity(true);
				DynamicObjectCollection capItemRankItems = rankGroupModel.getDynamicObjectCollection("entryentity");
				// The index list is reused for each child view, so it is cleared before collecting
				// that view's rows.
				shouldRemoveRowIndexList.clear();
				for (int i = 0; i < capItemRankItems.size(); i++) {
					DynamicObject capItemRankItem = capItemRankItems.get(i);
					long itemId = HRDyObjectPropUtil.getId(capItemRankItem.getDynamicObject("capacityitem"));
					if (changedItemHisIds.contains(itemId)) {
						shouldRemoveRowIndexList.add(i);
					}
				}
				if (!shouldRemoveRowIndexList.isEmpty()) {
					rankGroupFlexView.getModel().deleteEntryRows("entryentity",
						shouldRemoveRowIndexList.stream().mapToInt(Integer::intValue).toArray());
					// After deleting, the empty-tip panel visibility is recomputed, and
					// sendFormAction pushes the child view's changes to the client.
					quaStandardFormService.setEmptyTipsFlexVisible(rankGroupFlexView);
					this.getView().sendFormAction(rankGroupFlexView);
				}
			}
		}
		// 需要刷新一级能力组卡片时，重新初始化数据
		String refreshFlag = this.getView().getPageCache().get("needreflevelonegroupflex");
		// Only the exact string "true" triggers the rebuild, and the flag is cleared afterwards so
		// the rebuild is not repeated on later calls.
		if (HRStringUtils.isNotEmpty(refreshFlag) && "true".equals(refreshFlag)) {
			initRankAndGroupData();
			this.getView().getPageCache().put("needreflevelonegroupflex", null);
		}
	}

	/**
	 * 任职资格所选的任职资格等级体系是否变化
	 * @return boolean
	 */
	private boolean qualiRankIsChange() {
		// Looks up the rank scheme record whose ID is the stored scheme's boid and compares its
		// sourcevid with the stored ID. For example, stored ID 10 with boid 9, where record 9 has
		// sourcevid 12, returns true.
		RankSchemeApplicationService rankSchemeApplicationService = new RankSchemeApplicationService();
		DynamicObject hisRankScheme = this.getModel().getDataEntity().getDynamicObject("rankscheme");
		Long hisFid = hisRankScheme.getLong("id");
		Long boid = hisRankScheme.getLong("boid");
		DynamicObject curRankScheme = rankSchemeApplicationService.queryById("id,sourcevid,boid", boid);
		Long curVid = curRankScheme.getLong("sourcevid");
		// 等级体系未变化
		if (hisFid.equals(curVid)) {
			return false;
		}
		return true;
	}

	/**
	 * 任职资格所选的能力项是否发生了变化
	 * @return boolean
	 */
	private boolean itemIsChange() {
		// Collects every itemid in the rank entry and lets getChangedIds pick the ones that
		// changed in hbss_capacityitem. The result overwrites any earlier "itemChangeIds" value,
		// so call this before a group check that merges into that key.
		DynamicObjectCollection rankEntryRows = this.getModel().getDataEntity(true)
			.getDynamicObjectCollection("qualicaprankentry");
		if (CollectionUtils.isEmpty(rankEntryRows)) {
			return false;
		}
		List<Long> sourceVIds =
			rankEntryRows.stream().map(row -> row.getLong("itemid")).collect(Collectors.toList());
		Set<Long> itemChangeIds = getChangedIds(sourceVIds, "hbss_capacityitem");
		if (itemChangeIds.isEmpty()) {
			return false;
		}
		this.getView().getPageCache().put("itemChangeIds",
			SerializationUtils.serializeToBase64(itemChangeIds));
		return true;
	}

	/**
	 * 任职资格所选的能力项是否发生了变化(分录)
	 * @return boolean
	 */
	private boolean itemIsChangeByEntry() {
		// Same steps and cache key as itemIsChange.
		DynamicObjectCollection rankEntryRows = this.getModel().getDataEntity(true)
			.getDynamicObjectCollection("qualicaprankentry");
		if (CollectionUtils.isEmpty(rankEntryRows)) {
			return false;
		}
		List<Long> sourceVIds = rankEntryRows.stream()
			.map(row -> row.getLong("itemid")).collect(Collectors.toList());
		Set<Long> itemChangeIds = getChangedIds(sourceVIds, "hbss_capacityitem");
		if (itemChangeIds.isEmpty()) {
			return false;
		}
		this.getView().getPageCache().put("itemChangeIds",
			SerializationUtils.serializeToBase64(itemChangeIds));
		return true;
	}

	/**
	 * 能力组是否发生了变化(分录)
	 * 当前根能力组关系中没有原根能力组时，说明该能力组有变化
	 * @return boolean
	 */
	private boolean groupIsChangeByEntry() {
		// An empty current hierarchy is read as "no change", so nothing is cached.
		Map<Long, Set<Long>> currentRootAndOtherGroupIdMap = currentRootGroupIdAndOtherGroupIdsRelation();
		if (HRMapUtils.isEmpty(currentRootAndOtherGroupIdMap)) {
			return false;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
		if (HRCollUtil.isEmpty(capRankEntry)) {
			return false;
		}
		Set<Long> groupChangeSet = new HashSet<>(capRankEntry.size());
		List<Long> odlGroupIdList = capRankEntry.stream().map(d -> d.getLong("rootgroup.id"))
			.collect(Collectors.toList());
		// A stored root group that is no longer a key of the current map, because it was removed
		// or is no longer a root, counts as changed. For example, an entry under root 7 with
		// current roots {5, 8} adds 7.
		for (Long oldGroupId : odlGroupIdList) {
			if (currentRootAndOtherGroupIdMap.get(oldGroupId) == null) {
				groupChangeSet.add(oldGroupId);
			}
		}
		// Only rows whose root is unchanged are checked for moved items. With duplicate itemid
		// rows, the first row's root is kept.
		Map<Long, Long> oldItemIdGroupIdMap = capRankEntry.stream()
			.filter(obj -> !groupChangeSet.contains(HRDyObjectPropUtil.getId(obj.getDynamicObject("rootgroup"))))
			.collect(Collectors.toMap(k -> k.getLong("itemid"),
				v -> HRDyObjectPropUtil.getId(v.getDynamicObject("rootgroup")), (k1, k2) -> k1));
		Set<Long> itemChangeSet = itemGroupLevelChange(currentRootAndOtherGroupIdMap, oldItemIdGroupIdMap);
		if (groupChangeSet.isEmpty() && itemChangeSet.isEmpty()) {
			return false;
		}
		cacheChangeGroupIds(groupChangeSet, itemChangeSet);
		return true;
	}

	/**
	 * 缓存变化的能力组ID和能力项ID
	 *
	 * @param groupChangeSet 能力组id集合
	 * @param itemChangeSet 能力项id集合
	 */
	private void cacheChangeGroupIds(Set<Long> groupChangeSet, Set<Long> itemChangeSet) {
		// "groupChangeIds" and "itemGroupChangeIds" are overwritten, but "itemChangeIds" is merged
		// with its current value, so version changes found earlier are not lost.
		IPageCache pageCache = this.getView().getPageCache();
		if (!groupChangeSet.isEmpty()) {
			pageCache.put("groupChangeIds", SerializationUtils.serializeToBase64(groupChangeSet));
		}
		if (!itemChangeSet.isEmpty()) {
			this.getView().getPageCache().put("itemGroupChangeIds",
				SerializationUtils.serializeToBase64(itemChangeSet));
			String itemIdsStr = pageCache.get("itemChangeIds");
			if (HRStringUtils.isEmpty(itemIdsStr)) {
				this.getView().getPageCache().put("itemChangeIds",
					SerializationUtils.serializeToBase64(itemChangeSet));
			} else {
				Set<Long> changedItemHisIds = (Set)SerializationUtils.deSerializeFromBase64(itemIdsStr);
				changedItemHisIds.addAll(itemChangeSet);
				this.getView().getPageCache().put("itemChangeIds",
					SerializationUtils.serializeToBase64(changedItemHisIds));
			}
		}
	}

	/**
	 * 能力组是否发生了变化(前端查看)
	 * 当前根能力组关系中没有原根能力组时，说明该能力组有变化
	 * @return boolean
	 */
	private boolean groupIsChangeByView() {
		// Unlike groupIsChangeByEntry, the old roots come from getRootGroups(true) and the
		// item-to-group pairs come from the "allItemGroupIds" cache instead of the entry rows.
		Map<Long, Set<Long>> currentRootAndOtherGroupIdMap = currentRootGroupIdAndOtherGroupIdsRelation();
		if (HRMapUtils.isEmpty(currentRootAndOtherGroupIdMap)) {
			return false;
		}
		List<Long> odlGroupIdList = getRootGroups(true);
		if (HRCollUtil.isEmpty(odlGroupIdList)) {
			return false;
		}
		Set<Long> groupChangeSet = new HashSet<>(odlGroupIdList.size());
		for (Long oldGroupId : odlGroupIdList) {
			if (currentRootAndOtherGroupIdMap.get(oldGroupId) == null) {
				groupChangeSet.add(oldGroupId);
			}
		}
		IPageCache pageCache = getPageCache();
		String allItemIdsStr = pageCache.get("allItemGroupIds");
		// Without that cache the method returns false and caches nothing, even when groupChangeSet
		// is already non-empty.
		if (HRStringUtils.isEmpty(allItemIdsStr)) {
			return false;
		}
		Map<Long, Long> itemAndGroupViewMap = (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(allItemIdsStr);
		if (HRMapUtils.isEmpty(itemAndGroupViewMap)) {
			return false;
		}
		// 去掉所属能力组已变化的能力项
		Map<Long, Long> subItemAndGroupViewMap = new HashMap<>(itemAndGroupViewMap.size());
		for (Map.Entry<Long, Long> entry : itemAndGroupViewMap.entrySet()) {
			if (groupChangeSet.contains(entry.getValue())) {
				continue;
			}
			subItemAndGroupViewMap.put(entry.getKey(), entry.getValue());
		}
		Set<Long> itemChangeSet = itemGroupLevelChange(currentRootAndOtherGroupIdMap, subItemAndGroupViewMap);
		if (groupChangeSet.isEmpty() && itemChangeSet.isEmpty()) {
			return false;
		}
		cacheChangeGroupIds(groupChangeSet, itemChangeSet);
		return true;
	}

	/**
	 * 能力项所在能力组层级是否发生变化
	 *
	 * @param currentRootAndOtherGroupIdMap 当前根能力组ID和关联的所有子能力组ID
	 * @param oldItemIdGroupIdMap 能力项ID与原根能力组ID
	 * @return Set<Long>
	 */
	private Set<Long> itemGroupLevelChange(Map<Long, Set<Long>> currentRootAndOtherGroupIdMap,
			Map<Long, Long> oldItemIdGroupIdMap) {
		// Returns the IDs of items whose current group now falls under a different root than the
		// one stored, and returns an empty set when there is nothing to compare.
		Set<Long> itemChangeSet = new HashSet<>(16);
		if (HRMapUtils.isEmpty(oldItemIdGroupIdMap)) {
			return itemChangeSet;
		}
		DynamicObject[] itemObjs = new HbssApplicationService().queryItemMsg("id,group",
			oldItemIdGroupIdMap.keySet());
		if (HRArrayUtils.isNotEmpty(itemObjs)) {
			Map<Long, Long> itemGourpMap = Arrays.stream(itemObjs)
				.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("group.id"), (k1, k2) -> k1));
			for (Map.Entry<Long, Long> oldItemEntry : oldItemIdGroupIdMap.entrySet()) {
				Long oldRootGroupId = oldItemEntry.getValue();
				Long groupId = itemGourpMap.get(oldItemEntry.getKey());
				// Items with no current group, or group 0, are skipped rather than reported.
				if (groupId == null || groupId == 0L) {
					continue;
				}
				Long newRootGroupId = null;
				// Each root's set includes the root itself and all its descendants, so the first
				// set that contains the group gives the item's current root.
				for (Map.Entry<Long, Set<Long>> entry : currentRootAndOtherGroupIdMap.entrySet()) {
					if (entry.getValue().contains(groupId)) {
						newRootGroupId = entry.getKey();
						break;
					}
				}
				// A group found in no current tree is skipped. For example, item 300 stored under
				// root 5 whose group 42 now sits in root 8's set is reported, while a group in no
				// set is not.
				if (newRootGroupId == null) {
					continue;
				}
				if (!newRootGroupId.equals(oldRootGroupId)) {
					itemChangeSet.add(oldItemEntry.getKey());
				}
			}
		}
		return itemChangeSet;
	}

	/**
	 * 当前各根能力组ID与其所有子能力组ID的关系
	 *
	 * @return 根能力组ID与包含自身在内的所有子能力组ID
	 */
	private Map<Long, Set<Long>> currentRootGroupIdAndOtherGroupIdsRelation() {
		Map<Long, Set<Long>> rootIdAndOtherGroupIdMap = new HashMap<>(16);
		// All capacity groups are loaded from the cache with no filter, so the map covers the
		// whole hierarchy.
		Map<Object, DynamicObject> allCapacityGroupMap = BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup",
			"id,name,parentdim", null);
		if (HRMapUtils.isEmpty(allCapacityGroupMap)) {
			return rootIdAndOtherGroupIdMap;
		}
		// A group whose parentdim ID is 0 is a root.
		List<Long> rootIds = allCapacityGroupMap.values().stream()
			.filter(d -> 0L == d.getLong("parentdim.id")).map(d -> d.getLong("id")).collect(Collectors.toList());
		if (HRCollUtil.isEmpty(rootIds)) {
			return rootIdAndOtherGroupIdMap;
		}
		// Non-root groups are indexed by parent ID so that each level of the walk needs only one
		// map lookup.
		Map<Long, List<DynamicObject>> groupListObjs = allCapacityGroupMap.values()
			.stream().filter(d -> 0L != d.getLong("parentdim.id"))
			.collect(Collectors.groupingBy(k -> k.getLong("parentdim.id")));
		// When no non-root groups exist the method returns an empty map, so the callers treat that
		// case as unchanged.
		if (HRMapUtils.isEmpty(groupListObjs)) {
			return rootIdAndOtherGroupIdMap;
		}
		for (Long rootId : rootIds) {
			Set<Long> otherIds = new HashSet<>(8);
			otherIds.add(rootId);
			currentRootGroupIdAndOtherGroupIdsRelation(groupListObjs, rootId, otherIds);
			rootIdAndOtherGroupIdMap.put(rootId, otherIds);
		}
		return rootIdAndOtherGroupIdMap;
	}

	/**
	 * 递归收集父能力组下的所有子能力组ID
	 *
	 * @param groupListObjs 按父能力组ID分组的能力组
	 * @param parentId 父ID
	 * @param otherGroupIdSet 收集到的能力组ID
	 */
	private void currentRootGroupIdAndOtherGroupIdsRelation(Map<Long, List<DynamicObject>> groupListObjs,
															Long parentId,
															Set<Long> otherGroupIdSet) {
		// The walk is depth-first, and it stops at parent 0 or at a group with no children. For
		// example, root 1 with child 2, where 2 has child 3, yields {1, 2, 3}.
		if (parentId == 0L || groupListObjs.get(parentId) == null) {
			return;
		}
		List<Long> otherIdList = groupListObjs.get(parentId).stream().map(d -> d.getLong("id"))
			.collect(Collectors.toList());
		// Children are added before recursing, so the shared set collects every level in a single
		// pass.
		otherGroupIdSet.addAll(otherIdList);
		for (Long id : otherIdList) {
			currentRootGroupIdAndOtherGroupIdsRelation(groupListObjs, id, otherGroupIdSet);
		}
	}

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

    /**
     * Besides returning the item, this writes the row's self and examiner assessment flags and
     * extend values into newCapGroup, so the caller's group object changes as a side effect. The
     * "groupinheritpath" must be a non-empty, hyphen-separated list of numeric ids, because each
     * part goes through Long.valueOf.
     */
    private CapItemInfo convertCapRankEntryRowToCapItemInfo(Map<Long, DynamicObject> groupIdIdentityMap,
                                                            CapGroupInfo newCapGroup, DynamicObject row) {
        boolean isSelfAssess = row.getBoolean("isselfassess");
        boolean isExaminerAssess = row.getBoolean("isexaminerassess");

        newCapGroup.setSelfAssess(isSelfAssess);
        newCapGroup.setExaminerAssess(isExaminerAssess);

        // Relies on "groupExtendJson" having been put in the page cache earlier; the same holds
        // for "itemExtendJson" further down.
        String groupFieldValue = getPageCache().get("groupExtendJson");
        newCapGroup.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupFieldValue, row));

        long capItemId = row.getLong("itemid");
        long itemGradeId = row.getLong("itemgradeid");
        String groupInheritPathId = row.getString("groupinheritpath");

        StringBuilder nameBuilder = new StringBuilder();
        String[] groupIds = groupInheritPathId.split("-");

        // Joins the group names with newlines and adds no trailing separator. For example, path
        // "12-34" gives the name of group 12, a newline, then the name of group 34.
        for (int i = 0; i < groupIds.length; i++) {
            DynamicObject groupDynObj = groupIdIdentityMap.get(Long.valueOf(groupIds[i]));
            String groupName = HRDyObjectPropUtil.getName(groupDynObj);
            nameBuilder.append(groupName);
            if (i != groupIds.length - 1) {
                nameBuilder.append("\n");
            }
        }

        CapItemInfo capItemInfo = new CapItemInfo(capItemId, itemGradeId, groupInheritPathId, nameBuilder.toString());
        String itemFieldValue = getPageCache().get("itemExtendJson");
        capItemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemFieldValue, row));
        return capItemInfo;
    }

    /**
     * Returns one entry per distinct root group, sorted by id, each with its check state set. As a
     * side effect it caches the descendant-id map of every returned root.
     */
    private List<CapGroupInfo> getAllLevelOneGroup() {
        QualificationApplicationService qualificationApplicationService = new QualificationApplicationService();
        Map<Object, DynamicObject> allCapacityGroupMap =
            BusinessDataServiceHelper.loadFromCache("hbss_capacitygroup", "id,name,parentdim", null);
        // If a group id appears twice, the merge function keeps the later object.
        Map<Long, DynamicObject> idMap = allCapacityGroupMap.values().stream()
            .collect(Collectors.toMap(group1 -> group1.getLong("id"), Function.identity(), (v1, v2) -> v2));

        Map<Long, DynamicObject> idParentMap = new HashMap<>(allCapacityGroupMap.size());
        // Top-level groups map to a null parent, and getRootGroup stops on that null.
        for (DynamicObject group : allCapacityGroupMap.values()) {
            idParentMap.put(group.getLong("id"), group.getDynamicObject("parentdim"));
        }

        List<CapGroupInfo> list = new ArrayList<CapGroupInfo>();
        DynamicObject dataEntity = getModel().getDataEntity(true);

        String pageStatus = getView().getPageCache().get("pageStatus");

        // In view and modify status every stored chosen group is listed. A group is checked only
        // when some rank entry row names it as its root group.
        if ("view".equals(pageStatus) || "modify".equals(pageStatus)) {
            DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
            Set<Long> chooseGroupIdSet = capRankEntry.stream()
                .map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
                .collect(Collectors.toSet());
            DynamicObjectCollection allGroup =
                getModel().getDataEntity(true).getDynamicObjectCollection("choosedgroup");
            for (DynamicObject row : allGroup) {
                Long rootGroupId = HRDyObjectPropUtil.getId(row.getDynamicObject("fbasedataid"));
                CapGroupInfo capGroupInfo = new CapGroupInfo();
                capGroupInfo.setCheck(chooseGroupIdSet.contains(rootGroupId));
                capGroupInfo.setCapacityGroupId(rootGroupId);
                list.add(capGroupInfo);
            }
        } else {
            List<DynamicObject> storageInfo = getStorageInfo();
            // Collects the capability item ids from the "entryentity" rows of every storage
            // object; the set removes duplicates before the items are loaded.
            Set<Long> capItemIdSet = storageInfo.stream()
                .flatMap(sto -> sto.getDynamicObjectCollection("entryentity").stream())
                .map(row -> row.getLong("capitem.id")).collect(Collectors.toSet());
            qualificationApplicationService.setCapItemId(
                getModel().getDataEntity(true), capItemIdSet);
            Map<Object, DynamicObject> capacityItemMap =
                BusinessDataServiceHelper.loadFromCache(capItemIdSet.toArray(), "hbss_capacityitem");
            Set<Long> groupIdSet =
                capacityItemMap.values().stream().map(capItem -> capItem.getLong("group.id"))
                    .collect(Collectors.toSet());

            // null means no selection has been cached yet. A cached selection wins over the one
            // derived from the rank entry rows.
            Set<Long> chooseGroupIdSet = null;
            String selectedRootGroupCacheStr = getPageCache().get("selectedRootGroupIds");
            if (HRStringUtils.isNotEmpty(selectedRootGroupCacheStr)) {
                chooseGroupIdSet = (Set<Long>)SerializationUtils.deSerializeFromBase64(selectedRootGroupCacheStr);
            }

            if (chooseGroupIdSet == null) {
                DynamicObjectCollection capRankEntry = dataEntity.getDynamicObjectCollection("qualicaprankentry");
                chooseGroupIdSet = capRankEntry.stream()
                    .map(row -> HRDyObjectPropUtil.getId(row.getDynamicObject("rootgroup")))
                    .collect(Collectors.toSet());
            }

            String loadChooseAllRootGroupFlex = getPageCache().get("loadChooseAllRootGroupCardEntryFlex");
            for (Long groupId : groupIdSet) {
                // Items with no group (null or 0 id) add no root.
                if (groupId == null || groupId == 0L) {
                    continue;
                }
                // Several items can share the same root, so the list may hold the same id more
                // than once; the step after the loop removes the repeats.
                CapGroupInfo rootGroup = getRootGroup(groupId, idMap, idParentMap);
                // While the first-load flag is "1", every root is checked whatever was selected
                // before.
                boolean isCheck = "1".equals(loadChooseAllRootGroupFlex) || chooseGroupIdSet.contains(rootGroup.getCapacityGroupId());
                rootGroup.setCheck(isCheck);
                list.add(rootGroup);
            }
        }

        // Sorts by id and keeps the first entry for each id, and LinkedHashMap keeps that sorted
        // order. For example, roots [5, 3, 5] become 3 then 5.
        Map<Long, CapGroupInfo> capGroupInfoMap = list.stream()
            .sorted(Comparator.comparing(CapGroupInfo::getCapacityGroupId))
            .collect(Collectors.toMap(CapGroupInfo::getCapacityGroupId, Function.identity(), (v1, v2) -> v1,
                LinkedHashMap::new));
        Map<String, String> groupInheritPathInfoMap = new HashMap<>(capGroupInfoMap.size());
        for (CapGroupInfo capGroupInfo : capGroupInfoMap.values()) {

            Long capacityGroupId = capGroupInfo.getCapacityGroupId();

            // The set starts with the root itself, so each value lists the root plus all its
            // descendants, joined by "-" in the set's iteration order rather than tree order.
            Set<Long> allGroupsUnderRootGroup = Sets.newHashSet(capacityGroupId);
            getAllGroupsUnderRootGroup(capacityGroupId, allCapacityGroupMap.values(), allGroupsUnderRootGroup);

            groupInheritPathInfoMap.put(capacityGroupId.toString(), StringUtils.join(allGroupsUnderRootGroup, "-"));
        }
        getPageCache().put("groupInheritPathInfoMap",
            SerializationUtils.serializeToBase64(groupInheritPathInfoMap));

        return new ArrayList<>(capGroupInfoMap.values());
    }

    /**
     * Depth-first collection of descendants: each call scans every group for those whose parent is
     * capacityGroupId, adds them, then recurses into each one. The recursion ends at groups that
     * have no children.
     */
    private void getAllGroupsUnderRootGroup(Long capacityGroupId, Collection<DynamicObject> allGroups,
                                            Set<Long> allGroupsUnderRootGroup) {
        List<Long> subGroups = new ArrayList<>();
        for (DynamicObject group : allGroups) {
            long groupId = group.getLong("id");

            if (capacityGroupId.longValue() == HRDyObjectPropUtil
                .getId(group.getDynamicObject("parentdim"))) {
                subGroups.add(groupId);
            }
        }

        if (subGroups.isEmpty()) {
            return;
        }

        allGroupsUnderRootGroup.addAll(subGroups);
        for (Long subGroupId : subGroups) {
            getAllGroupsUnderRootGroup(subGroupId, allGroups, allGroupsUnderRootGroup);
        }
    }

    /**
     * Follows parent links until a group has no parent and returns a new info holding only that
     * top group's id, with the check state left unset. For example, group 9 with parent 4, where 4
     * has no parent, gives 4.
     */
    private CapGroupInfo getRootGroup(Long groupId, Map<Long, DynamicObject> idMap,
                                      Map<Long, DynamicObject> idParentMap) {
        DynamicObject current = idMap.get(groupId);
        DynamicObject parent = idParentMap.get(groupId);
        if (parent == null) {
            CapGroupInfo capGroupInfo = new CapGroupInfo();
            capGroupInfo.setCapacityGroupId(current.getLong("id"));
            return capGroupInfo;
        }

        return getRootGroup(parent.getLong("id"), idMap, idParentMap);
    }

    /**
     * Keyed by item id. For each item the path runs from its group up to the root and is then
     * reversed, so the id and name texts read root first. The grade id is left null.
     */
    private Map<Long, CapItemInfo> getGroupInheritPathInfoMap(Map<Object, DynamicObject> capacityItemMap,
                                                              Map<Long, DynamicObject> idMap,
                                                              Map<Long, DynamicObject> idParentMap) {
        Map<Long, CapItemInfo> resultMap = new HashMap<>(capacityItemMap.size());

        for (Map.Entry<Object, DynamicObject> entrySet : capacityItemMap.entrySet()) {
            Object capacityItemId = entrySet.getKey();
            DynamicObject capItem = entrySet.getValue();
            long groupId = capItem.getLong("group.id");

            List<String> idPaths = new ArrayList<>();
            List<String> namePaths = new ArrayList<>();
            getGroupInheritPathInfo(groupId, idMap, idParentMap, idPaths, namePaths);

            String idPath = getInheritPathTxt(idPaths, "-");
            String namePath = getInheritPathTxt(namePaths, "\n");
            CapItemInfo capItemInfo = new CapItemInfo((Long)capacityItemId, null, idPath, namePath);
            resultMap.put((Long)capacityItemId, capItemInfo);
        }
        return resultMap;
    }

    /**
     * Appends in leaf-to-root order. A name is added only when the group is found in idMap, so
     * namePaths can be shorter than idPaths.
     */
    private void getGroupInheritPathInfo(Long groupId, Map<Long, DynamicObject> idMap,
                                         Map<Long, DynamicObject> idParentMap, List<String> idPaths,
                                         List<String> namePaths) {
        DynamicObject current = idMap.get(groupId);
        idPaths.add(groupId.toString());
        if (current != null) {
            namePaths.add(current.getString("name"));
        }

        DynamicObject parent = idParentMap.get(groupId);
        if (parent == null) {
            return;
        }
        getGroupInheritPathInfo(parent.getLong("id"), idMap, idParentMap, idPaths, namePaths);

    }

    /**
     * Walks the list backwards and puts the separator between items only. For example, ["9", "4"]
     * with "-" gives "4-9", and an empty list gives "".
     */
    private String getInheritPathTxt(List<String> paths, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (i == 0) {
                sb.append(paths.get(i));
            } else {
                sb.append(paths.get(i)).append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * The card area stays hidden until the rank scheme, lowest rank and highest rank are all
     * filled. An empty group list returns early and leaves the existing rows and visibility
     * unchanged.
     */
    private void initRootGroupCheckFlex(List<CapGroupInfo> allLevelOneGroup) {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject rankScheme = dataEntity.getDynamicObject("rankscheme");
        DynamicObject lowRank = dataEntity.getDynamicObject("lowestrankcombo");
        DynamicObject highRank = dataEntity.getDynamicObject("highstrankcombo");
        boolean visible = (rankScheme != null) && (lowRank != null) && (highRank != null);
        if (!visible) {
            getView().setVisible(Boolean.FALSE, "levelonegroupflex");
            return;
        }

        if (allLevelOneGroup.isEmpty()) {
            return;
        }

        Set<Long> selectedRootGroupIdSet = new HashSet<>(allLevelOneGroup.size());

        // Clearing the rows first keeps repeated calls from piling up rows. The new rows are then
        // filled in the same order as the list.
        getModel().deleteEntryData("levelonegroupentryentity");
        int[] indexArr = getModel().batchCreateNewEntryRow("levelonegroupentryentity", allLevelOneGroup.size());

        for (int i = 0; i < indexArr.length; i++) {
            CapGroupInfo capGroupInfo = allLevelOneGroup.get(i);
            Long capacityGroupId = capGroupInfo.getCapacityGroupId();
            Boolean isCheck = capGroupInfo.isCheck();
            if (isCheck) {
                selectedRootGroupIdSet.add(capacityGroupId);
            }
            getModel().setValue("levelonegroup", capacityGroupId, indexArr[i]);
            getModel().setValue("levelonegroupischeck", isCheck, indexArr[i]);
        }

        this.getView().updateView("levelonegroupentryentity");
        // Caches the checked ids so that the next non-view call to getAllLevelOneGroup restores
        // this selection.
        getPageCache().put("selectedRootGroupIds", SerializationUtils.serializeToBase64(selectedRootGroupIdSet));

        String firstLoadRootGroupFlex = getPageCache().get("loadChooseAllRootGroupCardEntryFlex");
        // Resets the flag so that "check all roots" applies only to the first load.
        if ("1".equals(firstLoadRootGroupFlex)) {
            getPageCache().put("loadChooseAllRootGroupCardEntryFlex", "0");
        }
        getView().setVisible(Boolean.TRUE, "levelonegroupflex");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Every operation records its key under "option" in the form's custom parameters.
        customParams.put("option", operateKey);
        // A change operation runs the data check, swaps the change and history buttons for the
        // confirm-change button, flags the parameters as a change coming from the history action,
        // and then reloads the rank and group data, in that order.
        if ("change".equals(operateKey)) {
            dataChangeCheck("change");
            getView().setVisible(Boolean.FALSE, "changebuttonap", "hisinfobuttonap");
            getView().setVisible(Boolean.TRUE, "confirmchangebuttonap");
            customParams.put("isChange", Boolean.TRUE);
            customParams.put("fromPage", "fromHisAction");
            initRankAndGroupData();

        }
        // On save or confirm-change, every row of the job sequence, job family and job class
        // entries is marked as business-changed.
        if ("save".equals(operateKey) || isConfireChangeBtn(operateKey)) {
            setBizChange(getModel().getEntryEntity("qualijobseqentity"));
            setBizChange(getModel().getEntryEntity("qualijobfamilyentity"));
            setBizChange(getModel().getEntryEntity("qualijobclassentity"));
        }
    }

    /**
     * Sets each row's business-changed state and replaces its change flags with a single value of
     * 1.
     */
    private void setBizChange(DynamicObjectCollection entryEntity) {
        entryEntity.stream().forEach(d -> {
            d.getDataEntityState().setBizChanged(true);
            d.getDataEntityState().setBizChangeFlags(new long[] {1L});
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String controlKey = e.getKey();
        // For any key that starts with "tabpageap", supplies a new TabPage bound to this view,
        // with its id and key both equal to the control key.
        if (controlKey.startsWith("tabpageap")) {
            TabPage tabPage = new TabPage();
            tabPage.setId(controlKey);
            tabPage.setKey(controlKey);
            tabPage.setView(getView());
            e.setControl(tabPage);
        }
    }

}
