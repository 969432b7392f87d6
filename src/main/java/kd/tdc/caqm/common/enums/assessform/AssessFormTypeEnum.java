package kd.tdc.caqm.common.enums.assessform;

/**
 * 评估形式：评价类型与自评结果所在的字段
 */
public enum AssessFormTypeEnum {
    /** 评语 */
    COMMENT("10", "selfassres"),
    /** 评分 */
    SCORE("20", "selfassresvalue"),
    /** 星级 */
    STAR("30", "ranknum");

    private final String reviewType;
    private final String selfField;

    AssessFormTypeEnum(String reviewType, String selfField) {
        this.reviewType = reviewType;
        this.selfField = selfField;
    }

    public String getSelfField() {
        return selfField;
    }

    /**
     * 评价类型对应的评估形式，没有时为空
     */
    public static AssessFormTypeEnum getEnumByReviewType(String reviewType) {
        for (AssessFormTypeEnum item : values()) {
            if (item.reviewType.equals(reviewType)) {
                return item;
            }
        }
        return null;
    }
}
