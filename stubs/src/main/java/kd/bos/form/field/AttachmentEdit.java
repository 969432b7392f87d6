/*
 * Stand-in for the host platform's attachment field editor: opening the upload view of an entry
 * row's attachments, printed and remembered.
 */
package kd.bos.form.field;

import kd.bos.host.Host;
import kd.bos.mservice.svc.attach.IAttachmentEdit;

public class AttachmentEdit extends FieldEdit implements IAttachmentEdit {
    private Integer openedRow;

    @Override
    public void openEntryUploadView(int row, boolean readOnly) {
        openedRow = row;
        Host.say(view, "upload view of " + key + ": row " + row + (readOnly ? " (read only)" : ""));
    }

    /** The row whose upload view was opened last, or null. */
    public Integer getOpenedRow() {
        return openedRow;
    }
}
