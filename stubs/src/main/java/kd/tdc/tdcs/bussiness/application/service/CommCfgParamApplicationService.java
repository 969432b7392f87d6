/*
 * Stand-in for the shared talent services' configuration parameters: records of
 * tdcs_commcfgparam (number, value) in the stand-in store.
 */
package kd.tdc.tdcs.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CommCfgParamApplicationService {

    private static final String PARAM = "tdcs_commcfgparam";

    /** The stored value of the parameter, or null when it was never set. */
    public String getConfigParamByNumber(String number) {
        List<DynamicObject> params = Store.query(PARAM, new QFilter("number", "=", number));
        return params.isEmpty() ? null : params.get(0).getString("value");
    }

    public void setConfigParam(String number, String value) {
        List<DynamicObject> params = Store.query(PARAM, new QFilter("number", "=", number));
        DynamicObject param = params.isEmpty() ? new DynamicObject(FormMeta.entityType(PARAM)) : params.get(0);
        param.set("number", number);
        param.set("value", value);
        Store.save(param);
    }
}
