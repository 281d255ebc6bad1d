/*
 * Stand-in for the AR application (see README.md): the receive settle API, finance receivables (main)
 * against receipts (asst), loaded by id and handed to the receive settle template.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl;

public class ArRecSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "recsettle";
    }
}
