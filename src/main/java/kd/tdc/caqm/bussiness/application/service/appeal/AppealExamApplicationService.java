/*
 * Reads appeal review sheets of caqm_appealexambill by id, bill number, review arrangement or
 * appeal, and reassigns their handler. Each method builds its own helper for the entity, so no
 * state is kept between calls.
 */
package kd.tdc.caqm.bussiness.application.service.appeal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 申诉复核评审单服务
 */
public class AppealExamApplicationService {

    /**
     * 按 id 查询复核评审单，没有时为空
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return new HRBaseServiceHelper("caqm_appealexambill").queryOriginalOne(fields, id);
    }

    /**
     * 与复核决议单同一单据编号的复核评审单
     */
    public DynamicObject[] queryFromBillNoByFilter(String fields, String billNo) {
        // The bill number is matched exactly, and more than one sheet can come back.
        return new HRBaseServiceHelper("caqm_appealexambill").query(fields,
            new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    /**
     * 复核安排的复核评审单
     */
    public DynamicObject[] queryExamineByArrId(String fields, Long arrangeId) {
        return new HRBaseServiceHelper("caqm_appealexambill").query(fields,
            new QFilter[]{new QFilter("cerappealarr.id", "=", arrangeId)});
    }

    /**
     * 复核评审单改由指定用户处理，用户为 0 时清空处理人
     */
    public void updateExamineHandler(long examineId, long userId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("caqm_appealexambill");
        // Only id and handler are loaded for the reassignment.
        DynamicObject examine = helper.queryOriginalOne("id,handler", examineId);
        // A user id of 0 sets the handler to null; any other id loads the user with just its id as
        // the reference.
        examine.set("handler", userId == 0L ? null : new HRBaseServiceHelper("bos_user").queryOriginalOne("id", userId));
        // The changed sheet is saved on its own.
        helper.save(new DynamicObject[]{examine});
    }

    /**
     * 申诉单的复核评审单
     */
    public DynamicObject[] queryByAppealId(String fields, long appealId) {
        return new HRBaseServiceHelper("caqm_appealexambill").query(fields,
            new QFilter[]{new QFilter("cerappeal.id", "=", appealId)});
    }
}
