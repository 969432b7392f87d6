/*
 * Maps the six publicity states of a result to the codes "1" to "6". Here "5" means waiting to be
 * republished, not rejected as in PublicBillStatusEnum.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 公示结果的公示状态
 */
public enum PublicResultStatusEnum {
    /** 待公示 */
    WAIT("1"),
    /** 时间未到 */
    TIME_NOT_UP("2"),
    /** 公示中 */
    PUBLICITY_DOING("3"),
    /** 公示完成 */
    PUBLICITY_DONE("4"),
    /** 待重新公示 */
    RE_WAIT("5"),
    /** 已终止 */
    TERMINATED("6");

    private final String number;

    PublicResultStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
