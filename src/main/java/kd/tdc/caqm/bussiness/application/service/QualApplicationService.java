package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 资格审查单服务
 */
public class QualApplicationService {

    private final HRBaseServiceHelper qualHelper = new HRBaseServiceHelper("caqm_qualexamine");

    /**
     * 认证申请的资格审查单
     */
    public DynamicObject queryByApplyId(String fields, long applyId) {
        return qualHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }
}
