/*
 * Stand-in for the HR base platform's immutable map helper, handing on to guava.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

public final class ImmutableMapUtil {

    private ImmutableMapUtil() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        return ImmutableMap.of(k1, v1, k2, v2);
    }

    public static <K, V> Map<K, V> copyOf(Map<K, V> map) {
        return ImmutableMap.copyOf(map);
    }
}
