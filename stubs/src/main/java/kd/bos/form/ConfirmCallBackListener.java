/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Names the confirmation (callback id) and the plug-in that hears the answer; with no plug-in every
 * plug-in of the form hears it.
 */
public class ConfirmCallBackListener {

    private String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** Class name of the plug-in that hears the answer, or null for all. */
    public String getClassName() {
        return className;
    }
}
