/*
 * Fills the header of a certificate application from the custom parameters of the opening form.
 * Plain fields are copied first, with empty values shown as "-". constructTipGroup then decides
 * which status widget to show from the progress status, audit stage, certification result, result
 * icon and form id. Two helpers switch between showing the termination fields or the submitter
 * fields. The status checks run in order and are not exclusive. Only the early returns in the
 * in-certification and intermediate-page branches stop the later result and termination checks.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.common.enums.certificate.CerAuditStatusEnum;
import kd.tdc.caqm.common.enums.certificate.CerResultEnum;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;
import kd.tdc.caqm.common.enums.certificate.ResultIconEnum;

/**
 * @Description :证书申请界面单据信息区
 */
public final class ApplyHeadBillInfoPlugin extends HRDataBaseEdit {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> customParams = parameter.getCustomParams();

		String billTypeName = String.valueOf(customParams.get("billtypename"));
		String billNo = String.valueOf(customParams.get("billno"));
		String orgName = String.valueOf(customParams.get("org"));

		String handler = Objects.toString(customParams.get("submiter"), "");
		String handleTime = Objects.toString(customParams.get("submittime"), "");
		String terminater = Objects.toString(customParams.get("terminater"), "");
		String terminateTime = Objects.toString(customParams.get("terminatetime"), "");

		String terReason = Objects.toString(customParams.get("terreason"), "");

		this.getModel().setValue("billtypename",billTypeName);
		this.getModel().setValue("billno",billNo);
		this.getModel().setValue("org",orgName);
		// Each empty value is replaced by "-" so the header never shows a blank cell.
		this.getModel().setValue("submiter",HRStringUtils.isEmpty(handler)?"-":handler);
		this.getModel().setValue("submittime",HRStringUtils.isEmpty(handleTime)?"-":handleTime);
		this.getModel().setValue("terminater",HRStringUtils.isEmpty(terminater)?"-":terminater);
		this.getModel().setValue("tertime",HRStringUtils.isEmpty(terminateTime)?"-":terminateTime);
		this.getModel().setValue("terreason",HRStringUtils.isEmpty(terReason)?"-":terReason);

		// 获取进展状态
		String cerStatus = String.valueOf(customParams.get("cerstatus"));
		// 审核阶段
		String cerAuditStatus = String.valueOf(customParams.get("cerauditstatus"));
		// 审核结果
		String cerResult = String.valueOf(customParams.get("cerresult"));
		String isAppreal = String.valueOf(customParams.get("isappreal"));
		String formId = String.valueOf(customParams.get("formid"));

		// The raw parameter map is passed along as well because the node status and result icon
		// are read only inside some branches.
		constructTipGroup(cerStatus, cerAuditStatus, cerResult, isAppreal, formId, customParams);
	}

	/**
	 *  @Description 构造不同状态下的提示信息
	 */
	private void constructTipGroup(String cerStatus, String cerAuditStatus, String cerResult, String isAppreal, String formId, Map<String,Object> customParams){

		// All status widgets start hidden; each branch below re-shows the one it fills.
		this.getView().setVisible(Boolean.FALSE,"processin","pass","nopass","terminate","thridline","submitno");
		// 提交终止态维护
		if (CerStatusEnum.SUBMIT_NO.getNumber().equals(cerStatus)) {
			this.setViewStatus(Boolean.FALSE);
			this.getView().setVisible(Boolean.TRUE,"submitno");
			String actvStatus = String.valueOf(customParams.get("actvstatus"));
			String processStatus ;

			// "-" is treated the same as an empty node status. For example, status name "S" with
			// node status "N" gives "S-N", while "-" gives just "S".
			if(HRStringUtils.isEmpty(actvStatus)||"-".equals(actvStatus)){
				processStatus = CerStatusEnum.getEnumNameByVal(cerStatus);
			}else{
				processStatus = CerStatusEnum.getEnumNameByVal(cerStatus)+"-"+actvStatus;
			}

			this.getModel().setValue("submitno",processStatus);
		}
		// 认证中
		if (CerStatusEnum.CER_IN.getNumber().equals(cerStatus)) {
			// 待评定
			if (CerAuditStatusEnum.TO_AUDIT.getCode().equals(cerAuditStatus)) {
				this.setViewStatus(Boolean.FALSE);
				this.getView().setVisible(Boolean.TRUE,"submitno");
				String processStatus = CerAuditStatusEnum.getEnumNameByVal(cerAuditStatus);
				this.getModel().setValue("submitno",processStatus);
				return;
			}
			// 已完成审核 但 认证结果未生成
			if (CerAuditStatusEnum.DONE_AUDIT.getCode().equals(cerAuditStatus)) {
				// The audit is done but no result exists yet. The pass layout is used with the
				// done-audit name in "pass", and the method returns before the result checks.
				this.setPassViewStatus(Boolean.TRUE);
				this.getView().setVisible(Boolean.FALSE,"pass");
				this.getModel().setValue("pass", CerAuditStatusEnum.DONE_AUDIT.getName());
				return;
			}
			// Any other audit stage inside certification counts as in progress and shows the
			// "processin" widget.
			this.setViewStatus(Boolean.FALSE);
			this.getView().setVisible(Boolean.TRUE,"processin");

			String actvStatus = String.valueOf(customParams.get("actvstatus"));
			String processStatus = "";
			// 进展阶段为认证中 且 节点状态为空
			if(HRStringUtils.isEmpty(actvStatus)|| "-".equals(actvStatus)){
				processStatus = CerStatusEnum.getEnumNameByVal(cerStatus);
			}else{
				processStatus = CerStatusEnum.getEnumNameByVal(cerStatus)+"-"+actvStatus ;
			}

			this.getModel().setValue("processin",processStatus);
		}
		// The icon can be absent; the equals checks below are called on the enum numbers, so a
		// null icon simply matches neither variant.
		String resultIcon = (String) customParams.get("resulticon");
		// 通过
		if (CerResultEnum.CER_PASS.getNumber().equals(cerResult)) {
			// 中间页展示
			if ("wf_approvalpage_bac".equals(formId)) {
				this.setPassViewStatus(Boolean.TRUE);
				this.getView().setVisible(Boolean.FALSE,"pass");
				this.getModel().setValue("pass", CerAuditStatusEnum.DONE_AUDIT.getName());
				return;
			}
			this.setPassViewStatus(Boolean.TRUE);
			this.getView().setVisible(Boolean.TRUE, "pass");
			this.getModel().setValue("pass", CerResultEnum.getEnumNameByVal(cerResult));
			// The result icon swaps the plain pass text for a localized variant: adjusted after
			// appeal, or changed by hand.
			if (ResultIconEnum.ICON_APPEAL.getNumber().equals(resultIcon)) {
				this.getModel().setValue("pass", ResManager.loadKDString("认证通过（已根据申诉调整）", "ApplyHeadBillInfoPlugin_1", "tdc-caqm-formplugin", new Object[] {}));
			}else if(ResultIconEnum.ICON_CHG_RESULT.getNumber().equals(resultIcon)){
				this.getModel().setValue("pass",ResManager.loadKDString("认证通过（手动调整）", "ApplyHeadBillInfoPlugin_2", "tdc-caqm-formplugin", new Object[] {}));
			}
		}

		// 不通过
		if (CerResultEnum.CER_NOPASS.getNumber().equals(cerResult)) {
			// 中间页展示
			if ("wf_approvalpage_bac".equals(formId)) {
				this.setPassViewStatus(Boolean.TRUE);
				this.getView().setVisible(Boolean.FALSE,"pass");
				this.getModel().setValue("pass", CerAuditStatusEnum.DONE_AUDIT.getName());
				return;
			}
			this.setPassViewStatus(Boolean.TRUE);
			this.getView().setVisible(Boolean.TRUE, "nopass");
			this.getModel().setValue("nopass", CerResultEnum.getEnumNameByVal(cerResult));
			// A failed result has only the changed-by-hand variant; other icons keep the plain
			// result name.
			if(ResultIconEnum.ICON_CHG_RESULT.getNumber().equals(resultIcon)){
				this.getModel().setValue("nopass",ResManager.loadKDString("认证未通过（手动调整）", "ApplyHeadBillInfoPlugin_3", "tdc-caqm-formplugin", new Object[] {}));
			}
		}

		// 终止
		if (CerStatusEnum.CER_TERMINATE.getNumber().equals(cerStatus)) {
			// Termination is checked last and independently of the result. It switches to the
			// termination fields, which hides the submitter fields.
			this.setViewStatus(Boolean.TRUE);
			this.getView().setVisible(Boolean.TRUE, "terminate");
			this.getModel().setValue("terminate", CerStatusEnum.getEnumNameByVal(cerStatus));
		}
	}

	private void setViewStatus(Boolean status){
		// true shows the termination person, time and reason and hides submitter and submit time.
		// false does the reverse, so the two groups are never visible together.
		this.getView().setVisible(status, "tertimelab","tertime","terminaterlab","terminater","terreasonlab","terreason");
		this.getView().setVisible(!status,"submiterlab","submiter","submittimelab","submittime");
	}

	// 申请提交人与申请提交时间展示 不同
	private void setPassViewStatus(Boolean status){
		// true shows the termination time and the submitter but hides the termination person,
		// reason and submit time. This mixes the two groups unlike setViewStatus.
		this.getView().setVisible(status, "tertimelab","tertime","submiterlab","submiter");
		this.getView().setVisible(!status,"terminaterlab","terminater","terreasonlab","terreason","submittimelab","submittime");
	}
}
