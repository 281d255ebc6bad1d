/*
 * Stand-in for the AR application (see README.md): the settle API of recself, receipts (main) against red
 * receipts (asst), loaded by id and handed to the relation's settle template, as the pay settle API does.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl;

public class RecSelfSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "recself";
    }
}
