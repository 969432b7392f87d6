package kd.tdc.caqm.common.enums.appeal;

/**
 * 员工申诉状态
 */
public enum EmpAppealStatusEnum {
    /** 申诉中 */
    APPEAL_IN("2");

    private final String number;

    EmpAppealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
