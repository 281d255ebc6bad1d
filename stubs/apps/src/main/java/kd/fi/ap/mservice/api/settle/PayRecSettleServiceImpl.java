/*
 * Stand-in for the AP application (see README.md): the settle API of payrecsettle, payment bills (main)
 * against receipts (asst), loaded by id and handed to the relation's settle template, as the pay settle API
 * does.
 */
package kd.fi.ap.mservice.api.settle;

public class PayRecSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "payrecsettle";
    }
}
