/*
 * Handles a qualification standard edit form, mainly by checking before a change whether
 * referenced, versioned data has moved to a newer version. That data is the assessment forms,
 * capability groups and capability items. When stale version ids are found, they are kept in the
 * page cache, stripped from each rank's cached configuration, and a confirmation form is opened
 * whose callback id encodes what changed. The page cache is the shared state between steps. The
 * detection methods write keys such as "assessFormChangeIds" and per-rank "rankConfigPage-<id>"
 * and "rankConfigCache-<id>". The cleaning methods read those keys back later and clear them once
 * used. Recursive TreeNode helpers support searching the tree and finding a node's ancestors.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.service.QualificationApplicationService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.tdcs.bussiness.domain.cfgparam.service.CommCfgParamDomainService;

import org.apache.commons.lang3.StringUtils;

/**
 * Final form plugin that registers itself as search-enter, tree-node-check and before-F7-select
 * listener, and takes its constant names from QualiStandardConstants.
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin
    implements SearchEnterListener, TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

  private final static Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);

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
}
