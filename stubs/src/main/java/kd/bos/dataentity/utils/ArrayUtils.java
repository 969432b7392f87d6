/*
 * Stand-in for the host platform's array helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /** The items from start to end (exclusive), both clamped to the array. */
    public static <T> T[] subarray(T[] array, int start, int end) {
        int from = Math.max(0, Math.min(start, array.length));
        return Arrays.copyOfRange(array, from, Math.max(from, Math.min(end, array.length)));
    }
}
