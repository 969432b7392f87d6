/*
 * Declares the appeal review resolution lookups and visibility checks and supplies a factory that
 * returns the default implementation.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.impl.AppealResoApplicationServiceImpl;

/**
 * 申诉复核决议单服务
 */
public interface IAppealResoApplicationService {

    /**
     * Each call creates a new implementation object; no instance is shared.
     */
    static IAppealResoApplicationService getInstance() {
        return new AppealResoApplicationServiceImpl();
    }

    /**
     * 按 id 查询复核决议单，没有时为空
     */
    DynamicObject queryOne(String fields, Object id);

    /**
     * 申诉单的复核决议单已决议或已终止，可查看决议详情
     */
    boolean getAppResoDetailLabelVisible(long appealId);

    /**
     * 认证申请的复核决议单
     */
    DynamicObject[] queryDataByApplyIds(String fields, List<Long> applyIds);

    /**
     * 申诉单的复核决议单，没有时为空
     */
    DynamicObject queryResoByAppealId(String fields, long appealId);

    /**
     * 复核决议单已决议或已终止，可查看决议详情
     */
    boolean getAppResoDetailLabelVisible(DynamicObject appResoBill);
}
