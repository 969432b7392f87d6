/*
 * Stand-in for the host platform's text field editor.
 */
package kd.bos.form.field;

import java.util.Arrays;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

public class TextEdit extends FieldEdit {

    /** Whether a user may edit the field: enabled, not in view status, nor in a status it is locked in. */
    public boolean checkEditFieldStatus() {
        OperationStatus status = view.getFormShowParameter().getStatus();
        String lock = getLock();
        return ((FormView) view).isEnabled(key) && status != OperationStatus.VIEW
                && (lock == null || Arrays.stream(lock.split(",")).noneMatch(this::locks));
    }

    /** A lock status is an operation status, or field=value: the record's field holds the value. */
    private boolean locks(String lockStatus) {
        int eq = lockStatus.indexOf('=');
        return eq < 0 ? lockStatus.equals(view.getFormShowParameter().getStatus().name())
                : lockStatus.substring(eq + 1)
                        .equals(String.valueOf(view.getModel().getValue(lockStatus.substring(0, eq))));
    }
}
