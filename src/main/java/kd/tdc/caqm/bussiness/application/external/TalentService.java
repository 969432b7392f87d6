package kd.tdc.caqm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才档案
 */
public class TalentService {

    private final HRBaseServiceHelper talentHelper = new HRBaseServiceHelper("tdcs_talentfile");

    /**
     * 员工的人才档案
     */
    public DynamicObject[] getTalentByEmpId(Long empId) {
        return talentHelper.query("id", new QFilter[]{new QFilter("employee.id", "=", empId)});
    }
}
