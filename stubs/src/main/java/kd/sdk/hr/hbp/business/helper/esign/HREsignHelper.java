/*
 * Stand-in for the HR e-signature service's variables: records of hbp_esigncommonvar (name,
 * scene) in the stand-in store.
 */
package kd.sdk.hr.hbp.business.helper.esign;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HREsignHelper {

    private static final String VARIABLE = "hbp_esigncommonvar";

    private HREsignHelper() {
    }

    public static DynamicObject[] getCommonVariableBySceneId(long sceneId) {
        return Store.query(VARIABLE, new QFilter("scene.id", "=", sceneId)).toArray(new DynamicObject[0]);
    }

    public static Map<Long, DynamicObject> getCommonVariableById(List<Long> ids) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        Store.query(VARIABLE, new QFilter("id", "in", ids)).forEach(v -> result.put(v.getLong("id"), v));
        return result;
    }
}
