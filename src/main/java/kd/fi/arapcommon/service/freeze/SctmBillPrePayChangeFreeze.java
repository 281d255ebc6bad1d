/*
 * Reuses the inherited prepayment-change freeze logic for the sctm_scpo entity.
 */
package kd.fi.arapcommon.service.freeze;

public class SctmBillPrePayChangeFreeze extends PurorderBillPrePayChangeFreeze {

    @Override
    protected String getBillEntity() {
        return "sctm_scpo";
    }
}
