/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.settle;

import kd.bos.form.IFormView;

/**
 * Extension point FI_BEFORE_MANUAL_SETTLE_CALLBACK: may stop a manual settlement.
 */
public interface IManualSettleCheck {

    /** False stops the settlement. */
    Boolean check(IFormView view);
}
