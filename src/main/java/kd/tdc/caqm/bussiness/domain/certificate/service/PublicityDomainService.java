/*
 * Wraps two helpers, one for publicity results and one for publicity bills, created once per
 * instance. Results can only be queried, while bills can be queried and saved.
 */
package kd.tdc.caqm.bussiness.domain.certificate.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 认证公示领域服务：公示结果与公示单
 */
public class PublicityDomainService {

    private final HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("caqm_publicityresult");

    private final HRBaseServiceHelper billHelper = new HRBaseServiceHelper("caqm_publicitybill");

    /**
     * 查询公示结果
     */
    public DynamicObject[] bResultQuery(String fields, QFilter[] filters) {
        return resultHelper.query(fields, filters);
    }

    /**
     * 查询公示单
     */
    public DynamicObject[] bBillQuery(String fields, QFilter[] filters) {
        return billHelper.query(fields, filters);
    }

    /**
     * 保存公示单，新单据保存后带上 id
     */
    public void bBillUpdate(DynamicObject[] bills) {
        // Writes all the given bills through the bill helper in one call.
        billHelper.save(bills);
    }
}
