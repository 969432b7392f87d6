/*
 * Drives the certificate resolution center list. Columns are shaped by the form service with the
 * employee head-sculpture and name fields. Rows are limited to those where the current user is
 * among the workflow activity handlers and the resolution status is RESOLUTION_NO, RESOLUTION_DONE
 * or RESOLUTION_STOP. Version filters for the certification standard and level are applied to the
 * list and its F7 pickers. The data provider is left as the base class sets it, so handler names
 * are not rewritten here as they are in CerExamineList.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

/**
 * @Description : 证书决议中心列表插件<br/>
 */
public final class CerResolutionList extends HRCoreBaseList {

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		final CaqmFormService FORM_SERVICE = new CaqmFormService();
		FORM_SERVICE.beforeCreateListColumns(args, Stream.of("employee.headsculpture","employee.name").collect(Collectors.toList()));
	}
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		// Base filters are set first; the handler and status conditions are added after them.
		super.setFilter(setFilterEvent);
		// 工作流处理人为当前人，并且决议状态符合要求的单据可以打开
		final List<QFilter> filterList = new ArrayList<>();
		// "in" with the single current user id matches rows whose multi-valued handler list
		// contains that user.
		final QFilter handlerFilter = new QFilter("activityins.handlers.fbasedataid", "in", RequestContext.get().getCurrUserId());
		final QFilter statusFilter = new QFilter("resostatus", "in", Stream.of(ResolutionStatusEnum.RESOLUTION_NO.getNumber(),
				ResolutionStatusEnum.RESOLUTION_DONE.getNumber(), ResolutionStatusEnum.RESOLUTION_STOP.getNumber()).collect(Collectors.toList()));
		filterList.add(handlerFilter);
		filterList.add(statusFilter);
		setFilterEvent.getQFilters().addAll(filterList);
		// 设置认证标准查询的版本过滤
		QualiStandFilterHelper.handleVersionFilter(setFilterEvent, "cerstand", "cerstand.id");
		// 设置认证等级查询的版本过滤
		QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, "cerlevel", "cerlevel.id");
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// The base F7 filters must exist before the helpers remove or add the version conditions.
		super.filterContainerBeforeF7Select(args);
		// 认证标准F7的过滤条件，需要去掉新增的版本控制相关的过滤条件
		QualiStandFilterHelper.removeVersionFilterForF7(args, "cerstand", "cerstand.id");
		// 认证等级F7的过滤条件，新增认证等级默认版本的控制
		QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, "cerlevel", "cerlevel.id", "cerlevel.name");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Only delegates, so the base class's default provider is kept.
		super.beforeCreateListDataProvider(args);
	}
}
