package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审单服务
 */
public class ExamineApplicationService {

    private final HRBaseServiceHelper examineHelper = new HRBaseServiceHelper("caqm_cerexamine");

    /**
     * 认证申请的评审单
     */
    public DynamicObject[] queryOriginalArrayForApply(String fields, long applyId) {
        return examineHelper.queryOriginalCollection(fields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)},
            "id").toArray(new DynamicObject[0]);
    }

    /**
     * 按 id 查询评审单，没有时为空
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return examineHelper.queryOriginalOne(fields, id);
    }
}
