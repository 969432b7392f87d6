package kd.tdc.caqm.common.enums.appeal;

/**
 * 复核评审状态
 */
public enum AppealExamStatusEnum {
    /** 未评审 */
    EXAMINE_NO("10");

    private final String number;

    AppealExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
