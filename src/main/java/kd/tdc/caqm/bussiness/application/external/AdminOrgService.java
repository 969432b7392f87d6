/*
 * Reads administrative organisations from haos_adminorghr through one helper held per instance.
 * Lookup by id returns a small info map per organisation, and lookup by number returns the raw
 * rows. getInstance builds a new object on every call, so nothing is cached between callers.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织
 */
public class AdminOrgService {

    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorghr");

    public static AdminOrgService getInstance() {
        return new AdminOrgService();
    }

    /**
     * 组织的结构信息：id、编码、名称、长编码（上级组织编码以 ! 连接，到本组织为止）
     *
     * @return 以组织 id 文本为键
     */
    public Map<String, Map<String, Object>> getAdminOrgStructInfoByIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> infos = new HashMap<>(orgIds.size());
        for (DynamicObject org : orgHelper.query("id,number,name,longnumber", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", org.getLong("id"));
            info.put("number", org.getString("number"));
            info.put("name", org.getString("name"));
            // An empty long number falls back to the organisation's own number. For example, a
            // root organisation numbered A with an empty longnumber reports A.
            info.put("longnumber", org.getString("longnumber").isEmpty() ? org.getString("number") : org.getString("longnumber"));
            // Keys are the id as text, so callers must look up with String.valueOf(id), not with
            // the Long. Ids that are not found are simply absent from the map.
            infos.put(org.getString("id"), info);
        }
        return infos;
    }

    /**
     * 按编码查询组织
     */
    public DynamicObject[] getAdminOrgInfos(List<String> numbers) {
        return orgHelper.query("id,number,name", new QFilter[]{new QFilter("number", "in", numbers)});
    }
}
