/*
 * Reads certification appeal bills of caqm_cerappealbill through one shared helper, by id, by list
 * of ids, or by application, either all of its appeals or only the latest one.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.empappeal.IEmpAppealApplicationService;

/**
 * 认证申诉单服务
 */
public class EmpAppealApplicationService implements IEmpAppealApplicationService {

    private final HRBaseServiceHelper appealHelper = new HRBaseServiceHelper("caqm_cerappealbill");

    @Override
    public DynamicObject queryAppealById(String fields, long appealId) {
        return appealHelper.queryOriginalOne(fields, appealId);
    }

    @Override
    public DynamicObject queryByApplyId(String fields, long applyId) {
        // Sorting by id descending puts the highest id first.
        DynamicObjectCollection appeals = appealHelper.queryOriginalCollection(fields,
            new QFilter[]{new QFilter("cerapply.id", "=", applyId)}, "id desc");
        // The highest-id appeal is returned as the latest, and null when the application has none.
        return appeals.isEmpty() ? null : appeals.get(0);
    }

    /**
     * 认证申请的申诉单
     */
    public DynamicObject[] queryAppealByApplybillId(String fields, long applyId) {
        // Returns every appeal of the application with no ordering.
        return appealHelper.query(fields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 按 id 查询申诉单
     */
    public DynamicObject[] queryAppealByIds(String fields, List<Object> appealIds) {
        // An "in" filter matches each id in the list.
        return appealHelper.query(fields, new QFilter[]{new QFilter("id", "in", appealIds)});
    }
}
