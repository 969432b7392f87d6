/*
 * Stand-in for the host platform's close callback: which plugin of the parent form hears that a
 * child form closed, and with which action id.
 */
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin instanceof String ? (String) plugin : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
