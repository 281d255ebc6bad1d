/*
 * Stand-in for the AP application (see README.md): the settle API of payself, payment bills (main) against red
 * payment bills (asst), loaded by id and handed to the relation's settle template, as the pay settle API does.
 */
package kd.fi.ap.mservice.api.settle;

public class PaySelfSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "payself";
    }
}
