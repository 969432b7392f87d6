/*
 * Reads and saves examination arrangements and derives data the arrangement screens show.
 * getJudgeInfo resolves a handler's display name and number in a fixed order: the arrangement's
 * judge rows, then its resolver rows, then its delegated resolver, and finally employee or user
 * data. setExamineEntry turns exam bills into progress-entry rows, computing handling days when
 * none are stored. The other methods are short queries or saves on the arrangement helper, a
 * message resend, and a group-member lookup by unique key.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.external.MessageService;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;

/**
 * 评审安排服务
 */
public class ArrangeApplicationService {

    /**
     * This helper is bound to the examination arrangement entity; arrangements are found by their
     * cerapply.id.
     */
    private final HRBaseServiceHelper arrangeHelper = new HRBaseServiceHelper("caqm_examschedule");

    /**
     * 认证申请的评审安排是否由评委评审；没有安排时为否
     */
    public Boolean queryJudgesevalByApplyId(long applyId) {
        DynamicObject arrange = arrangeHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        // The result is false, never null, when the application has no arrangement.
        return arrange != null && arrange.getBoolean("judgeseval");
    }

    /**
     * 评委的姓名与工号：认证（CM）取申请的考核安排、申诉（APP）取申请的复核安排中该用户的评委、决议人或委托决议人，
     * 安排中没有时取用户对应员工的姓名、工号，无对应员工时取用户的
     *
     * @param applyId 认证申请 id
     * @param handler 处理人
     * @param mode 评委类型：CM 认证考核安排，APP 申诉复核安排
     * @return name、number
     */
    public Map<String, String> getJudgeInfo(long applyId, DynamicObject handler, String mode) {
        // Without a handler, empty name and number are returned rather than null.
        if (handler == null) {
            return judge("", "");
        }
        long userId = handler.getLong("id");
        // Only mode "APP" reads the appeal arrangement; any other value, including null, reads the
        // examination arrangement.
        DynamicObject arrange = new HRBaseServiceHelper("APP".equals(mode) ? "caqm_appealarrange"
            : "caqm_examschedule").loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
        if (arrange != null) {
            // A judge row matches when any of its three listed user fields equals the user.
            DynamicObject row = judgeRow(arrange.getDynamicObjectCollection("examerentity"), userId,
                "entityexamerbosuser", "examemployee.user", "ctteeper.user");
            if (row != null) {
                return judge(row.getString("examername"), row.getString("examernum"));
            }
            // Resolver rows are searched only when no judge row matched, so a user on both entries
            // is reported with the judge's name and number.
            row = judgeRow(arrange.getDynamicObjectCollection("resoentry"), userId, "entityresoerrbosuser",
                "resoemployee.user", "resoctteeper.user");
            if (row != null) {
                return judge(row.getString("resoername"), row.getString("resoernum"));
            }
            // The header's delegated resolver is the last arrangement source checked.
            if (arrange.getLong("cttresoer.user.id") == userId) {
                return judge(arrange.getString("cttresoer.name"), arrange.getString("cttresoer.number"));
            }
        }
        // This is also reached when an arrangement exists but the user appears nowhere in it.
        DynamicObject employee = new HRBaseServiceHelper("hrpi_employee")
            .loadDynamicObject(new QFilter[]{new QFilter("user.id", "=", userId)});
        // The employee's name and empnumber take precedence over the user record's own name and
        // number.
        return employee != null ? judge(employee.getString("name"), employee.getString("empnumber"))
            : judge(handler.getString("name"), handler.getString("number"));
    }

    /**
     * The map always holds both keys, name and number.
     */
    private static Map<String, String> judge(String name, String number) {
        Map<String, String> judge = new HashMap<>(2);
        judge.put("name", name);
        judge.put("number", number);
        return judge;
    }

    /**
     * 安排分录中用户字段之一为该用户的第一行，没有时为空
     */
    private static DynamicObject judgeRow(DynamicObjectCollection rows, long userId, String... userFields) {
        // The first matching row in entry order wins; field plus ".id" forms keys such as
        // "entityexamerbosuser.id".
        return rows.stream().filter(row -> Arrays.stream(userFields)
            .anyMatch(field -> row.getLong(field + ".id") == userId)).findFirst().orElse(null);
    }

    /**
     * 按 id 查询考核安排
     */
    public DynamicObject[] queryArrByIds(String fields, List<Long> ids) {
        return arrangeHelper.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按 id 查询考核安排（列表选中行）
     */
    public DynamicObject[] queryApplyByIds(String fields, List<Object> ids) {
        // This is the same query as queryArrByIds, but it takes Object ids as list selections
        // supply them.
        return arrangeHelper.query(fields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 认证申请的考核安排，没有时为空
     */
    public DynamicObject queryByApplyId(String fields, long applyId) {
        // Returns null when the application has no arrangement.
        return arrangeHelper.loadDynamicObject(new QFilter[]{new QFilter("cerapply.id", "=", applyId)});
    }

    /**
     * 保存考核安排
     */
    public void updateDate(DynamicObject arrange) {
        arrangeHelper.save(new DynamicObject[]{arrange});
    }

    /**
     * 按 id 查询一张考核安排，未保存的单据为空
     */
    public DynamicObject queryForArrange(String fields, Long pk) {
        // Returns null when no arrangement has this primary key.
        return arrangeHelper.queryOriginalOne(fields, pk);
    }

    /**
     * 考核单作为考核进度分录的行数据：考核状态、处理天数、评委、考核结果与意见
     *
     * @param examineBills 考核单
     * @param cerGroup 评议组，单点安排时为空
     * @return 行数据
     */
    public List<Map<String, Object>> setExamineEntry(DynamicObject[] examineBills, DynamicObject cerGroup) {
        List<Map<String, Object>> rows = new ArrayList<>(examineBills.length);
        for (DynamicObject examine : examineBills) {
            Map<String, Object> row = new HashMap<>(16);
            String status = examine.getString("examinestatus");
            row.put("examstatus", status);
            long days = examine.getLong("dealduration");
            // Days are computed only when the stored duration is 0 and a creation time exists:
            // whole elapsed days plus one. For example, a bill created 36 hours ago gives 1 + 1 =
            // 2, and one created today gives 1.
            if (days == 0L && examine.getDate("createtime") != null) {
                days = (System.currentTimeMillis() - examine.getDate("createtime").getTime()) / TimeUnit.DAYS.toMillis(1) + 1;
            }
            row.put("handlingtime", days);
            // The judge comes from the group member entry only when a group is given and the bill
            // links to a member; otherwise it comes from the bill's handler.
            boolean byMember = cerGroup != null && examine.getDynamicObject("cergroupentry") != null;
            String name = byMember ? examine.getString("cergroupentry.membername") : examine.getString("handler.name");
            row.put("judgename", name);
            row.put("judgenum", byMember ? examine.getString("cergroupentry.membernumber")
                : examine.getString("handler.number"));
            row.put("judgenameold", name);
            // 0 marks rows arranged without a review group.
            row.put("incergroup", cerGroup == null ? 0L : cerGroup.getPkValue());
            // Bills still unexamined show a blank result and opinion, even if values are stored on
            // them.
            boolean examined = !ExamineStatusEnum.EXAMINE_NO.getNumber().equals(status);
            row.put("examineresult", examined ? examine.getString("examineresult") : "");
            row.put("examineopinion", examined ? examine.getString("examineopinion") : "");
            row.put("examineid", examine.getPkValue());
            // This is 0 when the bill links to no group member entry.
            row.put("cergroupentryid", examine.getLong("cergroupentry.id"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 给考核单的新处理人发送待考核消息
     */
    public void resendArrangeMessage(long examineId, long userId) {
        // The message goes out through MessageService for the exam bill entity, using the
        // arrangement-to-exam template key.
        new MessageService().sendTemplateMessage(examineId, userId, "caqm_cerexamine", "caqm_arrtoexamine");
    }

    /**
     * 评议组中按成员唯一标识查询成员（成员的 boid 为所属评议组）
     *
     * @param groupId 评议组 id
     * @param keys 成员唯一标识
     */
    public DynamicObject[] queryByUniqueKey(String fields, Long groupId, List<String> keys) {
        // A member's boid holds the id of its review group; only members whose uniquekey is in
        // keys are returned.
        return new HRBaseServiceHelper("caqm_cergroupmember").query(fields,
            new QFilter[]{new QFilter("boid", "=", groupId), new QFilter("uniquekey", "in", keys)});
    }
}
