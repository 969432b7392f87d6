/*
 * Drives the certificate examine center list. Rows are limited to those the current user handles
 * whose examine status is EXAMINE_DONE, EXAMINE_NO or EXAMINE_TERMINATE. Version filters for the
 * certification standard and level are applied both to the list and to its F7 pickers. Clicking
 * the employee name re-reads the record and cancels the click if the handler has changed. The
 * default data provider is replaced with JudgeNameDataProvider, which overwrites the handler name
 * and number on every page of rows.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.common.enums.certificate.ExamineStatusEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

/**
 * @Description : 证书考核中心列表插件<br/>
 */
public final class CerExamineList extends HRCoreBaseList {

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		// The base class filters are set first, and these conditions are added to the same QFilter
		// list after them.
		super.setFilter(setFilterEvent);
		// 处理人为当前用户，并且考核状态符合要求的单据可以打开
		final List<QFilter> filterList = new ArrayList<>();
		final QFilter handlerFilter = new QFilter("handler.id", "=", RequestContext.get().getCurrUserId());
		final QFilter statusFilter = new QFilter("examinestatus", "in", Stream.of(ExamineStatusEnum.EXAMINE_DONE.getNumber(),
				ExamineStatusEnum.EXAMINE_NO.getNumber(), ExamineStatusEnum.EXAMINE_TERMINATE.getNumber()).collect(Collectors.toList()));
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
		// The helpers run after the base class, so they adjust the F7 filters the base class has
		// already built.
		super.filterContainerBeforeF7Select(args);
		// 认证标准F7的过滤条件，需要去掉新增的版本控制相关的过滤条件
		QualiStandFilterHelper.removeVersionFilterForF7(args, "cerstand", "cerstand.id");
		// 认证等级F7的过滤条件，新增认证等级默认版本的控制
		QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, "cerlevel", "cerlevel.id", "cerlevel.name");
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		final CaqmFormService FORM_SERVICE = new CaqmFormService();
		// Passes the head-sculpture and name field keys to the form service, which shapes the list
		// columns.
		FORM_SERVICE.beforeCreateListColumns(args, Stream.of("employee.headsculpture","employee.name").collect(Collectors.toList()));
	}

	/**
	 * 姓名链接检查状态
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		final ExamineApplicationService examineApplicationService = new ExamineApplicationService();
		// 姓名链接检查状态
		if (StringUtils.equals("employee_name",args.getHyperLinkClickEvent().getFieldName())) {
			// Re-reads the handler from storage instead of trusting the list row, so a handler
			// change made since the list loaded is caught here.
			final DynamicObject dynamicObject = examineApplicationService.queryOneById("id,examinestatus,handler",
					Long.valueOf(getFocusRowPkId().toString()));
			if (RequestContext.get().getCurrUserId() != dynamicObject.getLong("handler.id")) {
				// 校验不通过，返回错误提示，并中断
				getView().showErrorNotification(
						ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。", "CerExamineList_0", "tdc-caqm-opplugin"));
				// Cancelling the hyperlink event stops the record from opening after the error is
				// shown.
				args.setCancel(true);
			}
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Set after super, so this provider replaces whatever the base class chose.
		args.setListDataProvider(new JudgeNameDataProvider());
	}

	/**
	 * 考核页面处理人名字展示取值 与 工作流维护的处理人保持一致
	 */
	static class JudgeNameDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection superList = super.getData(start, limit);
			// An empty page is returned as is, because the code below reads row 0.
			if (superList.isEmpty()) {
				return superList;
			}
			// Each row's own handler and application ids are looked up, and the name and number
			// resolved from them are written onto that row. Pages without these properties are
			// returned unchanged.
			if (superList.get(0).containsProperty("handler") && superList.get(0).containsProperty("cerapply")) {
				superList.forEach(CommBusinessLogic::setHandlerFromArrangement);
			}
			return superList;
		}
	}
}
