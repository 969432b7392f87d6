/*
 * Stand-in for the HR base platform's immutable set helper.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
