/*
 * Builds a job-structure tree and, when the qualification standard is saved or a change is
 * confirmed, validates the rank configuration and writes it into the main form. The tree helpers
 * share one pattern: each pass gathers child nodes under a string key for their parent, and
 * doTreeNodeRelation then hangs those lists under the parent nodes. This goes from sequence to
 * family to class, then down the class levels in sorted order. beforeClick reads the child page
 * views registered in the page cache for each rank and each root capability group. It collects
 * every missing or invalid field into one tip, and only when none are found does it replace the
 * two entry tables.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.TreeNodeParseParam;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * Form plugin that also registers as a search, tree-check and F7 listener; its tree-building
 * helpers and the save-time rank collection below share no instance fields and pass everything
 * through parameters and the page cache.
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin
        implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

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
}
