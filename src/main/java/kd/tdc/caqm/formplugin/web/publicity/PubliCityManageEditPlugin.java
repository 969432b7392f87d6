/*
 * Drives the edit form of a publicity management bill. Before binding, it fills each employee
 * row's relresult. After binding, it shows the reject and publicity-done buttons only to the
 * bill's handler or submitter. Reject and publicity-done each take two steps: a successful
 * "_check" operation opens a reason dialog or a confirm box, that dialog's callback invokes the
 * matching "_do" operation, and the "_do" operation then reloads the form. On closing, relresult
 * is marked unchanged and the parent view is refreshed.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.enums.certificate.PublicBillStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * <p>
 * 公示管理页面插件<br>
 * 
 */
public final class PubliCityManageEditPlugin extends HRDataBaseEdit implements PublicityConstants {
	
    private static final Log logger = LogFactory.getLog(PubliCityManageEditPlugin.class);


	/**
     * 数据绑定前，处理认证结论默认值
     * 
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 公示结果优先取调动结果，其次取认证结果，都为空时默认为认证通过
        DynamicObjectCollection empEntity = this.getModel().getDataEntity(true)
            .getDynamicObjectCollection("empentryentity");
        // The index i is passed to setValue so each result lands on the same entry row it was read
        // from.
        for (int i = 0; i < empEntity.size(); i++) {
            DynamicObject row = empEntity.get(i);
            String cerResult = row.getString("publicityresult.cerresoluteresult");
            String empChangeResult = row.getString("empchangeresult");
            // Example: if empchangeresult is empty and cerresoluteresult holds a value, that value
            // is used; if both are empty, the CER_PASS number is written.
            String relResult = HRStringUtils.isNotEmpty(empChangeResult) ? empChangeResult
                : HRStringUtils.isNotEmpty(cerResult) ? cerResult : CerResultEnum.CER_PASS.getNumber();
            this.getModel().setValue("relresult", relResult, i);
        }
    }

	
	
	/**
	 * 数据绑定后处理
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Both buttons start hidden, so users other than the handler or submitter never see them;
		// the check below only turns them back on.
		super.afterBindData(e);
		//控制按钮的显隐
		this.getView().setVisible(false, "rejectbtn", "pubdonebtn");
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String pubStatus = dataEntity.getString("publicitystatus");
		Long handlerId = dataEntity.getLong("handler.id");
		Long submitId = dataEntity.getLong("submiter.id");
		Long currentUserId = RequestContext.get().getCurrUserId();
		logger.info("findException:PubliCityManageEditPlugin#afterBindData pubStatus is{},handlerId is{}, submitId is{}, currentUserId is{}",pubStatus,handlerId,submitId,currentUserId);
		//公示管理单的提交人或处理人显示驳回和公示完成按钮，且公示完成按钮仅公示进行中显示
		if( currentUserId.equals(handlerId) || currentUserId.equals(submitId)){
			// Publicity-done appears only when the status equals PUBLICITY_DOING, while reject
			// appears for these users in every status.
			this.getView().setVisible(PublicBillStatusEnum.PUBLICITY_DOING.getNumber().equals(pubStatus), "pubdonebtn");
			this.getView().setVisible(true, "rejectbtn");
		}
		//公示进行中、时间未到、公示完成时显示公示模板按钮
		this.getView().setVisible(CommUtils.anyMatchStr(pubStatus,PublicBillStatusEnum.PUBLICITY_DOING.getNumber(),
				PublicBillStatusEnum.TIME_NOT_UP.getNumber(),PublicBillStatusEnum.PUBLICITY_DONE.getNumber()),"showtemplete");
	}
	
	/**
	 * 操作前事件处理
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            super.beforeDoOperation(args);
            FormOperate formOperate = (FormOperate) args.getSource();
            // 获取操作标识
            formOperate.getOperateKey();
	}
	
	
	/**
	 * 操作后事件处理
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
        // Reject and publicity-done only open their prompts here; the real work runs later through
        // "reject_do" and "pubdone_do" from the callbacks.
        String operateKey = args.getOperateKey();
        //驳回操作
        if ("reject_check".equals(operateKey)&& args.getOperationResult().isSuccess()) {
            //驳回弹窗提示内容
            String reason = ResManager.loadKDString("将要驳回当前公示管理单内所有员工的认证公示，确认继续？", "PubliCityManageEditPlugin_0",
            		"tdc-caqm-formplugin", new Object[0]);
            String detail = ResManager.loadKDString("驳回原因", "PubliCityManageEditPlugin_1",
                    "tdc-caqm-formplugin", new Object[0]);
            // These entries give the caqm_batchallright dialog its prompt, its reason label and a
            // required-input flag; the action id "reject_check" is what closedCallBack matches on.
            Map<String, Object> customMap = Maps.newHashMap();
            customMap.put("tips", reason);
            customMap.put("tittle", detail);
            //原因为必录项
            customMap.put("mustInputCheck", true);
            // 弹出驳回原因
            new CaqmFormService().commShowForm("caqm_batchallright", customMap, this, null, ShowType.Modal, "reject_check",
                    null, new FormShowParameter());
        }
        //公示完成的操作
        if("pubdone_check".equals(operateKey) && args.getOperationResult().isSuccess()){
            String confirmStr = ResManager.loadKDString(
                "执行该操作后，将提前结束并完成公示，请注意此操作不可逆，确认继续？",
                "PubliCityManageEditPlugin_3",
                "tdc-caqm-formplugin", new Object[0]);
            // The callback id "pubdone_check" ties this box to confirmCallBack, which runs
            // pubdone_do only on the confirming answer.
            getView().showConfirm(confirmStr,MessageBoxOptions.OKCancel,new ConfirmCallBackListener("pubdone_check"));
        }
        // This runs after either "_do" operation whatever its result, so the form reloads and
        // shows the new status.
        if ("reject_do".equals(operateKey) || "pubdone_do".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

	}
	
	/**
	 * 弹窗关闭回调事件
	 * @param closedCallBackEvent
	 */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("reject_check".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // A null or empty return map means the dialog was closed without data, so nothing
            // happens; only a confirmed dialog goes on.
            if (HRMapUtils.isNotEmpty(returnData) && (boolean)returnData.get("iscofirm")) {
                OperateOption operateOption = OperateOption.create();
                // The entered reason reaches reject_do as the option variable "details".
                operateOption.setVariableValue("details", String.valueOf(returnData.get("details")));
                getView().invokeOperation("reject_do",operateOption);
                return;
            }
        }
    }

    /**
	 * 弹窗确认回调事件
	 * @param messageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any other answer, or another callback id, leaves the bill unchanged.
        if ("pubdone_check".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
               getView().invokeOperation("pubdone_do");
        }
	}

	/**
	 * 页面关闭时的方法
	 * @param e
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		//该字段可以手动修改，页面关闭时，无需触发数据修改状态
		CaqmFormService formService = new CaqmFormService();
		// relresult is written by beforeBindData on every load and can be edited by hand; marking
		// it not changed keeps those values from counting as unsaved edits when the form closes.
		formService.setPropertyNotDataChanged(getModel(),
				new String[] { "relresult" });
		//主页面刷新，公示管理单关闭页面以后，显示最新的公示状态。
		IFormView parentView = this.getView().getParentView();
		// The parent is null when the form is not opened from another view; only then is the
		// refresh skipped.
		if (parentView != null) {
			parentView.invokeOperation("refresh");
		}
	}

}
