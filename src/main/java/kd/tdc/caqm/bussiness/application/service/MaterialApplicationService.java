/*
 * Looks up certificate material records of caqm_cermaterial through one shared helper, either as a
 * batch by an id list or as one record by primary key.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 证书材料服务
 */
public class MaterialApplicationService {

    private final HRBaseServiceHelper materialHelper = new HRBaseServiceHelper("caqm_cermaterial");

    /**
     * 按 id 查询证书材料
     */
    public DynamicObject[] queryDatasByFilter(String fields, List<Long> materialIds) {
        // An "in" filter matches every id in the list.
        return materialHelper.query(fields, new QFilter[]{new QFilter("id", "in", materialIds)});
    }

    /**
     * 查询一条证书材料
     */
    public DynamicObject queryOne(String fields, Object pkId) {
        return materialHelper.queryOriginalOne(fields, pkId);
    }
}
