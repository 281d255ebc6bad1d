/*
 * Stand-in for the AR application (see README.md): the settle API of recpaysettle, receipts (main) against
 * payment bills (asst), loaded by id and handed to the relation's settle template, as the pay settle API does.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl;

public class RecPaySettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "recpaysettle";
    }
}
