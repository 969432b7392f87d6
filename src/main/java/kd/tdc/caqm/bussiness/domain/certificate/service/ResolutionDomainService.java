package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 决议单领域服务
 */
public class ResolutionDomainService {

    /**
     * 按 id 查询决议单，没有时为空
     */
    public DynamicObject queryOne(String fields, Long id) {
        return new HRBaseServiceHelper("caqm_cerresolution").queryOriginalOne(fields, id);
    }
}
