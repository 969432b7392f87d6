/*
 * Builds list-selection filters and reads selection results for the examination arrangement
 * screens, plus two lookups. filterExamer adds the group-membership condition to a list's filters,
 * and filterExamerAndSelf builds on it by also dropping given member ids and members that match an
 * arranged judge. buildFilterByEmpNameAndNumber produces the same judge exclusion as one combined
 * QFilter, which queryCerMemberByCondition pairs with the group condition. getPickedIds accepts
 * either a member-picker result map or a list selection, and hands the latter to
 * getCallBackSelectIds.
 */
package kd.tdc.caqm.bussiness.application.formservice.examine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.common.enums.appeal.AppealArrangeStatusEnum;

/**
 * 考核安排界面服务：评委、决议人员选择列表的过滤与选择结果
 */
public final class ArrangeService {

    /**
     * Every member is static, so no instance is ever needed.
     */
    private ArrangeService() {
    }

    /**
     * 选择列表只列评议组的成员（成员的 boid 为所属评议组）
     */
    public static void filterExamer(Long cerGroupId, ListShowParameter parameter) {
        // The condition is appended to the list's existing QFilter list, so filters already
        // present stay in force alongside it.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("boid", "=", cerGroupId));
    }

    /**
     * 选择列表列评议组的成员，去掉指定的成员和考核进度中已安排的评委（按姓名与工号）
     *
     * @param cerGroupId 评议组 id
     * @param excludeIds 去掉的成员 id
     * @param parameter 选择列表参数
     * @param examineRows 考核进度分录
     */
    public static void filterExamerAndSelf(Long cerGroupId, List<Long> excludeIds, ListShowParameter parameter,
        DynamicObjectCollection examineRows) {
        filterExamer(cerGroupId, parameter);
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("id", "not in", excludeIds));
        for (DynamicObject row : examineRows) {
            // Each arranged judge row adds one condition. A member is excluded only when both name
            // and number equal that row, because "name differs or number differs" is false only
            // then. For example, judge (Li, 001) excludes member (Li, 001) but keeps (Li, 002).
            // Unlike buildFilterByEmpNameAndNumber, rows with blank name and number are not
            // skipped here.
            filters.add(new QFilter("membername", "!=", row.getString("judgename"))
                .or(new QFilter("membernumber", "!=", row.getString("judgenum"))));
        }
    }

    /**
     * 选择列表返回的选中行主键；未选择时为空
     */
    public static List<Object> getCallBackSelectIds(ClosedCallBackEvent event) {
        List<Object> ids = new ArrayList<>();
        // Any other return data, including null when the list was closed without a choice, yields
        // an empty list.
        if (event.getReturnData() instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) event.getReturnData()) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        return ids;
    }

    /**
     * 成员选择列表确定时返回的 pkIds，或选择列表返回的选中行主键；未选择时为空
     */
    public static List<Object> getPickedIds(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A map is read as a picker result only when its "btn" is "btnok", and its "pkIds" must
        // then be an Object array. A map closed any other way falls through to
        // getCallBackSelectIds, which returns empty for it.
        return returnData instanceof Map && "btnok".equals(((Map<?, ?>) returnData).get("btn"))
                ? Arrays.asList((Object[]) ((Map<?, ?>) returnData).get("pkIds"))
                : getCallBackSelectIds(event);
    }

    /**
     * 评议组成员的过滤条件（成员的 boid 为所属评议组）
     */
    public static QFilter filterExamer(long cerGroupId) {
        // This is the same condition as the list overload above, but it is returned for use in a
        // query instead of being added to a list.
        return new QFilter("boid", "=", cerGroupId);
    }

    /**
     * 去掉与考核进度中已安排评委姓名、工号都相同的成员；没有已安排评委时为空
     *
     * @param examineRows 考核进度分录
     */
    public static QFilter buildFilterByEmpNameAndNumber(DynamicObjectCollection examineRows) {
        QFilter filter = null;
        for (DynamicObject row : examineRows) {
            // Rows with both name and number empty add no condition.
            if (row.getString("judgename").isEmpty() && row.getString("judgenum").isEmpty()) {
                continue;
            }
            QFilter notSame = new QFilter("membername", "!=", row.getString("judgename"))
                .or(new QFilter("membernumber", "!=", row.getString("judgenum")));
            // Per-row conditions are AND-ed, so a member is kept only if it differs from every
            // arranged judge.
            filter = filter == null ? notSame : filter.and(notSame);
        }
        // The result is null when no row contributed a condition.
        return filter;
    }

    /**
     * 待启动的复核安排单
     */
    public static DynamicObject[] getNoStartAppealArrangeData(List<Long> ids) {
        // Ids whose arrangestatus is not the not-started value are dropped without notice.
        return new HRBaseServiceHelper("caqm_appealarrange").query("", new QFilter[]{new QFilter("id", "in", ids),
            new QFilter("arrangestatus", "=", AppealArrangeStatusEnum.START_NO.getNumber())});
    }

    /**
     * 评议组中符合条件的成员
     */
    public static DynamicObject[] queryCerMemberByCondition(long cerGroupId, QFilter filter) {
        // Only the id field is loaded. The given filter, such as the one from
        // buildFilterByEmpNameAndNumber, is combined with group membership.
        return new HRBaseServiceHelper("caqm_cergroupmember").query("id",
            new QFilter[]{filterExamer(cerGroupId), filter});
    }
}
