/*
 * Shows a notice dialog whose text comes from the "textContent" parameter. Any operation then
 * returns "iknow" = "true" to the parent and closes the dialog.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description: 不能处理单据弹窗编辑插件
 */
public final class DataChangeEditPlugin extends HRDataBaseEdit {

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object contentObj = customParams.get("textContent");
		if( contentObj != null){
			// A missing parameter leaves the text field at its default.
			this.getModel().setValue("textfield",contentObj);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Every completed operation ends here, whether or not it succeeded. The flag is the string
		// "true", not a Boolean.
		Map<String,Object> returnDataMap = new HashMap<>(8);
		returnDataMap.put("iknow","true");
		this.getView().returnDataToParent(returnDataMap);
		this.getView().close();
	}

}
