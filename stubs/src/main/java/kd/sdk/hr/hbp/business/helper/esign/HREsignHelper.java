/*
 * Stand-in for the HR e-signature service's variables: records of hbp_esigncommonvar (name,
 * scene, field) in the stand-in store, and their values for a record of the entity its scene
 * (hbp_esignscene) names.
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

    /**
     * The values of the variables for a business record: the scene (hbp_esignscene) names the
     * record's entity in its entity field; each variable's value is the custom value of its name
     * when given, else the record's value at the variable's field path. Variables without a value
     * are left out.
     */
    public static Map<Long, String> getKeyWordRepMapWithCustom(long sceneId, long bizPkId, List<Long> varIds,
            Map<String, Object> custom) {
        Map<Long, String> result = new LinkedHashMap<>();
        DynamicObject scene = Store.load("hbp_esignscene", sceneId);
        DynamicObject record = scene == null ? null : Store.load(scene.getString("entity"), bizPkId);
        for (DynamicObject variable : Store.query(VARIABLE, new QFilter("id", "in", varIds))) {
            String name = variable.getString("name");
            Object value = custom != null && custom.containsKey(name) ? custom.get(name)
                    : record == null ? null : record.get(variable.getString("field"));
            if (value != null) {
                result.put(variable.getLong("id"), String.valueOf(value));
            }
        }
        return result;
    }
}
