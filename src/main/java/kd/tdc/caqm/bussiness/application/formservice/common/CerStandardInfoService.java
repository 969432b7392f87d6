/*
 * Builds UI pieces for qualification standards: a column-direction flex panel, and the competency
 * items of one standard level grouped by top-level dimension. The grouping walks the standard's
 * rank entry rows and filters them by level and an optional flag. It then resolves each row's
 * group path and item names with one lookup per id.
 */
package kd.tdc.caqm.bussiness.application.formservice.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.tdc.caqm.bussiness.domain.baseconfig.service.QualiStandardDomainService;
import kd.tdc.caqm.common.bo.qualistandard.CapGroupInfo;
import kd.tdc.caqm.common.bo.qualistandard.CapItemInfo;

/**
 * 资格标准信息的界面服务
 */
public final class CerStandardInfoService {

    private CerStandardInfoService() {
    }

    /**
     * 纵向排列、不换行的流式面板
     */
    public static FlexPanelAp newFlexPanelAp(String key) {
        FlexPanelAp panel = new HRFlexPanelAp.Builder(key).setName(key).build();
        panel.setDirection("column");
        panel.setWrap(false);
        return panel;
    }

    /**
     * 资格标准某等级的能力素质项，按一级维度分组（维度按首次出现的顺序）
     *
     * @param standId 资格标准 id
     * @param levelId 等级 id
     * @param assessKey 只取该标记为真的项（如 isselfassess、isexaminerassess），为空时取全部
     */
    public static List<CapGroupInfo> queryQualiCapRankEntry(Long standId, Long levelId, String assessKey) {
        // An unknown standard id yields an empty list.
        DynamicObject stand = new QualiStandardDomainService().loadById(standId);
        if (stand == null) {
            return new ArrayList<>();
        }
        // LinkedHashMap keeps groups in the order their first row appears, which is the order
        // returned.
        Map<Long, CapGroupInfo> groups = new LinkedHashMap<>(8);
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("hbss_capacitygroup");
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("hbss_capacityitem");
        for (DynamicObject row : stand.getDynamicObjectCollection("qualicaprankentry")) {
            // Rows of another level are skipped, and when assessKey is given so are rows whose
            // flag is false. levelId must be non-null, since it is unboxed for the comparison.
            if (row.getLong("gradeid") != levelId || assessKey != null && !row.getBoolean(assessKey)) {
                continue;
            }
            DynamicObject rootGroup = row.getDynamicObject("rootgroup");
            // The first row of a dimension creates its group from the row's rootgroup, with empty
            // strings when it is missing; later rows of that dimension reuse it.
            CapGroupInfo group = groups.computeIfAbsent(row.getLong("rootgroup.id"), groupId -> {
                CapGroupInfo info = new CapGroupInfo();
                info.setCapacityGroupId(groupId);
                Map<String, Object> groupMap = new HashMap<>(4);
                groupMap.put("name", rootGroup == null ? "" : rootGroup.getString("name"));
                groupMap.put("number", rootGroup == null ? "" : rootGroup.getString("number"));
                groupMap.put("type", rootGroup == null ? "" : rootGroup.getString("type"));
                info.setGroupMap(groupMap);
                return info;
            });
            List<String> names = new ArrayList<>(4);
            // The path is split on '-' and empty parts dropped, so "-12-34-" gives two group
            // lookups whose names are joined with '/'. A missing group adds an empty segment.
            for (String groupId : row.getString("groupinheritpath").split("-")) {
                if (!groupId.isEmpty()) {
                    DynamicObject pathGroup = groupHelper.queryOriginalOne("name", groupId);
                    names.add(pathGroup == null ? "" : pathGroup.getString("name"));
                }
            }
            CapItemInfo itemInfo = new CapItemInfo(row.getLong("itemid"), row.getLong("itemgradeid"),
                row.getString("groupinheritpath"), String.join("/", names));
            // Each item is looked up by id for name and number; a missing item gets empty strings.
            DynamicObject item = itemHelper.queryOriginalOne("name,number", row.getLong("itemid"));
            Map<String, Object> itemMap = new HashMap<>(4);
            itemMap.put("name", item == null ? "" : item.getString("name"));
            itemMap.put("number", item == null ? "" : item.getString("number"));
            itemInfo.setItemMap(itemMap);
            group.getCapItemInfos().add(itemInfo);
        }
        // A standard with no matching rows returns an empty list.
        return new ArrayList<>(groups.values());
    }
}
