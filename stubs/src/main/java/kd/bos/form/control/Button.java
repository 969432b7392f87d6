/*
 * Stand-in for the host platform's button; a click may run the operation its metadata names.
 */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Button extends Control {

    /** The operation the metadata binds to the button, or null. */
    public String getOperationKey() {
        return ((FormView) view).getMeta().getControlOperation(key);
    }
}
