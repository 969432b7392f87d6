/*
 * Stand-in for the host platform's attachment field of an entry: opening a row's upload view.
 */
package kd.bos.mservice.svc.attach;

public interface IAttachmentEdit {

    void openEntryUploadView(int row, boolean readOnly);
}
