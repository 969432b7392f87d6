package kd.tdc.caqm.formplugin.web.workbench;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.formplugin.web.formservice.workbench.ToDoListDefaultService;

public final class WorkBenchCommonFilterContainerInitPlugin extends HRCoreBaseList {

	@Override
	public void filterContainerInit(final FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		final Map<String, Object> customParams = formShowParameter.getCustomParams();
		// Map.get returns null when the caller did not pass defaultBosOrg, and that null is handed
		// on unchanged.
		final Object bosOrgId = customParams.get("defaultBosOrg");
		ToDoListDefaultService.setListDefaultValues(args, customParams, bosOrgId, this.getView());
	}
}
