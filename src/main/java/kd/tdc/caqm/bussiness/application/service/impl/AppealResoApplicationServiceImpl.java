package kd.tdc.caqm.bussiness.application.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;

/**
 * 申诉复核决议单服务
 */
public class AppealResoApplicationServiceImpl implements IAppealResoApplicationService {

    @Override
    public DynamicObject queryOne(String fields, Object id) {
        return new HRBaseServiceHelper("caqm_appealreso").queryOriginalOne(fields, id);
    }
}
