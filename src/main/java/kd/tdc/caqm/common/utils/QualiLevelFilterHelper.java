package kd.tdc.caqm.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 列表中任职资格等级的版本过滤：等级按分录 id 识别，等级方案各版本的同一等级都能查到
 */
public final class QualiLevelFilterHelper {

    private QualiLevelFilterHelper() {
    }

    /**
     * 列表按等级 id 的过滤改为按等级分录 id 过滤
     *
     * @param event 列表过滤事件
     * @param fieldKey 等级字段
     * @param idKey 等级 id 的过滤属性
     */
    public static void handleVersionFilter(SetFilterEvent event, String fieldKey, String idKey) {
        List<QFilter> filters = event.getQFilters();
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (filter != null && idKey.equals(filter.getProperty())) {
                List<Object> entryIds = Arrays.stream(new HRBaseServiceHelper("caqm_ranklevel").query("entryid",
                    new QFilter[]{new QFilter("id", "in", QualiStandFilterHelper.values(filter.getValue()))}))
                    .map(level -> level.get("entryid")).collect(Collectors.toList());
                filters.set(i, new QFilter(fieldKey + ".entryid", "in", entryIds));
            }
        }
    }

    /**
     * 过滤面板中的等级 F7 只列当前版本等级方案的等级
     */
    public static void addCurrentVersionFilterForLevelF7(BeforeFilterF7SelectEvent event, String fieldKey,
        String idKey, String nameKey) {
        String fieldName = event.getFieldName();
        if (fieldKey.equals(fieldName) || idKey.equals(fieldName) || nameKey.equals(fieldName)) {
            List<Object> currentSchemeIds = Arrays.stream(new HRBaseServiceHelper("caqm_rankscheme").query("id,sourcevid",
                new QFilter[0])).filter(scheme -> scheme.getLong("id") == scheme.getLong("sourcevid"))
                .map(scheme -> scheme.get("id")).collect(Collectors.toList());
            event.getQfilters().add(new QFilter("baseid", "in", currentSchemeIds));
        }
    }

    /**
     * 同 handleVersionFilter(event, fieldKey, idKey)，字段以数组给出：{等级字段, 等级 id 的过滤属性}
     */
    public static void handleVersionFilter(SetFilterEvent event, String[] fields) {
        handleVersionFilter(event, fields[0], fields[1]);
    }

    /**
     * 同 addCurrentVersionFilterForLevelF7(event, fieldKey, idKey, nameKey)，字段以数组给出
     */
    public static void addCurrentVersionFilterForLevelF7(BeforeFilterF7SelectEvent event, String[] fields) {
        addCurrentVersionFilterForLevelF7(event, fields[0], fields[1], fields[2]);
    }
}
