/*
 * Maps the lifecycle states of an employee appeal to the codes "1" to "4": not submitted, in
 * progress, done and terminated.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * 申诉状态
 */
public enum EmpAppealStatusEnum {
    /** 待提交 */
    SUBMIT_NO("1"),
    /** 申诉中 */
    APPEAL_IN("2"),
    /** 申诉完成 */
    APPEAL_DONE("3"),
    /** 申诉终止 */
    APPEAL_TERMINATE("4");

    private final String number;

    EmpAppealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
