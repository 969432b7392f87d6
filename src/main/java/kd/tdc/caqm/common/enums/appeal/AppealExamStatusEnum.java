package kd.tdc.caqm.common.enums.appeal;

/**
 * 复核评审状态
 */
public enum AppealExamStatusEnum {
    /** 待评审 */
    EXAMINE_NO("10"),
    /** 已评审 */
    EXAMINE_DONE("20"),
    /** 已终止 */
    EXAMINE_TERMINATE("30");

    private final String number;

    AppealExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
