/*
 * Stand-in for the host platform's listener of forms about to be shown embedded: a form plugin
 * implementing it hears of each form its view shows in a container, before the form opens.
 */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {

    void beforeShowEmbedForm(BeforeShowEmbedFormEvent e);
}
