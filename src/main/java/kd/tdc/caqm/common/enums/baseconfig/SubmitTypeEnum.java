/*
 * Maps the two modes of submitting certificate material, online and offline, to the codes "1" and
 * "2".
 */
package kd.tdc.caqm.common.enums.baseconfig;

/**
 * 证书材料提交方式
 */
public enum SubmitTypeEnum {
    /** 线上提交 */
    ONLINE_SUBMISSION("1"),
    /** 线下提交 */
    OFFLINE_SUBMISSION("2");

    private final String number;

    SubmitTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
