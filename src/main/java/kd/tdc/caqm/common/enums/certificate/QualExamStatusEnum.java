package kd.tdc.caqm.common.enums.certificate;

/**
 * 资格审查状态，与评审状态取值一致
 */
public enum QualExamStatusEnum {
    /** 未审查 */
    QUALEXAM_NO("10");

    private final String number;

    QualExamStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
