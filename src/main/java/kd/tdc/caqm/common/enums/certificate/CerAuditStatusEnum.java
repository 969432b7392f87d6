/*
 * Maps the two certification rating stages to the codes "1" and "2" and their labels. A label can
 * be read from a constant or looked up from a code with getEnumNameByVal.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证评定阶段
 */
public enum CerAuditStatusEnum {
    /** 待评定 */
    TO_AUDIT("1", "待评定"),
    /** 评定完成 */
    DONE_AUDIT("2", "评定完成");

    private final String code;
    private final String name;

    CerAuditStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 值对应的名称，没有时为空串
     */
    public static String getEnumNameByVal(String value) {
        for (CerAuditStatusEnum item : values()) {
            if (item.code.equals(value)) {
                return item.name;
            }
        }
        // An unknown or null code yields an empty string.
        return "";
    }
}
