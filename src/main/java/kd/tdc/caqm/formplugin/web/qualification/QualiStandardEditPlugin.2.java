/*
 * Builds and keeps the editing state of a qualification standard form. For each reference rank row
 * in the chosen range, it reads that row's open child pages and stores a Base64 snapshot in the
 * page cache under "rankConfigCache-<rowId>". The snapshot covers validity, assessment form, rule
 * filter, extension values, and per root capacity group the assessment flags and capacity items
 * with their inherited group paths. Switching the rank scheme asks for confirmation: Yes clears
 * rank and group data and re-initialises it, while No restores the id saved before the dialog.
 * Other helpers build the left job tree (org, sequence, family, class) and query capacity storages
 * for paths taken from the cached right tree.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.caqm.bussiness.application.external.HbjmJobApplicationService;
import kd.tdc.caqm.bussiness.application.external.HrtiService;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.bo.qualistandard.TreeNodeParseParam;
import kd.tdc.caqm.common.constants.qualification.QualiStandardConstants;
import kd.tdc.caqm.common.utils.CommUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that also listens for search enter, tree node checks and F7 selection; all methods
 * share state through the view's page cache.
 */
public final class QualiStandardEditPlugin extends AbstractFormPlugin implements SearchEnterListener,
    TreeNodeCheckListener, BeforeF7SelectListener, QualiStandardConstants {

  private final static Log logger = LogFactory.getLog(QualiStandardEditPlugin.class);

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

}
