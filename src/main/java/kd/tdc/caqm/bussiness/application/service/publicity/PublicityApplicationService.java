/*
 * Copies publicity results onto the rows of a publicity person entry, matching each row to its
 * result by the row's publicityresult id and changing the rows in place.
 */
package kd.tdc.caqm.bussiness.application.service.publicity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;

/**
 * 认证公示应用服务
 */
public class PublicityApplicationService {

    /**
     * 用公示结果填写公示人分录：公示状态、调整结果与说明，公示结论先取调整结果，其次取认证结果，都为空时为通过
     *
     * @param resultMap 公示结果，按 id
     * @param empEntity 公示人分录
     * @param bill 公示单
     */
    public void setEmpEntityValue(Map<Long, DynamicObject> resultMap, DynamicObjectCollection empEntity, DynamicObject bill) {
        for (DynamicObject row : empEntity) {
            // The row's long id is boxed to Long for the lookup, so resultMap must be keyed by
            // Long; a row with no matching result keeps its values.
            DynamicObject result = resultMap.get(row.getLong("publicityresult.id"));
            if (result == null) {
                continue;
            }
            String changeResult = result.getString("changeresult");
            String cerResult = result.getString("cerresoluteresult");
            // The full result object replaces the row's reference, so the row points at the same
            // result whose values are copied below.
            row.set("publicityresult", result);
            row.set("emppublicitystatus", result.getString("publicitystatus"));
            row.set("empchangeresult", changeResult);
            row.set("empchangedescription", result.getString("changedescription"));
            // Precedence for the conclusion: a non-empty change result wins, then a non-empty
            // certification result, then CER_PASS; for example, an empty change result and a
            // certification result X give X.
            row.set("relresult", HRStringUtils.isNotEmpty(changeResult) ? changeResult
                : HRStringUtils.isNotEmpty(cerResult) ? cerResult : CerResultEnum.CER_PASS.getNumber());
        }
    }
}
