/*
 * Builds the list parameters for a bill opened from a workbench number click and returns them for
 * the caller to show, in a new main tab.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 认证工作台服务
 */
public class CerAppHomeApplicationService {

    /**
     * 工作台数字点击后打开的单据列表：带上过滤条件、来自工作台标记、单据标识及默认业务组织（有时）
     *
     * @param billFormId 单据标识
     * @param filterMap 列表过滤条件
     * @param defaultBosOrg 默认业务组织，可为空
     * @param view 工作台界面
     * @return 列表参数，由调用方打开
     */
    public ListShowParameter showNumHyperClick(String billFormId, Map<String, Object> filterMap, Object defaultBosOrg,
        IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The filter entries are copied first, so the later keys fromWorkBench, entityNum and
        // defaultBosOrg overwrite any filter entries with the same names.
        parameter.getCustomParams().putAll(filterMap);
        parameter.setCustomParam("fromWorkBench", Boolean.TRUE);
        parameter.setCustomParam("entityNum", billFormId);
        // With a null organization, no defaultBosOrg parameter is set at all.
        if (defaultBosOrg != null) {
            parameter.setCustomParam("defaultBosOrg", defaultBosOrg);
        }
        return parameter;
    }
}
