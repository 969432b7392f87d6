/*
 * Stand-in for the HR base platform's Excel export column: the row key it shows and its header.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

public class HRExportHeadObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldKey;
    private final String fieldName;

    public HRExportHeadObject(String fieldKey, String fieldName) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
