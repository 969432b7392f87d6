/*
 * Maps a decimal-scale setting to its number of decimal places as text. Value and name are equal
 * for each constant, so the lookup passes a known value through unchanged.
 */
package kd.tdc.caqm.common.enums.assessform;

/**
 * 评分的小数位数
 */
public enum AssessFormDecimalScaleEnum {
    /** 整数 */
    ZERO("0", "0"),
    /** 一位小数 */
    ONE("1", "1"),
    /** 两位小数 */
    TWO("2", "2");

    private final String value;
    private final String name;

    AssessFormDecimalScaleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 值对应的小数位数，没有时为 "0"
     */
    public static String getNameByValue(String value) {
        for (AssessFormDecimalScaleEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        // Null or unknown input falls back to "0"; for example, "3" yields "0", and null also
        // yields "0" because no value equals null.
        return ZERO.name;
    }
}
