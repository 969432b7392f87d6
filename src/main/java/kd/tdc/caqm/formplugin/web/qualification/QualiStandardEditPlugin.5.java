/*
 * Drives the qualification standard edit form: it checks required base, scope and job-sequence
 * inputs, moves job nodes between a left tree and a right tree, and shows related storage groups.
 * Left and right trees travel between requests as JSON node lists in the page cache under
 * "initLeftRoot" and "rightTreeCache". Each move rebuilds the right tree, stores its children back
 * in the cache, then cuts every root-to-leaf path into the sequence, family and class entries.
 * Both trees can be filtered by search text, which only changes what is shown and never the cached
 * data.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

public final class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener,
    TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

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
}
