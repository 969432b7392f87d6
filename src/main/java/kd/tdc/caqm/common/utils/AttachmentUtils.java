package kd.tdc.caqm.common.utils;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件面板工具
 */
public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    /**
     * 折叠附件所在的容器
     */
    public static void containerCollapse(AbstractFormPlugin plugin, String attachKey, String containerKey) {
        containerCollapse(plugin, attachKey, containerKey, true);
    }

    /**
     * 折叠或展开附件所在的容器
     */
    public static void containerCollapse(AbstractFormPlugin plugin, String attachKey, String containerKey,
        boolean collapse) {
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(containerKey, "setCollapse", collapse);
        proxy.invokeControlMethod(attachKey, "setCollapse", collapse);
    }
}
