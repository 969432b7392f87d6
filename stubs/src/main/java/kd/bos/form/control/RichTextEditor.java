/*
 * Stand-in for the host platform's rich text editor control.
 */
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String describe() {
        return text == null ? null : "text=" + text;
    }
}
