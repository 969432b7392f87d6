/*
 * Keeps the application count of certification plans in step with their applications. Counts of
 * in-progress and finished applications in caqm_cerapplybill are grouped by plan, an offset is
 * added, and the totals are written back to the applynumber field of caqm_cerplan and returned.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * 认证计划服务
 */
public class ScheduleApplicationService {

    private final HRBaseServiceHelper planHelper = new HRBaseServiceHelper("caqm_cerplan");

    private final HRBaseServiceHelper applyHelper = new HRBaseServiceHelper("caqm_cerapplybill");

    /**
     * 操作对计划申请人数的影响：申请人数在操作后按申请单重新统计，无需另加
     */
    public int defaultApplyNum(String operateKey) {
        // Returns 0 for every operation key.
        return 0;
    }

    /**
     * 重新统计计划的申请人数（认证中、已完成的申请）加上偏移量，回写计划
     *
     * @param planIds 计划 id
     * @param offset 偏移量
     * @return 计划 id 与申请人数
     */
    public Map<Long, Integer> updatePlanApplyNum(List<Object> planIds, int offset) {
        Map<Long, Integer> applyNums = new HashMap<>(planIds.size());
        // Only applications in the in-progress or done status are counted, and only their plan
        // reference is loaded.
        DynamicObject[] applys = applyHelper.query("cerplan", new QFilter[]{new QFilter("cerplan.id", "in", planIds),
            new QFilter("cerstatus", "in", new String[]{CerStatusEnum.CER_IN.getNumber(), CerStatusEnum.CER_DONE.getNumber()})});
        for (DynamicObject apply : applys) {
            // Each application adds 1 to its plan's count.
            applyNums.merge(apply.getLong("cerplan.id"), 1, Integer::sum);
        }
        DynamicObject[] plans = planHelper.query("id,applynumber", new QFilter[]{new QFilter("id", "in", planIds)});
        for (DynamicObject plan : plans) {
            // A plan with no counted applications starts at 0 before the offset; for example, 3
            // applications with an offset of -1 give 2.
            int applyNum = applyNums.getOrDefault(plan.getLong("id"), 0) + offset;
            // The map entry is replaced with the final value, so the returned numbers match what
            // is written.
            applyNums.put(plan.getLong("id"), applyNum);
            plan.set("applynumber", applyNum);
        }
        // All plans are saved together in one call.
        planHelper.save(plans);
        return applyNums;
    }

    /**
     * 按 id 查询认证计划，没有时为空
     */
    public DynamicObject queryById(String fields, long planId) {
        return planHelper.queryOriginalOne(fields, planId);
    }
}
