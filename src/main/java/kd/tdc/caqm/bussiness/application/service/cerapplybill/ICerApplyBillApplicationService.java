/*
 * Declares the certification application lookup by id, which ApplyApplicationService implements.
 */
package kd.tdc.caqm.bussiness.application.service.cerapplybill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;

/**
 * 认证申请单服务
 */
public interface ICerApplyBillApplicationService {

    /**
     * Each call creates a new ApplyApplicationService.
     */
    static ICerApplyBillApplicationService getInstance() {
        return new ApplyApplicationService();
    }

    /**
     * 按 id 查询认证申请单
     */
    DynamicObject queryOne(String fields, long applyId);
}
