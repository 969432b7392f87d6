/*
 * Stand-in for the host platform's field editor: its caption and whether it must be filled in.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;
    private boolean mustInput;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    @Override
    public String describe() {
        String text = caption == null ? null : "caption=" + caption;
        return !mustInput ? text : (text == null ? "" : text + " ") + "mustInput";
    }
}
