/*
 * Runs the list page of certification publicity results: two list operations, starting a publicity
 * and adjusting results, each go through a check step and then a do step. On a *_check operation,
 * beforeDoOperation queries the selected rows and splits out those whose publicitystatus is
 * neither WAIT nor RE_WAIT. It then hands the rows and prompts to
 * CommBusinessLogic.getFormShowParameter. closedCallBack, keyed by the same action id, invokes the
 * matching *_do operation when the returned data carries iscofirm. afterDoOperation then opens the
 * new publicity bill or shows a result summary. For result changes, the ineligible ids are kept in
 * the page cache under "errorIds" between the check and the callback.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.formservice.common.CommBusinessLogic;
import kd.tdc.caqm.bussiness.domain.certificate.service.PublicityDomainService;
import kd.tdc.caqm.bussiness.domain.certificate.service.ResolutionDomainService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;
import kd.tdc.caqm.common.utils.QualiLevelFilterHelper;
import kd.tdc.caqm.common.utils.QualiStandFilterHelper;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 认证公示-,认证公示结果
 *
 */
public final class PubliCityResultListPlugin extends HRDataBaseList implements PublicityConstants {
	private static final Log logger = LogFactory.getLog(PubliCityResultListPlugin.class);


	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		commonFilterColumns.forEach(filterColumn -> {
			String fieldName = filterColumn.getFieldName();
			// Only the organisation name column is changed; every other common filter column keeps
			// its configured default values.
			if ("org.name".equals(fieldName)) {
				// 清空组织的默认查询条件
				filterColumn.setDefaultValues(new Object[]{""});
			}
		});
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		new FormCommonService();
	}



	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		// The same key pair, the bare field key and its ".id" path, is passed for both the
		// certification standard and the certification level fields.
		QualiStandFilterHelper.handleVersionFilter(e, new String[]{"cerstand", "cerstand.id"});
		QualiLevelFilterHelper.handleVersionFilter(e, new String[]{"cerlevel", "cerlevel.id"});
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// In the filter F7 pickers, the standard picker has its version filter removed, while the
		// level picker gets a current-version filter added; the level picker also receives the
		// "cerlevel.name" key.
		QualiStandFilterHelper.removeVersionFilterForF7(args, new String[]{"cerstand", "cerstand.id"});
		QualiLevelFilterHelper.addCurrentVersionFilterForLevelF7(args, new String[]{"cerlevel", "cerlevel.id", "cerlevel.name"});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Only operations raised from a FormOperate are handled; any other source returns after
		// the base class has run.
		if (!FormOperate.class.isInstance(source)) {
			return;
		}
		FormOperate button = (FormOperate)source;
		String operateKey = button.getOperateKey();
		if (HRStringUtils.equals(operateKey, "prepublish_check")) {
			final ListView view = (ListView)this.getView();
			ListSelectedRowCollection selectedRowCollection = view.getSelectedRows();
			// The primary keys of all selected rows become one "id in" filter, so the query
			// returns only records that still exist among the selection.
			List<Object> ids = Arrays.stream(selectedRowCollection.getPrimaryKeyValues()).collect(Collectors.toList());
			DynamicObject[] publicityResults = (new PublicityDomainService()).bResultQuery("id,publicitystatus,employee,changeresult,changedescription,org,cerapply,cerstand,cerlevel",
					new QFilter[]{new QFilter("id", "in", ids)});

			// Maps each id whose status is neither WAIT nor RE_WAIT to the same message; the merge
			// function keeps the first value if an id repeats. Example: five rows are queried and
			// two are already published, so errorInfo holds those two ids.
			Map<Long, String> errorInfo = Arrays.stream(publicityResults)
					.filter((d) -> { return CommUtils.noneMatchStr(d.getString("publicitystatus"), new String[]{PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()}); })
					.collect(Collectors.toMap((k) -> {return k.getLong("id");}, (v) -> {return ResManager.loadKDString("仅可操作状态为待公示、待重新公示的数据。", "PubliCityResultListPlugin_0", "tdc-caqm-formplugin", new Object[0]);}, (v1, v2) -> {return v1;}));
			Map<String, String> tipMap = new HashMap<>();
			tipMap.put("allErrorDesc", ResManager.loadKDString("仅可操作状态为待公示、待重新公示的数据。", "PubliCityResultListPlugin_0", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("opName", "prepublish_do");
			tipMap.put("excelName", ResManager.loadKDString("发起公示确认", "PubliCityResultListPlugin_1", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("caption", ResManager.loadKDString("操作确认", "PubliCityResultListPlugin_2", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("excelHead", ResManager.loadKDString("可否成功发起", "PubliCityResultListPlugin_3", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("fitlbl", ResManager.loadKDString("符合条件，可继续操作的数据：", "PubliCityResultListPlugin_14", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("nofitlbl", ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "PubliCityResultListPlugin_15", "tdc-caqm-formplugin", new Object[0]));
			// The eligible count is the number of queried rows minus the ineligible ones, so five
			// rows with two errors pass 3. The prompts in tipMap are read by CommBusinessLogic,
			// and "prepublish_check" is the action id that closedCallBack later matches.
			CommBusinessLogic.getFormShowParameter(this, "prepublish_check", args, publicityResults, publicityResults.length - errorInfo.size(), errorInfo, tipMap, new HashMap<>());
		}
		// A separate if, not else-if, because a single operation key can match only one of the two
		// branches anyway; this branch runs the same status check as prepublish_check but with its
		// own prompts.
		if(HRStringUtils.equals(operateKey, "changeresult_check")){
			final ListView view = (ListView)this.getView();
			ListSelectedRowCollection selectedRowCollection = view.getSelectedRows();
			List<Object> ids = Arrays.stream(selectedRowCollection.getPrimaryKeyValues()).collect(Collectors.toList());
			DynamicObject[] publicityResults = new PublicityDomainService().bResultQuery("id,publicitystatus,employee,changeresult,changedescription,org,cerapply,cerstand,cerlevel",
					new QFilter[]{new QFilter("id", "in", ids)});

			Map<Long, String> errorInfo = Arrays.stream(publicityResults)
					.filter((d) -> { return CommUtils.noneMatchStr(d.getString("publicitystatus"), new String[]{PublicResultStatusEnum.WAIT.getNumber(), PublicResultStatusEnum.RE_WAIT.getNumber()}); })
					.collect(Collectors.toMap((k) -> {return k.getLong("id");}, (v) -> {return ResManager.loadKDString("仅可操作状态为待公示、待重新公示的数据。", "PubliCityResultListPlugin_0", "tdc-caqm-formplugin", new Object[0]);}, (v1, v2) -> {return v1;}));
			logger.info("errorInfo value is {}", errorInfo.keySet());
			Map<String, String> tipMap = new HashMap<>();
			tipMap.put("allErrorDesc", ResManager.loadKDString("仅可调整还未公示（待公示、待重新公示）的员工认证结果。", "PubliCityResultListPlugin_4", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("excelName", ResManager.loadKDString("结果调整确认", "PubliCityResultListPlugin_5", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("caption", ResManager.loadKDString("结果调整", "PubliCityResultListPlugin_6", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("excelHead", ResManager.loadKDString("是否成功调整", "PubliCityResultListPlugin_7", "tdc-caqm-formplugin", new Object[0]));
			// Extra parameters for the reason dialog: button label, pass and no-pass texts, and
			// the dialog form id; "reason" reuses the same label text as "btnlab".
			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("btnlab", ResManager.loadKDString("调整后结果", "PubliCityResultListPlugin_8", "tdc-caqm-formplugin", new Object[0]));
			paramMap.put("pass", ResManager.loadKDString("通过", "PubliCityResultListPlugin_9", "tdc-caqm-formplugin", new Object[0]));
			paramMap.put("nopass", ResManager.loadKDString("不通过", "PubliCityResultListPlugin_10", "tdc-caqm-formplugin", new Object[0]));
			paramMap.put("formId", "tdcs_reasonconbtnfirm");
			paramMap.put("reason",ResManager.loadKDString("调整后结果", "PubliCityResultListPlugin_8", "tdc-caqm-formplugin", new Object[0]) );

			// The page cache holds strings, so the ineligible ids are stored Base64-serialized.
			// Otherwise an empty string is stored, which also overwrites ids left over from an
			// earlier check; closedCallBack treats an empty value as "nothing to remove".
			if(HRMapUtils.isNotEmpty(errorInfo)){
				List<Long> errorIds = new ArrayList<>();
				errorIds.addAll(errorInfo.keySet());
				this.getView().getPageCache().put("errorIds", SerializationUtils.serializeToBase64(errorIds));
			}else  this.getView().getPageCache().put("errorIds", "");

			tipMap.put("fitlbl", ResManager.loadKDString("符合条件，可继续调整的数据：", "PubliCityResultListPlugin_16", "tdc-caqm-formplugin", new Object[0]));
			tipMap.put("nofitlbl", ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "PubliCityResultListPlugin_15", "tdc-caqm-formplugin", new Object[0]));
			CommBusinessLogic.getFormShowParameter(this, "changeresult_check", args, publicityResults, publicityResults.length - errorInfo.size(), errorInfo, tipMap, paramMap);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// After a successful prepublish_do, the selected ids are passed as primaryId to a new
		// publicity bill opened in a main tab. The action id "prepublish_do" makes closedCallBack
		// refresh the list when that bill is closed.
		if ("prepublish_do".equals(operateKey) && args.getOperationResult().isSuccess()){
			// 操作成功，打开公示单据
			List<Object> ids = this.getSelectedRows().stream().map(r-> r.getPrimaryKeyValue()).collect(Collectors.toList());
			Map<String, Object> paramMap = new HashMap<>(4);
			paramMap.put("primaryId", ids);
			CaqmFormService formService = new CaqmFormService();
			formService.commShowForm("caqm_publicitybill",paramMap,this,OperationStatus.ADDNEW, ShowType.MainNewTabPage,"prepublish_do",null, new BillShowParameter());
		}
		if ("changeresult_do".equals(operateKey) && args.getOperationResult().isSuccess()){
			// A non-empty message is read as a Base64-serialized map with successNum, totalNum,
			// failNum and billnos; an empty message means everything succeeded.
			OperationResult operationResult = args.getOperationResult();
			String message = operationResult.getMessage();
			if(HRStringUtils.isNotEmpty(message)){
				Map<String,Object> resultMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(message);
				int successNum = (int)resultMap.get("successNum");//成功数量
				int totalNum = (int)resultMap.get("totalNum");//总数
				int failNum = (int)resultMap.get("failNum");//失败总数
				List<String> billnos =(List<String>) resultMap.get("billnos");
				List<String> errorMsgs = new ArrayList<>(8);
				// Each returned bill number becomes one line of the form "billno:message", using
				// the not-yet-published prompt for every line.
				if(HRCollUtil.isNotEmpty(billnos)) {
					String errorStr = ResManager.loadKDString("仅可调整还未公示（待公示、待重新公示）的员工认证结果。", "PubliCityResultListPlugin_4", "tdc-caqm-formplugin", new Object[]{totalNum, successNum, failNum});
					for (String billno : billnos) {
						errorMsgs.add(CommUtils.appendStr(billno, ":", errorStr));
					}
				}

				String caption = ResManager.loadKDString("操作确认", "PubliCityResultListPlugin_2", "tdc-caqm-formplugin", new Object[0]);
				// Example: totalNum 5, successNum 3 and failNum 2 give "共5条数据，操作成功3条，失败2条".
				String title = ResManager.loadKDString("共{0}条数据，操作成功{1}条，失败{2}条", "PubliCityResultListPlugin_17", "tdc-caqm-formplugin", new Object[]{totalNum, successNum, failNum});
				FormShowParameter parameters = new FormShowParameter();
				parameters.setShowTitle(true);
				parameters.setCaption(caption);
				// The custom parameters are set on parameters itself; the map passed to
				// commShowForm stays empty.
				Map<String,Object> customMap =new HashMap<>(4);
				parameters.setCustomParam("errorMsg", errorMsgs);
				// hasMore is true only when there are more than five error lines.
				parameters.setCustomParam("hasMore", errorMsgs.size()>5);
				parameters.setCustomParam("title", title);
				new CaqmFormService().commShowForm("bos_operationresult",customMap,this,null,ShowType.Modal,null,null,parameters);

			}
			else{
				// 操作成功，提示调整成功
				this.getView().showSuccessNotification(ResManager.loadKDString("已成功调整。", "PubliCityResultListPlugin_11", "tdc-caqm-formplugin", new Object[0]));
			}
			// Both branches end with a list refresh, so the adjusted statuses show at once.
			this.getView().invokeOperation("refresh");		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("prepublish_do".equals(actionId)) {
			this.getView().invokeOperation("refresh");
		}
		if ("prepublish_check".equals(actionId)) {
			Map<String, Object> result = (Map<String, Object>)closedCallBackEvent.getReturnData();
			// A null result, such as a dialog closed without returning data, skips prepublish_do
			// entirely.
			if (result != null && (Boolean)result.get("iscofirm")) {
				this.getView().invokeOperation("prepublish_do");
			}
		}
		if("changeresult_check".equals(actionId)){
			Map<String, Object> resultMap = (Map<String,Object>)closedCallBackEvent.getReturnData();
			if(resultMap!=null&&(boolean)resultMap.get("iscofirm")){
				// Primary keys are cast to Long; with no selected rows, nothing is invoked.
				Set<Long> selectIds = this.getSelectedRows().stream().map(r -> (Long)r.getPrimaryKeyValue()).collect(Collectors.toSet());
				if(HRCollUtil.isEmpty(selectIds)) return;

				String errorIdsStr  = (String)this.getView().getPageCache().get("errorIds");
				logger.info("errorIdObj value is {}", errorIdsStr);
				// Removes the ineligible ids recorded at check time, then blanks the cache entry.
				// Example: selection {1,2,3} with cached [2] sends primaryId {1,3}.
				if(HRStringUtils.isNotEmpty(errorIdsStr)){
					//存在错误的单据才需要去除,不存在的不需要再取出再存回
					List<Long> errorIds = (List<Long>) SerializationUtils.deSerializeFromBase64(errorIdsStr);
					logger.info("errorIdObj List value is {}", errorIds );
					selectIds.removeAll(errorIds);
					this.getView().getPageCache().put("errorIds", "");
				}
				Object reason = resultMap.get("reason");
				Object detail = resultMap.get("details");
				// The dialog's reason and details go to changeresult_do as option variables; empty
				// or missing values become "", and the id set is passed Base64-serialized under
				// primaryId.
				OperateOption operateOption = OperateOption.create();
				logger.info("selectIds List value is {}", selectIds);
				operateOption.setVariableValue("primaryId",SerializationUtils.serializeToBase64(selectIds));
				operateOption.setVariableValue("changeresult",HRObjectUtils.isEmpty(reason)?"":reason.toString());
				operateOption.setVariableValue("changedescription",HRObjectUtils.isEmpty(detail)?"":detail.toString());
				this.getView().invokeOperation("changeresult_do",operateOption);
			}
		}
	}


	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		// Clicking an employee name cancels the default link handling and opens the related
		// application or resolution bill in view mode instead.
		if("employee_name".equals(fieldName)&&args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent){
			args.setCancel(true);
			Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
			String formId = "caqm_cerapplybill_pub_ly";
			// Only the clicked row's id is queried, and every later read uses the first returned
			// record.
			DynamicObject[] publicityResults = new PublicityDomainService().bResultQuery("cerapply,employee,publicitystatus,submiter,handlertime,pubdonetime",
					new QFilter[]{new QFilter("id", "in", primaryKeyValue)});
			// 如果已存在决议单，则跳转到决议单
			DynamicObject resolutionObj = new ResolutionDomainService().queryByApplyIds("id",publicityResults[0].getLong("cerapply.id"));
			Long pkId;
			// If a resolution exists for the application, its id and the resolution form are used;
			// otherwise the certification application is opened by its own id.
			if(!HRObjectUtils.isEmpty(resolutionObj)){
				pkId = resolutionObj.getLong("id");
				formId = "caqm_cerresolution_ly";
			}else{
				pkId =  publicityResults[0].getLong("cerapply.id");
			}
			BillShowParameter billShowParameter = new BillShowParameter();
			billShowParameter.setPkId(pkId);
			billShowParameter.setHasRight(true);
			String captionPrefix = ResManager.loadKDString("认证公示", "PubliCityResultListPlugin_13", "tdc-caqm-formplugin", new Object[0]);
			String captionSuffix = publicityResults[0].getString("employee.name");
			// The caption joins the prefix and the employee name with "-", giving "认证公示-<employee
			// name>".
			billShowParameter.setCaption(CommUtils.appendStr(captionPrefix, "-", captionSuffix));
			CaqmFormService caqmFormService = new CaqmFormService();
			HashMap<String, Object> paramMap = new HashMap<>();
			// The publicity status, submitter id, handler time and completion time are passed to
			// the opened form as custom parameters.
			paramMap.put("publicitystatus", publicityResults[0].getString("publicitystatus"));
			paramMap.put("submiter", publicityResults[0].getLong("submiter.id"));
			paramMap.put("handlertime", publicityResults[0].getDate("handlertime"));
			paramMap.put("pubdonetime", publicityResults[0].getDate("pubdonetime"));
			caqmFormService.commShowForm(formId, paramMap, this, OperationStatus.VIEW, ShowType.MainNewTabPage,null,null, billShowParameter);
		}
		// Clicking a publicity bill number first finds that number on the result, then looks up
		// the bill id by billno; if either query returns nothing, the click is silently ignored.
		if("publicitybillno".equals(fieldName)&&args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent){
			args.setCancel(true);
			Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
			DynamicObject[] publicityResults = new PublicityDomainService().bResultQuery("publicitybillno,pubhandler,submiter",
					new QFilter[]{new QFilter("id", "in", primaryKeyValue)});
			if(HRArrayUtils.isEmpty(publicityResults))return;
			DynamicObject[] publicityBills = new PublicityDomainService().bBillQuery("id,submiter,handler",
					new QFilter[]{new QFilter("billno", "in", publicityResults[0].getString("publicitybillno"))});
			if(HRArrayUtils.isEmpty(publicityBills)) return;
			String formId = "caqm_managepublicity";
			OperationStatus status = OperationStatus.VIEW;
			BillShowParameter billShowParameter = new BillShowParameter();
			String caption = ResManager.loadKDString("公示管理", "PubliCityResultListPlugin_12", "tdc-caqm-formplugin", new Object[0]);
			billShowParameter.setCaption(caption);
			// The first bill matching the number is opened in view mode in a main tab under the
			// "公示管理" caption.
			billShowParameter.setPkId(publicityBills[0].getLong("id"));
			logger.info("findException:PubliCityResultListPlugin#billListHyperLinkClick id is {}",publicityBills[0].getLong("id") );
			CaqmFormService caqmFormService = new CaqmFormService();
			caqmFormService.commShowForm(formId,null,this,status, ShowType.MainNewTabPage,null,null, billShowParameter);
		}
	}
}
