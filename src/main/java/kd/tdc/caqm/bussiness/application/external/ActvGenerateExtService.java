/*
 * Marks an activity instance as consented: it loads the instance by id from tdcs_actvinstance,
 * sets its status to "consent" and saves it back through the same helper.
 */
package kd.tdc.caqm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 认证活动：单据上的活动实例
 */
public class ActvGenerateExtService {

    private final HRBaseServiceHelper actvHelper = new HRBaseServiceHelper("tdcs_actvinstance");

    /**
     * 同意（完成）活动实例
     */
    public void consentActv(long actvId) {
        DynamicObject actv = actvHelper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", actvId)});
        // An id that matches nothing loads null, so the call does nothing instead of failing.
        if (actv != null) {
            actv.set("status", "consent");
            actvHelper.save(new DynamicObject[]{actv});
        }
    }
}
