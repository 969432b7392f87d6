/*
 * Reads and updates review sheets of the caqm_cerexamine entity through one shared helper, finding
 * them by id, by linked certification application or by exam arrangement. The two update methods
 * load only the fields they change, set them on the loaded object and save that single object
 * back.
 */
package kd.tdc.caqm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评审单服务
 */
public class ExamineApplicationService {

    private final HRBaseServiceHelper examineHelper = new HRBaseServiceHelper("caqm_cerexamine");

    /**
     * 认证申请的评审单
     */
    public DynamicObject[] queryOriginalArrayForApply(String fields, long applyId) {
        // The sort string "id" returns the sheets in ascending id order, and the collection is
        // then copied into an array.
        return examineHelper.queryOriginalCollection(fields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)},
            "id").toArray(new DynamicObject[0]);
    }

    /**
     * 按 id 查询考核单，没有时为空
     */
    public DynamicObject queryOneById(String fields, Object id) {
        return examineHelper.queryOriginalOne(fields, id);
    }

    /**
     * 变更考核单的处理人及其评议组成员
     *
     * @param examineId 考核单 id
     * @param userId 新处理人
     * @param cerGroupEntryId 评议组成员 id，单点安排时为 0
     */
    public void updateExamineHandler(long examineId, Long userId, long cerGroupEntryId) {
        // Only id and the two fields being replaced are loaded for this update.
        DynamicObject examine = examineHelper.queryOriginalOne("id,handler,cergroupentry", examineId);
        examine.set("handler", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        // Both fields hold object references, so the user and the group member are each loaded as
        // whole objects before they are set.
        examine.set("cergroupentry", BusinessDataServiceHelper.loadSingle(cerGroupEntryId, "caqm_cergroupmember"));
        examineHelper.save(new DynamicObject[]{examine});
    }

    /**
     * 清空考核单的考核结果与意见
     */
    public void updateExamResultOpinion(long examineId) {
        DynamicObject examine = examineHelper.queryOriginalOne("id,examineresult,examineopinion", examineId);
        // Empty strings clear both values, and they take effect only with the save on the next
        // line.
        examine.set("examineresult", "");
        examine.set("examineopinion", "");
        examineHelper.save(new DynamicObject[]{examine});
    }

    /**
     * 考核安排的考核单
     */
    public DynamicObject[] queryExamineEntryInfo(String fields, Long arrangeId) {
        // No sort order is given here, unlike the ordered lookup by application.
        return examineHelper.query(fields, new QFilter[]{new QFilter("examschedule.id", "=", arrangeId)});
    }

    /**
     * 认证申请的评审单
     */
    public DynamicObject[] queryByApplyIds(String fields, long applyId) {
        return examineHelper.query(fields, new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }
}
