/*
 * Stand-in for the host platform's listener called after rows were picked in an F7 list.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
