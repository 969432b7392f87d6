package kd.tdc.caqm.bussiness.application.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审安排服务
 */
public class ArrangeApplicationService {

    private final HRBaseServiceHelper arrangeHelper = new HRBaseServiceHelper("caqm_examschedule");

    /**
     * 认证申请的评审安排是否由评委评审；没有安排时为否
     */
    public Boolean queryJudgesevalByApplyId(long applyId) {
        DynamicObject arrange = arrangeHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    /**
     * 评委的姓名与工号：处理人对应员工的姓名、工号，无对应员工时为处理人的姓名
     *
     * @param applyId 认证申请 id
     * @param handler 处理人
     * @param mode 评委类型
     * @return name、number
     */
    public Map<String, String> getJudgeInfo(long applyId, DynamicObject handler, String mode) {
        Map<String, String> judge = new HashMap<>(2);
        DynamicObject employee = handler == null ? null : new HRBaseServiceHelper("hrpi_employee")
            .loadDynamicObject(new QFilter[]{new QFilter("user.id", "=", handler.getPkValue())});
        judge.put("name", employee != null ? employee.getString("name") : handler == null ? "" : handler.getString("name"));
        judge.put("number", employee == null ? "" : employee.getString("empnumber"));
        return judge;
    }
}
