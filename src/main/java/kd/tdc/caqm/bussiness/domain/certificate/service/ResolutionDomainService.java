/*
 * Reads certification resolution records of caqm_cerresolution, either the one belonging to a
 * certification apply or one by id, through a helper held per instance.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 认证决议领域服务
 */
public class ResolutionDomainService {

    private final HRBaseServiceHelper resoHelper = new HRBaseServiceHelper("caqm_cerresolution");

    /**
     * 认证申请的决议单，没有时为空
     */
    public DynamicObject queryByApplyIds(String fields, long applyId) {
        // Matches cerapply.id against the single apply id passed in; one record is returned even
        // if several match.
        return resoHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 按 id 查询决议单，没有时为空
     */
    public DynamicObject queryOne(String fields, Long id) {
        return resoHelper.queryOriginalOne(fields, id);
    }
}
