/*
 * Rewrites list filters on history-tracked fields so that a filter on a reference's id is applied
 * to its boid instead. The field sets per form id come from an extension point over
 * IHRCommonFilterService, with HRCommonFilterServiceExtendServiceImpl passed as the built-in
 * implementation.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.service.IHRCommonFilterService;
import kd.tdc.caqm.bussiness.application.service.impl.HRCommonFilterServiceExtendServiceImpl;

public final  class HisCommonFilterListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 1. 获取过滤条件
        List<QFilter> qFilters = setFilterEvent.getQFilters();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only list views carry a bill form id; other forms keep their filters unchanged.
        if(!(formShowParameter instanceof ListShowParameter)){
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter)formShowParameter;
        String formId = listShowParameter.getBillFormId();
        //获取远程扩展取值
        PluginProxy<IHRCommonFilterService> pluginProxy = PluginProxy.create(new HRCommonFilterServiceExtendServiceImpl(),
            IHRCommonFilterService.class,
            "kd.tdc.caqm.bussiness.application.service.impl.HRCommonFilterServiceExtendServiceImpl#hisFieldsMap", null);
        // 依次传入插件，调用hisFieldsMap方法
        List<Map<String, Set<String>> > fieldsMapList = pluginProxy.callReplaceIfPresent(service -> service.hisFieldsMap());
        // 只取第一个插件的返回值
        if(fieldsMapList != null && !fieldsMapList.isEmpty() && fieldsMapList.get(0).containsKey(formId)){
            // Filters are changed in place in the event's list; every ".id" in a matching property
            // is replaced, so "org.id" becomes "org.boid". Properties outside the form's set, and
            // forms absent from the first map, stay as they are.
            Set<String> hisFields = fieldsMapList.get(0).get(formId);
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if(hisFields.contains(property)){
                    String replace = property.replace(".id", ".boid");
                    qFilter.__setProperty(replace);
                }
            }
        }

    }
}
