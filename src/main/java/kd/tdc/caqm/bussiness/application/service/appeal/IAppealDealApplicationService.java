package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.impl.AppealDealApplicationServiceImpl;

/**
 * 申诉受理单服务
 */
public interface IAppealDealApplicationService {

    static IAppealDealApplicationService getInstance() {
        return new AppealDealApplicationServiceImpl();
    }

    /**
     * 申诉单最近的受理单
     */
    DynamicObject queryLatestByAppealId(String fields, long appealId);

    /**
     * 按 id 查询申诉受理单，没有时为空
     */
    DynamicObject queryAppealById(String fields, long dealId);
}
