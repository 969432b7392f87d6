package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉复核评审单服务
 */
public class AppealExamApplicationService {

    /**
     * 按 id 查询复核评审单，没有时为空
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return new HRBaseServiceHelper("caqm_appealexambill").queryOriginalOne(fields, id);
    }

    /**
     * 申诉单的复核评审单
     */
    public DynamicObject[] queryByAppealId(String fields, long appealId) {
        return new HRBaseServiceHelper("caqm_appealexambill").query(fields,
            new QFilter[]{new QFilter("cerappeal.id", "=", appealId)});
    }
}
