package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.domain.certificate.service.ResolutionDomainService;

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
        return new ResolutionDomainService().queryByApplyIds(fields, applyId);
    }

    /**
     * 认证申请的结果决议单
     */
    public DynamicObject[] queryDatasByBillNo(String fields, Long applyId) {
        return resoHelper.query(fields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 考核安排的结果决议单，没有时为空
     */
    public DynamicObject queryResoluteInfo(String fields, long arrangeId) {
        return resoHelper.loadDynamicObject(new QFilter[]{new QFilter("examschedule.id", "=", arrangeId)});
    }

    /**
     * 按 id 查询决议单，没有时为空
     */
    public DynamicObject queryOne(String fields, Object id) {
        return resoHelper.queryOriginalOne(fields, id);
    }

    /**
     * 答辩单是否有各项的决议结果，可查看决议详情
     */
    public boolean getResoDetailLabelVisible(DynamicObject resoBill) {
        return !resoBill.getDynamicObjectCollection("itemresoentry").isEmpty();
    }
}
