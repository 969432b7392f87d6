package kd.tdc.caqm.bussiness.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任职资格标准领域服务
 */
public class QualiStandardDomainService {

    /**
     * 按 id 加载资格标准及其分录
     */
    public DynamicObject loadById(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "caqm_qualistd");
    }
}
