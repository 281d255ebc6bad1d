/*
 * Stand-in for the AR application (see README.md): its submit validator of liquidation bills, the concrete
 * side of AbsVerifyLiquidationValidator.
 */
package kd.fi.ar.validator;

import kd.fi.arapcommon.validator.AbsVerifyLiquidationValidator;

/** Checks AR liquidation bills (ar_liquidation). */
public class ArVerifyLiquidationValidator extends AbsVerifyLiquidationValidator {

    @Override
    protected String getBillEntity() {
        return "ar_liquidation";
    }
}
