/*
 * Stand-in for the shared talent services' client of the employee app: card data of employees and
 * the superiors of their position relations, read from hrpi_employee and hrpi_empposorgrel records
 * of the stand-in store.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.List;
import java.util.Map;

import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new EmployeeServiceImpl();
    }

    /**
     * Per employee id: name, number, empnumber, headsculpture, gender, education (texts, left out
     * when empty), comserviceyear (BigDecimal); from the primary position relation empposorgrel_id,
     * company, adminorg, position (names), company_id, adminorg_id, position_id, job_id and
     * superiorinfo (name, number, headsculpture of each superior, in order).
     */
    Map<Long, Map<String, Object>> getCardField(List<Long> empIds);

    /** Per position relation id: its superiors as employee.id, employee.name, employee.number, employee.headsculpture. */
    Map<Long, List<Map<String, Object>>> querySuperiorByEmpPosOrgRelId(List<Long> relIds);

    /**
     * EMP_BY_USER: user id to the id of the employee whose user it is; USER_BY_EMP: employee id to
     * its user id. Ids without a match are left out.
     */
    Map<Long, Long> getEmpUserIdMapping(List<Long> ids, EmpUserMappingEnum mapping);
}
