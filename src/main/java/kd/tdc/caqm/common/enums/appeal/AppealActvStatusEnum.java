/*
 * Lists the appeal activity stages, each with a stored code and a display name, with codes "1" to
 * "4" following the declaration order from acceptance to resolution.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * 申诉当前所处的活动
 */
public enum AppealActvStatusEnum {
    /** 申诉受理 */
    APPEAL_DEAL("1", "申诉受理"),
    /** 复核安排 */
    APPEAL_ARRANGE("2", "复核安排"),
    /** 复核评审 */
    APPEAL_EXAMING("3", "复核评审"),
    /** 复核决议 */
    APPEAL_RESO("4", "复核决议");

    private final String number;
    private final String name;

    AppealActvStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Returns the stored code; getName returns the display text fixed in the constructor.
     */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
