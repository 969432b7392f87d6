/*
 * Names the activity a certification application is at, as the codes "1" to "6". The activities
 * run from self-assessment through qualification check, arrangement, evaluation and resolution to
 * re-certification.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 认证申请当前所处的活动
 */
public enum ActvStatusEnum {
    /** 员工自评 */
    SELF_ASSESS("1"),
    /** 资格审查 */
    QUAL_EXAM("2"),
    /** 考核安排 */
    EXAMINE_ARRANGE("3"),
    /** 考核评估 */
    EXAMINE_EVALUATION("4"),
    /** 考核决议 */
    EXAMINE_RESOLUTION("5"),
    /** 待重新认证 */
    CER_RESAUDIT("6");

    private final String number;

    ActvStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
