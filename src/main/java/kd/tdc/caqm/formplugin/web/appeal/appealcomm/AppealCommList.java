/*
 * Limits a list to rows whose handler is the current user and whose commstatus is one of three
 * appeal-reply statuses. It also applies version filters for the cerstand and cerlevel fields
 * through shared helpers. It adjusts the F7 pickers in the filter panel for the same two fields,
 * and adds employee.headsculpture and employee.name to the list columns through CaqmFormService.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealcomm;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.enums.appeal.AppealCommStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

public final class AppealCommList extends HRCoreBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> filterList = new ArrayList<>();
        // Matches handler.id against the id of the user making the current request, so each user
        // sees only the replies assigned to them.
        QFilter handlerFilter = new QFilter("handler.id", "=", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("commstatus", "in",
                Stream.of(AppealCommStatusEnum.SUBMIT_NO.getNumber(), AppealCommStatusEnum.HAS_ABANDON.getNumber(),
                                AppealCommStatusEnum.APPEAL_DONE.getNumber())
                        .collect(Collectors.toList()));
        filterList.add(handlerFilter);
        filterList.add(statusFilter);
        // Both filters are appended after whatever super.setFilter already put into the event's
        // filter list; the existing entries are kept.
        setFilterEvent.getQFilters().addAll(filterList);
        // The version helpers run after the handler and status filters are in place and receive
        // the event plus each field's key and id path.
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent, "cerstand", "cerstand.id");
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, "cerlevel", "cerlevel.id");
    }

    //列表动态显示人员头像
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        CaqmFormService FORM_SERVICE = new CaqmFormService();
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("employee.headsculpture", "employee.name").collect(Collectors.toList()));
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // In the filter panel, the version filter is removed from the standard picker, while the
        // level picker is restricted to the current version by id and name.
        QualiStandFilterHelper.removeVersionFilterForF7(args, "cerstand", "cerstand.id");
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, "cerlevel", "cerlevel.id", "cerlevel.name");
    }
}
