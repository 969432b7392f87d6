/*
 * Stand-in for the shared talent services' picker of review scope members (caqm_cergroupmember
 * records: employees and delegates). Its F7 list returns, instead of the picked rows, a map: btn
 * (btnok, or btncancel when nothing is picked), pkIds (the members' ids), employee and ctteeper
 * (one map of texts per picked employee or delegate), name (each name followed by ";") and number
 * (the numbers joined by ";").
 */
package kd.tdc.tdcs.formplugin.web.cergroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

public class CerGroupMemberF7Plugin extends AbstractListPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (!((ListShowParameter) getView().getFormShowParameter()).isLookUp()) {
            return;
        }
        ListSelectedRowCollection rows = getSelectedRows();
        List<Map<String, String>> employees = new ArrayList<>();
        List<Map<String, String>> ctteepers = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        StringJoiner numbers = new StringJoiner(";");
        for (Object id : rows.getPrimaryKeyValues()) {
            DynamicObject member = Store.load("caqm_cergroupmember", id);
            Map<String, String> picked = new HashMap<>();
            picked.put("entryid", String.valueOf(id));
            picked.put("uniquekey", member.getString("uniquekey"));
            if (member.getBoolean("isemp")) {
                picked.put("employee", member.getString("employee.id"));
                picked.put("empLoyeeName", member.getString("membername"));
                picked.put("empLoyeeNum", member.getString("membernumber"));
                employees.add(picked);
            } else {
                picked.put("ctteeper", member.getString("ctteeper.id"));
                picked.put("ctteeperName", member.getString("membername"));
                picked.put("ctteeperNum", member.getString("membernumber"));
                picked.put("ctteeperBosUserId", member.getString("user.id"));
                picked.put("ctteeperEmpId", member.getString("ctteeper.employee.id"));
                ctteepers.add(picked);
            }
            names.append(member.getString("membername")).append(';');
            numbers.add(member.getString("membernumber"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("btn", rows.isEmpty() ? "btncancel" : "btnok");
        result.put("pkIds", rows.getPrimaryKeyValues());
        result.put("employee", employees);
        result.put("ctteeper", ctteepers);
        result.put("name", names.toString());
        result.put("number", numbers.toString());
        getView().returnDataToParent(result);
    }
}
