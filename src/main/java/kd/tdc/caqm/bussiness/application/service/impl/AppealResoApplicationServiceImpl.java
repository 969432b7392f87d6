/*
 * Reads appeal review resolution records of caqm_appealreso and decides whether their detail label
 * is shown. The id overload loads the resolution's status and passes the record to the record
 * overload, which returns true only for RESOLUTION_DONE and RESOLUTION_STOP. The rule is therefore
 * kept in one place, and each call builds its own helper, so calls share no state.
 */
package kd.tdc.caqm.bussiness.application.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealResoApplicationService;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;

/**
 * 申诉复核决议单服务
 */
public class AppealResoApplicationServiceImpl implements IAppealResoApplicationService {

    @Override
    public DynamicObject queryOne(String fields, Object id) {
        return new HRBaseServiceHelper("caqm_appealreso").queryOriginalOne(fields, id);
    }

    @Override
    public boolean getAppResoDetailLabelVisible(long appealId) {
        DynamicObject appResoBill = queryResoByAppealId("appealresostatus", appealId);
        // An appeal with no resolution gives false rather than an exception, because the null
        // check short-circuits before the status is read.
        return appResoBill != null && getAppResoDetailLabelVisible(appResoBill);
    }

    @Override
    public DynamicObject queryResoByAppealId(String fields, long appealId) {
        return new HRBaseServiceHelper("caqm_appealreso")
            .loadDynamicObject(new QFilter[]{new QFilter("cerappeal.id", "=", appealId)});
    }

    @Override
    public boolean getAppResoDetailLabelVisible(DynamicObject appResoBill) {
        String status = appResoBill.getString("appealresostatus");
        // The comparison calls equals on the enum constant, so a null status is simply false.
        return AppealResoStatusEnum.RESOLUTION_DONE.getNumber().equals(status)
            || AppealResoStatusEnum.RESOLUTION_STOP.getNumber().equals(status);
    }

    @Override
    public DynamicObject[] queryDataByApplyIds(String fields, List<Long> applyIds) {
        // Returns every resolution whose apply id is in the given list.
        return new HRBaseServiceHelper("caqm_appealreso").query(fields,
            new QFilter[]{new QFilter("cerapply.id", "in", applyIds)});
    }
}
