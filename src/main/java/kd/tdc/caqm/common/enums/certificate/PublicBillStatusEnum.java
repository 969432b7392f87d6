/*
 * Maps publicity bill states to the codes "2" to "5". Codes "2" to "4" name the same states as in
 * PublicResultStatusEnum, but "5" here means rejected.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 公示单的公示状态
 */
public enum PublicBillStatusEnum {
    /** 时间未到 */
    TIME_NOT_UP("2"),
    /** 公示中 */
    PUBLICITY_DOING("3"),
    /** 公示完成 */
    PUBLICITY_DONE("4"),
    /** 已驳回 */
    REJECTION("5");

    private final String number;

    PublicBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
