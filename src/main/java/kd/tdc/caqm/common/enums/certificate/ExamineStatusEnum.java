/*
 * Maps the review states not reviewed, reviewed and terminated to the codes "10", "20" and "30".
 * QualExamStatusEnum reuses the same three codes.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 评审状态
 */
public enum ExamineStatusEnum {
    /** 未评审 */
    EXAMINE_NO("10"),
    /** 已评审 */
    EXAMINE_DONE("20"),
    /** 已终止 */
    EXAMINE_TERMINATE("30");

    private final String number;

    ExamineStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
