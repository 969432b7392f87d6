package kd.tdc.caqm.bussiness.application.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;

/**
 * 申诉复核安排服务
 */
public class AppealArrangeApplicationServiceImpl implements IAppealArrangeApplicationService {

    private final HRBaseServiceHelper arrangeHelper = new HRBaseServiceHelper("caqm_appealarrange");

    @Override
    public Boolean queryJudgesevalByApplyId(long applyId) {
        DynamicObject arrange = arrangeHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    @Override
    public DynamicObject queryByAppealId(String fields, Object appealId) {
        return arrangeHelper.loadDynamicObject(new QFilter[]{new QFilter("cerappeal.id", "=", appealId)});
    }
}
