/*
 * Runs a bill page that turns a publicity bill into a PDF preview as soon as the page loads. The
 * bill id comes from the "formPkId" custom parameter, and if no bill is found the page closes.
 * Otherwise, the print template id is read from the bill's pubtemplte, and PrintFormService builds
 * the PDF URL for that single id and shows it.
 */
package kd.tdc.caqm.formplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.caqm.bussiness.application.formservice.common.PrintFormService;

/**
 * 打印转PDF
 *
 */
public final class  PublicityJumpToFilePreview extends HRDataBaseEdit {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object pkid = this.getView().getFormShowParameter().getCustomParam("formPkId");
		DynamicObject publicitybill = BusinessDataServiceHelper.loadSingle(pkid,"caqm_publicitybill");
		if(publicitybill == null){
			this.getView().close();
			return;
		}
		// The print template is reached through the bill's publicity template record, whose
		// "printtplid" id selects the layout.
		DynamicObject manageprinttplObj = publicitybill.getDynamicObject("pubtemplte");
		DynamicObject pubFileDy = manageprinttplObj.getDynamicObject("printtplid");
		Map<String,Object> extParam = new HashMap<>(16);
		extParam.put("ids", Lists.newArrayList(pkid));
		PrintFormService printFormService = new PrintFormService();
		String pdfURL = printFormService.buildPdfURL(this.getView().getPageId(), "caqm_publicitybill", extParam, pubFileDy.getString("id"));
		printFormService.previewFile(this, pdfURL);
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Closing the "showtemplete" preview also closes this host page.
		if("showtemplete".equals(actionId)){
			this.getView().close();
		}
	}
}
