package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.impl.AppealArrangeApplicationServiceImpl;

/**
 * 申诉复核安排服务
 */
public interface IAppealArrangeApplicationService {

    static IAppealArrangeApplicationService getInstance() {
        return new AppealArrangeApplicationServiceImpl();
    }

    /**
     * 认证申请的申诉复核安排是否由评委复核；没有安排时为否
     */
    Boolean queryJudgesevalByApplyId(long applyId);

    /**
     * 申诉单的复核安排单，没有时为空
     */
    DynamicObject queryByAppealId(String fields, Object appealId);
}
