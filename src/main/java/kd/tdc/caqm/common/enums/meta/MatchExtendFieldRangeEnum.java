/*
 * Tells where an extension field applies: "1" for header fields excluding entries, "2" for entry
 * fields only.
 */
package kd.tdc.caqm.common.enums.meta;

/**
 * 扩展字段的适用范围
 */
public enum MatchExtendFieldRangeEnum {
    /** 表头字段，不含分录 */
    ENTITY_CONTROL_NO_ENTRY("1"),
    /** 仅分录字段 */
    ONLY_ENTRY_CONTROL("2");

    private final String number;

    MatchExtendFieldRangeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
