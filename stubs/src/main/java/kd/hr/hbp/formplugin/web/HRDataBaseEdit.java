/*
 * Stand-in for the HR base platform's plugin base of base-data edit forms; it adds nothing to its parent.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HRDataBaseEdit extends AbstractFormPlugin {
}
