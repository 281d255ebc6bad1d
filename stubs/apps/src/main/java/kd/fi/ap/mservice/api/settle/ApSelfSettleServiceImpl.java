/*
 * Stand-in for the AP application (see README.md): the settle API of apself, blue finance payables (main)
 * against red ones (asst), loaded by id and handed to the relation's settle template, as the pay settle API
 * does.
 */
package kd.fi.ap.mservice.api.settle;

public class ApSelfSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "apself";
    }
}
