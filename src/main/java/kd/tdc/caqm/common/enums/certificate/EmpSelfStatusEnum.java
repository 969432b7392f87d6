/*
 * Maps employee self-assessment states to the codes "1" to "3" and their labels. EMPSELF_STOP
 * covers applications that were terminated, where no self-assessment is due.
 */
package kd.tdc.caqm.common.enums.certificate;

/**
 * 员工自评状态
 */
public enum EmpSelfStatusEnum {
    /** 未自评 */
    EMPSELF_NO("1", "未自评"),
    /** 已自评 */
    EMPSELF_DONE("2", "已自评"),
    /** 无需自评（认证已终止） */
    EMPSELF_STOP("3", "无需自评");

    private final String number;
    private final String name;

    EmpSelfStatusEnum(String number, String name) {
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
