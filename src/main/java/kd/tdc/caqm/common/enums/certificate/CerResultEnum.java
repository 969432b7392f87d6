/*
 * Maps certification pass and fail to the codes "10" and "20" and their labels. getEnumNameByVal
 * converts a code to its label.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证结果
 */
public enum CerResultEnum {
    /** 通过 */
    CER_PASS("10", "认证通过"),
    /** 不通过 */
    CER_NOPASS("20", "认证未通过");

    private final String number;
    private final String name;

    CerResultEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 值对应的名称，没有时为空串
     */
    public static String getEnumNameByVal(String value) {
        for (CerResultEnum item : values()) {
            if (item.number.equals(value)) {
                return item.name;
            }
        }
        // A null or unmatched code returns an empty string, not null.
        return "";
    }
}
