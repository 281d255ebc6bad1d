/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.settle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Extension point FI_AP_PAYSETTLEWARN_EXTEND: more conditions for the settle warning of payment bills. Each method has
 * a default that adds none.
 */
public interface IPaySettleWarnFilter {

    /** A condition on payment bills (cas_paybill), or null. */
    default QFilter addPayFilter(IDataModel model) {
        return null;
    }

    /** A condition on paid bills, or null. */
    default QFilter addPaidFilter(IDataModel model) {
        return null;
    }
}
