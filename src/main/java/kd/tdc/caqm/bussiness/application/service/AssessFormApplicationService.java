package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审表服务
 */
public final class AssessFormApplicationService {

    private static final AssessFormApplicationService INSTANCE = new AssessFormApplicationService();

    private final HRBaseServiceHelper formHelper = new HRBaseServiceHelper("caqm_assessform");

    private AssessFormApplicationService() {
    }

    public static AssessFormApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询评审表，没有时为空
     */
    public DynamicObject queryOneById(String fields, long id) {
        return formHelper.queryOriginalOne(fields, id);
    }
}
