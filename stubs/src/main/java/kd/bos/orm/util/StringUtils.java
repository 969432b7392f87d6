/*
 * Stand-in for the host platform's ORM string helpers.
 */
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for a value whose text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
