/*
 * Stand-in for the host platform's attachment panel: the attachments it lists (maps with uid,
 * name, url ...), replaced by bindData and removed one by one.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    /** The panel lists these attachments instead of those it listed. */
    public void bindData(List<Map<String, Object>> rows) {
        attachments.clear();
        if (rows != null) {
            rows.forEach(row -> attachments.add(new LinkedHashMap<>(row)));
        }
    }

    /** A copy of the listed attachments. */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    public void remove(Map<String, Object> row) {
        attachments.remove(row);
    }

    @Override
    public String describe() {
        return attachments.isEmpty() ? null : "attachments=" + attachments.stream().map(a -> a.get("name"))
                .collect(Collectors.toList());
    }
}
