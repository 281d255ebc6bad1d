/*
 * Stand-in for the AP application (see README.md): its open API that saves finance payables, the concrete
 * side of BillSaveApi.
 */
package kd.fi.ap.openapi;

import kd.fi.arapcommon.openapi.BillSaveApi;

/** Saves finance payables (ap_finapbill) sent to the open API, as the AP side (not AR). */
public class FinApBillSaveApi extends BillSaveApi {

    public FinApBillSaveApi() {
        super(false);
    }
}
