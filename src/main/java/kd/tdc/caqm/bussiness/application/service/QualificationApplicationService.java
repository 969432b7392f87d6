/*
 * Reads qualification standards of caqm_qualistd, checks that a code is not reused within a
 * creating organization, and rebuilds one rank's requirement configuration from a standard's saved
 * entries. The building step walks the rank requirement entry and the capability rank entry and
 * reads extension field values using field lists taken from form metadata. The show method loads
 * the standard, builds that configuration, serializes it to Base64 and opens the
 * caqm_quastdrankconfig form in view mode inside a container of the calling view.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.caqm.bussiness.application.external.MetaFormDesignApplicationService;
import kd.tdc.caqm.bussiness.application.formservice.quastandard.QuaStandardFormService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;
import kd.tdc.caqm.common.bo.qualistandard.QuaStdRankEntryConfig;
import kd.tdc.caqm.common.enums.meta.MatchExtendFieldRangeEnum;

/**
 * 任职资格标准服务
 */
public class QualificationApplicationService {

    private final HRBaseServiceHelper standHelper = new HRBaseServiceHelper("caqm_qualistd");

    /**
     * 按 id 查询资格标准
     */
    public DynamicObject queryById(String fields, Long id) {
        // Delegates to the loader below, which reads every field of the standard with "*".
        return quaryQualiById(id);
    }

    /**
     * 按 id 查询资格标准
     */
    public DynamicObject quaryQualiById(Long id) {
        return standHelper.queryOriginalOne("*", id);
    }

    /**
     * 创建组织下是否已有同编码的其他资格标准（同一标准的其他版本不算）
     *
     * @param createOrgId 创建组织
     * @param number 编码
     * @param boid 标准的 boid，变更、修订时传入
     * @param currentVersion 只比较当前版本时为 "1"
     * @param id 当前数据 id
     */
    public boolean isExistsQueryQualiStandardData(long createOrgId, String number, Long boid, String currentVersion,
        Long id) {
        // The base condition is the same creating organization and the same number.
        QFilter filter = new QFilter("createorg.id", "=", createOrgId).and(new QFilter("number", "=", number));
        // A null or 0 id means the data has no saved row yet, so nothing is excluded; otherwise
        // the current row is excluded so that it does not match itself.
        if (id != null && id != 0L) {
            filter.and(new QFilter("id", "!=", id));
        }
        // Excluding the boid skips every version of the same standard, so a change or revision
        // that keeps the number does not count as a duplicate.
        if (boid != null) {
            filter.and(new QFilter("boid", "!=", boid));
        }
        // When given, only rows whose iscurrentversion equals this value are compared.
        if (currentVersion != null) {
            filter.and(new QFilter("iscurrentversion", "=", currentVersion));
        }
        // Only ids are fetched, and any match at all means the code is taken.
        return standHelper.query("id", new QFilter[]{filter}).length > 0;
    }

    /**
     * 按资格标准中已保存的分录构建一个等级的要求配置
     *
     * @param quaRankEntryId 等级 id
     * @param standard 资格标准
     */
    public QuaStdRankEntryConfig buildQuaStdRankEntryConfig(Long quaRankEntryId, DynamicObject standard) {
        QuaStdRankEntryConfig config = new QuaStdRankEntryConfig();
        config.setQuaRankEntryId(quaRankEntryId);
        config.setCreteOrgId(standard.getLong("createorg.id"));
        // 扩展字段：等级的在等级要求行上，维度和能力素质项的在能力素质项行上
        MetaFormDesignApplicationService metaService = new MetaFormDesignApplicationService();
        // Rank and dimension extension fields use the no-entry range, while capability item fields
        // use the entry-only range of the same caqm_quastdrankcapitem form.
        String headRange = MatchExtendFieldRangeEnum.ENTITY_CONTROL_NO_ENTRY.getNumber();
        String rankExtendJson = metaService.getExtendFieldToJSONString("caqm_quastdrankconfig", headRange);
        String groupExtendJson = metaService.getExtendFieldToJSONString("caqm_quastdrankcapitem", headRange);
        String itemExtendJson = metaService.getExtendFieldToJSONString("caqm_quastdrankcapitem",
            MatchExtendFieldRangeEnum.ONLY_ENTRY_CONTROL.getNumber());
        for (DynamicObject row : standard.getDynamicObjectCollection("qualirequireentity")) {
            // Only requirement rows for the requested rank are used; if several rows match, the
            // values of the last one overwrite the earlier ones.
            if (row.getLong("qualirankinfoid") == quaRankEntryId) {
                config.setConfigMap(QuaStandardFormService.getExtendValueFromDyObj(rankExtendJson, row));
                config.setIsLimitExDate(row.getString("islimitexdate"));
                // The expiry date field is cast straight to Integer.
                config.setExpiryDate((Integer) row.get("expirydate"));
                config.setExpiryDateUnit(row.getString("expirydateunit"));
                config.setAssessForm(HRDyObjectPropUtil.getId(row.getDynamicObject("assessform")));
                config.setDescription(row.getString("requiredes"));
                config.setRuleCondition(row.getString("rulecondition"));
                config.setRuleConditionTag(row.getString("rulecondition_tag"));
            }
        }
        // LinkedHashMap keeps the groups in the order their first row appears, and that order is
        // carried into the config's group list.
        Map<Long, CapGroupInfo> groups = new LinkedHashMap<>(8);
        for (DynamicObject row : standard.getDynamicObjectCollection("qualicaprankentry")) {
            if (row.getLong("gradeid") != quaRankEntryId) {
                continue;
            }
            // One group object is created per root group id, marked as checked, the first time a
            // row for it appears; later rows of that group reuse it.
            CapGroupInfo group = groups.computeIfAbsent(row.getLong("rootgroup.id"), groupId -> {
                CapGroupInfo info = new CapGroupInfo();
                info.setCapacityGroupId(groupId);
                info.setCheck(true);
                return info;
            });
            // These group-level values are reset from every row of the group, so the last row of
            // each group decides them.
            group.setSelfAssess(row.getBoolean("isselfassess"));
            group.setExaminerAssess(row.getBoolean("isexaminerassess"));
            group.setGroupMap(QuaStandardFormService.getExtendValueFromDyObj(groupExtendJson, row));
            StringBuilder names = new StringBuilder();
            // groupinheritpath holds group ids joined by "-". Each id is looked up for its name,
            // one query per id, and the names are joined with line breaks; for example, the path
            // "11-12" gives the name of group 11, a newline, then the name of group 12.
            for (String groupId : row.getString("groupinheritpath").split("-")) {
                DynamicObject capacityGroup = new HRBaseServiceHelper("hbss_capacitygroup").queryOriginalOne("name", groupId);
                names.append(names.length() == 0 ? "" : "\n").append(HRDyObjectPropUtil.getName(capacityGroup));
            }
            // Each row becomes one item carrying its item id, item grade id, raw path and the
            // joined names.
            CapItemInfo itemInfo = new CapItemInfo(row.getLong("itemid"), row.getLong("itemgradeid"),
                row.getString("groupinheritpath"), names.toString());
            itemInfo.setItemMap(QuaStandardFormService.getExtendValueFromDyObj(itemExtendJson, row));
            group.getCapItemInfos().add(itemInfo);
        }
        // Groups are added after all rows are read, so every group already holds all of its items.
        config.getCapGroupInfos().addAll(groups.values());
        return config;
    }

    /**
     * 把资格标准中已选的能力素质项加入集合
     */
    public void setCapItemId(DynamicObject standard, Set<Long> capItemIds) {
        // An itemid of 0 marks a row with no item chosen and is skipped; repeated ids are merged
        // by the set.
        standard.getDynamicObjectCollection("qualicaprankentry").stream().map(row -> row.getLong("itemid"))
            .filter(itemId -> itemId != 0L).forEach(capItemIds::add);
    }

    /**
     * 在容器中显示资格标准一个等级的要求配置
     *
     * @param standId 资格标准 id
     * @param levelId 等级 id，为空时显示空配置
     * @param view 显示配置的界面
     * @param showType 打开方式
     */
    public void showQuaStdRankConfigView(Long standId, Long levelId, IFormView view, ShowType showType) {
        // The standard is loaded even when no level is given.
        DynamicObject standard = quaryQualiById(standId);
        // A null level gives an empty configuration instead of one built from entries.
        QuaStdRankEntryConfig config = levelId == null ? new QuaStdRankEntryConfig()
            : buildQuaStdRankEntryConfig(levelId, standard);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("caqm_quastdrankconfig");
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(showType);
        // The form opens inside the "rankconfigflex" container of the given view, in the requested
        // show type.
        parameter.getOpenStyle().setTargetKey("rankconfigflex");
        if (levelId != null) {
            // The caption is the level's name read from caqm_ranklevel.
            parameter.setCaption(new HRBaseServiceHelper("caqm_ranklevel").queryOriginalOne("name", levelId).getString("name"));
        }
        // The configuration travels to the form as a Base64 string, together with the calling
        // page's id.
        parameter.setCustomParam("quaStdRankEntryConfig", SerializationUtils.serializeToBase64(config));
        parameter.setCustomParam("rootPageId", view.getPageId());
        view.showForm(parameter);
    }
}
