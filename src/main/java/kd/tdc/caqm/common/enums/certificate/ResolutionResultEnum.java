/*
 * Maps resolution pass and fail to the codes "10" and "20", the same as AppealResoResultEnum.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 决议结果
 */
public enum ResolutionResultEnum {
    /** 通过 */
    PASS("10"),
    /** 不通过 */
    NO_PASS("20");

    private final String number;

    ResolutionResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
