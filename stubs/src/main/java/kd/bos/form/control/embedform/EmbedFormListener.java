/*
 * Stand-in for the host platform's listener of forms embedded in a form's layout.
 */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {
    void beforeShowEmbedForm(BeforeShowEmbedFormEvent e);
}
