/*
 * Ties each review type code ("10", "20", "30") to the self-assessment entry field that holds its
 * result. getEnumByReviewType finds the constant by code, and getSelfField then names the field to
 * read or write.
 */
package kd.tdc.caqm.common.enums.assessform;

/**
 * 评审表的评价方式，及自评分录中保存自评结果的字段
 */
public enum AssessFormTypeEnum {
    /** 评语：保存选中评语的序号 */
    COMMENT("10", "selfassres"),
    /** 评分：保存分数 */
    SCORE("20", "selfassresvalue"),
    /** 星级：保存星数 */
    STAR("30", "ranknum");

    private final String reviewType;
    private final String selfField;

    AssessFormTypeEnum(String reviewType, String selfField) {
        this.reviewType = reviewType;
        this.selfField = selfField;
    }

    public String getReviewType() {
        return reviewType;
    }

    public String getSelfField() {
        return selfField;
    }

    /**
     * 评价方式对应的枚举，没有时为空
     */
    public static AssessFormTypeEnum getEnumByReviewType(String reviewType) {
        for (AssessFormTypeEnum item : values()) {
            if (item.reviewType.equals(reviewType)) {
                return item;
            }
        }
        // A null or unmatched code returns null, so callers must check the result before calling
        // getSelfField.
        return null;
    }
}
