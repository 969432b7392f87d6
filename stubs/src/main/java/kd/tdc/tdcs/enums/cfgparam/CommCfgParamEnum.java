/*
 * Stand-in for the shared talent services' configuration parameter numbers.
 */
package kd.tdc.tdcs.enums.cfgparam;

public enum CommCfgParamEnum {
    CAQM_AICONFIG_ISASSISTANT("caqm_isassistant"),
    CAQM_AICONFIG_ISAIRESOLUTION("caqm_isairesolution"),
    CAQM_AICONFIG_ISAITEMPLATE("caqm_isaitemplate");

    private final String number;

    CommCfgParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
