package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.impl.AppealResoApplicationServiceImpl;

/**
 * 申诉复核决议单服务
 */
public interface IAppealResoApplicationService {

    static IAppealResoApplicationService getInstance() {
        return new AppealResoApplicationServiceImpl();
    }

    /**
     * 按 id 查询复核决议单，没有时为空
     */
    DynamicObject queryOne(String fields, Object id);
}
