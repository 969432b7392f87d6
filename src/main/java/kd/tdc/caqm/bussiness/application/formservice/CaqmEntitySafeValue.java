/*
 * Reads a long or a string from a form plugin's data entity. It returns 0 or an empty string when
 * the model or its data entity is missing, so handlers that may run before the model is ready can
 * call it without their own checks.
 */
package kd.tdc.caqm.bussiness.application.formservice;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 安全读取界面数据：模型不存在时返回空值
 */
public final class CaqmEntitySafeValue {

    private CaqmEntitySafeValue() {
    }

    public static Long getLong(AbstractFormPlugin plugin, String path) {
        return plugin.getModel() == null || plugin.getModel().getDataEntity() == null ? 0L
            : plugin.getModel().getDataEntity().getLong(path);
    }

    public static String getString(AbstractFormPlugin plugin, String path) {
        return plugin.getModel() == null || plugin.getModel().getDataEntity() == null ? ""
            : plugin.getModel().getDataEntity().getString(path);
    }
}
