/*
 * Stand-in for the HR base platform's plugin base of core lists; it adds nothing to its parent.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseList extends HRDataBaseList {
}
