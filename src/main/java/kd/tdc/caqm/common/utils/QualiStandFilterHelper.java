package kd.tdc.caqm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 列表中任职资格标准的版本过滤：按标准过滤时包含标准的所有版本
 */
public final class QualiStandFilterHelper {

    private QualiStandFilterHelper() {
    }

    /**
     * 列表按标准 id 的过滤改为按标准 boid 过滤，标准的各版本都能查到
     *
     * @param event 列表过滤事件
     * @param fieldKey 标准字段
     * @param idKey 标准 id 的过滤属性
     */
    public static void handleVersionFilter(SetFilterEvent event, String fieldKey, String idKey) {
        List<QFilter> filters = event.getQFilters();
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (filter != null && idKey.equals(filter.getProperty())) {
                List<Object> boids = Arrays.stream(new HRBaseServiceHelper("caqm_qualistd").query("boid",
                    new QFilter[]{new QFilter("id", "in", values(filter.getValue()))})).map(stand -> stand.get("boid"))
                    .collect(Collectors.toList());
                filters.set(i, new QFilter(fieldKey + ".boid", "in", boids));
            }
        }
    }

    /**
     * 过滤面板中的标准 F7 不限当前版本，历史版本也可选
     */
    public static void removeVersionFilterForF7(BeforeFilterF7SelectEvent event, String fieldKey, String idKey) {
        String fieldName = event.getFieldName();
        if (fieldKey.equals(fieldName) || idKey.equals(fieldName) || (fieldKey + ".name").equals(fieldName)) {
            event.getQfilters().removeIf(filter -> filter != null
                && ("iscurrentversion".equals(filter.getProperty()) || "datastatus".equals(filter.getProperty())));
        }
    }

    static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /**
     * 同 handleVersionFilter(event, fieldKey, idKey)，字段以数组给出：{标准字段, 标准 id 的过滤属性}
     */
    public static void handleVersionFilter(SetFilterEvent event, String[] fields) {
        handleVersionFilter(event, fields[0], fields[1]);
    }

    /**
     * 同 removeVersionFilterForF7(event, fieldKey, idKey)，字段以数组给出：{标准字段, 标准 id 的过滤属性}
     */
    public static void removeVersionFilterForF7(BeforeFilterF7SelectEvent event, String[] fields) {
        removeVersionFilterForF7(event, fields[0], fields[1]);
    }
}
