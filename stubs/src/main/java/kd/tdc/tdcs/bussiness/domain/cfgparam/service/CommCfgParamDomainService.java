/*
 * Stand-in for the shared talent services' configuration parameter domain service: the same
 * tdcs_commcfgparam records as the application service.
 */
package kd.tdc.tdcs.bussiness.domain.cfgparam.service;

import kd.tdc.tdcs.bussiness.application.service.CommCfgParamApplicationService;

public class CommCfgParamDomainService {

    /** The stored value of the parameter, or null when it was never set. */
    public String getConfigParamByNumber(String number) {
        return new CommCfgParamApplicationService().getConfigParamByNumber(number);
    }
}
