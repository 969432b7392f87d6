/*
 * Stand-in for the host platform's base plugin of portal (workbench) cards; it adds nothing to its parent.
 */
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class GridContainerPlugin extends AbstractFormPlugin {
}
