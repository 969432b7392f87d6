/*
 * Reads qualification review sheets of caqm_qualexamine through one shared helper, by linked
 * application, by single id or by a list of ids.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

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
        // loadDynamicObject returns one full object for the application rather than a field
        // subset.
        return qualHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 资格审查单，没有时为空
     */
    public DynamicObject queryQualById(String fields, Long id) {
        return qualHelper.queryOriginalOne(fields, id);
    }

    /**
     * 按 id 查询资格审查单
     */
    public DynamicObject[] queryQualByIds(String fields, List<?> ids) {
        return qualHelper.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
