/*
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
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

import org.apache.commons.lang3.StringUtils;

public final class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener,
    TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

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
