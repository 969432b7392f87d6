package kd.tdc.caqm.common.utils;

import java.util.Arrays;

/**
 * 公共工具
 */
public final class CommUtils {

    private CommUtils() {
    }

    /**
     * 字符串是否等于其中之一
     */
    public static boolean anyMatchStr(String value, String... candidates) {
        return value != null && Arrays.asList(candidates).contains(value);
    }
}
