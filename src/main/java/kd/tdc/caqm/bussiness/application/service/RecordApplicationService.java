/*
 * Reads certification records of caqm_cerrecord through one shared helper, either all records of
 * an employee or the record created from one application.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 认证记录服务
 */
public class RecordApplicationService {

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("caqm_cerrecord");

    /**
     * 员工的认证记录，最近提交的在前
     */
    public DynamicObject[] queryRecordByEmpId(String fields, Long employeeId) {
        // Sorting by submittime descending puts the most recently submitted record first.
        return recordHelper.queryOriginalCollection(fields, new QFilter[]{new QFilter("employee.id", "=", employeeId)},
            "submittime desc").toArray(new DynamicObject[0]);
    }

    /**
     * 认证申请生成的认证记录，没有时为空
     */
    public DynamicObject querypRecordByApplyId(String fields, long applyId) {
        // Loads one full record linked to the application.
        return recordHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }
}
