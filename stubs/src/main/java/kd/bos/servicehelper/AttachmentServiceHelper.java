/*
 * Stand-in for the host platform's attachment service over the stand-in store: a bill's
 * attachments are bos_attachment records with formid (the bill's entity), pkid (its primary key,
 * compared as text), attachkey (the panel), name, url and optionally size.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public final class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    /** The panel's attachments of a bill as the panel lists them: uid, name, url (a download address), size, status. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject attachment : Store.query(ENTITY, ofBill(formId, pkId), new QFilter("attachkey", "=", attachKey))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("uid", String.valueOf(attachment.getPkValue()));
            row.put("name", attachment.getString("name"));
            row.put("url", UrlService.getAttachmentFullUrl(attachment.getString("url")));
            if (attachment.get("size") != null) {
                row.put("size", attachment.getLong("size"));
            }
            row.put("status", "success");
            rows.add(row);
        }
        return rows;
    }

    /** Deletes every attachment of a bill. */
    public static void remove(String formId, Object pkId) {
        int removed = Store.delete(ENTITY, ofBill(formId, pkId));
        if (removed > 0) {
            System.out.println("[attachments] removed " + removed + " of " + formId + "/" + pkId);
        }
    }

    private static QFilter ofBill(String formId, Object pkId) {
        return new QFilter("formid", "=", formId).and(new QFilter("pkid", "=", String.valueOf(pkId)));
    }
}
