package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.impl.AppealArrangeApplicationServiceImpl;

/**
 * 申诉复核安排单服务
 */
public interface IAppealArrangeApplicationService {

    static IAppealArrangeApplicationService getInstance() {
        return new AppealArrangeApplicationServiceImpl();
    }

    /**
     * 申诉单的复核安排单，没有时为空
     */
    DynamicObject queryByAppealId(String fields, Object appealId);

    /**
     * 按 id 查询复核安排单
     */
    DynamicObject[] query(String fields, Object[] ids);

    /**
     * 按 id 查询一张复核安排单，未保存的单据为空
     */
    DynamicObject queryOne(String fields, Object pk);

    /**
     * 认证申请时的考核安排（需评委评价、决议内容），没有时为空
     */
    DynamicObject queryByApplyId(String fields, long applyId);

    /**
     * 保存复核安排单
     */
    void save(DynamicObject bill);

    /**
     * 评议组中按成员唯一标识查询成员
     *
     * @param groupId 评议组 id
     * @param keys 成员唯一标识
     */
    DynamicObject[] queryByUniqueKey(String fields, Long groupId, List<String> keys);

    /**
     * 评委的姓名与工号
     *
     * @param applyId 认证申请 id
     * @param user 处理人
     * @param type 评委类型
     * @return name、number
     */
    Map<String, String> getJudgeInfo(Long applyId, DynamicObject user, String type);

    /**
     * 认证申请的申诉复核安排是否由评委复核；没有安排时为否
     */
    Boolean queryJudgesevalByApplyId(long applyId);
}
