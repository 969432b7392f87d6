package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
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
}
