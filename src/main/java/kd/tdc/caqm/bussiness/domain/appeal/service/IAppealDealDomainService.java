/*
 * Declares the lookup of an appeal's latest rejected acceptance record and a factory for its
 * implementation.
 */
package kd.tdc.caqm.bussiness.domain.appeal.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 申诉受理领域服务
 */
public interface IAppealDealDomainService {

    static IAppealDealDomainService getInstance() {
        // Returns a new instance on every call; the implementation keeps no instance state, so any
        // two instances behave alike.
        return new AppealDealDomainServiceImpl();
    }

    /**
     * 申诉单最近一次被拒绝的受理单，没有时为空
     */
    DynamicObject queryLatestRejectByAppealId(String fields, long appealId);
}
