/*
 * Stand-in for the host platform's filter grid: the condition a user built in it, as rows of
 * field, compare type and value.
 */
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();

    /** What the grid holds. */
    public static class FilterGridState implements Serializable {
        private static final long serialVersionUID = 1L;

        private final FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    /** The rows of a filter condition. */
    public static class FilterCondition implements Serializable {
        private static final long serialVersionUID = 1L;

        private final List<Map<String, Object>> filterRow = new ArrayList<>();

        public List<Map<String, Object>> getFilterRow() {
            return filterRow;
        }
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }
}
