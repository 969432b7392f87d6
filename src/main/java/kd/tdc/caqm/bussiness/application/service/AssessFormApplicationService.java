/*
 * Looks up assessment form records by id through a helper bound to the assessment form entity.
 * getInstance builds a new service on every call rather than returning a shared one.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估形式服务
 */
public class AssessFormApplicationService {

    private final HRBaseServiceHelper assessFormHelper = new HRBaseServiceHelper("caqm_assessform");

    public static AssessFormApplicationService getInstance() {
        return new AssessFormApplicationService();
    }

    /**
     * 按 id 查询评估形式，没有时为空
     */
    public DynamicObject queryOneById(String fields, Long id) {
        // Returns null when no form has this id.
        return assessFormHelper.queryOriginalOne(fields, id);
    }
}
