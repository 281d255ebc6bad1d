/*
 * Stand-in for the AR application (see README.md): the settle API of arpaysettle, red finance receivables
 * (main) against the refund payments (asst), loaded by id and handed to the relation's settle template, as the
 * pay settle API does.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl;

public class ArPaySettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "arpaysettle";
    }
}
