/*
 * Stand-in for the shared talent services' gateway to other HR apps: the user of each employee and
 * the employee of a user, read from the hrpi_employee records' user reference in the stand-in store.
 */
package kd.tdc.tdcs.bussiness.application.external;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ExternalService {

    /** Employee id to user id; employees without a user are left out. */
    public Map<Long, Long> getUserIdByEmpIdList(List<Long> empIds) {
        Map<Long, Long> userIds = new LinkedHashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter("id", "in", empIds))) {
            long userId = employee.getLong("user.id");
            if (userId != 0L) {
                userIds.put(employee.getLong("id"), userId);
            }
        }
        return userIds;
    }

    /** The employee of the first user that has one, under the key "employee"; empty when none has. */
    public Map<String, Object> getyEmployeeIdByUserIdList(List<Long> userIds) {
        Map<String, Object> employee = new LinkedHashMap<>();
        List<DynamicObject> employees = Store.query("hrpi_employee", new QFilter("user.id", "in", userIds));
        if (!employees.isEmpty()) {
            employee.put("employee", employees.get(0).getLong("id"));
        }
        return employee;
    }
}
