package kd.tdc.caqm.common.enums.certificate;

/**
 * 结果决议状态：1 待决议、2 已决议、3 已终止
 */
public enum ResolutionStatusEnum {
    /** 已决议 */
    RESOLUTION_DONE("2"),
    /** 已终止 */
    RESOLUTION_STOP("3");

    private final String number;

    ResolutionStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
