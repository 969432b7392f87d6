/*
 * Stand-in for the host platform's confirm callback: the callback id and, optionally, the one
 * plugin that hears the answer (otherwise every plugin of the form does).
 */
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final transient IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
