/*
 * Stand-in for the host platform's entry grid: the grid of an entry field, with its hyperlink
 * listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user clicks the hyperlink of a field in a row of the grid. */
    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }
}
