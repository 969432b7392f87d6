/*
 * Finds an appeal's most recent rejected acceptance record. The query filters caqm_appealdeal by
 * appeal id and by dealresult equal to the reject code, sorts by deal time descending and keeps
 * the first row. It returns null when the appeal was never rejected.
 */
package kd.tdc.caqm.bussiness.domain.appeal.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉受理领域服务：受理结果 dealresult 为 1 接受、2 拒绝
 */
public class AppealDealDomainServiceImpl implements IAppealDealDomainService {

    /**
     * Reject code stored in dealresult; it is compared as text, so it must match the stored value
     * exactly.
     */
    private static final String DEAL_REJECT = "2";

    @Override
    public DynamicObject queryLatestRejectByAppealId(String fields, long appealId) {
        DynamicObjectCollection deals = new HRBaseServiceHelper("caqm_appealdeal").queryOriginalCollection(fields,
            new QFilter[]{new QFilter("cerappeal.id", "=", appealId), new QFilter("dealresult", "=", DEAL_REJECT)},
            "dealtime desc");
        return deals.isEmpty() ? null : deals.get(0);
    }
}
