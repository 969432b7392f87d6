/*
 * Stand-in for the host platform's entry grid: the grid of an entry field, with its hyperlink
 * listeners and the operation-column items hidden per row.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<Integer, Set<String>> hiddenOperateItems = new TreeMap<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user clicks the hyperlink of a field in a row of the grid. */
    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkListeners).forEach(l -> l.hyperLinkClick(event));
    }

    /** Hides items of the grid's operation column on one row. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        hiddenOperateItems.computeIfAbsent(row, r -> new LinkedHashSet<>()).addAll(itemKeys);
    }

    /** The operation-column items hidden on a row. */
    public List<String> getHiddenOperateItems(int row) {
        return new ArrayList<>(hiddenOperateItems.getOrDefault(row, new LinkedHashSet<>()));
    }

    @Override
    public String describe() {
        return hiddenOperateItems.isEmpty() ? null : "hidden operations " + hiddenOperateItems;
    }

    /** Row clicks are not delivered in the stand-in, so the listener is not kept. */
    public void addRowClickListener(RowClickEventListener listener) {
        // no row click reaches a listener
    }
}
