/*
 * Stand-in for the host platform's text field editor.
 */
package kd.bos.form.field;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

public class TextEdit extends FieldEdit {

    /** Whether a user may edit the field: enabled, on a form not in view status. */
    public boolean checkEditFieldStatus() {
        return ((FormView) view).isEnabled(key) && view.getFormShowParameter().getStatus() != OperationStatus.VIEW;
    }
}
