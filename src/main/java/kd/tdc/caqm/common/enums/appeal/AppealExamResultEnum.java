package kd.tdc.caqm.common.enums.appeal;

/**
 * 复核评审结果
 */
public enum AppealExamResultEnum {
    /** 通过 */
    PASS("10");

    private final String number;

    AppealExamResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
