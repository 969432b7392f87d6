/*
 * Declares the appeal lookups by id and by application, implemented by
 * EmpAppealApplicationService.
 */
package kd.tdc.caqm.bussiness.application.service.empappeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.appeal.EmpAppealApplicationService;

/**
 * 认证申诉单服务
 */
public interface IEmpAppealApplicationService {

    /**
     * Each call creates a new EmpAppealApplicationService.
     */
    static IEmpAppealApplicationService getInstance() {
        return new EmpAppealApplicationService();
    }

    /**
     * 按 id 查询申诉单
     */
    DynamicObject queryAppealById(String fields, long appealId);

    /**
     * 认证申请最近的申诉单
     */
    DynamicObject queryByApplyId(String fields, long applyId);
}
