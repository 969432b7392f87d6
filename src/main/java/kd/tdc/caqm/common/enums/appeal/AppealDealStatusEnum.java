/*
 * Maps the two appeal acceptance states to the string codes "1" and "2", read through getNumber.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * 申诉受理状态
 */
public enum AppealDealStatusEnum {
    /** 待受理 */
    SUBMIT_NO("1"),
    /** 已受理 */
    SUBMIT_YES("2");

    private final String number;

    AppealDealStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
