/*
 * Customizes the list page of appeals to be handled. Filter setup and filter-container F7
 * selection are handed to QualiStandFilterHelper and QualiLevelFilterHelper, each with the
 * property paths of the applied standard or level. Column creation is handed to CaqmFormService,
 * with the employee avatar and name fields passed to it.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

/**
 * 申诉审批页面列表插件
 *
 */
public final class AppealDealList extends HRCoreBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Each array gives the helper the property paths to act on: the reference field and its
        // id.
        QualiStandFilterHelper.handleVersionFilter(setFilterEvent,
                new String[]{"cerapply.cerstand", "cerapply.cerstand.id"});
        QualiLevelFilterHelper.handleVersionFilter(setFilterEvent,
                new String[]{"cerapply.cerlevel", "cerapply.cerlevel.id"});
    }
    
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // For the standard F7 the helper is asked to remove a version filter, while the level F7
        // gets a current-version filter added.
        QualiStandFilterHelper.removeVersionFilterForF7(args,
                new String[]{"cerapply.cerstand", "cerapply.cerstand.id"});
        // The level F7 also passes the name path, along with the reference and id paths.
        QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args,
                new String[]{"cerapply.cerlevel", "cerapply.cerlevel.id", "cerapply.cerlevel.name"});
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        final CaqmFormService FORM_SERVICE = new CaqmFormService();
        // The service receives the list arguments together with the employee avatar and name paths
        // it is to handle.
        FORM_SERVICE.beforeCreateListColumns(args,
                Stream.of("employee.headsculpture",
                        "employee.name").collect(Collectors.toList()));
    }

}
