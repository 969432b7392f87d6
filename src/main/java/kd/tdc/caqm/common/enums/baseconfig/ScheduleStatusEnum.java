/*
 * Maps the two certification plan states, started and taken down, to the codes "1" and "2", read
 * via getCode.
 */
package kd.tdc.caqm.common.enums.baseconfig;

/**
 * 认证计划状态
 */
public enum ScheduleStatusEnum {
    /** 已开始 */
    HAS_START("1"),
    /** 已下架 */
    HAS_STOP("2");

    private final String code;

    ScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
