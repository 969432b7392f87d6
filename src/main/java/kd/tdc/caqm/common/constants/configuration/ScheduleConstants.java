/*
 * Column key lists for two certification plan entries. Their order fixes the column order when
 * they are passed as fields to CommonUtils.setDataForEntry, and STAND_ENTRY_FIELDS follows the
 * order of ScheduleStandBo's constructor.
 */
package kd.tdc.caqm.common.constants.configuration;

/**
 * 认证计划常量
 */
public final class ScheduleConstants {

    /** 认证物料分录字段 */
    public static final String[] ENTRY_FIELDS = {"materialid", "materialname", "materialdesc", "ismustupload",
        "attachname", "attachurl"};

    /** 检测标准分录字段：分录 id、标准、最低等级、最高等级、适用等级 */
    public static final String[] STAND_ENTRY_FIELDS = {"id", "stand", "loweststandlevel", "higheststandlevel",
        "standlevel"};

    private ScheduleConstants() {
    }
}
