package kd.tdc.caqm.common.enums.appeal;

/**
 * 申诉当前所处的活动
 */
public enum AppealActvStatusEnum {
    /** 申诉受理 */
    APPEAL_DEAL("1", "申诉受理");

    private final String number;
    private final String name;

    AppealActvStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
