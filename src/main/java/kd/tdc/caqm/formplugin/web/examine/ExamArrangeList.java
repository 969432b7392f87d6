/*
 * Drives the exam arrangement list. Rows are filtered by arrangement status and by the current
 * user being either a workflow activity handler or the deal user. Version filters are applied to
 * standards and levels. Leading columns up to the employee name are fixed, and the arrange-handler
 * name cells are formatted by the form service. Batch starting takes three steps:
 * "batchexam_check" opens a confirmation page; closedCallBack runs "batchexam_do" once confirmed;
 * and afterDoOperation then opens caqm_batchexamschedule for the selected ids. A successful Excel
 * import opens the same form in import mode.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.common.enums.certificate.ExamineArrangeEnum;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;

/**
 * @Description : 考试安排列表插件<br/>
 */
public final class ExamArrangeList extends HRDataBaseList {

	private static final String CACHE_ISPRE = "ispre";
	private static final String OP_STARTEXAM = "startexam";
	private static final String OP_PERSTARTEXAM = "perstartexam";
	/**
	 * Shared by beforeDoOperation, when it opens the confirmation page, and by closedCallBack,
	 * when it recognises that page closing, so both sides always use the same action id.
	 */
	private static final String CLOSE_CALLBACK_FLAG = "startExamCloseCallBack";
	private static final String FIELD_ARRANGEHANDLERS_BASEID = "arrangehandlers.fbasedataid";
	private static final Log logger = LogFactory.getLog(ExamArrangeList.class);

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		// 仅显示安排状态符合要求的单据
		setFilterEvent.getQFilters()
				.add(new QFilter("examinestatus", "in",
						Stream.of(ExamineArrangeEnum.ARRANGE_START.getNumber(), ExamineArrangeEnum.ARRANGE_CHECKING.getNumber(),
								ExamineArrangeEnum.ARRANGE_DECISION.getNumber(), ExamineArrangeEnum.ARRANGE_COMPLETE.getNumber(),
								ExamineArrangeEnum.ARRANGE_TERMINATE.getNumber()).collect(Collectors.toList())));
		// 工作流岗位处理人设置过滤条件 || 执行人为当前人
		final QFilter actvHandlerFilter = new QFilter("activityins.handlers.fbasedataid", "in",
				RequestContext.get().getCurrUserId());
		final QFilter dealUserFilter = new QFilter("dealuser.id", "=", RequestContext.get().getCurrUserId());
		// The two user conditions are OR-ed into one filter, so either one admits a row; the
		// status filter above is still applied separately.
		setFilterEvent.getQFilters().add(actvHandlerFilter.or(dealUserFilter));
		// 设置认证标准查询的版本过滤
		QualiStandFilterHelper.handleVersionFilter(setFilterEvent, "cerstand", "cerstand.id");
		// 设置认证等级查询的版本过滤
		QualiLevelFilterHelper.handleVersionFilter(setFilterEvent, "cerlevel", "cerlevel.id");
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// 认证标准F7的过滤条件，需要去掉新增的版本控制相关的过滤条件
		QualiStandFilterHelper.removeVersionFilterForF7(args, "cerstand", "cerstand.id");
		// 认证等级F7的过滤条件，新增认证等级默认版本的控制
		QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, "cerlevel", "cerlevel.id", "cerlevel.name");
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		final List<IListColumn> columns = args.getListColumns();
		// 固定姓名列及其之前的列
		for (IListColumn item : columns) {
			item.setFixed(Boolean.TRUE);
			if ("employee.name".equals(item.getListFieldKey())) {
				break;
			}
		}
	}

	/**
	 * 处理安排人字段展示
	 */
	public void packageData(PackageDataEvent e) {
		final CaqmFormService FORM_SERVICE = new CaqmFormService();
		final Object esource = e.getSource();
		// Only column cell packaging is handled, and of that only the arrangehandlers.name column.
		if (esource instanceof ColumnDesc) {
			final ColumnDesc source = (ColumnDesc) e.getSource();
			final String fieldKey = source.getFieldKey();
			if ("arrangehandlers.name".equals(fieldKey)) {
				FORM_SERVICE.spliceNameNum(e, "arrangehandlers");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final ArrangeApplicationService ARRANGE_SERVICE = new ArrangeApplicationService();
		final Object source = args.getSource();
		// Operations not raised by a FormOperate are ignored.
		if (!FormOperate.class.isInstance(source)) {
			return;
		}
		FormOperate button = (FormOperate)source;
		final String operateKey = button.getOperateKey();
		// 批量考核
		if (HRStringUtils.equals(operateKey, "batchexam_check")) {
			// 校验选择的数据流程状态是否符合要求
			final ListView view = (ListView)this.getView();
			final ListSelectedRowCollection selectedRowCollection = view.getSelectedRows();
			// 需要操作的行数据
			final List<Object> ids = Arrays.stream(selectedRowCollection.getPrimaryKeyValues()).collect(Collectors.toList());
			// Records are loaded by the selected primary keys. The count passed below is the
			// number of loaded records, not the number of selected rows.
			final DynamicObject[] selectedRowObjs = ARRANGE_SERVICE.queryApplyByIds("id,examinestatus,employee,org,cerstand,cerlevel,cerapply.department", ids);
			final String sourceValue = ResManager.loadKDString("考核", "ExamArrangeList_19", "tdc-caqm-formplugin");
			// 校验不通过的数据及其错误信息
			final Map<Long, String> errorInfo = Arrays.stream(selectedRowObjs).filter(d -> !ExamineArrangeEnum.ARRANGE_START.getNumber().equals(d.getString("examinestatus"))).collect(Collectors.toMap(k -> k.getLong("id"), v->ResManager.loadKDString("“{0}”的流程状态不符合要求。", "ExamArrangeList_18", "tdc-caqm-formplugin", sourceValue), (v1,v2)->v1));
			// 自定义提示信息
			final Map<String, String> tipMap = new HashMap<>();
			tipMap.put("allErrorDesc", ResManager.loadKDString("仅可操作状态为“待启动”的数据。", "ExamArrangeList_20", "tdc-caqm-formplugin"));
			tipMap.put("opName", "batchexam_do");
			tipMap.put("excelName", ResManager.loadKDString("{0}安排确认", "ExamArrangeList_5", "tdc-caqm-formplugin", sourceValue));
			tipMap.put("caption", ResManager.loadKDString("启动{0}安排", "ExamArrangeList_6", "tdc-caqm-formplugin",sourceValue));
			tipMap.put("excelHead", ResManager.loadKDString("是否成功启动", "ExamArrangeList_9", "tdc-caqm-formplugin"));
			tipMap.put("fitlbl", ResManager.loadKDString("符合条件，可继续操作的数据：", "ExamArrangeList_2", "tdc-caqm-formplugin"));
			tipMap.put("nofitlbl", ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ExamArrangeList_3", "tdc-caqm-formplugin"));
			// 加载打开校验页面
			CommBusinessLogic.getFormShowParameter(this, CLOSE_CALLBACK_FLAG, args, selectedRowObjs, selectedRowObjs.length - errorInfo.size(), errorInfo,tipMap, new HashMap<>());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final CaqmFormService FORM_SERVICE = new CaqmFormService();
		final String operateKey = args.getOperateKey();
		final OperationResult operationResult = args.getOperationResult();
		// 批量启动
		if ("batchexam_do".equalsIgnoreCase(operateKey) && operationResult != null && operationResult.isSuccess()) {
			// Ids are taken from the selection as it stands when the operation finishes.
			final List<Long> ids =
					(List<Long>) this.getSelectedRows().stream().map(r -> Long.parseLong(r.getPrimaryKeyValue().toString()))
							.collect(Collectors.toList());
			final Map<String, Object> paramMap = new HashMap<>(4);
			paramMap.put("primaryKey", ids);
			FORM_SERVICE.commShowForm("caqm_batchexamschedule", paramMap, this, OperationStatus.ADDNEW,
					ShowType.MainNewTabPage, null, null, new BillShowParameter());
		}
		// 导入excel
		if ("importexcel".equalsIgnoreCase(operateKey) && operationResult != null && operationResult.isSuccess()) {
			final Map<String, Object> paramMap = new HashMap<>(4);
			paramMap.put("importexcel", true);
			FORM_SERVICE.commShowForm("caqm_batchexamschedule", paramMap, this, OperationStatus.ADDNEW,
					ShowType.MainNewTabPage, null, null, new BillShowParameter());
		}
	}

	/**
	 * 校验页面关闭时回调，确认后执行批量启动
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		final String actionId = closedCallBackEvent.getActionId();
		if (CLOSE_CALLBACK_FLAG.equals(actionId)) {
			final Map<String, Object> result = (Map<String, Object>)closedCallBackEvent.getReturnData();
			// Runs the batch start only when the returned map flags confirmation under "iscofirm";
			// closing the page without return data does nothing.
			if (result != null && (boolean)result.get("iscofirm")) {
				// Invoking the operation leads to afterDoOperation, which opens the schedule form
				// on success.
				this.getView().invokeOperation("batchexam_do");
			}
		}
	}
}
