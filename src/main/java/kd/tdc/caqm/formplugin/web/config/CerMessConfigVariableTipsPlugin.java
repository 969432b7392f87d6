/*
 * After binding, fills the entry with the message placeholders and their localized descriptions,
 * two placeholders per row. variableList fixes the order and varEntryData supplies each label. The
 * old rows are deleted first, so binding again does not duplicate them.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 消息变量说明表单插件
 *
 */
public final class CerMessConfigVariableTipsPlugin extends HRDynamicFormBasePlugin {

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The order here decides which placeholders share a row, and every entry must also be a
        // key in varEntryData.
        List<String> variableList = new ArrayList<>(10);
        variableList.add("[cerstand]");
        variableList.add("[cerlevel]");
        variableList.add("[enabledate]");
        variableList.add("[disenabledate]");
        variableList.add("[applyperson]");
        variableList.add("[supervisor]");
        // Labels are loaded through ResManager by resource key, with the Chinese text as the
        // default.
        Map<String, String> varEntryData = new HashMap<>(16);
        varEntryData.put("[cerstand]", ResManager.loadKDString(
				"申请认证标准", "CerMessConfigVariableTipsPlugin_0", "tdc-caqm-formplugin", new Object[0]));
        varEntryData.put("[cerlevel]", ResManager.loadKDString(
				"申请认证等级", "CerMessConfigVariableTipsPlugin_1", "tdc-caqm-formplugin", new Object[0]));
        varEntryData.put("[enabledate]", ResManager.loadKDString(
				"认证生效日期", "CerMessConfigVariableTipsPlugin_2", "tdc-caqm-formplugin", new Object[0]));
        varEntryData.put("[disenabledate]", ResManager.loadKDString(
				"认证失效日期", "CerMessConfigVariableTipsPlugin_3", "tdc-caqm-formplugin", new Object[0]));
        varEntryData.put("[applyperson]", ResManager.loadKDString(
				"认证员工姓名", "CerMessConfigVariableTipsPlugin_4", "tdc-caqm-formplugin", new Object[0]));
        varEntryData.put("[supervisor]", ResManager.loadKDString(
				"员工上级姓名", "CerMessConfigVariableTipsPlugin_5", "tdc-caqm-formplugin", new Object[0]));
        this.getModel().deleteEntryData("entryentity");
        // Six entries give 6 / 2 = 3 rows. With an odd count, the last placeholder would not be
        // shown.
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow("entryentity", varEntryData.size() / 2);
        int index = 0;
        for (int row : newEntryRow) {
            // Trace: row 0 gets [cerstand] and [cerlevel], row 1 gets [enabledate] and
            // [disenabledate], and row 2 gets [applyperson] and [supervisor].
            String variableKey = variableList.get(index);
            this.getModel().setValue("varname", varEntryData.get(variableKey), row);
            this.getModel().setValue("value", variableKey, row);
            index += 1;
            variableKey = variableList.get(index);
            this.getModel().setValue("varnametwo", varEntryData.get(variableKey), row);
            this.getModel().setValue("valuetwo", variableKey, row);
            index += 1;
        }
        // The view is refreshed and the model cache updated, so the rows set during afterBindData
        // reach the client.
        this.getView().updateView("entryentity");
        this.getModel().updateCache();
    }
}
