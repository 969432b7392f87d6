/*
 * Implements the appeal review arrangement service over caqm_appealarrange with one shared helper
 * for queries, saves and the judge-review check. Lookups of the original exam arrangement, group
 * members and judge details are passed on to a new ArrangeApplicationService each time.
 */
package kd.tdc.caqm.bussiness.application.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.appeal.IAppealArrangeApplicationService;

/**
 * 申诉复核安排单服务
 */
public class AppealArrangeApplicationServiceImpl implements IAppealArrangeApplicationService {

    private final HRBaseServiceHelper arrangeHelper = new HRBaseServiceHelper("caqm_appealarrange");

    @Override
    public DynamicObject queryByAppealId(String fields, Object appealId) {
        // When several arrangements match the appeal, the first one in the returned array is used;
        // null when none match.
        DynamicObject[] bills = arrangeHelper.query(fields, new QFilter[]{new QFilter("cerappeal.id", "=", appealId)});
        return bills.length == 0 ? null : bills[0];
    }

    @Override
    public DynamicObject[] query(String fields, Object[] ids) {
        // An "in" filter over the given id array.
        return arrangeHelper.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    @Override
    public DynamicObject queryOne(String fields, Object pk) {
        return arrangeHelper.queryOriginalOne(fields, pk);
    }

    @Override
    public DynamicObject queryByApplyId(String fields, long applyId) {
        // Reads the exam arrangement of the application, not an appeal arrangement.
        return new ArrangeApplicationService().queryByApplyId(fields, applyId);
    }

    @Override
    public void save(DynamicObject bill) {
        // Wraps the single bill in an array for the batch save.
        arrangeHelper.save(new DynamicObject[]{bill});
    }

    @Override
    public DynamicObject[] queryByUniqueKey(String fields, Long groupId, List<String> keys) {
        // Group members are resolved by the exam arrangement service.
        return new ArrangeApplicationService().queryByUniqueKey(fields, groupId, keys);
    }

    @Override
    public Map<String, String> getJudgeInfo(Long applyId, DynamicObject user, String type) {
        // Judge name and number come from the exam arrangement service.
        return new ArrangeApplicationService().getJudgeInfo(applyId, user, type);
    }

    @Override
    public Boolean queryJudgesevalByApplyId(long applyId) {
        // Loads the arrangement linked to the application.
        DynamicObject arrange = arrangeHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        // Gives false when there is no arrangement, and otherwise the value of its judgeseval
        // flag.
        return arrange != null && arrange.getBoolean("judgeseval");
    }
}
