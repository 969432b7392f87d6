/*
 * Carries one row of a batch review arrangement. It holds the timing and place, the review group,
 * and its examiners and resolver both as group member ids and as user ids. It also holds the
 * arrangement and appeal ids and the resolution settings. All fields are final and set once by the
 * constructor, and the getters only return them.
 */
package kd.tdc.caqm.common.bo.examine;

import java.io.Serializable;
import java.util.Date;

/**
 * 批量复核安排的一行：复核安排单及其复核安排信息
 */
public class BatchArrangeEntryBo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 评估形式 id */
    private final Long reviewFormId;
    /** 复核开始时间 */
    private final Date reviewBeginTime;
    /** 复核时长 */
    private final Integer reviewDuration;
    /** 复核地点 */
    private final String reviewLocation;
    /** 复核组 id */
    private final Long groupId;
    /** 复核组评委（成员 id） */
    private final Long[] examerIds;
    /** 评委（用户 id） */
    private final Long[] bosExamerIds;
    /** 复核组决议人（成员 id） */
    private final Long resoerId;
    /** 决议人（用户 id） */
    private final Long bosResoerId;
    /** 复核安排单 id */
    private final Long arrangeInfoId;
    /** 需评委评价 */
    private final Boolean judgesEval;
    /** 决议内容 */
    private final String resoContent;
    /** 申诉单 id */
    private final Long cerAppealId;

    /**
     * Thirteen arguments, many of them Long, are taken by position, so swapping two ids such as
     * resoerId and bosResoerId still compiles and stores the wrong value; keep call sites in this
     * order.
     */
    public BatchArrangeEntryBo(Long reviewFormId, Date reviewBeginTime, Integer reviewDuration, String reviewLocation,
        Long groupId, Long[] examerIds, Long[] bosExamerIds, Long resoerId, Long bosResoerId, Long arrangeInfoId,
        Boolean judgesEval, String resoContent, Long cerAppealId) {
        this.reviewFormId = reviewFormId;
        // The Date is stored as given, so changing it after construction also changes this object.
        this.reviewBeginTime = reviewBeginTime;
        this.reviewDuration = reviewDuration;
        this.reviewLocation = reviewLocation;
        this.groupId = groupId;
        // Both id arrays are kept as the given references, so changes made to them afterwards,
        // including through the getters, alter this object too.
        this.examerIds = examerIds;
        this.bosExamerIds = bosExamerIds;
        this.resoerId = resoerId;
        this.bosResoerId = bosResoerId;
        this.arrangeInfoId = arrangeInfoId;
        this.judgesEval = judgesEval;
        this.resoContent = resoContent;
        this.cerAppealId = cerAppealId;
    }

    public Long getReviewFormId() {
        return reviewFormId;
    }

    public Date getReviewBeginTime() {
        return reviewBeginTime;
    }

    public Integer getReviewDuration() {
        return reviewDuration;
    }

    public String getReviewLocation() {
        return reviewLocation;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long[] getExamerIds() {
        return examerIds;
    }

    public Long[] getBosExamerIds() {
        return bosExamerIds;
    }

    public Long getResoerId() {
        return resoerId;
    }

    public Long getBosResoerId() {
        return bosResoerId;
    }

    public Long getArrangeInfoId() {
        return arrangeInfoId;
    }

    /**
     * The flag is a Boolean and may be null, in which case unboxing it to boolean throws.
     */
    public Boolean getJudgesEval() {
        return judgesEval;
    }

    public String getResoContent() {
        return resoContent;
    }

    public Long getCerAppealId() {
        return cerAppealId;
    }
}
