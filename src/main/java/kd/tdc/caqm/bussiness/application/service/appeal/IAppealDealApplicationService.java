/*
 * Declares the appeal handling-bill lookups and supplies a factory that returns the default
 * implementation.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.impl.AppealDealApplicationServiceImpl;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

/**
 * 申诉受理单服务
 */
public interface IAppealDealApplicationService {

    /**
     * Each call creates a new implementation object.
     */
    static IAppealDealApplicationService getInstance() {
        return new AppealDealApplicationServiceImpl();
    }

    /**
     * 申诉单最近的受理单
     */
    DynamicObject queryLatestByAppealId(String fields, long appealId);

    /**
     * 申诉中的申诉单的受理单，限于权限内的业务组织（权限不限组织时为全部）
     */
    DynamicObject[] queryAppealDealByProcess(String fields, PermInfoBo permInfo);

    /**
     * 按 id 查询申诉受理单，没有时为空
     */
    DynamicObject queryAppealById(String fields, long dealId);
}
