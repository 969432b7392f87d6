/*
 * Maps the five states of an assessment arrangement to the codes "1" to "5": waiting to start,
 * assessing, resolving, completed and terminated.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 考核安排状态
 */
public enum ExamineArrangeEnum {
    /** 待启动 */
    ARRANGE_START("1"),
    /** 考核中 */
    ARRANGE_CHECKING("2"),
    /** 决议中 */
    ARRANGE_DECISION("3"),
    /** 已完成 */
    ARRANGE_COMPLETE("4"),
    /** 已终止 */
    ARRANGE_TERMINATE("5");

    private final String number;

    ExamineArrangeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
