/*
 * Stand-in for the host platform's listener called before a basedata field's F7 list opens.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
