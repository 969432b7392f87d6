/*
 * Reads single review records of caqm_cerexamine, either by id with every field or as one record
 * matching a set of filters. Each call builds its own helper.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审单领域服务
 */
public class ExamineDomainService {

    /**
     * 按 id 查询评审单，没有时为空
     */
    public DynamicObject queryOne(Long id) {
        return new HRBaseServiceHelper("caqm_cerexamine").queryOriginalOne("*", id);
    }

    /**
     * 按条件查询一张评审单，没有时为空
     */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        // Only one record comes back, so the filters should pick out a single review.
        return new HRBaseServiceHelper("caqm_cerexamine").loadDynamicObject(filters);
    }
}
