package kd.tdc.caqm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 认证申请单服务
 */
public class ApplyApplicationService {

    private final HRBaseServiceHelper applyHelper = new HRBaseServiceHelper("caqm_cerapplybill");

    /**
     * 查询认证计划下指定标准的申请
     *
     * @param fields 查询字段
     * @param planId 认证计划 id
     * @param standIds 标准 id
     * @return 申请单
     */
    public DynamicObject[] queryApplyByScheduleIdAndStandIds(String fields, Long planId, List<Long> standIds) {
        return applyHelper.query(fields, new QFilter[]{new QFilter("cerplan.id", "=", planId),
            new QFilter("cerstand.id", "in", standIds)});
    }
}
