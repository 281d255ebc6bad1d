/*
 * Stand-in for the AP application (see README.md): the settle API of aprecsettle, red finance payables (main)
 * against the refund receipts (asst), loaded by id and handed to the relation's settle template, as the pay
 * settle API does.
 */
package kd.fi.ap.mservice.api.settle;

public class ApRecSettleServiceImpl extends ApPaySettleServiceImpl {

    @Override
    protected String getSettleRelation() {
        return "aprecsettle";
    }
}
