/*
 * Stand-in for the host platform's form metadata service, as far as the app asks it: the extension
 * fields added to a form, its header fields or its entry fields, each with its key, name and whether
 * it must be filled, read from the extend.* lines of the form's metadata (FormMeta).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.FormMeta;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static List<Map<String, Object>> getExtendFields(String formId, boolean entryFields) {
        FormMeta meta = FormMeta.of(formId);
        List<Map<String, Object>> fields = new ArrayList<>();
        meta.getExtendFields().forEach((key, spec) -> {
            if ((meta.getFieldEntry(key) != null) == entryFields) {
                String[] parts = spec.split(",");
                Map<String, Object> field = new HashMap<>(4);
                field.put("key", key);
                field.put("name", parts[0]);
                field.put("mustInput", parts.length > 1 && "mustinput".equals(parts[1].trim()));
                fields.add(field);
            }
        });
        return fields;
    }
}
