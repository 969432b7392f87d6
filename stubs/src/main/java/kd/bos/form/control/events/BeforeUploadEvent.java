/*
 * Stand-in for the host platform's event raised before files are uploaded through a control.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
