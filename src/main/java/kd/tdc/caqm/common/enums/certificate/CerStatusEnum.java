package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证状态
 */
public enum CerStatusEnum {
    /** 待提交 */
    SUBMIT_NO("1"),
    /** 认证中 */
    CER_IN("2"),
    /** 已完成 */
    CER_DONE("3"),
    /** 已终止 */
    CER_TERMINATE("4");

    private final String number;

    CerStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
