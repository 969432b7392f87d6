/*
 * Stand-in for the HR base platform's plugin base of base-data lists; it adds nothing to its parent.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class HRDataBaseList extends AbstractListPlugin {
}
