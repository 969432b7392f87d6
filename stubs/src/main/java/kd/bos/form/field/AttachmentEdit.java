/*
 * Stand-in for the host platform's attachment field editor: opening the upload view of an entry
 * row's attachments, printed and remembered, and a user's uploads to the field.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;

public class AttachmentEdit extends FieldEdit implements IAttachmentEdit {
    private Integer openedRow;

    @Override
    public void openEntryUploadView(int row, boolean readOnly) {
        openedRow = row;
        Host.say(view, "upload view of " + key + ": row " + row + (readOnly ? " (read only)" : ""));
    }

    /** A user uploads files (maps with uid, name, url): stored as attachments, they join the field's value. */
    @SuppressWarnings("unchecked")
    public void upload(Object... files) {
        List<Object> value = new ArrayList<>((DynamicObjectCollection) view.getModel().getValue(key));
        value.addAll(AttachmentFieldServiceHelper.saveAttachments(view.getEntityId(), view.getPageId(),
                Arrays.stream(files).map(f -> (Map<String, Object>) f).collect(Collectors.toList())));
        view.getModel().setValue(key, value);
    }

    /** The row whose upload view was opened last, or null. */
    public Integer getOpenedRow() {
        return openedRow;
    }
}
