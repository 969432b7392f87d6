package kd.tdc.caqm.bussiness.application.formservice.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 各单据界面的公共业务逻辑
 */
public final class CommBusinessLogic {

    private CommBusinessLogic() {
    }

    /**
     * 评审安排中用户对应的评委：bosuser（用户 id）、name、number；没有时为空
     *
     * @param applyId 认证申请 id
     * @param type CM 认证评审安排，APP 申诉复核安排
     * @param bosUserId 用户 id
     */
    public static Map<String, String> getCommOrgUserInfo(Long applyId, String type, Long bosUserId) {
        Map<String, String> user = new HashMap<>(4);
        String entity = "APP".equals(type) ? "caqm_appealarrange" : "caqm_examschedule";
        DynamicObject arrange = new HRBaseServiceHelper(entity)
            .loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        if (arrange == null || bosUserId == null) {
            return user;
        }
        arrange.getDynamicObjectCollection("examerentity").stream()
            .filter(row -> row.getLong("entityexamerbosuser.id") == bosUserId).findFirst().ifPresent(row -> {
                user.put("bosuser", String.valueOf(bosUserId));
                user.put("name", row.getString("examername"));
                user.put("number", row.getString("examernum"));
            });
        return user;
    }
}
