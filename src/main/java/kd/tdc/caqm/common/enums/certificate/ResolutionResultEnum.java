package kd.tdc.caqm.common.enums.certificate;

/**
 * 决议结果
 */
public enum ResolutionResultEnum {
    /** 通过 */
    PASS("1"),
    /** 不通过 */
    NO_PASS("2");

    private final String number;

    ResolutionResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
