/*
 * Stand-in for the host platform's event of a click on a list row: the list view is its source.
 */
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
