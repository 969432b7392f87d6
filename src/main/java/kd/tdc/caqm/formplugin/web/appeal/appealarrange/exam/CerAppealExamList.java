/*
 * Lists appeal review records assigned to the logged-in user in three review statuses, limited to
 * current standard and level versions. setFilter narrows the query, and
 * filterContainerBeforeF7Select adjusts the standard and level pickers in the filter area.
 * beforeCreateListDataProvider installs JudgeNameDataProvider, whose getData reworks each loaded
 * page so the handler column shows a name and number found through the linked certification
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
import kd.tdc.caqm.common.enums.appeal.AppealExamStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

/**
 * @描述:申诉复核列表
 */
public final class CerAppealExamList extends HRCoreBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The handler is matched on handler.id by equality. Standard and level are fields of the
        // record itself, not paths under cerapply.
        super.setFilter(setFilterEvent);
        List<QFilter> filterList = new ArrayList<>();
        //过滤当前登录用户
        QFilter handlerFilter = new QFilter("handler.id", "=",
                RequestContext.get()
                        .getCurrUserId());
        //过滤状态
        QFilter statusFilter = new QFilter("appealexamstatus", "in",
                Stream.of(AppealExamStatusEnum.EXAMINE_DONE.getNumber(), AppealExamStatusEnum.EXAMINE_NO.getNumber(), AppealExamStatusEnum.EXAMINE_TERMINATE.getNumber()).collect(Collectors.toList()));
        filterList.add(handlerFilter);
        filterList.add(statusFilter);
        // Both conditions are collected first and appended after super, so the inherited filters
        // are kept.
        setFilterEvent.getQFilters().addAll(filterList);
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerstand","cerstand.id"});
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, new String[]{"cerlevel","cerlevel.id"});
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The standard picker drops its version filter, while the level picker is limited to the
        // current version and also gets the name path.
        QualiStandFilterHelper.removeVersionFilterForF7(args, new String[]{"cerstand","cerstand.id"});
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, new String[]{"cerlevel","cerlevel.id","cerlevel.name"});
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
        // Installed before the list loads, so pages fetched through this provider pass through
        // JudgeNameDataProvider.getData.
        args.setListDataProvider(new JudgeNameDataProvider());
    }

    /**
     * 按申请关联的组织用户信息回填列表中“处理人”的姓名和编号
     */
    static class JudgeNameDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // An empty page is returned at once. A page whose first row lacks the handler or
            // cerapply property is also returned unchanged.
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
