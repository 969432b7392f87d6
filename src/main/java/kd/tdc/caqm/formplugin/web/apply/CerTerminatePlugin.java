/*
 * Backs the batch terminate confirm dialog. Before binding, it shows a tip naming the employee
 * passed in the employeeName custom parameter. When OK is clicked, it returns the entered
 * termination reason to the opening form and closes.
 */
package kd.tdc.caqm.formplugin.web.apply;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;

/**
 * 批量终止申请单界面插件
 * 
 */
public final class CerTerminatePlugin extends HRDynamicFormBasePlugin {
    /**
     * 终止提示
     */
    private static final String TER_TIPS = "tertips";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        Button btn = (Button)this.getView().getControl("btnok");
        // Without this registration, click would never receive btnok presses.
        btn.addClickListener(this);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // 绑定值
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String tips = ResManager.loadKDString("“{0}” 的申请将被终止。", "CerTerminatePlugin_1",
            "tdc-caqm-formplugin", customParams.get("employeeName"));
        CommonUtils.setLableVal(this.getView(), TER_TIPS, tips);
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        Control control = (Control)evt.getSource();
        // 确定
        if (HRStringUtils.equals("btnok", control.getKey())) {
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("isClose", Boolean.TRUE);
            // terreason is read from the dialog's own model and returned with isClose true.
            // returnDataToParent runs before close so the parent's closed callback receives the
            // map.
            returnMap.put("terreason",getModel().getDataEntity().getString("terreason"));
            this.getView().returnDataToParent(returnMap);
            view.close();

        }

    }
}
