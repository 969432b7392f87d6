/*
 * Stand-in for the host platform's attachment panel: the attachments it lists (maps with uid,
 * name, url ...), replaced by bindData and removed one by one; a user uploads files to it or
 * removes one, and its upload listeners hear of it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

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

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user uploads files (maps with uid, name, url): the panel lists them, then beforeUpload and afterUpload. */
    @SuppressWarnings("unchecked")
    public void upload(Object... files) {
        for (Object file : files) {
            attachments.add((Map<String, Object>) file);
        }
        BeforeUploadEvent before = new BeforeUploadEvent(this);
        new ArrayList<>(uploadListeners).forEach(l -> l.beforeUpload(before));
        UploadEvent event = new UploadEvent(this, files);
        new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(event));
    }

    /** A user removes the listed attachment with this uid: afterRemove hears of it. */
    public void removeByUser(String uid) {
        Map<String, Object> row = attachments.stream().filter(a -> uid.equals(String.valueOf(a.get("uid")))).findFirst()
                .orElse(null);
        if (row != null) {
            remove(row);
            UploadEvent event = new UploadEvent(this, new Object[]{row});
            new ArrayList<>(uploadListeners).forEach(l -> l.afterRemove(event));
        }
    }
}
