package kd.tdc.caqm.common.enums.certificate;

/**
 * 考核安排状态
 */
public enum ExamineArrangeEnum {
    /** 待启动 */
    ARRANGE_START("1");

    private final String number;

    ExamineArrangeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
