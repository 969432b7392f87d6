package kd.tdc.caqm.common.enums.appeal;

/**
 * 申诉当前所处的活动
 */
public enum AppealActvStatusEnum {
    /** 申诉受理 */
    APPEAL_DEAL("1"),
    /** 复核安排 */
    APPEAL_ARRANGE("2"),
    /** 复核评审 */
    APPEAL_EXAMING("3"),
    /** 复核决议 */
    APPEAL_RESO("4");

    private final String number;

    AppealActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
