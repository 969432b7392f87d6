/*
 * Maps each appeal communication state to its string code, "1" to "3", read back through
 * getNumber.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * 申诉沟通状态
 */
public enum AppealCommStatusEnum {
    /** 待回复 */
    SUBMIT_NO("1"),
    /** 已回复 */
    APPEAL_DONE("2"),
    /** 已废弃 */
    HAS_ABANDON("3");

    private final String number;

    AppealCommStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
