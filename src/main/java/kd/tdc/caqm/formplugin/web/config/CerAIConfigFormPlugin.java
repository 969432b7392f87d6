/*
 * Mirrors three stored AI switches onto checkbox fields and writes each checkbox change straight
 * back to storage. beforeBindData reads each parameter by number, where "1" means on.
 * propertyChanged maps the changed field name to its parameter number and stores "1" or "0". The
 * save happens on every change, with no separate save step.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;
import kd.tdc.tdcs.enums.cfgparam.CommCfgParamEnum;

/**
 * aipower功能配置页面
 *
 */

public final class CerAIConfigFormPlugin extends HRDynamicFormBasePlugin {


	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
		String isAssistant = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISASSISTANT.getNumber());
		String isAiResolution = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISAIRESOLUTION.getNumber());
		String isAiTemplate = paramApplicationService.getConfigParamByNumber(CommCfgParamEnum.CAQM_AICONFIG_ISAITEMPLATE.getNumber());
		// Any stored value other than "1", including null, shows as unchecked.
		getModel().setValue("isassistant", HRStringUtils.equals(isAssistant, "1"));
		getModel().setValue("isairesolution", HRStringUtils.equals(isAiResolution, "1"));
		getModel().setValue("isaitemplate", HRStringUtils.equals(isAiTemplate, "1"));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String name = args.getProperty().getName();
		CommCfgParamApplicationService paramApplicationService = new CommCfgParamApplicationService();
		ChangeData[] changeSet = args.getChangeSet();
		// Defaults to false, so a change with an empty change set stores "0".
		boolean newValue = false;
		if (HRArrayUtils.isNotEmpty(changeSet)) {
			// Only the first change is read. The cast expects these fields to hold Boolean values.
			newValue = (Boolean)changeSet[0].getNewValue();
		}
		String number = "";
		// 模型功能
		switch (name) {
		case "isassistant":
			number = CommCfgParamEnum.CAQM_AICONFIG_ISASSISTANT.getNumber();
			break;
		case "isairesolution":
			number = CommCfgParamEnum.CAQM_AICONFIG_ISAIRESOLUTION.getNumber();
			break;
		case "isaitemplate":
			number = CommCfgParamEnum.CAQM_AICONFIG_ISAITEMPLATE.getNumber();
			break;
		default:break;
		}
		// Fields other than the three switches leave number empty, so nothing is written for them.
		if (HRStringUtils.isNotEmpty(number)) {
			paramApplicationService.setConfigParam(number, newValue?"1":"0");
		}
	}
}
