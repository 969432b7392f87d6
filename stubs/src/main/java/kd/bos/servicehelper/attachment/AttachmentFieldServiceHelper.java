/*
 * Stand-in for the host platform's attachment field service over the stand-in store: the
 * attachments a panel lists become bos_attachment records, the value of an attachment field, each
 * new one with its file mapping (bos_bill_file_mapping: attpkid, bizobj the form's bos_entityobject).
 */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /**
     * The records of the listed attachments: a stored one (attPkId) as it is, a new upload saved
     * with its uid, name, url and the page it was uploaded on (pageid), and mapped to the form.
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
                DynamicObject mapping = new DynamicObject(FormMeta.entityType("bos_bill_file_mapping"));
                mapping.set("attpkid", attachment.getPkValue());
                mapping.set("bizobj", Store.query("bos_entityobject", new QFilter("number", "=", formId)).stream()
                        .findFirst().orElse(null));
                Store.save(mapping);
            }
            attachments.add(attachment);
        }
        return attachments;
    }
}
