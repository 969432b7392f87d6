/*
 * Stand-in for the host platform's card entry: an entry shown as one card per row, whose child
 * controls can be hidden on single cards.
 */
package kd.bos.form.cardentry;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<Integer, Set<String>> hiddenChildren = new TreeMap<>();

    /** Shows or hides child controls of the card of one row. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        Set<String> hidden = hiddenChildren.computeIfAbsent(row, r -> new LinkedHashSet<>());
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
        if (hidden.isEmpty()) {
            hiddenChildren.remove(row);
        }
    }

    public boolean isChildVisible(int row, String key) {
        return !hiddenChildren.getOrDefault(row, new LinkedHashSet<>()).contains(key);
    }

    @Override
    public String describe() {
        String grid = super.describe();
        String cards = hiddenChildren.isEmpty() ? null : "hidden on cards " + hiddenChildren;
        return grid == null ? cards : cards == null ? grid : grid + " " + cards;
    }
}
