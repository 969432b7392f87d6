/*
 * Stand-in for the HR base platform's data statuses of versioned (history) records.
 */
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {
    TEMP("-1"), EFFECTING("1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
