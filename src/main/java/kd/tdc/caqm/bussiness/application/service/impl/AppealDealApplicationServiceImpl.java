/*
 * Reads appeal acceptance records of caqm_appealdeal through one helper held per instance. It can
 * return the latest record of an appeal, the records whose appeal status is APPEAL_IN within the
 * caller's organisations, or one record by id. Each method only queries and none writes.
 */
package kd.tdc.caqm.bussiness.application.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealDealApplicationService;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;
import kd.tdc.caqm.common.enums.appeal.EmpAppealStatusEnum;

/**
 * 申诉受理单服务
 */
public class AppealDealApplicationServiceImpl implements IAppealDealApplicationService {

    private final HRBaseServiceHelper dealHelper = new HRBaseServiceHelper("caqm_appealdeal");

    @Override
    public DynamicObject queryLatestByAppealId(String fields, long appealId) {
        // Sorting by creation time and then by id puts the newest record first and breaks ties
        // between records created at the same moment, so get(0) is the latest; an appeal with no
        // records gives null.
        DynamicObjectCollection deals = dealHelper.queryOriginalCollection(fields,
            new QFilter[]{new QFilter("cerappeal.id", "=", appealId)}, "createtime desc, id desc");
        return deals.isEmpty() ? null : deals.get(0);
    }

    @Override
    public DynamicObject[] queryAppealDealByProcess(String fields, PermInfoBo permInfo) {
        QFilter filter = new QFilter("cerappeal.appealstatus", "=", EmpAppealStatusEnum.APPEAL_IN.getNumber());
        // A null org list adds no organisation filter, so matching records of every organisation
        // are returned; permInfo itself must not be null.
        if (permInfo.getOrgIds() != null) {
            filter.and(new QFilter("org.id", "in", permInfo.getOrgIds()));
        }
        return dealHelper.query(fields, new QFilter[]{filter});
    }

    @Override
    public DynamicObject queryAppealById(String fields, long dealId) {
        // Looks up by primary key and loads only the requested fields.
        return dealHelper.queryOriginalOne(fields, dealId);
    }
}
