/*
 * Stand-in for the shared talent services' form service; the plugins only create it.
 */
package kd.tdc.tdcs.bussiness.application.formservice;

public class FormCommonService {
}
