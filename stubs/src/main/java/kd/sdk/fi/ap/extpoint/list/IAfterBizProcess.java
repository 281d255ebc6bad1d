/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.list;

import kd.bos.form.IFormView;

/**
 * Extension point FI_AP_AFTERBIZPROCESS_EXTEND: after a business action of a list or bill view.
 */
public interface IAfterBizProcess {

    void afterBizProcess(IFormView view, String bizName);
}
