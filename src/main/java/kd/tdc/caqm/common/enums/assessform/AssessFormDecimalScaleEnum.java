package kd.tdc.caqm.common.enums.assessform;

/**
 * 评分的小数位数：名称为保留的位数
 */
public enum AssessFormDecimalScaleEnum {
    /** 整数 */
    INTEGER("0", "0"),
    /** 一位小数 */
    ONE_DECIMAL("1", "1"),
    /** 两位小数 */
    TWO_DECIMAL("2", "2");

    private final String value;
    private final String name;

    AssessFormDecimalScaleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 取值对应的位数，未知时为 "0"
     */
    public static String getNameByValue(String value) {
        for (AssessFormDecimalScaleEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return INTEGER.name;
    }
}
