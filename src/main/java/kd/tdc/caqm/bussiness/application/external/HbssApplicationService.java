package kd.tdc.caqm.bussiness.application.external;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 能力素质：能力素质维度与能力素质项
 */
public class HbssApplicationService {

    /**
     * 按 id 查询能力素质项
     */
    public DynamicObject[] queryItemMsg(String fields, Set<Long> itemIds) {
        return new HRBaseServiceHelper("hbss_capacityitem").query(fields,
            new QFilter[]{new QFilter("id", "in", itemIds)});
    }

    /**
     * 按 id 查询能力素质维度
     */
    public DynamicObject[] queryGroupMsg(Set<Long> groupIds) {
        return new HRBaseServiceHelper("hbss_capacitygroup").query("id,name",
            new QFilter[]{new QFilter("id", "in", groupIds)});
    }
}
