/*
 * Maps qualification check states to the codes "10", "20" and "30", the same strings
 * ExamineStatusEnum uses for its three states.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 资格审查状态：与评审状态取值一致，驳回后状态为空
 */
public enum QualExamStatusEnum {
    /** 未审核 */
    QUALEXAM_NO("10"),
    /** 已完成 */
    QUALEXAM_DONE("20"),
    /** 已终止 */
    QUALEXAM_STOP("30");

    private final String number;

    QualExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
