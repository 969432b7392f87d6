/*
 * Shows a confirmation dialog with a tip label and a free-text "details" field. A custom parameter
 * can retitle that field, and another can make it required. On a successful "btnok" the dialog
 * returns a confirm flag and the entered details to its parent, then closes. When the required
 * check fails, the operation is cancelled and the tip is shown on the parent view.
 */
package kd.tdc.caqm.formplugin.web.common;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;

/**
 * @Description 认证确认提示插件
 */
public final class CerAllRightConfirmPlugin  extends HRDynamicFormBasePlugin{

	private static final String TER_TIPS = "tertips";

	private static final Log logger = LogFactory.getLog(CerAllRightConfirmPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "btnok" must get a click listener so its click is routed through the operation handlers
		// below.
		Button btn = this.getView().getControl("btnok");
		btn.addClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String,Object> customParams =this.getView().getFormShowParameter().getCustomParams();
		// Without parameters the dialog keeps its designed tip and caption.
		if(CollectionUtils.isEmpty(customParams)){
			return;
		}

		if (customParams.get("tips") != null) {
			CommonUtils.setLableVal(this.getView(),TER_TIPS,String.valueOf(customParams.get("tips")));
		}
		// 终止原因标题修改
		if (customParams.get("tittle") != null) {
			FieldEdit field = this.getControl("details");
			field.setCaption(new LocaleString(String.valueOf(customParams.get("tittle"))));
			DynamicProperty dynamicProperty = this.getModel().getDataEntityType().getProperty("details");
			dynamicProperty.getDisplayName().setLocaleValue(String.valueOf(customParams.get("tittle")));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String opKey = formOperate.getOperateKey();
		Boolean mustInput = (Boolean) getView().getFormShowParameter().getCustomParam("mustInputCheck");
		// A missing flag is taken as false; unboxing a null Boolean in the condition below would
		// throw.
		mustInput=mustInput==null?Boolean.FALSE:mustInput;
		// 字段控制必输
		if("btnok".equals(opKey)&&mustInput){
			Object value =this.getModel().getValue("details");
			IFormView parentView = getView().getParentView();
			// Cancelling stops the operation, so afterDoOperation sees no success and the dialog
			// stays open for input. With no parent view there is nowhere to show the tip, so the
			// check is skipped.
			if(HRObjectUtils.isEmpty(value)&&parentView!=null) {
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				String titleName = (String) customParams.get("tittle");
				if (titleName == null) {
					titleName = this.getModel().getDataEntityType().getProperty("details").getDisplayName().getLocaleValue();
				}
				String errorStr = ResManager.loadKDString("请按要求填写“{0}”", "CerAllRightConfirmPlugin_0", "tdc-caqm-formplugin", new Object[]{titleName});
				parentView.showTipNotification(errorStr);
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		// Only a successful "btnok" returns data; any other operation leaves the dialog open.
		if("btnok".equals(afterDoOperationEventArgs.getOperateKey())&& afterDoOperationEventArgs.getOperationResult().isSuccess()){
			Map<String,Object> returnMap = Maps.newHashMap();
			returnMap.put("iscofirm",Boolean.TRUE);
			returnMap.put("details",getModel().getDataEntity().getString("details"));

			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}
}
