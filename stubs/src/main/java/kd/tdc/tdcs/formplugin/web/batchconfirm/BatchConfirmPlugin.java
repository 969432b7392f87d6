/*
 * Stand-in for the shared talent services' batch confirm page plugin: its labels show the texts
 * the opener passed under their keys, exportexcel lists the sheet's rows, and a successful
 * donothing (the OK button) returns the confirmation (with the chosen reason and the entered
 * details, on a page that has those fields) to the opener and closes the page.
 */
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class BatchConfirmPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("exportexcel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().getFormShowParameter().getCustomParams().forEach((key, value) -> {
            if (key.startsWith("lbl_")) {
                ((Label) getControl(key)).setText(String.valueOf(value));
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        super.click(evt);
        if ("exportexcel".equals(((Control) evt.getSource()).getKey())) {
            List<HRExportHeadObject> heads = getView().getFormShowParameter().getCustomParam("headData");
            List<Map<String, Object>> rows = getView().getFormShowParameter().getCustomParam("exportData");
            StringBuilder sheet = new StringBuilder(String.valueOf((Object) getView().getFormShowParameter()
                    .getCustomParam("excelName"))).append(": ").append(heads);
            rows.forEach(row -> {
                sheet.append("\n  ");
                heads.forEach(head -> sheet.append(row.get(head.getFieldKey())).append(" | "));
            });
            getView().download(sheet.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("donothing".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Map<String, Object> result = new HashMap<>(2);
            result.put("iscofirm", Boolean.TRUE);
            for (String field : new String[]{"reason", "details"}) {
                if (getModel().getDataEntityType().getProperty(field) != null) {
                    result.put(field, getModel().getDataEntity().getString(field));
                }
            }
            getView().returnDataToParent(result);
            getView().close();
        }
    }
}
