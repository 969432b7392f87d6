/*
 * Maps resolution results to a code and a display name. PASS is "10" and NO_PASS is "20", matching
 * the codes in ResolutionResultEnum, and getName returns the fixed label.
 */
package kd.tdc.caqm.common.enums.appeal;

/**
 * 复核决议结果
 */
public enum AppealResoResultEnum {
    /** 通过 */
    PASS("10", "通过"),
    /** 不通过 */
    NO_PASS("20", "不通过");

    private final String number;
    private final String name;

    AppealResoResultEnum(String number, String name) {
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
