/*
 * Maps plan and non-plan application types to the codes "1" and "2" with display names.
 * getEnumNameByVal turns a code into its name.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 申请类型
 */
public enum ApplyTypeEnum {
    /** 计划申请 */
    PLAN_APPLY("1", "计划申请"),
    /** 非计划申请 */
    NOT_PLAN_APPLY("2", "非计划申请");

    private final String number;
    private final String name;

    ApplyTypeEnum(String number, String name) {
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
        for (ApplyTypeEnum item : values()) {
            if (item.number.equals(value)) {
                return item.name;
            }
        }
        // A null or unknown code gives an empty string rather than null.
        return "";
    }
}
