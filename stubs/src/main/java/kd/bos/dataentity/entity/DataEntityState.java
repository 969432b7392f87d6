/*
 * Stand-in for the host platform's change state of a data entity: the names of the properties
 * changed since the last load or reset.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> changed = new LinkedHashSet<>();
    private boolean rowChanged;
    private long[] bizChangeFlags = new long[0];

    /** Marks a row (an entry's data entity) changed or not. */
    public void setBizChanged(boolean isChanged) {
        rowChanged = isChanged;
    }

    public void setBizChangeFlags(long[] flags) {
        bizChangeFlags = flags;
    }

    public void setBizChanged(String propertyName, boolean isChanged) {
        if (isChanged) {
            changed.add(propertyName);
        } else {
            changed.remove(propertyName);
        }
    }

    public boolean isBizChanged() {
        return !changed.isEmpty();
    }

    public Set<String> getChangedProperties() {
        return changed;
    }
}
