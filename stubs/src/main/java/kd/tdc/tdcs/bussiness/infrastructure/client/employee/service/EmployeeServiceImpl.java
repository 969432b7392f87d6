/*
 * Stand-in for the shared talent services' employee client, over the stand-in store: employees
 * are hrpi_employee records; an employee's position relations are hrpi_empposorgrel records
 * {employee, isprimary, company, adminorg, position, job, superiorentry[superior]}, the primary
 * one (else the first) giving the card's organisation and superiors.
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

public class EmployeeServiceImpl implements IEmployeeService {

    private static final String RELATION = "hrpi_empposorgrel";

    @Override
    public Map<Long, Map<String, Object>> getCardField(List<Long> empIds) {
        Map<Long, Map<String, Object>> cards = new LinkedHashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter("id", "in", empIds))) {
            Map<String, Object> card = new LinkedHashMap<>();
            putText(card, "name", employee.getString("name"));
            putText(card, "number", employee.getString("number"));
            putText(card, "empnumber", workNumber(employee));
            putText(card, "headsculpture", employee.getString("headsculpture"));
            putText(card, "gender", employee.getString("gender"));
            putText(card, "education", employee.getString("education"));
            Object years = employee.get("comserviceyear");
            if (years != null && !"".equals(years.toString())) {
                card.put("comserviceyear", new BigDecimal(years.toString()));
            }
            DynamicObject relation = primaryRelation(employee.getLong("id"));
            if (relation != null) {
                card.put("empposorgrel_id", relation.getLong("id"));
                for (String org : new String[]{"company", "adminorg", "position", "job"}) {
                    DynamicObject ref = relation.getDynamicObject(org);
                    if (ref != null) {
                        if (!"job".equals(org)) {
                            putText(card, org, ref.getString("name"));
                        }
                        card.put(org + "_id", ref.getLong("id"));
                    }
                }
                List<Map<String, Object>> superiors = new ArrayList<>();
                for (DynamicObject superior : superiors(relation)) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("name", superior.getString("name"));
                    info.put("number", workNumber(superior));
                    info.put("headsculpture", superior.getString("headsculpture"));
                    superiors.add(info);
                }
                card.put("superiorinfo", superiors);
            }
            cards.put(employee.getLong("id"), card);
        }
        return cards;
    }

    @Override
    public Map<Long, List<Map<String, Object>>> querySuperiorByEmpPosOrgRelId(List<Long> relIds) {
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject relation : Store.query(RELATION, new QFilter("id", "in", relIds))) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject superior : superiors(relation)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("employee.id", superior.getLong("id"));
                row.put("employee.name", superior.getString("name"));
                row.put("employee.number", workNumber(superior));
                row.put("employee.headsculpture", superior.getString("headsculpture"));
                rows.add(row);
            }
            result.put(relation.getLong("id"), rows);
        }
        return result;
    }

    private static DynamicObject primaryRelation(long employeeId) {
        List<DynamicObject> relations = Store.query(RELATION, new QFilter("employee.id", "=", employeeId));
        return relations.stream().filter(r -> r.getBoolean("isprimary")).findFirst()
                .orElse(relations.isEmpty() ? null : relations.get(0));
    }

    private static List<DynamicObject> superiors(DynamicObject relation) {
        List<DynamicObject> superiors = new ArrayList<>();
        for (DynamicObject row : relation.getDynamicObjectCollection("superiorentry")) {
            DynamicObject superior = row.getDynamicObject("superior");
            if (superior != null) {
                superiors.add(superior);
            }
        }
        return superiors;
    }

    private static String workNumber(DynamicObject employee) {
        String empNumber = employee.getString("empnumber");
        return empNumber.isEmpty() ? employee.getString("number") : empNumber;
    }

    private static void putText(Map<String, Object> card, String key, String value) {
        if (value != null && !value.isEmpty()) {
            card.put(key, value);
        }
    }

    @Override
    public Map<Long, Long> getEmpUserIdMapping(List<Long> ids, EmpUserMappingEnum mapping) {
        boolean byUser = mapping == EmpUserMappingEnum.EMP_BY_USER;
        Map<Long, Long> result = new LinkedHashMap<>();
        for (DynamicObject employee : Store.query("hrpi_employee", new QFilter(byUser ? "user.id" : "id", "in", ids))) {
            long userId = employee.getLong("user.id");
            if (userId != 0L) {
                result.put(byUser ? userId : employee.getLong("id"), byUser ? employee.getLong("id") : userId);
            }
        }
        return result;
    }
}
