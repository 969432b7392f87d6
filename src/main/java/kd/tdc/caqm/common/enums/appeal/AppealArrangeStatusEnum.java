/*
 * Lists the review arrangement statuses with stored codes "1" to "5", from not started through
 * reviewing, resolving and done to terminated; only the code is held, with no display name.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * 复核安排状态
 */
public enum AppealArrangeStatusEnum {
    /** 待启动 */
    START_NO("1"),
    /** 复核中 */
    EXAMINE_IN("2"),
    /** 决议中 */
    RESO_IN("3"),
    /** 已完成 */
    HAS_DONE("4"),
    /** 已终止 */
    APPEAL_TERMINATE("5");

    private final String number;

    AppealArrangeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
