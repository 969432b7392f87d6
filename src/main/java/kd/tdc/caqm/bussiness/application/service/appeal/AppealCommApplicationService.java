/*
 * Reads and deletes appeal communication bills of one entity, finding them by appeal or by id.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉沟通单服务
 */
public class AppealCommApplicationService {

    /**
     * The same entity number backs both the helper and the delete call, so reads and deletes act
     * on one entity.
     */
    private static final String ENTITY = "caqm_appealcommbill";

    private final HRBaseServiceHelper commHelper = new HRBaseServiceHelper(ENTITY);

    /**
     * 申诉单的沟通单
     */
    public DynamicObject[] queryCommByAppealId(String fields, long appealId) {
        return commHelper.query(fields, new QFilter[]{new QFilter("cerappeal.id", "=", appealId)});
    }

    /**
     * 按 id 查询沟通单，没有时为空
     */
    public DynamicObject queryOneById(String fields, Long commId) {
        return commHelper.queryOriginalOne(fields, commId);
    }

    /**
     * 删除沟通单
     */
    public void deleteOneById(Long commId) {
        // The delete goes through DeleteServiceHelper with an id filter rather than through the
        // helper.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", commId)});
    }
}
