package kd.tdc.caqm.common.utils;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件面板工具
 */
public final class AttachmentUtils {

    public AttachmentUtils() {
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

    /**
     * 单据附件面板中的附件显示到当前界面的附件面板；没有附件时不变
     *
     * @param plugin 当前界面插件
     * @param entity 单据实体
     * @param pkId 单据 id
     * @param srcPanel 单据的附件面板
     * @param targetPanel 当前界面的附件面板
     */
    public void panelDataToOtherPanel(AbstractFormPlugin plugin, String entity, Object pkId, String srcPanel,
        String targetPanel) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entity, pkId, srcPanel);
        if (!attachments.isEmpty()) {
            AttachmentPanel panel = plugin.getView().getControl(targetPanel);
            panel.bindData(attachments);
        }
    }
}
