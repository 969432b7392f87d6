package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工自评服务
 */
public class EmpSelfApplicationService {

    /**
     * 认证申请的员工自评单，没有时为空
     */
    public DynamicObject queryByApplyId(String fields, long applyId) {
        return new HRBaseServiceHelper("caqm_empselfassess")
            .loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }
}
