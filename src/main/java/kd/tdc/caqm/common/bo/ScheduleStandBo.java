/*
 * Holds one row of a certification plan's standard entry, so its settings can be restored after
 * the standard is chosen again. Fields are final and set only by the constructor, in the same
 * order as the STAND_ENTRY_FIELDS columns id, stand, loweststandlevel, higheststandlevel and
 * standlevel.
 */
package kd.tdc.caqm.common.bo;

import java.io.Serializable;
import java.util.List;

/**
 * 认证计划的检测标准分录：重新选择标准时保留已有分录的设置
 */
public class ScheduleStandBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 分录 id */
    private final Long id;
    /** 标准 id */
    private final Long standId;
    /** 最低标准等级 id */
    private final Long loweststandlevelId;
    /** 最高标准等级 id */
    private final Long higheststandlevelId;
    /** 适用等级 */
    private final List<?> standLevels;

    /**
     * The level list is kept as the given reference, not copied, so later changes by the caller
     * show through getStandLevels; serialization works only if that list is serializable.
     */
    public ScheduleStandBo(Long id, Long standId, Long loweststandlevelId, Long higheststandlevelId, List<?> standLevels) {
        this.id = id;
        this.standId = standId;
        this.loweststandlevelId = loweststandlevelId;
        this.higheststandlevelId = higheststandlevelId;
        this.standLevels = standLevels;
    }

    public Long getId() {
        return id;
    }

    public Long getStandId() {
        return standId;
    }

    public Long getLoweststandlevelId() {
        return loweststandlevelId;
    }

    public Long getHigheststandlevelId() {
        return higheststandlevelId;
    }

    public List<?> getStandLevels() {
        return standLevels;
    }
}
