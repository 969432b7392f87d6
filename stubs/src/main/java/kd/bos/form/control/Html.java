/*
 * Stand-in for the host platform's HTML panel control.
 */
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String describe() {
        return content == null ? null : "content=" + content;
    }
}
