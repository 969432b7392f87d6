/*
 * Stand-in for the host platform's custom (front-end component) control: it keeps the data last
 * sent to it.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String describe() {
        return data == null ? null : "data=" + data;
    }
}
