/*
 * Stand-in for the host platform's description of a list column: the field it shows.
 */
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
