/*
 * Moves attachment data between a multi-select attachment field, an attachment panel control and
 * the panel of another bill. buildAttachmentDataFromEdit turns field rows into the panel's map
 * format, and fieldEntryToPanel binds those maps to a panel. panelDataToFieldEntry goes the other
 * way, saving panel maps as attachments through the platform's attachment field service. The
 * container helpers collapse or expand a panel together with the container around it on the
 * client.
 */
package kd.tdc.caqm.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;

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
        // The container and the attachment control get the same setCollapse flag, so this method
        // always leaves both in one state.
        IClientViewProxy proxy = plugin.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(containerKey, "setCollapse", collapse);
        proxy.invokeControlMethod(attachKey, "setCollapse", collapse);
    }

    /**
     * 附件字段（多选基础资料 bos_attachment）的各行转为附件面板的数据：uid、name、url、attPkId 等
     *
     * @param attachRows 附件字段的行
     * @param entityId 单据实体
     * @param pkId 单据 id
     */
    public static List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection attachRows,
        String entityId, String pkId) {
        List<Map<String, Object>> data = new ArrayList<>(attachRows.size());
        for (DynamicObject row : attachRows) {
            DynamicObject attachment = row.getDynamicObject("fbasedataid");
            // Rows whose referenced attachment is missing are skipped, so the result can be
            // shorter than attachRows.
            if (attachment == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            String uid = attachment.getString("uid");
            // When the attachment's uid is empty, its primary key as text serves as the panel uid,
            // so each item still carries an identifier.
            item.put("uid", uid.isEmpty() ? String.valueOf(attachment.getPkValue()) : uid);
            item.put("name", attachment.getString("name"));
            // The attachment's stored url is expanded to a full address for the panel to open.
            item.put("url", UrlService.getAttachmentFullUrl(attachment.getString("url")));
            item.put("attPkId", attachment.getPkValue());
            item.put("entityNum", entityId);
            item.put("billPkId", pkId);
            // Every item built here gets the status "success".
            item.put("status", "success");
            data.add(item);
        }
        return data;
    }

    /**
     * 附件字段的附件显示在附件面板中
     */
    public static void fieldEntryToPanel(AbstractFormPlugin plugin, DynamicObjectCollection attachRows, String pkId,
        String panelKey) {
        AttachmentPanel panel = plugin.getView().getControl(panelKey);
        // The entity id comes from the current view rather than a parameter, so the items refer to
        // the form being shown.
        panel.bindData(buildAttachmentDataFromEdit(attachRows, plugin.getView().getEntityId(), pkId));
    }

    /**
     * 附件面板的数据保存为附件，作为附件字段的值
     *
     * @param plugin 界面插件
     * @param entityId 单据实体
     * @param fieldKey 附件字段
     * @param data 附件面板的数据
     */
    public static List<DynamicObject> panelDataToFieldEntry(AbstractFormPlugin plugin, String entityId, String fieldKey,
        List<Map<String, Object>> data) {
        // Saving is keyed by the given entity and the page id of this plugin's view; the returned
        // objects are the attachments created.
        return AttachmentFieldServiceHelper.saveAttachments(entityId, plugin.getView().getPageId(), data);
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
        // This is an instance method, unlike the other helpers here, so callers need an
        // AttachmentUtils object.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entity, pkId, srcPanel);
        if (!attachments.isEmpty()) {
            AttachmentPanel panel = plugin.getView().getControl(targetPanel);
            panel.bindData(attachments);
        }
    }
}
