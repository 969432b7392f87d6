package kd.tdc.caqm.common.enums.appeal;

/**
 * 复核决议状态
 */
public enum AppealResoStatusEnum {
    /** 待决议 */
    RESOLUTION_NO("1"),
    /** 已决议 */
    RESOLUTION_DONE("2"),
    /** 已终止 */
    RESOLUTION_STOP("3");

    private final String number;

    AppealResoStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
