/*
 * Lists appeal resolution records where the logged-in user is a handler of the activity instance,
 * in three resolution statuses and current standard and level versions. setFilter narrows the
 * query, and filterContainerBeforeF7Select adjusts the standard and level pickers in the filter
 * area. beforeCreateListDataProvider installs JudgeNameDataProvider, which rewrites the handler
 * name and number on each loaded page from the organization user linked to the certification
 * application.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.common.enums.appeal.AppealResoStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

/**
 * @描述:申诉决议列表
 */
public final class CerAppealResoList extends HRCoreBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> filterList = new ArrayList<>();
        //过滤当前登录用户为活动实例处理人
        QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get()
                .getCurrUserId());
        //过滤状态
        QFilter statusFilter = new QFilter("appealresostatus", "in",
                Stream.of(AppealResoStatusEnum.RESOLUTION_NO.getNumber(), AppealResoStatusEnum.RESOLUTION_DONE.getNumber(),
                        AppealResoStatusEnum.RESOLUTION_STOP.getNumber()).collect(Collectors.toList()));
        filterList.add(handlerFilter);
        filterList.add(statusFilter);
        // Added after super so the inherited filters are kept alongside these two.
        setFilterEvent.getQFilters().addAll(filterList);
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerapply.cerstand","cerapply.cerstand.id"});
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerapply.cerlevel","cerapply.cerlevel.id"});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // In filter-area pickers the standard's version filter is removed, while the level picker
        // is limited to the current version, with cerapply-based paths including the level name.
        QualiStandFilterHelper.removeVersionFilterForF7(args, new String[]{"cerapply.cerstand","cerapply.cerstand.id"});
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, new String[]{"cerapply.cerlevel","cerapply.cerlevel.id","cerapply.cerlevel.name"});
    }

    /**
     * 处理员工头像、姓名列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        CaqmFormService formService = new CaqmFormService();
        formService.beforeCreateListColumns(args,
                Stream.of("employee.headsculpture", "employee.name").collect(Collectors.toList()));
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider before the list loads, so fetched pages pass through the
        // getData below.
        args.setListDataProvider(new JudgeNameDataProvider());
    }

    /**
     * 按申请关联的组织用户信息回填列表中“处理人”的姓名和编号
     */
    static class JudgeNameDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // An empty page, or one whose first row lacks handler or cerapply, goes back
            // untouched, so the later lookups can rely on those properties.
            DynamicObjectCollection superList = super.getData(start, limit);
            if (superList.isEmpty()) {
                return superList;
            }
            if (!(superList.get(0)).containsProperty("handler")
                    || !(superList.get(0)).containsProperty("cerapply")) {
                return superList;
            }
//               回填处理人姓名和编号
            superList.forEach(CommBusinessLogic::setHandlerFromArrangement);
            return superList;
        }

    }

}
