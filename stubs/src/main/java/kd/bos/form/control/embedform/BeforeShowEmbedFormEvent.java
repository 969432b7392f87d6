/*
 * Stand-in for the host platform's event raised before a form embedded in a layout is shown.
 */
package kd.bos.form.control.embedform;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowEmbedFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient FormShowParameter showParameter;

    public BeforeShowEmbedFormEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }
}
