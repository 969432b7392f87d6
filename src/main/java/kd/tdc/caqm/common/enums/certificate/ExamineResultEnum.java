/*
 * Maps review pass and fail to the codes "10" and "20", the same values AppealExamResultEnum uses.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 评审结果
 */
public enum ExamineResultEnum {
    /** 通过 */
    PASS("10"),
    /** 不通过 */
    NO_PASS("20");

    private final String number;

    ExamineResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
