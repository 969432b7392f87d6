/*
 * Stand-in for the host platform's listener of an entry grid's data binding (no event is raised
 * through it in this project).
 */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
