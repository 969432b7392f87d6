/*
 * Queries employee self-assessment bills by certification application id, singly or in bulk,
 * through one helper bound to the self-assessment entity.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工自评单服务
 */
public class EmpSelfApplicationService {

    private final HRBaseServiceHelper selfHelper = new HRBaseServiceHelper("caqm_empselfassess");

    /**
     * 认证申请的自评单，没有时为空
     */
    public DynamicObject queryByApplyId(String fields, Long applyId) {
        // A null id returns null without running a query.
        return applyId == null ? null
            : selfHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 多个认证申请的自评单
     */
    public DynamicObject[] queryByApplyIds(String fields, List<Long> applyIds) {
        // Each application may contribute its self-assessment bill to one combined result array.
        return selfHelper.query(fields, new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }
}
