/*
 * Finds an employee's direct superior by scanning that employee's position relations in
 * hrpi_empposorgrel and then the superior entries of the chosen relation.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息：员工及其任职
 */
public class HrpiService {

    /**
     * 员工的直接上级：主任职（没有时取第一个任职）的第一个上级，键为 employee.id；没有上级时为空
     */
    public Map<String, Object> getSupervisor(long employeeId) {
        Map<String, Object> supervisor = new HashMap<>(1);
        DynamicObject relation = null;
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_empposorgrel").query("id,isprimary,superiorentry",
            new QFilter[]{new QFilter("employee.id", "=", employeeId)})) {
            // The first row is kept, and it is replaced only by a primary row while the kept row
            // is not primary. So the first primary row wins, and without any primary row the first
            // row loaded is used.
            if (relation == null || row.getBoolean("isprimary") && !relation.getBoolean("isprimary")) {
                relation = row;
            }
        }
        if (relation != null) {
            // Entries without a superior are skipped. The map gets employee.id only from the first
            // filled entry, and it stays empty when the employee has no relation or no filled
            // entry.
            for (DynamicObject row : relation.getDynamicObjectCollection("superiorentry")) {
                if (row.getDynamicObject("superior") != null) {
                    supervisor.put("employee.id", row.getDynamicObject("superior").getLong("id"));
                    break;
                }
            }
        }
        return supervisor;
    }
}
