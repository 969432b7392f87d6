/*
 * Reads rank schemes of caqm_rankscheme by id and looks up single rank levels by their entry id.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职资格等级方案服务
 */
public class RankSchemeApplicationService {

    private final HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("caqm_rankscheme");

    /**
     * 按分录 id 查询等级
     */
    public DynamicObject queryEntryByEntryId(String fields, Long entryId) {
        // Levels are matched on entryid rather than on their own id, using a new caqm_ranklevel
        // helper on each call.
        return new HRBaseServiceHelper("caqm_ranklevel").loadDynamicObject(
            new QFilter[]{new QFilter("entryid", "=", entryId)});
    }

    /**
     * 按 id 查询等级方案
     */
    public DynamicObject queryById(String fields, Long id) {
        return schemeHelper.queryOriginalOne(fields, id);
    }
}
