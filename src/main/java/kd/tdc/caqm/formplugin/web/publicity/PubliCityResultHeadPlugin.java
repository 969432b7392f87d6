/*
 * Fills the header of the certification-resolution and publicity forms. afterBindData embeds the
 * caqm_headbillinfo card, then setBillMsg labels and fills the submitter and time fields from the
 * "publicitystatus", "submiter", "handlertime" and "pubdonetime" custom parameters. The WAIT,
 * TERMINATED and RE_WAIT statuses are routed to showBillMsgFlex, which reads submitter or
 * termination data from the linked apply bill instead. setControlName relabels a field so the same
 * time field can be titled submit time or end time.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.application.service.ApplyApplicationService;
import kd.tdc.caqm.common.constants.publicity.PublicityConstants;
import kd.tdc.caqm.common.enums.certificate.PublicResultStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResolutionStatusEnum;
import kd.tdc.caqm.common.utils.CommUtils;

/**
 * 公示结果头部插件
 */
public final class PubliCityResultHeadPlugin extends HRDataBaseEdit implements PublicityConstants {

	/**
	 * 数据绑定后处理
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//显示头部工单卡片
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String formId = formShowParameter.getFormId();
		CaqmFormService formService = new CaqmFormService();
		// Example: formId "caqm_cerresolution_ly" puts the card in "billinfopaneledit"; any other
		// form id uses "publicityedit".
		String targetKey = "caqm_cerresolution_ly".equals(formId)?"billinfopaneledit":"publicityedit";
		formService.showHeadbillCard(this.getView(), "caqm_headbillinfo",formId,targetKey);
		setBillMsg();
	}


	/**
	 * 设置工单信息
	 * 
	 */
	public void setBillMsg() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object publicityStatusObj = customParams.get("publicitystatus");
		// Without a status parameter, the header fields keep their designed captions and values.
		if (publicityStatusObj == null) {
			return;
		}
		String publicityStatus = publicityStatusObj.toString();
		//等待、终止、重新等待状态的工单信息单独显示
		if(CommUtils.anyMatchStr(publicityStatus, PublicResultStatusEnum.WAIT.getNumber(),
				PublicResultStatusEnum.TERMINATED.getNumber(),PublicResultStatusEnum.RE_WAIT.getNumber())) {
			showBillMsgFlex();
			return;
		}
		//具体的工单信息动态显示
		this.getView().setVisible(false, "handler", "handletime", "procendtime");
		this.getView().setVisible(true, "submiter", "submittime");
		Object submiterObj = customParams.get("submiter");
		Object handlertimeObj = customParams.get("handlertime");
		setControlName("submiter", ResManager.loadKDString("提交人", "PubliCityResultHeadPlugin_0",
				"tdc-caqm-formplugin", new Object[0]));
		this.getModel().setValue("submiter", submiterObj);
		// For TIME_NOT_UP and PUBLICITY_DOING, the time field is titled submit time but shows the
		// "handlertime" parameter.
		if(CommUtils.anyMatchStr(publicityStatus, PublicResultStatusEnum.TIME_NOT_UP.getNumber(),
				PublicResultStatusEnum.PUBLICITY_DOING.getNumber())){
            setControlName("submittime",
                ResManager.loadKDString("提交时间", "PubliCityResultHeadPlugin_1",
                    "tdc-caqm-formplugin", new Object[0]));
			this.getModel().setValue("submittime", handlertimeObj);
			return;
		}
		Object pubdonetimeObj = customParams.get("pubdonetime");
		// PUBLICITY_DONE relabels the same field as end time and shows "pubdonetime"; any other
		// status leaves the submitter filled and the time field with its default caption and
		// value.
		if(CommUtils.anyMatchStr(publicityStatus, PublicResultStatusEnum.PUBLICITY_DONE.getNumber())) {
            setControlName("submittime",
                ResManager.loadKDString("结束时间", "PubliCityResultHeadPlugin_2",
                    "tdc-caqm-formplugin", new Object[0]));
			this.getModel().setValue("submittime", pubdonetimeObj);
			return;
		}
	}



	/**
	 * 灵活信息面板显示，将灵活面板显示出来
	 * 
	 */
	public void showBillMsgFlex() {
		String entityId = getView().getEntityId();
		// Only the caqm_cerresolution entity is handled; any other entity id leaves the panel
		// untouched.
		switch (entityId) {
		case "caqm_cerresolution":
			//仅未重分类、重分类完成时显示
			String resoStatus = this.getModel().getDataEntity().getString("resostatus");
			// The apply bill is queried only when the resolution status is RESOLUTION_NO or
			// RESOLUTION_DONE; otherwise the panel keeps its default state.
			if(CommUtils.anyMatchStr(resoStatus,ResolutionStatusEnum.RESOLUTION_NO.getNumber(),
				ResolutionStatusEnum.RESOLUTION_DONE.getNumber())) {
				ApplyApplicationService applyService = new ApplyApplicationService();
				Long applyId = this.getModel().getDataEntity().getLong("cerapply.id");
				DynamicObject applyObj = applyService.queryApplyById(
						"submiter,submittime,terminater,terminatetime,terreason", applyId);
				// When no apply bill is found, the method returns before changing any visibility.
				if (HRObjectUtils.isEmpty(applyObj)) {
					return;
				}
				//正常场景不会为空，防止出现为空情况，此处为空则不显示。
				if (HRStringUtils.isEmpty(resoStatus)) {
					this.getView().setVisible(false, "billmsgflex");
					return;
				}
				//工单信息显示
				this.getView().setVisible(true, "billmsgflex");
				//将原提交人、处理人的固定字段隐藏掉，取申请单的值显示出来
				this.getView().setVisible(false, "submiter", "submittime", "handler", "handletime","terminater","terminatetime","terreason");
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				Object publicityStatusObj = customParams.get("publicitystatus");
				// When reached through setBillMsg this parameter is non-null, because setBillMsg
				// returns early otherwise.
				String publicityStatus = publicityStatusObj.toString();
				//终止状态，取申请单的终止信息显示
				if(HRStringUtils.equals(publicityStatus,PublicResultStatusEnum.TERMINATED.getNumber())){
					// Terminated bills show the apply bill's terminater, time and reason; the
					// block below covers the other statuses, so the two branches never both fill
					// the panel for one publicity status.
					this.getModel().setValue("terminater", applyObj.get("terminater"));
					this.getModel().setValue("terminatetime", applyObj.get("terminatetime"));
					this.getModel().setValue("terreason", applyObj.get("terreason"));
					this.getView().setVisible(true, "terminater","terminatetime","terreason");
				}
				//非终止场景，取申请单的提交人和提交时间显示
				if (!ResolutionStatusEnum.RESOLUTION_STOP.getNumber().equals(resoStatus) &&
						!HRStringUtils.equals(publicityStatus,PublicResultStatusEnum.TERMINATED.getNumber())) {
					// WAIT and RE_WAIT bills show the apply bill's submitter and submit time in
					// place of the hidden fixed fields.
					this.getModel().setValue("submiter", applyObj.get("submiter"));
					this.getModel().setValue("submittime", applyObj.get("submittime"));
					this.getView().setVisible(true, "submiter", "submittime");
				}
			}
		}
	}


	/**
	 * 动态将字段名称改为对应值
	 * @param fieldKey
	 * @param name
	 */
	public void setControlName(String fieldKey,String name) {
	    // The cast assumes fieldKey names a field edit control.
	    FieldEdit fieldEdit = (FieldEdit) this.getControl(fieldKey);
	    fieldEdit.setCaption(new LocaleString(name));
	    // The property's display name is changed along with the control caption, so the entity
	    // metadata carries the same new title.
	    DynamicProperty dynamicProperty = this.getModel().getDataEntityType().getProperty(fieldKey);
	    dynamicProperty.getDisplayName().setLocaleValue(name);
    }
}
