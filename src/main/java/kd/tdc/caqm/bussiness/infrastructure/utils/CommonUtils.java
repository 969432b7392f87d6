package kd.tdc.caqm.bussiness.infrastructure.utils;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * 界面公共工具
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 设置标签文本
     */
    public static void setLableVal(IFormView view, String labelKey, String text) {
        Label label = view.getControl(labelKey);
        label.setText(text);
    }
}
