/*
 * Marks how a certification result was adjusted: "1" after an appeal, "2" by hand.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证结果的调整标识
 */
public enum ResultIconEnum {
    /** 已根据申诉调整 */
    ICON_APPEAL("1"),
    /** 手动调整 */
    ICON_CHG_RESULT("2");

    private final String number;

    ResultIconEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
