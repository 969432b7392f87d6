/*
 * Stand-in for the host platform's attachment field service over the stand-in store: the
 * attachments a panel lists become bos_attachment records, the value of an attachment field.
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;

public final class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /**
     * The records of the listed attachments: a stored one (attPkId) as it is, a new upload saved
     * with its uid, name, url and the page it was uploaded on (pageid).
     */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> data) {
        List<DynamicObject> attachments = new ArrayList<>();
        for (Map<String, Object> row : data) {
            DynamicObject attachment = row.get("attPkId") == null ? null : Store.load("bos_attachment", row.get("attPkId"));
            if (attachment == null) {
                attachment = new DynamicObject(FormMeta.entityType("bos_attachment"));
                for (String field : new String[]{"uid", "name", "url"}) {
                    attachment.set(field, row.get(field));
                }
                attachment.set("pageid", pageId);
                Store.save(attachment);
            }
            attachments.add(attachment);
        }
        return attachments;
    }
}
