/*
 * Stand-in for the HR base platform's base-data settings of a form: the record of
 * hbp_basedataconfig with the form's number (enablestatus, auditcheck), else new data is enabled
 * ("10") and audited on save.
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    public static Map<String, Object> getStatus(String formId) {
        List<DynamicObject> configs = Store.query("hbp_basedataconfig", new QFilter("number", "=", formId));
        Map<String, Object> status = new HashMap<>(2);
        status.put("enablestatus", configs.isEmpty() ? "10" : configs.get(0).getString("enablestatus"));
        status.put("auditcheck", configs.isEmpty() || configs.get(0).getBoolean("auditcheck"));
        return status;
    }
}
