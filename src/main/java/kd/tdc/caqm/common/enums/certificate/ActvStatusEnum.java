package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证申请的流程节点状态
 */
public enum ActvStatusEnum {
    /** 待重新认证 */
    CER_RESAUDIT("6");

    private final String number;

    ActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
