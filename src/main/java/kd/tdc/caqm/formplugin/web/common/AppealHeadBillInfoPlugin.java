/*
 * Fills the header of an appeal bill from the custom parameters the opening form passes in. It
 * copies bill type, number, organisation and termination reason into the model. It then hides
 * every status widget and shows exactly one, picked by the "statusTip" code: 20 in progress, 30
 * passed, 50 rejected, 10 pending, 40 terminated. Each private process method shows its widget and
 * writes the status text into it.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.common.enums.appeal.AppealActvStatusEnum;

/**
 * @Description :申诉态下单据信息表头
 */
public final class AppealHeadBillInfoPlugin extends HRDataBaseEdit {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> customParams = parameter.getCustomParams();

		// String.valueOf turns a missing key into the text "null" rather than a null reference, so
		// the switch below can never throw on a missing statusTip; that value simply falls to the
		// default branch.
		String billTypeName = String.valueOf(customParams.get("billtypename"));
		String billNo = String.valueOf(customParams.get("billno"));
		String orgName = String.valueOf(customParams.get("org"));
		String status = String.valueOf(customParams.get("status"));
		String statusTip = String.valueOf(customParams.get("statusTip"));
		String terReason = String.valueOf(customParams.get("terreason"));

		String handler = String.valueOf(customParams.get("handlername"));
		String handlerTime = String.valueOf(customParams.get("handletime"));

		// Kept as an Object so a missing "actvstatus" key can be told apart from a present value
		// before choosing the processIn overload.
		Object actvStatus = customParams.get("actvstatus");

		this.getModel().setValue("billtypename",billTypeName);
		this.getModel().setValue("billno",billNo);
		this.getModel().setValue("org",orgName);
		this.getModel().setValue("terreason",terReason);
		// Every status widget is hidden first, so whichever case runs below leaves only its own
		// widget visible; an unknown code leaves all of them hidden.
		this.getView().setVisible(Boolean.FALSE,"status","thridline","terminaterlab","tertimelab","terminater","tertime","pass","will","terminate","reject","nopass");

		switch(statusTip){
			case"20":
				if(actvStatus!=null){
					processIn(status,String.valueOf(actvStatus));
				}else{
					processIn(status);
				}
				break;
			case"30":
				processDone(status);
				break;
			case"50":
				processReject(status);
				break;
			case"10":
				if(!"-".equals(status)){
					processWill(status);
				}
				break;
			case"40":
				processTer(status,handler,handlerTime);
				break;
			default:break;
		}
	}

	private void processIn(String status){
		this.getView().setVisible(Boolean.TRUE,"status");
		this.getModel().setValue("status",status);
	}

	private void processIn(String status,String actvStatus){
		this.getView().setVisible(Boolean.TRUE,"status");
		// The node status is appended only when it says something more: status "X" with node
		// status "Y" shows "X-Y", while an empty node status or the APPEAL_DEAL name shows just
		// "X".
		if(HRStringUtils.isEmpty(actvStatus)||HRStringUtils.equals(actvStatus, AppealActvStatusEnum.APPEAL_DEAL.getName())){
			this.getModel().setValue("status",status);
		}else{
			this.getModel().setValue("status",status+"-"+actvStatus);
		}

	}

	private void processDone(String status){
		this.getView().setVisible(Boolean.TRUE,"pass");
		this.getModel().setValue("pass",status);
	}

	private void processReject(String status){
		this.getView().setVisible(Boolean.TRUE,"nopass");
		this.getModel().setValue("nopass",status);
	}

	private void processWill(String status){
		this.getView().setVisible(Boolean.TRUE,"will");
		this.getModel().setValue("will",status);
	}

	private void processTer(String status,String handler,String handletime){
		// The terminated layout shows the termination line with its person and time, and hides the
		// handler and submission labels so the two sets don't appear together.
		this.getView().setVisible(Boolean.TRUE,"thridline","terminate","terminater","terminaterlab","tertime","tertimelab");
		this.getView().setVisible(Boolean.FALSE,"handletime","handlername","cersubtimelab","cersublab");
		this.getModel().setValue("terminate",status);
		this.getModel().setValue("terminater",handler);
		this.getModel().setValue("tertime",handletime);
	}
}
