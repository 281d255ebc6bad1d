/*
 * Stand-in for the AP application (see README.md): the settle API of aparsettle, finance payables (main)
 * against finance receivables (asst), loaded by id and handed to the relation's settle template, as the pay
 * settle API does.
 */
package kd.fi.ap.mservice.api.settle;

public class ApArSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "aparsettle";
    }
}
