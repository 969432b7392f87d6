/*
 * Stand-in for the host platform's filter column of a list: a field and the values it selects
 * when the list opens.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = new ArrayList<>(values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
