/*
 * Stand-in for the HR base platform's plugin base of bill lists; it adds nothing to its parent.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillList extends HRCoreBaseList {
}
