/*
 * Detects when the capacity groups, capacity items or rank scheme referenced by a qualification
 * standard form have moved to a new version or to another place in the group hierarchy, and then
 * removes the affected selections and rows. The detection methods write the changed IDs into the
 * page cache as Base64-serialized sets under "groupChangeIds", "itemChangeIds" and
 * "itemGroupChangeIds". The cleaning methods later read those keys, clear them, and edit the main
 * model and any open child rank views. A detection call must therefore come before the matching
 * cleaning call. Group checks compare stored root groups against a root-to-descendants map rebuilt
 * from cached hbss_capacitygroup records.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.external.HbssApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.bussiness.application.service.RankSchemeApplicationService;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>任职资格标准编辑页面</p>
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener,
		TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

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
		DynamicObjectCollection capRankEntry = (DynamicObjectCollection)this.getModel().getDataEntity().getDynamicObjectCollection("qualicaprankentry");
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
}
