/*
 * Stand-in for the host platform's listener of row clicks in a grid.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
