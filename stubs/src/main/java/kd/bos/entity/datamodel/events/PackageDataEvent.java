/*
 * Stand-in for the host platform's event raised for each cell of a list before it is shown: the
 * source is the column (a ColumnDesc), with the row's data and the value the cell shows, which a
 * plugin may replace.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObject rowData;
    private transient Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
