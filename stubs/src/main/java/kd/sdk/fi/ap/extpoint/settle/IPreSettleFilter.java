/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.settle;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * Extension point FI_ARAP_ADDPREFILTER_EXTEND: more conditions on the receipt and payment bills offered before
 * settling. Each method has a default that adds none.
 */
public interface IPreSettleFilter {

    default QFilter getPayExtFilter(IFormView view) {
        return null;
    }

    default QFilter getPaidExtFilter(IFormView view) {
        return null;
    }

    default QFilter getRecExtFilter(IFormView view) {
        return null;
    }

    default QFilter getReceivedExtFilter(IFormView view) {
        return null;
    }
}
