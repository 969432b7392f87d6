/*
 * Stand-in for the HR base platform's kinds of licence notice.
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    FORBIDDEN, ENCODE;

    public String getName() {
        return name();
    }
}
