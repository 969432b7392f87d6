/*
 * Form plugin for a multi-tab editor of a qualification standard, which steps between tabs with
 * the previous and next buttons, checks the current tab before moving forward and prepares rank
 * data when the grade tab is entered. The left and right trees of job sequences, families and
 * classes are rebuilt from JSON held in the page cache under "initLeftRoot" and "rightTreeCache".
 * The right tree is the left tree pruned to the rows in the model's job entry entities. Rank scope
 * is taken from the rank scheme's entries between the lowest and highest rank, unless the
 * multi-select rank field has values. How the form was opened (status plus the "fromPage",
 * "isChange" and "iscopy" custom parameters) decides which trees are built and whether grade data
 * is reset.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：能力素质标准维护的插件类
 *
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin
        implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

    private static final Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);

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
        // canExecutCode starts false and only the basemsgtab case can set it, so the combined
        // result can be true only for that tab.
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
            default:
                break;
        }

        // The checks run left to right and stop at the first failure, so at most one of their
        // notifications is shown.
        return canExecutCode && rangeApplicationTabDataIntegrity(mustInputMap)
                && rangeApplicationJobSeqEntityDataIntegrity(mustInputMap)
                && storageInfoEmptyCheck(mustInputMap);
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

}
