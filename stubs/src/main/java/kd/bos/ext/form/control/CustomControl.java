/*
 * Stand-in for the host platform's custom control: the data the form sends to its front-end
 * widget, which raises custom events back (Host.customEvent).
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String describe() {
        return data == null ? null : "data=" + data;
    }
}
