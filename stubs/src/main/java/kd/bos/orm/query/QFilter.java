/*
 * Stand-in for the host platform's query filter: a comparison on a dotted property path, joined
 * with and/or, evaluated in memory by the stand-in store. A path through an entry matches when
 * any row matches.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Decides in Java, through match and matchAll, whether a loaded object meets the filter, unlike
 * the platform's QFilter, which the ORM turns into a database query. Values are compared after
 * norm: numbers, numeric texts and dates become BigDecimal, booleans become 1 or 0, references
 * become their primary key, and localized texts become their current-locale value.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static boolean matchAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates the filter on one object: this comparison, then each joined filter from left to right. */
    public boolean match(DynamicObject row) {
        boolean result = compare(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        if ("is null".equals(cp)) {
            return found.stream().allMatch(v -> norm(v) == null || "".equals(norm(v)));
        }
        if ("is not null".equals(cp)) {
            return found.stream().anyMatch(v -> norm(v) != null && !"".equals(norm(v)));
        }
        if ("not in".equals(cp)) {
            return found.stream().noneMatch(v -> values().stream().anyMatch(x -> same(v, x)));
        }
        for (Object v : found) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return values().stream().anyMatch(x -> same(v, x));
            case "like":
                String pattern = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return norm(v) != null && Pattern.matches(pattern, norm(v).toString());
            default:
                Object a = norm(v);
                Object b = norm(value);
                if (a == null || b == null) {
                    return false;
                }
                // Values that norm does not turn into BigDecimal are ordered with String.compareTo
                // on their text, which is case-sensitive Unicode order rather than a database
                // collation; for example, "B" sorts before "a".
                int c = a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b)
                        : a.toString().compareTo(b.toString());
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, index, found);
            }
        } else if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        } else if (current instanceof LocaleString && index == path.length - 1) {
            found.add(((LocaleString) current).getItem(path[index]));
        } else {
            found.add(null);
        }
    }

    private static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return x == null ? y == null : y != null && x.toString().equals(y.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        nests.forEach(n -> text.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
        return text.toString();
    }
}
