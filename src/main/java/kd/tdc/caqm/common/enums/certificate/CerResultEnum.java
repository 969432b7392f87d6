package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证结果
 */
public enum CerResultEnum {
    /** 通过 */
    CER_PASS("1"),
    /** 不通过 */
    CER_NOPASS("2");

    private final String number;

    CerResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
