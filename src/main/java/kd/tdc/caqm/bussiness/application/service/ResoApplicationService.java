package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 答辩单服务
 */
public class ResoApplicationService {

    private final HRBaseServiceHelper resoHelper = new HRBaseServiceHelper("caqm_cerresolution");

    /**
     * 认证申请是否已有生效的答辩单，可查看答辩详情
     */
    public boolean getResoDetailLabelVisible(long applyId) {
        return resoHelper.query("id", new QFilter[]{new QFilter("cerapply.id", "=", applyId),
            new QFilter("billstatus", "=", "C")}).length > 0;
    }

    /**
     * 认证申请的答辩单
     */
    public DynamicObject queryByApplyIds(String fields, long applyId) {
        return resoHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 认证申请的考核决议单
     */
    public DynamicObject[] queryDatasByBillNo(String fields, long applyId) {
        return resoHelper.query(fields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }
}
