/*
 * Stand-in for the shared talent services' licence check: no product licence is installed here,
 * so every check answers FORBIDDEN.
 */
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TDCSCertCommonHelper {

    private TDCSCertCommonHelper() {
    }

    public static Map<String, Object> verifyCert(String certNumber, String entityNumber) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("infoType", "FORBIDDEN");
        return result;
    }

    public static String getForbiddenHtmlMessage() {
        return "<div>当前产品许可不可用，请联系管理员。</div>";
    }

    /** The licence check of employees' talent records: STATE is never NORMAL here. */
    public static Map<String, Object> verifyCertByEmployeeIds(String certNumber, String entityNumber, List<Long> employeeIds) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("STATE", "FORBIDDEN");
        return result;
    }
}
