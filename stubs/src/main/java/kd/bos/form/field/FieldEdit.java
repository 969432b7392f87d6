/*
 * Stand-in for the host platform's field editor: its caption.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public String describe() {
        return caption == null ? null : "caption=" + caption;
    }
}
