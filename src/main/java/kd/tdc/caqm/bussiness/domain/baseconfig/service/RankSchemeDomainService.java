/*
 * Queries level rows of caqm_ranklevel by their entry ids, either without an order or in an order
 * the caller gives.
 */
package kd.tdc.caqm.bussiness.domain.baseconfig.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 等级方案领域服务：等级方案的等级分录
 */
public class RankSchemeDomainService {

    private final HRBaseServiceHelper rankHelper = new HRBaseServiceHelper("caqm_ranklevel");

    /**
     * 按分录 id 查询等级
     */
    public DynamicObjectCollection queryEntryByEntryIds(String fields, List<Long> entryIds) {
        // No order string is passed, so this method does not fix the row order.
        return rankHelper.queryOriginalCollection(fields, new QFilter[]{new QFilter("entryid", "in", entryIds)}, null);
    }

    /**
     * 按分录 id 查询等级，按排序字段排序
     */
    public DynamicObjectCollection queryEntryByEntryIdsByFilters(String fields, List<Long> entryIds, String[] orderBys) {
        // The order clauses are joined with commas, so {"seq asc", "id"} becomes "seq asc,id"; the
        // array must not be null, and an empty array gives an empty string.
        return rankHelper.queryOriginalCollection(fields, new QFilter[]{new QFilter("entryid", "in", entryIds)},
            String.join(",", orderBys));
    }
}
