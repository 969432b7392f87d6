/*
 * Stand-in for the host platform's selected list row: the record's primary key and the name it shows.
 */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }

    /** The text the row shows where it was picked, such as an F7 field; null for its own name. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
