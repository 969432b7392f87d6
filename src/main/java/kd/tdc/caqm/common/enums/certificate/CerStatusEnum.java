/*
 * Maps the four certification states to the codes "1" to "4" with labels: pending submission, in
 * progress, done and terminated. getEnumNameByVal resolves a code to its label.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证状态
 */
public enum CerStatusEnum {
    /** 待提交 */
    SUBMIT_NO("1", "待提交"),
    /** 认证中 */
    CER_IN("2", "认证中"),
    /** 已完成 */
    CER_DONE("3", "已完成"),
    /** 已终止 */
    CER_TERMINATE("4", "已终止");

    private final String number;
    private final String name;

    CerStatusEnum(String number, String name) {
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
        for (CerStatusEnum item : values()) {
            if (item.number.equals(value)) {
                return item.name;
            }
        }
        // Any code outside "1" to "4", including null, gives an empty string.
        return "";
    }
}
