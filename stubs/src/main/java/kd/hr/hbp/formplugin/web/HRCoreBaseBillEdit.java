/*
 * Stand-in for the HR base platform's plugin base of bill edit forms; it adds nothing to its parent.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
